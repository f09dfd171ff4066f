/*
 * Measures frame time and frames per second from the system millisecond clock. update must be
 * called once per frame. Call reset after a pause so the gap is not counted as a frame.
 */
package unnamed;

/** Frame clock: the time of each frame, and a beat about once a second. */
public final class FpsCounter {

    /** seconds since the previous update */
    public float delta;
    /**
     * -1 marks that no frame has been timed yet, so the next update sets both clocks to now and
     * reports a delta of 0.
     */
    private long last = -1;
    private long beatStart;
    private int frames;
    private float value;

    /** Measures the frame; true when a second has passed since the last beat. */
    public boolean update() {
        long now = System.currentTimeMillis();
        if (last < 0) {
            last = beatStart = now;
        }
        delta = (now - last) * 0.001f;
        last = now;
        frames++;
        if (now - beatStart >= 1000) {
            // Frames are averaged over the actual elapsed time, not a fixed second: 30 frames over
            // 1000 ms gives 30.0, and 30 frames over 1200 ms gives 25.0.
            value = frames * 1000.0f / (now - beatStart);
            frames = 0;
            beatStart = now;
            return true;
        }
        return false;
    }

    /** Starts timing afresh, so the next frame does not count the time of a pause. */
    public void reset() {
        last = -1;
        frames = 0;
    }

    /** frames per second over the last beat */
    public float getValue() {
        return value;
    }
}
