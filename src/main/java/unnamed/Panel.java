/*
 * Keeps its sprites in nodes sorted by depth, so drawing in list order paints greater depths last
 * and on top. draw fills the background and lets each visible sprite's renderer draw it, falling
 * back to the sprite's own draw. In hot-key mode it also labels each sprite with its key
 * character.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A 2D scene of sprites, drawn in depth order. */
public class Panel extends Scene {

    /** 0 sprites are chosen with their hot keys, 1 the direction keys move the focus */
    public int navigationMode;
    public Button focus;
    /** weight of the off-axis distance when the focus moves */
    public int aspectWeight = 2;
    private int indexTextColor;
    private int indexOffsetX, indexOffsetY;

    public Panel(int x, int y, int w, int h, int bkgColor, Texture bkgTexture, int indexTextColor, int indexOffsetX,
            int indexOffsetY, int navigationMode) {
        super(x, y, w, h, bkgColor, bkgTexture);
        kind = 0;
        this.indexTextColor = indexTextColor;
        this.indexOffsetX = indexOffsetX;
        this.indexOffsetY = indexOffsetY;
        this.navigationMode = navigationMode;
    }

    public final Button findChild(String name) {
        return (Button) find(name);
    }

    /** Adds the sprite behind every sprite of a greater depth. */
    public void add(String name, SceneNode node) {
        super.add(name, node);
        Button sprite = (Button) node;
        sprite.parent = this;
        // The new sprite starts at the end and swaps toward the front while the one before it is
        // deeper. Depths 1, 3, 5 plus a new 2 give 1, 2, 3, 5, and equal depths keep the order
        // they were added in.
        for (int i = nodes.size - 1; i > 0 && ((Button) nodes.get(i - 1)).depth > sprite.depth; i--) {
            nodes.set(i, nodes.get(i - 1));
            nodes.set(i - 1, sprite);
        }
    }

    public void setFocus(Button sprite, boolean byKey) {
        focus = sprite;
    }

    /** Shows a change of the panel at once. */
    public void repaint() {
        refresh(true);
        screen.repaint();
    }

    protected void draw(Graphics g, int x, int y, float alpha) {
        fillBackground(g, x, y);
        Font indexFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        for (int i = 0; i < nodes.size; i++) {
            Button sprite = (Button) nodes.get(i);
            if (!sprite.visible) {
                continue;
            }
            int sx = x + sprite.left;
            int sy = y + sprite.top;
            // Focus is shown only when the direction keys move it.
            boolean focused = (sprite == focus) && navigationMode == 1;
            boolean pressed = sprite.status == 1;
            if (sprite.renderer == null || !sprite.renderer.drawTable(sprite, g, focused, sx, sy, alpha, pressed)) {
                sprite.draw(g, focused, sx, sy, alpha, pressed);
            }

            // the hot key of a sprite chosen by a key character
            if (navigationMode == 0 && sprite.hotKey > 8 && sprite.guiType != 0) {
                g.setFont(indexFont);
                g.setColor(indexTextColor);
                // indexOffset packs an x offset in its high 16 bits and a y offset in its low 16
                // bits, each stored plus 10000, so (10005 << 16) | 9998 moves the character 5
                // right and 2 up.
                g.drawChar((char) sprite.hotKey, sx + indexOffsetX + (sprite.indexOffset >> 16) - 10000,
                        sy + indexOffsetY + (sprite.indexOffset & 0xffff) - 10000, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
