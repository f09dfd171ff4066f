/*
 * Keeps a growable list of longs whose storage is sized through Application._allocBlock and
 * described through the Resettable accessors; values sit at data[offset] to data[offset + size -
 * 1].
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

public final class LongArray implements Resettable {

    private int capacity;
    private int growPercent;
    public long[] data;
    public int size;
    public int offset;
    private int defaultCapacity = 64;

    public LongArray(int capacity, int growPercent) {
        this.defaultCapacity = capacity;
        Application._allocBlock(this, capacity, false);
        this.growPercent = growPercent;
    }

    public final void clear() {
        this.size = 0;
        // Clearing also returns a grown block to its default capacity.
        if (this.capacity != this.defaultCapacity) {
            Application._allocBlock(this, this.defaultCapacity, false);
        }
    }

    public final void add(long value) {
        if (this.size >= this.capacity) {
            int oldCap = this.capacity;
            // Grows by growPercent of the current capacity: 64 at 50 gives 96, while 1 at 50 gives
            // 1 and is bumped to 2 so room is made.
            int newCap = oldCap + (oldCap * this.growPercent) / 100;
            if (newCap == oldCap) {
                newCap++;
            }
            Application._allocBlock(this, newCap, true);
        }
        this.data[this.offset + this.size] = value;
        this.size++;
    }

    public final int getStride() {
        return 1;
    }

    public final Object getData() {
        return this.data;
    }

    public final void setData(Object data) {
        this.data = (long[]) data;
    }

    public final int getOffset() {
        return this.offset;
    }

    public final void setOffset(int offset) {
        this.offset = offset;
    }

    public final int getCapacity() {
        return this.capacity;
    }

    public final void setCapacity(int capacity) {
        this.capacity = capacity;
    }
}
