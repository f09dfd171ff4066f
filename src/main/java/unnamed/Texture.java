/*
 * Holds the frames of an image and steps through them over time; bitmap is always the frame on
 * show. applyLevel adds elapsed seconds to a timer and moves one frame on once the current frame's
 * delay has passed. At the end it wraps or stops as loop says, and it tells the listener of each
 * new frame. setFrame jumps to a frame and restarts its timer. setSize resamples every frame,
 * while sourceWidth and sourceHeight keep the loaded size.
 */
package unnamed;

/** An image with one or more frames, as loaded by an AnimationSet. */
public class Texture {

    public Bitmap bitmap;
    private Bitmap[] frames;
    private int frame;
    /**
     * Seconds spent on the current frame; applyLevel adds to it and takes one delay off per frame
     * step.
     */
    private float timer;
    public int width, height;
    public int sourceWidth, sourceHeight;
    /** asset pixels per screen pixel */
    public int density = 1;
    public int frameCount;
    public String path;
    public FrameListener frameListener;
    public boolean loop = true;
    public boolean animated = true;
    public boolean enabled = true;
    public boolean applied;
    public boolean reserved;
    /** 1 repeats the texture over its coordinates */
    public int wrapMode;

    /**
     * frames must hold at least one bitmap, as frame 0 becomes the shown image and sets both the
     * current and source sizes.
     */
    public Texture(String path, Bitmap[] frames) {
        this.path = path;
        this.frames = frames;
        frameCount = frames.length;
        bitmap = frames[0];
        sourceWidth = width = bitmap.width;
        sourceHeight = height = bitmap.height;
    }

    public Bitmap getImage() {
        return bitmap;
    }

    /** Shows frame i, clamped to the frames there are, from its start. */
    public void setFrame(int i) {
        // With 5 frames, setFrame(9) shows frame 4 and setFrame(-2) frame 0.
        frame = Math.max(0, Math.min(i, frameCount - 1));
        bitmap = frames[frame];
        timer = 0.0f;
    }

    /** Scales every frame to w by h. */
    public void setSize(int w, int h) {
        // Sizes of zero or less, and the current size, leave the frames untouched, so repeating a
        // call does not resample again.
        if (w <= 0 || h <= 0 || (w == width && h == height)) {
            return;
        }
        for (int i = 0; i < frameCount; i++) {
            // Each frame is replaced by its resampled copy; the source size fields keep the loaded
            // size.
            frames[i] = frames[i].resample(w, h);
        }
        bitmap = frames[frame];
        width = w;
        height = h;
    }

    /**
     * Moves the animation on by t seconds. Each new frame is told to the frame listener; without
     * loop the animation stops on its last frame.
     */
    public void applyLevel(float t) {
        if (!animated || frameCount < 2) {
            return;
        }
        timer += t;
        // A frame without a positive delay of its own lasts 0.1 seconds.
        float delay = (frames[frame].delay > 0.0f) ? frames[frame].delay : 0.1f;
        if (timer < delay) {
            return;
        }
        // The remainder is carried over: with delay 0.1 and timer 0.25 the frame moves on once and
        // 0.15 is left, so at most one frame advances per call.
        timer -= delay;
        int next = frame + 1;
        if (next >= frameCount) {
            if (!loop) {
                // Without loop the last frame stays shown, the timer keeps growing, and the
                // listener is not called again.
                return;
            }
            next = 0;
        }
        frame = next;
        bitmap = frames[frame];
        if (frameListener != null) {
            frameListener.onMovieFrame(this, frame);
        }
    }
}
