/*
 * A rectangle sprite of a Scene that draws, in order, an optional fill colour, a texture or a
 * clipped and optionally tiled part of one, a bevel frame and multi-line text, using the bright
 * variants while focused or pressed. The value 0xffffffff marks a colour as unset, and that layer
 * is then skipped. Textures are assigned together with a clip rectangle, and normalize resizes
 * them to the screen scale or to the sprite size. copy duplicates the settings and the text but
 * shares the textures and fonts.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.dorrenix.minifc.miniawt.Metrics;

/** A sprite of a panel: a box with a colour, a frame, a texture and a text. */
public class Button extends SceneNode {

    /** 0 none, 1 button, 2 check box, 3 hyperlink, 4 tip link, 5 edit box */
    public int guiType;
    public boolean persistent;
    public Object extra;
    /** 0 normal, 1 bright */
    public int status;
    /** the row a table renderer draws with this sprite: 0 a data row, 1 the header */
    public int tableMode;
    public int disabled;
    public int hotKey;
    public int indexOffset;
    public int depth;
    public Scene parent;
    Renderer renderer;

    public int left, top, width, height;

    public int textSize;
    /** 1 bold, 2 italic, 4 underlined */
    public int textStyle;
    public int textOffsetX, textOffsetY, textPadding;
    public boolean textFormatted;
    public int textColor, textColorBright;
    /**
     * 0xffffffff means no shadow, and a shadow is drawn only with the system font.
     */
    public int textShadow = 0xffffffff;
    /** 0 left, 1 centre, 2 right */
    public int textAlignment;
    public BitmapFont bitmapFont, bitmapFontBright;

    /**
     * 0xffffffff means the fill or the frame is not drawn.
     */
    public int color = 0xffffffff, colorBright = 0xffffffff;
    public int frameColor = 0xffffffff, frameColorBright = 0xffffffff;
    public int frameBevel, frameBevelBright, frameBevelThickness = 1;

    public int textureTransparency;
    public boolean textureTiling;
    public boolean keepTextureSize;
    public int textureOffsetX, textureOffsetY;
    public Texture image, textureBright, textureAlpha;
    /**
     * -1 means no clip, so the whole texture is drawn.
     */
    public int clipX = -1, clipY = -1, clipWidth = -1, clipHeight = -1;

    /**
     * The sprite owns this Cell, and setText(Cell) copies the given text into it instead of
     * keeping the given Cell.
     */
    private Cell text = Cell.obtain();

    public Button(int x, int y, int w, int h) {
        left = x;
        top = y;
        width = w;
        height = h;
    }

    public void setText(Cell value) {
        text.clear();
        if (value != null) {
            text.append(value);
        }
    }

    public void setText(String value) {
        text.set(value);
    }

    /** The text itself; changes to it show on the next drawing. */
    public Cell getText() {
        return text;
    }

    /** A clip of -1 takes the whole texture; autoSize gives a sprite without a size the clip's size. */
    public void setTextures(Texture texture, Texture bright, Texture alpha, int clipX, int clipY, int clipW, int clipH, boolean autoSize) {
        image = texture;
        textureBright = bright;
        textureAlpha = alpha;
        // The clip size comes from the normal texture or, when that is null, from the bright one.
        Texture t = (texture != null) ? texture : bright;
        this.clipX = Math.max(clipX, 0);
        this.clipY = Math.max(clipY, 0);
        // A negative clip size takes the rest of the texture from the clip origin, e.g. width 64
        // with clipX 16 gives 48.
        clipWidth = (clipW < 0) ? t.width - this.clipX : clipW;
        clipHeight = (clipH < 0) ? t.height - this.clipY : clipH;
        if (autoSize && width < 0) {
            width = clipWidth;
        }
        if (autoSize && height < 0) {
            height = clipHeight;
        }
    }

