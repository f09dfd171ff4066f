/*
 * Row-major affine transform in float whose implied bottom row is 0 0 0 1; a new matrix is the
 * identity. setScale, setTranslation, setRotationX, setRotationY, setRoll and setAxisRotation load
 * a whole new matrix, clearing any earlier translation. setPosition, setRotation and translate
 * change only one part. In a * b, b applies to a point first.
 */
package unnamed;

/** An affine transform: a 3x3 rotation and scale part and the translation (tx, ty, tz). */
public class Matrix4 {

    public float m00 = 1, m01, m02, tx;
    public float m10, m11 = 1, m12, ty;
    public float m20, m21, m22 = 1, tz;

    public final void set(Matrix4 m) {
        m00 = m.m00; m01 = m.m01; m02 = m.m02; tx = m.tx;
        m10 = m.m10; m11 = m.m11; m12 = m.m12; ty = m.ty;
        m20 = m.m20; m21 = m.m21; m22 = m.m22; tz = m.tz;
    }

    /**
     * Writes only the 3x3 part; callers set or keep the translation themselves.
     */
    private void load(float a00, float a01, float a02, float a10, float a11, float a12, float a20, float a21, float a22) {
        m00 = a00; m01 = a01; m02 = a02;
        m10 = a10; m11 = a11; m12 = a12;
        m20 = a20; m21 = a21; m22 = a22;
    }

    public final void getTranslation(Vector3 out) {
        out.set(tx, ty, tz);
    }

    /** Loads a pure scale. */
    public final void setScale(float x, float y, float z) {
        load(x, 0, 0, 0, y, 0, 0, 0, z);
        tx = ty = tz = 0;
    }

    /** Loads a pure translation. */
    public final void setTranslation(float x, float y, float z) {
        load(1, 0, 0, 0, 1, 0, 0, 0, 1);
        tx = x;
        ty = y;
        tz = z;
    }

    public final void setTranslation(Vector3 v) {
        setTranslation(v.x, v.y, v.z);
    }

    /** Sets the translation and keeps the rest. */
    public final void setPosition(float x, float y, float z) {
        tx = x;
        ty = y;
        tz = z;
    }

    public final void setPosition(Vector3 v) {
        setPosition(v.x, v.y, v.z);
    }

    /** Sets the 3x3 part to the rotation q and keeps the translation. */
    public final void setRotation(Quaternion q) {
        float x = q.x, y = q.y, z = q.z, w = q.w;
        // Standard quaternion-to-matrix formula. It is a pure rotation only for a unit quaternion;
        // (0, 0, 0, 1) gives the identity.
        load(1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w),
                2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w),
                2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y));
    }

    /** Loads a rotation about X. */
    public final void setRotationX(float angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        // With angle pi/2, c is 0 and s is 1, so (0, 1, 0) maps to (0, 0, 1).
        load(1, 0, 0, 0, c, -s, 0, s, c);
        tx = ty = tz = 0;
    }

    /** Loads a rotation about Y. */
    public final void setRotationY(float angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        // With angle pi/2, (0, 0, 1) maps to (1, 0, 0) and (1, 0, 0) maps to (0, 0, -1).
        load(c, 0, s, 0, 1, 0, -s, 0, c);
        tx = ty = tz = 0;
    }

    /** Loads a rotation about Z. */
    public final void setRoll(float angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        // With angle pi/2, (1, 0, 0) maps to (0, 1, 0).
        load(c, -s, 0, s, c, 0, 0, 0, 1);
        tx = ty = tz = 0;
    }

    /** Loads the rotation a. */
    public final void setAxisRotation(AxisAngle a) {
        // Rotation about an axis with t = 1 - cos. The axis (x, y, z) must be unit length for a
        // pure rotation.
        float c = (float) Math.cos(a.angle), s = (float) Math.sin(a.angle), t = 1 - c;
        float x = a.x, y = a.y, z = a.z;
        load(t * x * x + c, t * x * y - s * z, t * x * z + s * y,
                t * x * y + s * z, t * y * y + c, t * y * z - s * x,
                t * x * z - s * y, t * y * z + s * x, t * z * z + c);
        tx = ty = tz = 0;
    }

    /** Adds v to the translation. */
    public final void translate(Vector3 v) {
        tx += v.x;
        ty += v.y;
        tz += v.z;
    }

    /** this = this * m */
    public final void multiply(Matrix4 m) {
        // Because a * b applies b first, m acts on a point before the old transform does.
        setProduct(this, m);
    }

    /** this = a * b; a or b may be this */
    public final void setProduct(Matrix4 a, Matrix4 b) {
        // All twelve results go into locals before any field is written, which is what lets a or b
        // be this. The new translation is a's 3x3 part applied to b's translation, plus a's
        // translation.
        float n00 = a.m00 * b.m00 + a.m01 * b.m10 + a.m02 * b.m20;
        float n01 = a.m00 * b.m01 + a.m01 * b.m11 + a.m02 * b.m21;
        float n02 = a.m00 * b.m02 + a.m01 * b.m12 + a.m02 * b.m22;
        float n03 = a.m00 * b.tx + a.m01 * b.ty + a.m02 * b.tz + a.tx;
        float n10 = a.m10 * b.m00 + a.m11 * b.m10 + a.m12 * b.m20;
        float n11 = a.m10 * b.m01 + a.m11 * b.m11 + a.m12 * b.m21;
        float n12 = a.m10 * b.m02 + a.m11 * b.m12 + a.m12 * b.m22;
        float n13 = a.m10 * b.tx + a.m11 * b.ty + a.m12 * b.tz + a.ty;
        float n20 = a.m20 * b.m00 + a.m21 * b.m10 + a.m22 * b.m20;
        float n21 = a.m20 * b.m01 + a.m21 * b.m11 + a.m22 * b.m21;
        float n22 = a.m20 * b.m02 + a.m21 * b.m12 + a.m22 * b.m22;
        float n23 = a.m20 * b.tx + a.m21 * b.ty + a.m22 * b.tz + a.tz;
        load(n00, n01, n02, n10, n11, n12, n20, n21, n22);
        tx = n03;
        ty = n13;
        tz = n23;
    }

    /** v = this * v, the point moved too */
    public final void transformPoint(Vector3 v) {
        transformVector(v);
        // The translation is added after the 3x3 part, so a point is rotated and scaled first,
        // then moved.
        v.set(v.x + tx, v.y + ty, v.z + tz);
    }

    /** v = the 3x3 part * v */
    public final void transformVector(Vector3 v) {
        // All three components are computed from the old x, y and z before set writes them.
        v.set(m00 * v.x + m01 * v.y + m02 * v.z, m10 * v.x + m11 * v.y + m12 * v.z, m20 * v.x + m21 * v.y + m22 * v.z);
    }
}
