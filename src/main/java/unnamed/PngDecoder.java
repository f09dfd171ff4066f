/*
 * Reads PNG chunks and rebuilds filtered scanlines. readChunkType runs while hasNextChunk is true:
 * it records the IHDR fields and stops at IDAT so decodeRow can stream the compressed data through
 * an InflaterInput, undoing one filter per row against the row above. copyInfo gives callers their
 * own copy of the header, palette and transparency data.
 */
package unnamed;

import java.io.IOException;

public final class PngDecoder
extends ImageDecoder {

    /**
     * Passed to the base class together with the source; its bytes are not read in this class.
     */
    private static byte[] PNG_SIGNATURE = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
    private PngInfo header = new PngInfo();

    public PngDecoder(ImageSource source) {
        super(source, PNG_SIGNATURE);
    }

    public final PngInfo copyInfo() {
        PngInfo source = this.header;
        PngInfo copy = new PngInfo();

        PngInfo ihdr = copy;
        PngInfo src = source;

        ihdr.width = src.width;
        ihdr.height = src.height;
        ihdr.bitDepth = src.bitDepth;
        ihdr.colorType = src.colorType;
        ihdr.compression = src.compression;
        ihdr.filter = src.filter;
        ihdr.interlace = src.interlace;

        ihdr.paletteSize = src.paletteSize;
        // The palette is copied one channel at a time, so changing the copy leaves the header
        // alone; with no palette the copy has none.
        if (ihdr.paletteSize > 0) {
            ihdr.palette = new byte[3][ihdr.paletteSize];
            for (int i = 0; i < 3; i++) {
                System.arraycopy(src.palette[i], 0, ihdr.palette[i], 0, ihdr.paletteSize);
            }
        }

        ihdr.transparencySize = src.transparencySize;
        if (ihdr.transparencySize > 0) {
            ihdr.transparency = new byte[src.transparency.length];
            System.arraycopy(src.transparency, 0, ihdr.transparency, 0, src.transparency.length);
        }

        return copy;
    }

    public final boolean hasNextChunk() throws IOException {
        return moreChunks();
    }

    public final int readChunkType() throws IOException {
        byte[] type = readType();
        int length = readLength();

        // IEND and IDAT return before the body is read, which leaves the stream at the start of
        // the image data for decodeRow.
        if (isChunk("IEND", type)) {
            return 1;
        }

        if (isChunk("IDAT", type)) {
            return 2;
        }

        byte[] data = new byte[length];
        // Other chunks are read whole; a short read returns 0 without parsing.
        if (readFully(data, length) < length) {
            return 0;
        }

        if (isChunk("IHDR", type)) {
            byte[] input = data;
            PngInfo ihdr = this.header;
            // IHDR stores width and height as four-byte values, followed by five single bytes.
            ihdr.width = ImageDecoder.readInt(input, 0);
            ihdr.height = ImageDecoder.readInt(input, 4);
            ihdr.bitDepth = input[8];
            ihdr.colorType = input[9];
            ihdr.compression = input[10];
            ihdr.filter = input[11];
            ihdr.interlace = input[12];
        }

        return 0;
    }

    public final void decodeRow(InflaterInput inflater, byte[] row, byte[] buffer, byte[] prevRow, byte[] inflateBuf) throws IOException, ChunkException {
        int rowBytes = row.length;
        int filled = 0;
        // buffer holds the filter byte plus one row; inflating goes on until it is full, fetching
        // more compressed bytes whenever the inflater runs dry.
        while (filled < buffer.length) {
            int saved = filled;
            int avail = buffer.length - filled;
            int totalRead;
            for (totalRead = 0; totalRead < avail; totalRead += inflater.inflate(buffer, saved + totalRead, avail - totalRead)) {
                if (inflater.needsInput()) {
                    int count = readFully(inflateBuf, inflateBuf.length);
                    if (count <= 0) throw new ChunkException("image data ended early");
                    inflater.setInput(inflateBuf, 0, count);
                }
            }
            if (totalRead > 0) {
                filled += totalRead;
            }
        }

        byte filterType = buffer[0];
        // Bytes per pixel for four channels: bit depth 8 gives 4 and bit depth 16 gives 8.
        int pixelBytes = this.header.bitDepth << 2 >> 3;

        // Filter types follow PNG: none, sub, up, average and Paeth, each adding a predictor to
        // the stored byte modulo 256.
        switch (filterType) {
            case 0: {
                System.arraycopy(buffer, 1, row, 0, rowBytes);
                break;
            }
            case 1: {
                for (int i = 0; i < pixelBytes; i++) {
                    row[i] = buffer[i + 1];
                }
                for (int i = pixelBytes; i < rowBytes; i++) {
                    row[i] = (byte)((buffer[i + 1] & 255) + (row[i - pixelBytes] & 255));
                }
                break;
            }
            case 2: {
                for (int i = 0; i < rowBytes; i++) {
                    row[i] = (byte)((buffer[i + 1] & 255) + (prevRow[i] & 255));
                }
                break;
            }
            case 3: {
                for (int i = 0; i < rowBytes; i++) {
                    // Average uses the bytes to the left and above; inside the first pixel the
                    // left byte counts as 0.
                    int avg = i < pixelBytes ? (prevRow[i] & 255) >>> 1 : (row[i - pixelBytes] & 255) + (prevRow[i] & 255) >>> 1;
                    row[i] = (byte)((buffer[i + 1] & 255) + (avg & 255));
                }
                break;
            }
            case 4: {
                System.arraycopy(buffer, 1, row, 0, rowBytes);
                for (int i = 0; i < rowBytes; i++) {
                    int pred;
                    if (i < pixelBytes) {
                        pred = prevRow[i];
                    } else {
                        int a = row[i - pixelBytes] & 255;
                        int b = prevRow[i] & 255;
                        int c = prevRow[i - pixelBytes] & 255;
                        int p = a + b - c;
                        int pa = p - a < 0 ? -(p - a) : p - a;
                        int pb = p - b < 0 ? -(p - b) : p - b;
                        int pc = p - c < 0 ? -(p - c) : p - c;
                        // Paeth picks whichever of left, up and upper-left is nearest to left + up
                        // - upper-left, preferring left, then up.
                        pred = pa <= pb && pa <= pc ? a : (pb <= pc ? b : c);
                    }
                    row[i] = (byte)((buffer[i + 1] & 255) + (pred & 255));
                }
                break;
            }
            default: {
                return;
            }
        }

        // The finished row becomes prevRow for the next call; an unknown filter returns first,
        // leaving both rows unchanged.
        System.arraycopy(row, 0, prevRow, 0, rowBytes);
    }

}
