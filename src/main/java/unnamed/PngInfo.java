/*
 * Plain holder of PNG header values, palette rows and transparency bytes, with no behaviour of its
 * own.
 */
package unnamed;

/** The header of a PNG image, with its palette and transparency. */
public class PngInfo {

    public int width, height;
    public int bitDepth, colorType, compression, filter, interlace;
    public int paletteSize;
    /** red, green and blue rows of the palette */
    public byte[][] palette;
    public int transparencySize;
    public byte[] transparency;
}
