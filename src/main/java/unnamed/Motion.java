/*
 * Advances a car's position each frame from its rotation and forward speed, and copies the result
 * into the model's transform. Callers run prepare to derive heading and flatness from orientation,
 * then run move. place resets everything from a start matrix.
 */
package unnamed;

/** The movement of a car: where it is, which way it faces and how fast it goes forward. */
public class Motion {

    /**
     * Added to fallSpeed for each second spent airborne.
     */
    private static final float GRAVITY = 9.8f;

    public float acceleration;
    public float cruiseSpeed;
    public float grip;
    public Vector3 position = new Vector3();
    /** the position before the last move */
    public Vector3 lastPosition = new Vector3();
    /** the unit forward direction, the model's +Z */
    public Vector3 heading = new Vector3(0.0f, 0.0f, 1.0f);
    /** the rotation of the car */
    public Matrix4 orientation = new Matrix4();
    /** the rotation and the position together */
    public Matrix4 transform = new Matrix4();
    /** forward speed, negative backwards */
    public float velocity;
    public float steer;
    public float slip;
    public boolean airborne;
    public boolean offTrack;
    /** the height of the car's up direction: 1 when level */
    public float flatness = 1.0f;
    public boolean suspensionCompressed;
    public boolean frozen;
    /**
     * Downward speed; it grows while airborne and goes back to 0 on the ground.
     */
    private float fallSpeed;
    private Group3D model;

    /** Starts a frame: the heading and level from the current rotation. */
    public void prepare(float dt) {
        heading.set(0.0f, 0.0f, 1.0f);
        orientation.transformVector(heading);
        heading.normalize();
        // Read straight from the rotation, so it is stale until prepare runs again.
        flatness = orientation.m11;
    }

    /** Moves along the heading, falls while airborne, and places the model. */
    public void move(float dt) {
        // Straight-line step: at velocity 10 and dt 0.05 the car moves 0.5 along heading.
        position.x += heading.x * velocity * dt;
        position.y += heading.y * velocity * dt;
        position.z += heading.z * velocity * dt;
        if (airborne) {
            // The fall speeds up by GRAVITY * dt each frame: with dt 0.1 the first frame drops
            // 0.098 and the second 0.196.
            fallSpeed += GRAVITY * dt;
            position.y -= fallSpeed * dt;
        } else {
            fallSpeed = 0.0f;
        }
        update();
    }

    /** Puts the model where start says, moving at speed. */
    public void place(Group3D model, float speed, Matrix4 start) {
        this.model = model;
        orientation.set(start);
        // Only the rotation of start stays in orientation; its translation goes to position.
        orientation.setPosition(0.0f, 0.0f, 0.0f);
        start.getTranslation(position);
        lastPosition.set(position);
        velocity = speed;
        // heading must match the new rotation before the first move.
        prepare(0.0f);
        update();
    }

    private void update() {
        // transform is rebuilt from orientation and position; the model follows only when it has a
        // transform.
        transform.set(orientation);
        transform.setPosition(position);
        if (model != null && model.transform != null) {
            model.transform.set(transform);
        }
    }
}
