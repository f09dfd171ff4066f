/*
 * Thin wrapper that passes reads and close straight to an input stream, so the decoders read
 * through one type.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** The bytes of an image file. */
public class ImageSource {

    private InputStream in;

    public ImageSource(InputStream in) {
        this.in = in;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public void close() throws IOException {
        in.close();
    }
}
