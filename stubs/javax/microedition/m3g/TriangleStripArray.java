/*
 * Stand-in for the JSR-184 (Mobile 3D Graphics) class of the same name, which no served package
 * provides. It keeps the strips it is given; nothing draws them.
 */
package javax.microedition.m3g;

public class TriangleStripArray {

    private int[] indices;
    private int[] stripLengths;

    public TriangleStripArray(int[] indices, int[] stripLengths) {
        int count = 0;
        for (int i = 0; i < stripLengths.length; i++) {
            if (stripLengths[i] < 3) {
                throw new IllegalArgumentException("strip shorter than 3");
            }
            count += stripLengths[i];
        }
        // Unlike M3G, an empty stripLengths and indices outside 0 to 65535 pass here; M3G throws
        // IllegalArgumentException for both.
        if (count > indices.length) {
            throw new IllegalArgumentException("strips need more indices");
        }
        this.indices = new int[count];
        System.arraycopy(indices, 0, this.indices, 0, count);
        this.stripLengths = new int[stripLengths.length];
        System.arraycopy(stripLengths, 0, this.stripLengths, 0, stripLengths.length);
    }
}
