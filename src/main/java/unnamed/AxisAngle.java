/*
 * A plain float holder of a rotation axis and angle; nothing here normalizes the axis.
 */
package unnamed;

/** A rotation by angle (radians) about the unit axis (x, y, z). */
public class AxisAngle {

    public float x, y, z, angle;
}
