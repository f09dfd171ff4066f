/*
 * Inflates zlib data given in pieces. Callers feed input with setInput whenever needsInput is true
 * and call inflate for output. The JZlib stream keeps its position between calls.
 */
package unnamed;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;

/** Inflates a zlib stream fed in pieces, on top of JZlib. */
public class InflaterInput {

    private ZStream stream = new ZStream();
    /**
     * Set once the stream end is reached. From then on, needsInput stays false.
     */
    private boolean finished;

    public InflaterInput() {
        stream.inflateInit();
    }

    public boolean needsInput() {
        return !finished && stream.avail_in == 0;
    }

    public void setInput(byte[] b, int off, int len) {
        // The array is referenced, not copied, so it must stay unchanged until inflate has
        // consumed it.
        stream.next_in = b;
        stream.next_in_index = off;
        stream.avail_in = len;
    }

    /** Inflates into b; throws when the data is broken or ended before b was filled. */
    public int inflate(byte[] b, int off, int len) throws ChunkException {
        stream.next_out = b;
        stream.next_out_index = off;
        stream.avail_out = len;
        int result = stream.inflate(JZlib.Z_NO_FLUSH);
        int produced = len - stream.avail_out;
        if (result == JZlib.Z_STREAM_END) {
            finished = true;
        } else if (result != JZlib.Z_OK && result != JZlib.Z_BUF_ERROR) {
            throw new ChunkException("bad compressed data");
        }
        // Only a call that produces nothing after the end is an error; the call that reaches the
        // end with some output returns normally.
        if (produced == 0 && finished) {
            throw new ChunkException("compressed data ended early");
        }
        return produced;
    }
}
