/*
 * Moves a body each frame by pushing it forward along its own transform and pulling it down with a
 * fall speed that keeps growing, then copies the transform into the Group3D it drives. init must
 * run before step: it sets the world, resets the fall speed and seeds both positions and
 * transforms.
 */
package unnamed;

public final class Body {

    private Group3D world;
    private Vector3 current = new Vector3();
    private Vector3 previous = new Vector3();
    private Matrix4 transform = new Matrix4();
    private Matrix4 lastTransform = new Matrix4();
    public float velocityScale;
    public float gravity;
    private float velocityY;
    private static Vector3 tmpVec = new Vector3();
    private static Vector3 tmpVec2 = new Vector3();
    private static Quaternion tmpQuat;

    public final void init(Group3D world, float velocityScale, Matrix4 initialTransform, float initialAngle) {
        this.world = world;
        this.velocityScale = velocityScale;
        this.velocityY = 0.0f;
        this.gravity = 9.8f;

        initialTransform.getTranslation(tmpVec);
        this.current.set(tmpVec.x, tmpVec.y, tmpVec.z);
        this.previous.set(tmpVec.x, tmpVec.y, tmpVec.z);
        this.transform.set(initialTransform);
        this.lastTransform.set(initialTransform);

        this.world.transform.setScale(1.0f, 1.0f, 1.0f);
        this.world.transform.setTranslation(this.current);
    }

    public final void step(float dt, boolean airborne) {
        this.previous.set(this.current);
        // Forward motion is along local Z, so velocityScale 10 and dt 0.1 give (0, 0, 1) before
        // transform.transformVector turns it.
        tmpVec.set(0.0f, 0.0f, this.velocityScale * dt);
        this.transform.transformVector(tmpVec);
        // Only init resets the fall speed; with gravity 9.8 and dt 0.1, one step makes it 0.98 and
        // lowers y by 0.098.
        this.velocityY += this.gravity * dt;
        tmpVec.y += -this.velocityY * dt;
        this.current.add(tmpVec);
        this.transform.setPosition(this.current);
        if (this.world != null) {
            this.world.transform.set(this.transform);
        }
    }

    static {
        new Matrix4();
        tmpQuat = new Quaternion();
    }
}
