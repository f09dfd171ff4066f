/*
 * Walks the JPEG markers after the start-of-image pair and decodes the first scan it meets. Along
 * the way it stores Huffman tables through TableDecoder, quantization tables, the restart interval
 * and the frame's components. Each component's Tile gets a sample plane padded to whole MCUs.
 * readScan fills that plane block by block through huffman, decodeBlock and storeBlock, reading
 * the entropy data one bit at a time via bit(). toBitmap then resamples each plane to the image
 * size and converts it to RGB. Tables and frame must come before the scan, since readScan uses
 * whatever they left.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** Decodes a baseline JPEG image, grey or YCbCr, into a Bitmap. */
public final class DataReader {

    /**
     * The standard JPEG zigzag order: entry k is the row-major position of the k-th coefficient as
     * stored in the file.
     */
    private static final int[] ZIGZAG = { 0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5, 12, 19, 26, 33, 40,
            48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28, 35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51, 58,
            59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63 };
    /**
     * COS[x * 8 + u] is cos((2x + 1)uπ/16), with the u = 0 entries scaled by 1/√2 as the IDCT
     * requires.
     */
    private static final float[] COS = new float[64];

    /** Huffman tables [table][0 DC, 1 AC]: maximum code per length, symbol offset per length, symbols */
    private int[][][] tables = new int[4][2][34 + 16 * 200];
    /**
     * Stored in natural row-major order, so decodeBlock indexes them by position, not by zigzag
     * step.
     */
    private int[][] quant = new int[4][64];
    private TileBuffer components = new TileBuffer(this);
    private TableDecoder tableDecoder = new TableDecoder(this);
    private int width, height;
    /**
     * MCUs between restart markers; 0 means none, until a DRI marker sets it.
     */
    private int restartInterval;
    private InputStream in;
    /**
     * bits is the current entropy byte and bitCount the number of its bits still unread, taken
     * from the top.
     */
    private int bits, bitCount;

    static {
        for (int x = 0; x < 8; x++) {
            for (int u = 0; u < 8; u++) {
                COS[x * 8 + u] = (float) Math.cos((2 * x + 1) * u * Math.PI / 16) * (u == 0 ? 0.70710677f : 1.0f);
            }
        }
    }