    /** Scales the textures to the screen, to the sprite size unless keepTextureSize is set. */
    public void normalize(boolean all) {
        Texture[] textures = { image, textureBright, textureAlpha };
        for (int i = 0; i < textures.length; i++) {
            Texture t = textures[i];
            // Without all, only textures still at their source width are resized, so a texture
            // that was already scaled is not scaled twice.
            if (t != null && (all || t.width == t.sourceWidth)) {
                if (keepTextureSize) {
                    // Keeps the texture's design size times the screen scale instead of stretching
                    // it to the sprite.
                    t.setSize(Metrics.scale(t.sourceWidth), Metrics.scale(t.sourceHeight));
                } else {
                    t.setSize(width, height);
                }
            }
        }
    }

    public Object copy() {
        // tableMode, depth and parent are not set here, so the copy has their defaults.
        Button b = new Button(left, top, width, height);
        b.guiType = guiType;
        b.persistent = persistent;
        // An extra that is a Cell is passed through Cell.of, and any other extra object is shared.
        b.extra = (extra instanceof Cell) ? Cell.of((Cell) extra) : extra;
        b.status = status;
        b.disabled = disabled;
        b.hotKey = hotKey;
        b.indexOffset = indexOffset;
        b.visible = visible;
        b.textSize = textSize;
        b.textStyle = textStyle;
        b.textOffsetX = textOffsetX;
        b.textOffsetY = textOffsetY;
        b.textPadding = textPadding;
        b.textFormatted = textFormatted;
        b.textColor = textColor;
        b.textColorBright = textColorBright;
        b.textShadow = textShadow;
        b.textAlignment = textAlignment;
        b.bitmapFont = bitmapFont;
        b.bitmapFontBright = bitmapFontBright;
        b.color = color;
        b.colorBright = colorBright;
        b.frameColor = frameColor;
        b.frameColorBright = frameColorBright;
        b.frameBevel = frameBevel;
        b.frameBevelBright = frameBevelBright;
        b.frameBevelThickness = frameBevelThickness;
        b.textureTransparency = textureTransparency;
        b.textureTiling = textureTiling;
        b.keepTextureSize = keepTextureSize;
        b.textureOffsetX = textureOffsetX;
        b.textureOffsetY = textureOffsetY;
        b.image = image;
        b.textureBright = textureBright;
        b.textureAlpha = textureAlpha;
        b.clipX = clipX;
        b.clipY = clipY;
        b.clipWidth = clipWidth;
        b.clipHeight = clipHeight;
        // The text is appended into the copy's own Cell rather than shared.
        b.text.append(text);
        return b;
    }

    /**
     * Draws the sprite with its top left corner at (x, y) on the Graphics context; fade is the
     * frame time, which moves an animated texture on.
     */
    public void draw(Object context, boolean focused, int x, int y, float fade, boolean pressed) {
        Graphics g = (Graphics) context;
        // Focus or a press picks every bright variant at once: the fill, texture, frame, font and
        // text colour.
        boolean bright = focused || pressed;

        int fill = bright ? colorBright : color;
        if (fill != 0xffffffff) {
            g.setColor(fill);
            g.fillRect(x, y, width, height);
        }

        Texture t = (bright && textureBright != null) ? textureBright : image;
        if (t != null) {
            t.applyLevel(fade);
            // the listener of the texture may have replaced it
            t = (bright && textureBright != null) ? textureBright : image;
        }
        if (t != null && t.bitmap != null) {
            // The texture offset moves only the texture; the fill, frame and text stay at (x, y).
            drawTexture(g, t.bitmap, x + textureOffsetX, y + textureOffsetY);
        }

        int frame = bright ? frameColorBright : frameColor;
        if (frame != 0xffffffff) {
            g.setColor(frame);
            for (int i = 0; i < frameBevelThickness; i++) {
                // Each ring is one pixel further in, e.g. a thickness of 2 on 40 by 20 draws 39 by
                // 19 at offset 0, then 37 by 17 at offset 1.
                g.drawRect(x + i, y + i, width - 1 - 2 * i, height - 1 - 2 * i);
            }
        }

        if (text.length() > 0) {
            drawText(g, bright, x, y);
        }
    }

