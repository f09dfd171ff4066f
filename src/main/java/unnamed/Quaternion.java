/*
 * Stores a rotation as four floats and changes it in place. slerp blends toward another rotation
 * and renormalises, and setRotationBetween builds the rotation that aligns two directions.
 */
package unnamed;

/** A rotation as a unit quaternion. */
public class Quaternion {

    public float x, y, z, w = 1.0f;

    public final void setIdentity() {
        x = y = z = 0.0f;
        w = 1.0f;
    }

    /** this = the rotation the fraction t of the way from this to q */
    public final void slerp(Quaternion q, float t) {
        float cos = x * q.x + y * q.y + z * q.z + w * q.w;
        float sign = 1.0f;
        // q and -q are the same rotation, so flipping the sign of q's weight takes the shorter
        // arc.
        if (cos < 0.0f) {
            cos = -cos;
            sign = -1.0f;
        }
        float a = 1.0f - t, b = t;
        // Nearly equal rotations use linear weights, since sin(angle) nears 0 and the division
        // would blow up.
        if (cos < 0.9995f) {
            float angle = ArrayUtil.atan2((float) Math.sqrt(1.0f - cos * cos), cos);
            float sin = (float) Math.sin(angle);
            a = (float) Math.sin((1.0f - t) * angle) / sin;
            b = (float) Math.sin(t * angle) / sin;
        }
        b *= sign;
        x = a * x + b * q.x;
        y = a * y + b * q.y;
        z = a * z + b * q.z;
        w = a * w + b * q.w;
        // Renormalising keeps a unit quaternion after the linear case and after rounding.
        float length = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        x /= length;
        y /= length;
        z /= length;
        w /= length;
    }

    /** out = the shortest rotation that turns the direction from into the direction to. */
    public static void setRotationBetween(Quaternion out, Vector3 from, Vector3 to) {
        float lf = (float) Math.sqrt(from.lengthSquared()), lt = (float) Math.sqrt(to.lengthSquared());
        if (lf == 0.0f || lt == 0.0f) {
            out.setIdentity();
            return;
        }
        float fx = from.x / lf, fy = from.y / lf, fz = from.z / lf;
        float tx = to.x / lt, ty = to.y / lt, tz = to.z / lt;
        float cos = fx * tx + fy * ty + fz * tz;
        if (cos < -0.99999f) {
            // opposite directions: half a turn about any axis across from
            float ax = 0.0f, ay = -fz, az = fy;
            // When from lies along x, (0, -fz, fy) is near zero, so an axis on the y side is used.
            if (ay * ay + az * az < 1e-6f) {
                ax = fz;
                ay = 0.0f;
                az = -fx;
            }
            float l = (float) Math.sqrt(ax * ax + ay * ay + az * az);
            out.x = ax / l;
            out.y = ay / l;
            out.z = az / l;
            out.w = 0.0f;
            return;
        }
        // The cross product as axis with w = 1 + cos is the half-angle quaternion once normalised:
        // (1,0,0) to (0,1,0) gives (0, 0, 0.707, 0.707), a quarter turn about z.
        out.x = fy * tz - fz * ty;
        out.y = fz * tx - fx * tz;
        out.z = fx * ty - fy * tx;
        out.w = 1.0f + cos;
        float l = (float) Math.sqrt(out.x * out.x + out.y * out.y + out.z * out.z + out.w * out.w);
        out.x /= l;
        out.y /= l;
        out.z /= l;
        out.w /= l;
    }
}