    /**
     * A read of -1 means the stream ended, which is an error anywhere in a JPEG.
     */
    static int readUInt8(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("JPEG data ends early");
        }
        return b;
    }

    /**
     * Big-endian, as in every JPEG length and size field.
     */
    static int readUInt16(InputStream in) throws IOException {
        return readUInt8(in) << 8 | readUInt8(in);
    }

    /**
     * Hands package code the reader's own array, the one huffman reads from, not a copy.
     */
    static int[][][] getTables(DataReader reader) {
        return reader.tables;
    }

    /** Builds the decoding table of a Huffman table given by its code counts per length and its symbols. */
    static void buildTable(int[] table, int[] counts, int[][] values) {
        // Canonical codes, e.g. with no codes of length 1 and symbols A and B of length 2. Length
        // 1 gets -1 and code stays 0. Length 2 gets offset 0, A and B at slots 34 and 35, and
        // maximum code 1, so codes 00 and 01 mean A and B.
        int code = 0;
        int k = 0;
        for (int length = 1; length <= 16; length++) {
            int n = counts[length - 1];
            // -1 lets huffman pass any code of a length that has none.
            table[length] = -1;
            if (n > 0) {
                // k - code turns a code of this length into its symbol's index, so the first code
                // maps to k.
                table[17 + length] = k - code;
                for (int i = 0; i < n; i++) {
                    table[34 + k++] = values[length - 1][i];
                }
                code += n;
                table[length] = code - 1;
            }
            // Codes of the next length start at double the value after this length's last code.
            code <<= 1;
        }
    }

    public Bitmap decode(InputStream in) throws IOException {
        this.in = in;
        if (readUInt16(in) != 0xFFD8) {
            throw new IOException("not a JPEG image");
        }
        Bitmap image = null;
        // Stops after the first scan; later markers, including the end marker, are never read.
        while (image == null) {
            int marker = readUInt8(in);
            // Bytes outside a marker are passed over until a 0xFF starts one.
            if (marker != 0xFF) {
                continue;
            }
            marker = readUInt8(in);
            // Fill bytes, start-of-image, restart and TEM markers carry no length field, so
            // nothing follows them to skip.
            if (marker == 0xD8 || marker == 0xFF || (marker >= 0xD0 && marker <= 0xD7) || marker == 0x01) {
                continue;
            }
            if (marker == 0xD9) {
                throw new IOException("JPEG image without scan");
            }
            if (marker == 0xC4) {
                tableDecoder.decode(in);
            } else if (marker == 0xDB) {
                readQuantTables();
            } else if (marker == 0xDD) {
                readUInt16(in);
                restartInterval = readUInt16(in);
            } else if (marker == 0xC0 || marker == 0xC1) {
                readFrame();
            } else if (marker == 0xDA) {
                readScan();
                image = toBitmap();
            } else if (marker >= 0xC2 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                throw new IOException("only baseline JPEG images are read");
            } else {
                // Application data, comments and other segments are skipped by their length, which
                // counts its own two bytes.
                skip(readUInt16(in) - 2);
            }
        }
        // The reader closes the stream after a successful decode; when an exception is thrown, the
        // caller's stream stays open.
        in.close();
        return image;
    }

    private void skip(int n) throws IOException {
        while (n-- > 0) {
            readUInt8(in);
        }
    }

    private void readQuantTables() throws IOException {
        // One DQT segment may hold several tables; each takes 1 + 64 bytes at 8-bit precision or 1
        // + 128 at 16-bit, counted off the length.
        int length = readUInt16(in) - 2;
        while (length > 0) {
            int pq = readUInt8(in);
            // The low bits pick the table slot and the high nibble gives the precision.
            int[] table = quant[pq & 3];
            for (int i = 0; i < 64; i++) {
                table[ZIGZAG[i]] = (pq >> 4) == 0 ? readUInt8(in) : readUInt16(in);
            }
            length -= 1 + ((pq >> 4) == 0 ? 64 : 128);
        }
    }

    private void readFrame() throws IOException {
        // Skips the segment length and the sample precision; later steps treat samples as 8-bit.
        readUInt16(in);
        readUInt8(in);
        height = readUInt16(in);
        width = readUInt16(in);
        components.size = readUInt8(in);
        components.tiles = new Tile[components.size];
        for (int i = 0; i < components.size; i++) {
            Tile t = new Tile();
            t.id = readUInt8(in);
            int hv = readUInt8(in);
            t.h = hv >> 4;
            t.v = hv & 15;
            // Masked to 3, so the slot always lies within quant.
            t.quant = readUInt8(in) & 3;
            components.tiles[i] = t;
        }
    }

    private int maxH() {
        int m = 1;
        for (int i = 0; i < components.size; i++) {
            m = Math.max(m, components.tiles[i].h);
        }
        return m;
    }

    private int maxV() {
        int m = 1;
        for (int i = 0; i < components.size; i++) {
            m = Math.max(m, components.tiles[i].v);
        }
        return m;
    }

    private void readScan() throws IOException {
        readUInt16(in);
        int count = readUInt8(in);
        for (int i = 0; i < count; i++) {
            int id = readUInt8(in);
            int tables = readUInt8(in);
            for (int c = 0; c < components.size; c++) {
                if (components.tiles[c].id == id) {
                    components.tiles[c].dcTable = tables >> 4;
                    components.tiles[c].acTable = tables & 15;
                }
            }
        }
        // Skips the spectral selection and successive approximation bytes, which a baseline scan
        // fixes.
        skip(3);

        int hmax = maxH(), vmax = maxV();
        // MCU counts round up: width 100 with hmax 2 means 16-pixel MCUs and (100 + 15) / 16 = 7
        // across, covering 112 columns.
        int mcusX = (width + 8 * hmax - 1) / (8 * hmax);
        int mcusY = (height + 8 * vmax - 1) / (8 * vmax);
        for (int c = 0; c < components.size; c++) {
            Tile t = components.tiles[c];
            // Planes are padded to whole MCUs, so storeBlock never writes past them; a component
            // with h 1 beside hmax 2 gets 56 columns for those 7 MCUs.
            t.samplesWidth = mcusX * t.h * 8;
            t.samples = new int[t.samplesWidth * mcusY * t.v * 8];
            // DC values are coded as differences, so each component's prediction starts at 0 for
            // the scan.
            t.dcPred = 0;
        }

        int[] block = new int[64];
        // Keeps leftover bits from any earlier decode out of this scan.
        bits = bitCount = 0;
        int mcu = 0;
        for (int my = 0; my < mcusY; my++) {
            for (int mx = 0; mx < mcusX; mx++) {
                // A restart marker comes before every restartInterval-th MCU, never before the
                // first.
                if (restartInterval > 0 && mcu > 0 && mcu % restartInterval == 0) {
                    restart();
                }
                mcu++;
                // Interleaved order: each MCU holds h * v blocks per component, left to right then
                // top to bottom, with components in frame order.
                for (int c = 0; c < components.size; c++) {
                    Tile t = components.tiles[c];
                    for (int v = 0; v < t.v; v++) {
                        for (int h = 0; h < t.h; h++) {
                            decodeBlock(t, block);
                            storeBlock(t, block, (mx * t.h + h) * 8, (my * t.v + v) * 8);
                        }
                    }
                }
            }
        }
    }

    /** Skips to the restart marker and starts the predictions again. */
    private void restart() throws IOException {
        // Unread bits of the last byte are padding before the marker and are dropped.
        bits = bitCount = 0;
        int b;
        do {
            b = readUInt8(in);
        } while (b != 0xFF);
        // Passes any 0xFF fill bytes and consumes the RSTn byte after them.
        do {
            b = readUInt8(in);
        } while (b == 0xFF);
        for (int c = 0; c < components.size; c++) {
            components.tiles[c].dcPred = 0;
        }
    }

    private int bit() throws IOException {
        if (bitCount == 0) {
            bits = readUInt8(in);
            // A 0xFF data byte must be followed by a stuffed 0x00, which is read and dropped;
            // anything else means a marker where data should be.
            if (bits == 0xFF) {
                int next = readUInt8(in);
                if (next != 0) {
                    throw new IOException("JPEG marker inside the scan");
                }
            }
            bitCount = 8;
        }
        bitCount--;
        // Bits come most significant first.
        return (bits >> bitCount) & 1;
    }

    /**
     * With n = 0 nothing is read and 0 comes back, as DC category 0 needs.
     */
    private int receive(int n) throws IOException {
        int v = 0;
        for (int i = 0; i < n; i++) {
            v = (v << 1) | bit();
        }
        return v;
    }

    private static int extend(int v, int n) {
        // Values below half the range are negative: with n = 3, 2 (binary 010) gives 2 - 8 + 1 =
        // -5, while 5 stays 5.
        return (n > 0 && v < (1 << (n - 1))) ? v - (1 << n) + 1 : v;
    }

    private int huffman(int[] table) throws IOException {
        int code = bit();
        int length = 1;
        // Every code of a length is at most that length's maximum, so a code keeps growing until
        // it fits one.
        while (code > table[length]) {
            code = (code << 1) | bit();
            if (++length > 16) {
                throw new IOException("bad Huffman code");
            }
        }
        // The offset for the final length turns the code into a symbol index.
        return table[34 + code + table[17 + length]];
    }

    private void decodeBlock(Tile t, int[] block) throws IOException {
        // Coefficients that are not sent stay zero.
        for (int i = 0; i < 64; i++) {
            block[i] = 0;
        }
        int[] q = quant[t.quant];
        int s = huffman(tables[t.dcTable][0]);
        // The DC symbol is a bit count; the difference read with it is added to the component's
        // running prediction.
        t.dcPred += extend(receive(s), s);
        block[0] = t.dcPred * q[0];
        for (int k = 1; k < 64;) {
            int rs = huffman(tables[t.acTable][1]);
            // The upper nibble is the number of zeros to skip; the lower one is the bit size of
            // the next coefficient.
            int r = rs >> 4;
            s = rs & 15;
            if (s == 0) {
                // Size 0 with run 15 skips 16 zeros; with any other run it ends the block early.
                if (r != 15) {
                    break;
                }
                k += 16;
                continue;
            }
            k += r;
            // A run past the last coefficient ends the block instead of writing outside it.
            if (k > 63) {
                break;
            }
            // Placed at its natural position and dequantized with that position's table entry.
            block[ZIGZAG[k]] = extend(receive(s), s) * q[ZIGZAG[k]];
            k++;
        }
    }

    /** Inverse DCT of the block into the component's samples at (x, y). */
    private static void storeBlock(Tile t, int[] block, int x, int y) {
        // Two passes of the separable 2D transform: first along each row of coefficients, then
        // down each column of those results; a new array is made for every block.
        float[] rows = new float[64];
        for (int v = 0; v < 8; v++) {
            for (int px = 0; px < 8; px++) {
                float sum = 0.0f;
                for (int u = 0; u < 8; u++) {
                    sum += COS[px * 8 + u] * block[v * 8 + u];
                }
                rows[v * 8 + px] = sum;
            }
        }
        for (int px = 0; px < 8; px++) {
            for (int py = 0; py < 8; py++) {
                float sum = 0.0f;
                for (int v = 0; v < 8; v++) {
                    sum += COS[py * 8 + v] * rows[v * 8 + px];
                }
                // The /4 completes the 1/4 factor of the 2D IDCT, +128 undoes the level shift, and
                // +0.5 rounds before truncation; the clamp keeps 0 to 255.
                int sample = (int) (sum / 4.0f + 128.5f);
                t.samples[(y + py) * t.samplesWidth + x + px] = sample < 0 ? 0 : (sample > 255 ? 255 : sample);
            }
        }
    }

    private Bitmap toBitmap() {
        Bitmap bitmap = new Bitmap(width, height, true);
        int hmax = maxH(), vmax = maxV();
        Tile[] c = components.tiles;
        // Only the real width × height is read, so padding from whole MCUs is dropped.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int lum = sample(c[0], x, y, hmax, vmax);
                int rgb;
                // One or two components give grey from the first; three or more are read as YCbCr
                // from the first three.
                if (components.size < 3) {
                    rgb = lum << 16 | lum << 8 | lum;
                } else {
                    int cb = sample(c[1], x, y, hmax, vmax) - 128;
                    int cr = sample(c[2], x, y, hmax, vmax) - 128;
                    // The usual JFIF YCbCr to RGB conversion, with chroma centred on 128.
                    int r = clamp(lum + (int) (1.402f * cr));
                    int g = clamp(lum - (int) (0.344136f * cb + 0.714136f * cr));
                    int b = clamp(lum + (int) (1.772f * cb));
                    rgb = r << 16 | g << 8 | b;
                }
                // Alpha is always opaque.
                bitmap.pixels[y * width + x] = 0xff000000 | rgb;
            }
        }
        return bitmap;
    }

    private static int sample(Tile t, int x, int y, int hmax, int vmax) {
        // Takes the nearest sample for subsampled planes: with h 1 and hmax 2, x = 7 reads column
        // 7 * 1 / 2 = 3.
        return t.samples[(y * t.v / vmax) * t.samplesWidth + x * t.h / hmax];
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
