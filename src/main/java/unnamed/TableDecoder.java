/*
 * Reads a block of code-table definitions from a stream and builds decoding tables in the reader's
 * table set. decode first reads a 16-bit block length that counts its own two bytes. It then reads
 * records, each made of one id byte, sixteen count bytes and then that many value bytes per group.
 * When the length is used up, every table and kind marked in this or any earlier call is passed to
 * DataReader.buildTable.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * 读取码表定义并建立解码表
 */
final class TableDecoder {

    // [表号]：是否出现过
    private int[] groupUsed;
    // [表号][类型]：是否定义过
    private int[][] channelUsed;
    // [表号][类型][k]：第k组的符号数
    private int[][][] counts;
    // [表号][类型][k][l]：第k组的符号值
    private int[][][][] values;
    private int length;
    private final DataReader reader;

    public TableDecoder(DataReader reader) {
        this.reader = reader;


        channelUsed = new int[4][2];
        groupUsed = new int[4];
        counts = new int[4][2][16];
        values = new int[4][2][16][200];

        channelUsed[0][0] = 0;
        channelUsed[1][0] = 0;
        channelUsed[2][0] = 0;
        channelUsed[3][0] = 0;
        channelUsed[0][1] = 0;
        channelUsed[1][1] = 0;
        channelUsed[2][1] = 0;
        channelUsed[3][1] = 0;
        groupUsed[0] = 0;
        groupUsed[1] = 0;
        groupUsed[2] = 0;
        groupUsed[3] = 0;
    }

    final int decode(InputStream in) throws IOException {

        int i1 = 0;

        length = DataReader.readUInt16(in);
        i1 += 2;

        while (i1 < length) {
            int channelAndType = DataReader.readUInt8(in);
            i1++;

            // 低4位：表号
            int channel = channelAndType & 0x0f;

            // 高4位：类型
            int type = channelAndType >> 4;

            // The low nibble picks one of 4 tables and the high nibble one of 2 kinds. For
            // example, 0x12 gives table 2, kind 1 and passes, while 0x21 gives kind 2 and is
            // rejected.
            if (channel < 0 || channel >= groupUsed.length
                    || type < 0 || type >= channelUsed[channel].length) {
                throw new IOException("Invalid table id");
            }

            groupUsed[channel] = 1;
            channelUsed[channel][type] = 1;

            for (int k = 0; k < 16; k++) {
                int count = DataReader.readUInt8(in);
                i1++;

                // A count above 200 would overflow the value array, so it is rejected.
                if (count < 0 || count > values[channel][type][k].length) {
                    throw new IOException("Invalid table size");
                }

                counts[channel][type][k] = count;
            }

            for (int k = 0; k < 16; k++) {

                for (int l = 0; l < counts[channel][type][k]; l++) {
                    values[channel][type][k][l] = DataReader.readUInt8(in);
                    i1++;
                }

            }

        }

        for (int i = 0; i < 4; i++) {

            for (int j = 0; j < 2; j++) {
                if (channelUsed[i][j] != 0) {
                    DataReader.buildTable(DataReader.getTables(reader)[i][j], counts[i][j], values[i][j]);
                }
            }

        }

        return 1;
    }
}
