/*
 * Plain record of a renderer type and the frame bitmap for a scene; pending counts queued uploads,
 * and flush only resets it to zero.
 */
package unnamed;

/** What a renderer of a scene works with: 0 software, 1 JSR-184, 2 OpenGL ES. */
public class Resources {

    public int type;
    /** uploads waiting for the next flush */
    public int pending;
    private Bitmap bitmap;

    public Resources(int type, Bitmap bitmap) {
        this.type = type;
        this.bitmap = bitmap;
    }

    /** The frame the software renderer draws into. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    public void flush() {
        pending = 0;
    }
}
