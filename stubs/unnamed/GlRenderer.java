/*
 * Stand-in for the game's OpenGL ES renderer: the calls the game makes, drawing nothing.
 */
package unnamed;

public final class GlRenderer {

    public static void prepare(Group3D group) {
        group.setDirty(true);
    }

    public static void setClearColor(int color) {
    }

    public static void drawSkydome(RenderContext context, Bitmap sky, int x, int y, int w, int h, float alpha, float depth) {
    }

    public static void drawImage(RenderContext context, Bitmap image, int x, int y, int w, int h) {
    }
}
