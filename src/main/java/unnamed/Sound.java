/*
 * Pairs a sound's short name with its player; a null player makes isPlaying false.
 */
package unnamed;

import javax.microedition.media.Player;

/** A loaded sound. */
public class Sound {

    /** null when the sound could not be loaded */
    Player player;
    String name;

    Sound(String name, Player player) {
        this.name = name;
        this.player = player;
    }

    public boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }
}
