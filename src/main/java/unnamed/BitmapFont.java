/*
 * Draws text from a grid image of glyphs laid out in columns and rows, starting at startCode.
 * measure splits the image into equal cells and, for a proportional font, takes each glyph's width
 * from its last column with non-zero alpha. stringWidth and drawString step through the same
 * per-glyph widths, and normalize resamples the image and then measures again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** Text drawn from a grid of glyph images starting at character startCode. */
public class BitmapFont {

    private Bitmap image;
    private int columns, rows;
    private int caseConversion;
    private int startCode;
    private int[] widths;
    private boolean monospace;
    int cellWidth, height;

    /** caseConversion 1 draws lower case letters as upper case ones; 0 keeps them */
    public BitmapFont(Bitmap image, int columns, int rows, int caseConversion, int startCode, int transparency, boolean monospace) {
        this.image = image;
        this.columns = columns;
        this.rows = rows;
        this.caseConversion = caseConversion;
        this.startCode = startCode;
        this.monospace = monospace;
        measure();
    }

    private void measure() {
        // Integer division: an image 100 wide with 16 columns gives 6 pixel cells, leaving the
        // last 4 pixel columns unused.
        cellWidth = image.width / columns;
        height = image.height / rows;
        widths = new int[columns * rows];
        for (int g = 0; g < widths.length; g++) {
            widths[g] = cellWidth;
            if (monospace) {
                continue;
            }
            // the glyph ends after its last column holding a visible pixel
            int gx = (g % columns) * cellWidth, gy = (g / columns) * height;
            int w = 0;
            for (int px = 0; px < cellWidth; px++) {
                for (int py = 0; py < height; py++) {
                    if ((image.pixels[image.offset + (gy + py) * image.width + gx + px] >>> 24) != 0) {
                        w = px + 1;
                    }
                }
            }
            // A glyph with no visible pixel, such as a space, gets half a cell; any other glyph
            // gets one column of spacing after its last pixel, e.g. a last pixel at column 4 gives
            // a width of 6.
            widths[g] = (w == 0) ? cellWidth >> 1 : w + 1;
        }
    }

    private int glyph(char c) {
        if (caseConversion == 1 && c >= 'a' && c <= 'z') {
            c = (char) (c - 'a' + 'A');
        }
        int g = c - startCode;
        // A character outside the grid gives -1, so it takes a full cell of space and is not
        // drawn.
        return (g < 0 || g >= widths.length) ? -1 : g;
    }

    int stringWidth(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            int g = glyph(text.charAt(i));
            w += (g == -1) ? cellWidth : widths[g];
        }
        return w;
    }

    void drawString(Graphics gr, String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            int g = glyph(text.charAt(i));
            if (g == -1) {
                x += cellWidth;
                continue;
            }
            // Index of the glyph's top left pixel: its row (g / columns) times cell height times
            // image width, plus its column's cell offset.
            int start = image.offset + (g / columns) * height * image.width + (g % columns) * cellWidth;
            Bitmap.blit(gr, image.pixels, start, image.width, x, y, widths[g], height);
            x += widths[g];
        }
    }

    /** Scales the glyphs by the 16.16 factor. */
    public void normalize(int scaleFactor) {
        // Sizes are rounded down to a multiple of columns and rows so the cells stay equal, e.g.
        // width 100 at 1.5 gives 150, which becomes 144 with 16 columns.
        int w = (image.width * scaleFactor >> 16) / columns * columns;
        int h = (image.height * scaleFactor >> 16) / rows * rows;
        image = image.resample(w, h);
        measure();
    }

    public void release() {
        image = null;
        widths = null;
    }
}
