/*
 * Stand-in for the OpenGL ES resources of a scene: begin starts a frame with nothing to set up.
 */
package unnamed;

public class GlResources extends Resources {

    public GlResources(Bitmap bitmap) {
        super(2, bitmap);
    }

    public void begin() {
        pending = 0;
    }
}
