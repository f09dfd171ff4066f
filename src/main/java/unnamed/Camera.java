/*
 * Turns a followed transform into a view matrix each frame. follow stores the mode, transform,
 * distance, range, direction and offset. update(dt) then sets position from the transform's
 * translation plus the offset, moves target in mode 5 or asks the listener in mode 0, and rebuilds
 * view. Until follow is called, update(dt) only rebuilds view from the current points. The vectors
 * temp, f, s and u are scratch space shared by every call, so one camera should be updated from
 * one thread at a time.
 */
package unnamed;

/**
 * The view of a 3D scene. The eye (target) follows a transform (position is the point followed
 * and looked at), or stays where it is while a listener keeps the followed point in sight.
 */
public abstract class Camera {

    protected RenderContext context;
    public int viewWidth, viewHeight, viewSize;
    /** 1024 * width / height */
    public int aspect;
    public float fov, near, far;
    /** 1024 * tan(fov / 2) */
    public int tanHalfFov;
    /** the point looked at */
    public Vector3 position = new Vector3();
    /** the eye */
    public Vector3 target = new Vector3();
    /** how far the eye stays from the point looked at */
    public float distance;
    /**
     * Consulted only in mode 0 while a transform is followed.
     */
    public CameraListener listener;
    /** world to eye */
    public Matrix4 view = new Matrix4();

    /**
     * Stays -1, as getMode reports, until follow sets a mode.
     */
    private int mode = -1;
    private Matrix4 followed;
    /**
     * Compared squared against the gap between the eye and its goal, so its sign does not matter.
     */
    private float range;
    /**
     * Normalized by follow, so distance alone sets how far out the goal lies.
     */
    private Vector3 direction = new Vector3();
    private Vector3 focusOffset = new Vector3();
    private Vector3 up = new Vector3(0.0f, 1.0f, 0.0f);
    private Vector3 temp = new Vector3();
    private Vector3 f = new Vector3(), s = new Vector3(), u = new Vector3();

    protected Camera(RenderContext context, int verticalFov) {
        this.context = context;
    }

    public abstract void setPerspective(float fov, float near, float far);

    /** Puts the eye at p. */
    public void lookAt(Vector3 p) {
        target.set(p);
    }

    public void setUp(Vector3 v) {
        up.set(v);
        up.normalize();
    }

    public void follow(int mode, Matrix4 transform, float distance, float range, Vector3 direction) {
        follow(mode, transform, distance, range, direction, null);
    }

    /**
     * Mode 5 chases: the eye glides to distance along direction, given in the followed transform's
     * frame, and jumps there from farther than range. Mode 0 keeps the eye where it is.
     */
    public void follow(int mode, Matrix4 transform, float distance, float range, Vector3 direction, Vector3 focusOffset) {
        this.mode = mode;
        followed = transform;
        this.distance = distance;
        this.range = range;
        this.direction.set(direction);
        this.direction.normalize();
        if (focusOffset != null) {
            this.focusOffset.set(focusOffset);
        } else {
            // Without an offset, the point looked at is the transform's own translation.
            this.focusOffset.set(0.0f, 0.0f, 0.0f);
        }
    }

    public int getMode() {
        return mode;
    }

    public void update(float dt) {
        if (followed != null) {
            followed.getTranslation(position);
            position.add(focusOffset);
            if (mode == 5) {
                temp.set(direction);
                followed.transformVector(temp);
                temp.scale(distance);
                temp.add(position);
                // A dt of 0.1 gives k 0.5, and any dt of 0.2 or more gives 1, so a long frame
                // never scales the step above one.
                float k = Math.min(1.0f, dt * 5.0f);
                target.addScaled(temp, k);
                // temp now holds the remaining gap from the eye to its goal; if it is longer than
                // range, the eye jumps the whole way at once.
                temp.sub(target);
                if (temp.lengthSquared() > range * range) {
                    target.add(temp);
                }
            } else if (mode == 0 && listener != null && listener.isCarFarFromCamera()) {
                listener.resetView();
            }
        }
        // Runs in every mode, even with nothing followed, so view always matches the current
        // points.
        update();
    }

    /** Builds the view from the eye towards the point looked at. */
    public void update() {
        // f is the unit direction between the two points, and s and u come from cross products
        // with up; the three become the rows of view's rotation, with -f as the third row.
        f.difference(position, target);
        f.normalize();
        s.cross(f, up);
        s.normalize();
        u.cross(s, f);
        view.m00 = s.x; view.m01 = s.y; view.m02 = s.z;
        view.m10 = u.x; view.m11 = u.y; view.m12 = u.z;
        view.m20 = -f.x; view.m21 = -f.y; view.m22 = -f.z;
        // The translation is the rotated eye, negated; tz carries no minus because the third row
        // already holds -f.
        view.tx = -Vector3.dot(s, target);
        view.ty = -Vector3.dot(u, target);
        view.tz = Vector3.dot(f, target);
    }
}
