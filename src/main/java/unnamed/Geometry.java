/*
 * Int array that starts at 48 entries and doubles when full. add appends at offset + length and
 * keeps vertexCount equal to length, so the 49th add grows the array to 96.
 */
package unnamed;

/** A growable block of ints: coordinates in 16.16 (three per vertex) or triangle indices. */
public class Geometry {

    public int[] data = new int[48];
    public int offset;
    /** the ints in use; the track code reads the same count as vertexCount */
    public int length, vertexCount;

    final void add(int value) {
        if (length == data.length) {
            int[] grown = new int[data.length * 2];
            System.arraycopy(data, 0, grown, 0, length);
            data = grown;
        }
        data[offset + length++] = value;
        vertexCount = length;
    }

    public void release() {
        // The array becomes null, so add must not be called after release.
        data = null;
        length = vertexCount = 0;
    }
}
