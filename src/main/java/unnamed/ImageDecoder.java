/*
 * Walks a chunked image stream. The first moreChunks call checks the signature. Each later call
 * skips the rest of the current chunk and its 4-byte CRC, then reads the next 8-byte header into
 * length and type. Subclasses inspect readType and readLength and read the data with readFully,
 * which for IDAT runs on into the following IDAT chunks. left counts the unread data bytes of the
 * current chunk and is shared by both paths.
 */
package unnamed;

import java.io.IOException;

/**
 * Reads an image file made of chunks, each a length, a 4 byte type, the data and a CRC, after a
 * signature. The data of consecutive IDAT chunks reads as one stream.
 */
public abstract class ImageDecoder {

    private ImageSource source;
    private byte[] signature;
    private boolean started;
    private byte[] type = new byte[4];
    private int length;
    private int left;
    private byte[] header = new byte[8];

    protected ImageDecoder(ImageSource source, byte[] signature) {
        this.source = source;
        this.signature = signature;
    }

    /**
     * Loops because one source read may return fewer bytes than asked. It stops early at the end
     * of the data and returns the count actually read.
     */
    private int read(byte[] b, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int n = source.read(b, total, len - total);
            if (n <= 0) {
                break;
            }
            total += n;
        }
        return total;
    }

    /** Moves to the next chunk, past what is left of this one; false at the end of the file. */
    protected boolean moreChunks() throws IOException {
        if (!started) {
            started = true;
            byte[] head = new byte[signature.length];
            // A file shorter than the signature counts as the end, not as an error.
            if (read(head, head.length) < head.length) {
                return false;
            }
            for (int i = 0; i < head.length; i++) {
                if (head[i] != signature[i]) {
                    throw new IOException("not a PNG image");
                }
            }
        } else {
            // left + 4 skips the unread data plus the CRC, which is not checked here.
            skip(left + 4);
        }
        if (read(header, 8) < 8) {
            return false;
        }
        // The first four header bytes are the big-endian data length; the last four are the type.
        length = left = readInt(header, 0);
        System.arraycopy(header, 4, type, 0, 4);
        return true;
    }

    private void skip(int n) throws IOException {
        // The buffer is between 1 and 1024 bytes. A non-positive n skips nothing.
        byte[] b = new byte[Math.min(Math.max(n, 1), 1024)];
        while (n > 0) {
            int got = read(b, Math.min(n, b.length));
            if (got <= 0) {
                return;
            }
            n -= got;
        }
    }

    protected byte[] readType() throws IOException {
        return type;
    }

    protected int readLength() throws IOException {
        return length;
    }

    protected static boolean isChunk(String name, byte[] type) {
        for (int i = 0; i < 4; i++) {
            // name must have at least four characters, which are compared with the four type
            // bytes.
            if (type[i] != name.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /** Reads up to len bytes of chunk data; an IDAT chunk goes on into the next IDAT chunk. */
    protected int readFully(byte[] b, int len) throws IOException {
        int total = 0;
        while (total < len) {
            if (left == 0) {
                // When the chunk's data is used up, reading continues only from an IDAT into a
                // directly following IDAT chunk. Any other next chunk ends the read, with its
                // header already loaded.
                if (!isChunk("IDAT", type) || !moreChunks() || !isChunk("IDAT", type)) {
                    break;
                }
                continue;
            }
            // Never reads past the current chunk's data, so the CRC and the next header stay
            // unread.
            int n = source.read(b, total, Math.min(len - total, left));
            if (n <= 0) {
                break;
            }
            total += n;
            left -= n;
        }
        return total;
    }

    protected static int readInt(byte[] b, int off) {
        // Big-endian: bytes 00 00 00 0D give 13.
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }
}
