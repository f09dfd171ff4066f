/*
 * A growable array of shorts: add appends at offset plus length and doubles the backing array when
 * it is full.
 */
package unnamed;

/** A growable block of shorts: texture coordinates 0..255, normals or colours. */
public class ShortBuffer {

    public short[] data = new short[32];
    public int offset;
    public int length;

    /**
     * Growth doubles the size, 32 then 64 then 128, keeping the first length values.
     */
    final void add(int value) {
        if (length == data.length) {
            short[] grown = new short[data.length * 2];
            System.arraycopy(data, 0, grown, 0, length);
            data = grown;
        }
        data[offset + length++] = (short) value;
    }

    public void release() {
        data = null;
        length = 0;
    }
}
