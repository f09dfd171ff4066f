/*
 * Exposes a holder's backing array, offset, capacity and stride so an outside allocator can read
 * and replace them.
 */
package unnamed;

/** A holder of a block of array storage that Application._allocBlock can (re)allocate. */
public interface Resettable {

    int getStride();

    Object getData();

    void setData(Object data);

    int getOffset();

    void setOffset(int offset);

    int getCapacity();

    void setCapacity(int capacity);

    void clear();
}
