/*
 * Callback told which frame number an animated texture now shows.
 */
package unnamed;

/** Told by an animated texture when it shows another frame. */
public interface FrameListener {

    void onMovieFrame(Texture movie, int frame);
}