    private void drawTexture(Graphics g, Bitmap b, int x, int y) {
        // With a clip, the drawn part is cut to the bitmap, e.g. clipX 48 with clipWidth 32 on a
        // 64 wide bitmap draws 16 columns.
        int cw = (clipWidth < 0) ? b.width : Math.min(clipWidth, b.width - clipX);
        int ch = (clipHeight < 0) ? b.height : Math.min(clipHeight, b.height - clipY);
        int sx = (clipWidth < 0) ? 0 : clipX;
        int sy = (clipHeight < 0) ? 0 : clipY;
        // A clip that lies wholly outside the bitmap draws nothing.
        if (cw <= 0 || ch <= 0) {
            return;
        }
        int start = b.offset + sy * b.width + sx;
        if (!textureTiling) {
            Bitmap.blit(g, b.pixels, start, b.width, x, y, cw, ch);
            return;
        }
        // The Graphics clip is saved, narrowed to the sprite for the tiles and then restored, so
        // later drawing is not cut.
        int cx = g.getClipX(), cy = g.getClipY(), cwid = g.getClipWidth(), chei = g.getClipHeight();
        g.clipRect(x, y, width, height);
        // Tiles repeat from the top left corner and the last ones are cut by the clip, e.g. 30
        // wide tiles on a 100 wide sprite are drawn at 0, 30, 60 and 90.
        for (int ty = y; ty < y + height; ty += ch) {
            for (int tx = x; tx < x + width; tx += cw) {
                Bitmap.blit(g, b.pixels, start, b.width, tx, ty, cw, ch);
            }
        }
        g.setClip(cx, cy, cwid, chei);
    }

    private void drawText(Graphics g, boolean bright, int x, int y) {
        BitmapFont bitmap = bright ? bitmapFontBright : bitmapFont;
        // The textStyle bits map to the MIDP font styles and can be combined.
        int style = ((textStyle & 1) != 0 ? Font.STYLE_BOLD : 0) | ((textStyle & 2) != 0 ? Font.STYLE_ITALIC : 0)
                | ((textStyle & 4) != 0 ? Font.STYLE_UNDERLINED : 0);
        // The design size is compared after scaling, e.g. at scale 1, 12 or less is small, 13 to
        // 17 is medium, and anything larger is large.
        int size = textSize <= Metrics.scale(12) ? Font.SIZE_SMALL : (textSize <= Metrics.scale(17) ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
        Font font = Font.getFont(Font.FACE_SYSTEM, style, size);
        g.setFont(font);

        String all = text.toString();
        // A bitmap font sets the line height from its cell height; otherwise the system font's
        // height is used.
        int lineHeight = (bitmap != null) ? bitmap.height : font.getHeight();
        int lines = 1;
        for (int i = all.indexOf('\n'); i != -1; i = all.indexOf('\n', i + 1)) {
            lines++;
        }
        int ty = y + textOffsetY + textPadding;
        if (textFormatted) {
            // Formatted text is centred vertically as one block without textPadding, e.g. 3 lines
            // of 10 in a sprite 50 high start 10 below the top.
            ty = y + ((height - lines * lineHeight) >> 1) + textOffsetY;
        }

        int start = 0;
        // The <= lets a text ending in a newline draw a last empty line; the loop ends once start
        // passes the length.
        while (start <= all.length()) {
            int end = all.indexOf('\n', start);
            if (end == -1) {
                end = all.length();
            }
            String line = all.substring(start, end);
            int w = (bitmap != null) ? bitmap.stringWidth(line) : font.stringWidth(line);
            int tx = x + textOffsetX + textPadding;
            if (textFormatted && textAlignment == 1) {
                // Each line is centred by its own width.
                tx = x + ((width - w) >> 1) + textOffsetX;
            } else if (textFormatted && textAlignment == 2) {
                // Right aligned lines keep textPadding from the right edge, while left aligned and
                // unformatted lines keep it from the left.
                tx = x + width - w - textPadding + textOffsetX;
            }

            if (bitmap != null) {
                bitmap.drawString(g, line, tx, ty);
            } else {
                if (textShadow != 0xffffffff) {
                    g.setColor(textShadow);
                    // The shadow is one pixel down and right and is drawn first, so the text
                    // covers it.
                    g.drawString(line, tx + 1, ty + 1, Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(bright ? textColorBright : textColor);
                g.drawString(line, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
            ty += lineHeight;
            start = end + 1;
        }
    }
}
