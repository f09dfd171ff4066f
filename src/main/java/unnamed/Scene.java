/*
 * Base for screen regions drawn onto a shared surface, which render uses as a Graphics. Subclasses
 * supply draw, and render clips it and places it on screen. createBuffer, refresh and drawBuffer
 * keep an offscreen copy that can be redrawn on demand and copied to the screen without redrawing
 * the contents. Nodes are stored by name, in draw order.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A rectangle of the screen holding named nodes: a 2D panel (kind 0) or a 3D scene (kind 1). */
public abstract class Scene {

    public int kind;
    public boolean visible = true;
    public boolean buffered;
    public Cell name = Cell.obtain();
    public Screen screen;
    public Object surface;
    public int left, top, width, height;
    public int transparentColor;
    public Resources resources;
    public FrameList nodes = new FrameList(16, "Scene.nodes");
    public int bkgColor;
    public Texture bkgTexture;
    private Image buffer;

    protected Scene(int x, int y, int w, int h, int bkgColor, Texture bkgTexture) {
        left = x;
        top = y;
        width = w;
        height = h;
        this.bkgColor = bkgColor;
        this.bkgTexture = bkgTexture;
    }

    /** Draws the scene with its top left corner at (x, y); alpha is the frame time. */
    protected abstract void draw(Graphics g, int x, int y, float alpha);

    /** Draws the scene on the screen, cut to its rectangle. */
    public void render(float alpha) {
        Graphics g = (Graphics) surface;
        // The old clip is saved so that this scene's clip does not carry over to whatever is drawn
        // next.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(left, top, width, height);
        draw(g, left, top, alpha);
        g.setClip(cx, cy, cw, ch);
    }

    public void createBuffer() {
        // Image.createImage rejects a width or height of 0, so an empty scene still gets a 1x1
        // buffer.
        buffer = Image.createImage(Math.max(width, 1), Math.max(height, 1));
        refresh(true);
    }

    /** Draws the scene again into its buffer. */
    public void refresh(boolean all) {
        // Does nothing without a buffer; the buffer is drawn from 0, 0 with frame time 0.
        if (buffer != null) {
            draw(buffer.getGraphics(), 0, 0, 0.0f);
        }
    }

    public void drawBuffer() {
        ((Graphics) surface).drawImage(buffer, left, top, Graphics.TOP | Graphics.LEFT);
    }

    protected final void fillBackground(Graphics g, int x, int y) {
        // A bkgColor of 0xffffffff means no fill; a texture, if set, is drawn over the fill.
        if (bkgColor != 0xffffffff) {
            g.setColor(bkgColor);
            g.fillRect(x, y, width, height);
        }
        if (bkgTexture != null) {
            bkgTexture.bitmap.draw(g, x, y);
        }
    }

    public SceneNode find(String name) {
        return (SceneNode) nodes.find(name);
    }

    public void add(String name, SceneNode node) {
        node.name.set(name);
        nodes.add(node);
    }

    public void dispose() {
        // Every node is disposed before the list is emptied.
        for (int i = 0; i < nodes.size; i++) {
            ((SceneNode) nodes.get(i)).dispose();
        }
        nodes.removeAll();
        buffer = null;
        bkgTexture = null;
    }
}
