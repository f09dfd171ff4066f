/*
 * Links three corners and carries a depth and a split count; subclasses decide in isSatisfied()
 * whether the test passes.
 */
package unnamed;

/**
 * A test on a triangle of the software renderer, made of three corners; used as a mesh's fog
 * setting.
 */
public abstract class Condition {

    public Condition first, second, third;
    /** of a corner: its depth */
    public int value;
    /** how often the triangle was split already */
    public int count;

    public abstract boolean isSatisfied();
}
