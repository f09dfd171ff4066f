package unnamed;

import javax.microedition.media.Player;

/** A loaded sound. */
public class Stage {

    /** null when the sound could not be loaded */
    Player player;
    String name;

    Stage(String name, Player player) {
        this.name = name;
        this.player = player;
    }

    public boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }
}
