/*
 * Object list backed by an array that grows by growPercent of its size when full. Callers read
 * size directly. get and set check only the array bound, not size. Items are matched by identity,
 * and find looks up a name according to the type of each item.
 */
package unnamed;

/** A growable list of objects; its items are found by index or by name. */
public class FrameList {

    public int size;
    private Object[] items;
    private int growPercent = 50;

    public FrameList(int capacity, String name) {
        // Capacity is at least 1, so add always has an array to grow from.
        items = new Object[Math.max(capacity, 1)];
    }

    public FrameList(int capacity, int growPercent, String name) {
        this(capacity, name);
        this.growPercent = growPercent;
    }

    public FrameList(int capacity) {
        this(capacity, null);
    }

    public Object get(int index) {
        return items[index];
    }

    public void set(int index, Object item) {
        items[index] = item;
    }

    public void add(Object item) {
        if (size == items.length) {
            // With growPercent 50, a full array of 10 grows to 15. With 1 item, 1 * 50 / 100 is 0,
            // so the max keeps the step at 1 and the array grows to 2.
            Object[] grown = new Object[size + Math.max(1, size * growPercent / 100)];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
        items[size++] = item;
    }

    public int indexOf(Object item) {
        for (int i = 0; i < size; i++) {
            // Compares references, not equals, so an equal but distinct object is not found.
            if (items[i] == item) {
                return i;
            }
        }
        return -1;
    }

    public void remove(Object item) {
        int i = indexOf(item);
        if (i != -1) {
            // Shifts the later items down one place to keep their order, then clears the freed
            // last slot so it holds no reference.
            System.arraycopy(items, i + 1, items, i, size - i - 1);
            items[--size] = null;
        }
    }

    /** The first item with this name: a scene, a sprite or group, a mesh or a material. */
    public Object find(String name) {
        for (int i = 0; i < size; i++) {
            Object item = items[i];
            Cell itemName = null;
            // Items of none of these types, or with a null name, are skipped.
            if (item instanceof SceneNode) {
                itemName = ((SceneNode) item).name;
            } else if (item instanceof Scene) {
                itemName = ((Scene) item).name;
            } else if (item instanceof Node) {
                itemName = ((Node) item).nodeName;
            } else if (item instanceof Appearance) {
                itemName = ((Appearance) item).name;
            }
            if (itemName != null && itemName.equalsText(name)) {
                return item;
            }
        }
        return null;
    }

    public void removeAll() {
        for (int i = 0; i < size; i++) {
            items[i] = null;
        }
        size = 0;
    }

    public void dispose() {
        removeAll();
        // Leaves a one-slot array, so the list can still be added to afterwards.
        items = new Object[1];
    }
}
