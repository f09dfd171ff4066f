/*
 * An ARGB pixel buffer with an offset into its array and a row stride equal to width, used for
 * texture frames and font images. It clears, fills and copies rectangles cut to its own bounds,
 * draws onto a Graphics through blit, which cuts to the Graphics clip before drawRGB, and makes
 * nearest pixel scaled copies.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** ARGB pixels, row after row, width apart. */
public class Bitmap {

    public int[] pixels;
    public int offset;
    public int width, height;
    /** seconds this frame of an animation is shown */
    public float delay;
    public boolean transparent;
    public int transparentColor;
    /** size of the pixels against the decoded image, after a resample */
    public float scale = 1.0f;
    /** drawn into by the renderer when the bitmap stands for a screen */
    public Graphics graphics;
    private int flags;

    /** The pixels start cleared, i.e. transparent. */
    public Bitmap(int w, int h, boolean clear) {
        setSize(w, h, clear);
    }

    public void setSize(int w, int h, boolean clear) {
        width = w;
        height = h;
        // The array is kept when it is large enough and clear is false, so shrinking reuses it; at
        // least one element is always allocated, so a 0 by 0 bitmap still has an array.
        if (pixels == null || pixels.length < w * h || clear) {
            pixels = new int[Math.max(w * h, 1)];
        }
        // The offset returns to 0 whatever it was, because the rows are laid out from the start of
        // the array.
        offset = 0;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /** The pixels were written directly. */
    public void invalidate() {
        setFlags(0);
    }

    /** Stores value as it is, e.g. 0 for transparent. */
    public void clearRect(int value, int x, int y, int w, int h) {
        int x1 = Math.max(x, 0), y1 = Math.max(y, 0);
        // The rectangle is cut to the bitmap, e.g. x -5 and w 20 on a width of 10 writes columns 0
        // to 9.
        int x2 = Math.min(x + w, width), y2 = Math.min(y + h, height);
        for (int row = y1; row < y2; row++) {
            for (int i = offset + row * width + x1, end = offset + row * width + x2; i < end; i++) {
                pixels[i] = value;
            }
        }
    }

    public void fillRect(int color, int x, int y, int w, int h) {
        // Forces full alpha, so a 0xRRGGBB colour comes out opaque.
        clearRect(0xff000000 | color, x, y, w, h);
    }

    /** Copies the pixels onto dst with their top left corner at (x, y). */
    public void draw(Bitmap dst, int x, int y) {
        int x1 = Math.max(x, 0), y1 = Math.max(y, 0);
        int x2 = Math.min(x + width, dst.width), y2 = Math.min(y + height, dst.height);
        for (int row = y1; row < y2; row++) {
            if (x2 > x1) {
                // The source row and column shift by the part cut off, e.g. drawing at x -3 starts
                // from source column 3.
                System.arraycopy(pixels, offset + (row - y) * width + (x1 - x), dst.pixels, dst.offset + row * dst.width + x1, x2 - x1);
            }
        }
    }

    public void draw(Graphics g, int x, int y) {
        blit(g, pixels, offset, width, x, y, width, height);
    }

    /** drawRGB of a w by h area, cut to the clip of g first. */
    static void blit(Graphics g, int[] pixels, int offset, int scan, int x, int y, int w, int h) {
        int x1 = Math.max(x, g.getClipX()), y1 = Math.max(y, g.getClipY());
        int x2 = Math.min(x + w, g.getClipX() + g.getClipWidth()), y2 = Math.min(y + h, g.getClipY() + g.getClipHeight());
        if (x2 > x1 && y2 > y1) {
            // The start index moves by the rows and columns the clip removed, and true makes
            // drawRGB use the alpha channel.
            g.drawRGB(pixels, offset + (y1 - y) * scan + (x1 - x), scan, x1, y1, x2 - x1, y2 - y1, true);
        }
    }

    /** A copy scaled to w by h, nearest pixel. */
    Bitmap resample(int w, int h) {
        Bitmap b = new Bitmap(w, h, true);
        for (int row = 0; row < h; row++) {
            // Each target pixel takes source row row*height/h and source column col*width/w, e.g.
            // halving 100 to 50 picks every second pixel.
            int src = offset + (row * height / h) * width;
            for (int col = 0; col < w; col++) {
                b.pixels[row * w + col] = pixels[src + col * width / w];
            }
        }
        b.delay = delay;
        b.transparent = transparent;
        b.transparentColor = transparentColor;
        // scale follows the width ratio across repeated resamples, e.g. 100 to 50 at scale 1 gives
        // 0.5.
        b.scale = scale * w / width;
        return b;
    }
}
