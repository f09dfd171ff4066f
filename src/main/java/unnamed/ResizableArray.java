/*
 * An int block holder whose storage Application._allocBlock allocates through the Resettable
 * setters, starting at 64 ints.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

/** A growable block of ints; growing does not keep the contents. */
final class ResizableArray implements Resettable {

    private static final int DEFAULT_CAPACITY = 64;

    public Object data;
    public int offset;
    private int capacity;

    /** type 2 is a block of ints, the only kind there is */
    ResizableArray(int type) {
        Application._allocBlock(this, DEFAULT_CAPACITY, false);
    }

    void ensureCapacity(int n) {
        // Reallocates only when capacity is below n; a larger block is kept as it is.
        if (capacity < n) {
            Application._allocBlock(this, n, false);
        }
    }

    public void clear() {
        // Reallocates only when the block has grown; a block already at 64 is left alone.
        if (capacity != DEFAULT_CAPACITY) {
            Application._allocBlock(this, DEFAULT_CAPACITY, false);
        }
    }

    public int getStride() {
        // One int per element.
        return 1;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }
}
