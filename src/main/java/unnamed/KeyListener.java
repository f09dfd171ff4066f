package unnamed;

/** Told by an animated texture when it shows another frame. */
public interface KeyListener {

    void onMovieFrame(Texture movie, int frame);
}
