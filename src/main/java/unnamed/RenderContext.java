/*
 * A 3D scene that holds Group3D nodes and picks a renderer backend through setRenderMode, which
 * builds the Resources around a frame bitmap. Each draw advances the groups' animated textures.
 * Only for the software type does it copy that bitmap to the screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** A 3D scene: its groups, lights, fog and camera, and the renderer resources for them. */
public class RenderContext extends Scene {

    public int ambient = 0x404040;
    public Fog fog;
    public int fogColor;
    public Camera projection;
    public boolean clearBackground = true;
    private FrameList lights = new FrameList(4, "RenderContext.lights");
    private Bitmap bitmap;
    private boolean frameToggle;

    public RenderContext(int x, int y, int w, int h, int bkgColor, Texture bkgTexture) {
        super(x, y, w, h, bkgColor, bkgTexture);
        kind = 1;
        projection = new PerspectiveCamera(this, w, h, 60, 1.0f, 400.0f, 0.0f);
    }

    public void addLight(String name, Light light) {
        lights.add(light);
    }

    /** Makes the resources of renderer type 0 software, 1 JSR-184 or 2 OpenGL ES. */
    public void setRenderMode(int type) {
        // Type 2 gets GlResources; every other type uses the plain Resources class.
        resources = (type == 2) ? new GlResources(getBitmap()) : new Resources(type, getBitmap());
    }

    /** The frame of the scene; its graphics draw on the screen. */
    public Bitmap getBitmap() {
        // One bitmap per scene, made on first use; its graphics are reset on every call because
        // surface may change.
        if (bitmap == null) {
            bitmap = new Bitmap(width, height, true);
        }
        bitmap.graphics = (Graphics) surface;
        return bitmap;
    }

    /** Moves the animated textures of the shown groups on by alpha seconds; software frames show. */
    protected void draw(Graphics g, int x, int y, float alpha) {
        if (clearBackground) {
            fillBackground(g, x, y);
        }
        // Alternates on every draw and is passed to each group's texture update.
        frameToggle = !frameToggle;
        for (int i = 0; i < nodes.size; i++) {
            Group3D group = (Group3D) nodes.get(i);
            if (group.visible && group.materials != null) {
                group.updateTextures(alpha, frameToggle);
            }
        }
        // setRenderMode always creates the bitmap, so bitmap is set whenever resources is.
        if (resources != null && resources.type == 0) {
            bitmap.draw(g, x, y);
        }
    }

    public void dispose() {
        super.dispose();
        lights.removeAll();
        bitmap = null;
    }
}
