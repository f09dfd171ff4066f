/*
 * As an IOException, it reaches callers through the same catch as other read failures.
 */
package unnamed;

import java.io.IOException;

/** The compressed data of an image is broken. */
public class ChunkException extends IOException {

    public ChunkException(String message) {
        super(message);
    }
}
