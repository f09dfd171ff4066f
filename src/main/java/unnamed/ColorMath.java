/*
 * Packs, mixes and darkens 0xRRGGBB colours channel by channel; any alpha bits are dropped from
 * the result.
 */
package unnamed;

public final class ColorMath {

    public static int rgb(int r, int g, int b) {
        // Each channel is masked to 8 bits, so 256 becomes 0 rather than being clamped.
        return (r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff);
    }

    /** Mixes two colours; weight 255 gives c1, 0 gives c2. */
    public static int blend(int c1, int c2, int weight) {
        // Weight 128 on red 255 against 0 gives 255 * 128 / 255 = 128.
        int r = (((c1 >> 16) & 0xff) * weight + ((c2 >> 16) & 0xff) * (255 - weight)) / 255;
        int g = (((c1 >> 8) & 0xff) * weight + ((c2 >> 8) & 0xff) * (255 - weight)) / 255;
        int b = ((c1 & 0xff) * weight + (c2 & 0xff) * (255 - weight)) / 255;
        return rgb(r, g, b);
    }

    /** Scales each channel by factor/256, e.g. 128 halves the colour. */
    public static int dim(int color, int factor) {
        // A channel of 200 with factor 128 gives 200 * 128 >> 8 = 100.
        return rgb(((color >> 16) & 0xff) * factor >> 8, ((color >> 8) & 0xff) * factor >> 8, (color & 0xff) * factor >> 8);
    }
}
