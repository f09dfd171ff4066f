/*
 * A mutable float 3D vector whose operations write their result into this object through set, so
 * no new vectors are made. Operations taking other vectors read all components before set runs, so
 * an argument may be this object itself. The int overload of set reads 16.16 fixed point: 65536
 * becomes 1.0 and 98304 becomes 1.5.
 */
package unnamed;

public class Vector3 {

    public float x, y, z;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        set(x, y, z);
    }

    public final void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** from 16.16 fixed point coordinates */
    public final void set(int x, int y, int z) {
        set(x / 65536.0f, y / 65536.0f, z / 65536.0f);
    }

    public final void set(Vector3 v) {
        set(v.x, v.y, v.z);
    }

    public final void add(Vector3 v) {
        set(x + v.x, y + v.y, z + v.z);
    }

    /**
     * a or b may be this, since the sums are computed before set overwrites the fields.
     */
    public final void add(Vector3 a, Vector3 b) {
        set(a.x + b.x, a.y + b.y, a.z + b.z);
    }

    public final void sub(Vector3 v) {
        set(x - v.x, y - v.y, z - v.z);
    }

    /** this = a - b */
    public final void difference(Vector3 a, Vector3 b) {
        set(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public final void scale(float s) {
        set(x * s, y * s, z * s);
    }

    /** Moves this point the fraction t of the way to p; a negative t moves it away. */
    public final void addScaled(Vector3 p, float t) {
        set(x + (p.x - x) * t, y + (p.y - y) * t, z + (p.z - z) * t);
    }

    public final float lengthSquared() {
        return x * x + y * y + z * z;
    }

    /**
     * A zero vector has length 0 and is left unchanged instead of being divided by zero.
     */
    public final void normalize() {
        float length = (float) Math.sqrt(lengthSquared());
        if (length > 0.0f) {
            scale(1.0f / length);
        }
    }

    /** this = a x b; a or b may be this */
    public final void cross(Vector3 a, Vector3 b) {
        set(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }

    /**
     * Static, so neither vector changes; with unit vectors the result is the cosine of the angle
     * between them.
     */
    public static float dot(Vector3 a, Vector3 b) {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }
}
