/*
 * Links two ends and carries a depth and a split count; subclasses decide in check() whether the
 * test passes.
 */
package unnamed;

/** A test on an edge of the software renderer, made of two ends; used as a mesh's fog setting. */
public abstract class CheckBase {

    public CheckBase first, second;
    /** of an end: its depth */
    public int offset;
    /** how often the edge was split already */
    public int level;

    public abstract boolean check();
}
