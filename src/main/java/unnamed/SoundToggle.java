/*
 * Starts, stops, pauses and resumes Sound players, tracking everything it has started, what pause
 * stopped, and which sound is the music. A sound enters playing on its first start and leaves only
 * through stop or stopAll. pause copies the sounds really playing into paused, and resume starts
 * those again and empties paused. The static switch is shared by every instance and only blocks
 * new starts. Player errors are swallowed everywhere, so a handset without audio runs the game
 * silently.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.media.Player;

/** The speaker: plays sounds and the looping music while sound is switched on. */
public class SoundToggle {

    /**
     * Turning this off does not stop sounds already playing; it only makes later play and
     * playMusic calls do nothing.
     */
    private static boolean enabled = true;

    private Sound music;
    private Vector playing = new Vector();
    private Vector paused = new Vector();

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    /** Plays the sound once from its start; null or unloaded sounds are ignored. */
    public void play(Sound sound) {
        start(sound, 1);
    }

    /** Plays the stage music over and over. */
    public void playMusic(Sound sound) {
        if (music != null) {
            // The old music is halted but stays in playing, so stopAll still reaches it.
            halt(music);
        }
        music = sound;
        // A loop count of -1 makes the player repeat without end.
        start(sound, -1);
    }

    private void start(Sound sound, int loops) {
        if (!enabled || sound == null || sound.player == null) {
            return;
        }
        try {
            Player p = sound.player;
            // A sound already running is stopped and rewound, so a second play starts it over
            // instead of overlapping it.
            if (p.getState() == Player.STARTED) {
                p.stop();
            }
            p.setLoopCount(loops);
            p.setMediaTime(0);
            p.start();
            // Each sound is listed once, however often it is played.
            if (playing.indexOf(sound) == -1) {
                playing.addElement(sound);
            }
        } catch (Exception e) {
            // the handset cannot play it: the game goes on silently
        }
    }

    /**
     * Only stops the player and never closes it, so start can run the same player again.
     */
    private static void halt(Sound sound) {
        try {
            if (sound.player != null && sound.player.getState() == Player.STARTED) {
                sound.player.stop();
            }
        } catch (Exception e) {
        }
    }

    /** Stops the music, or the last sound when there is no music. */
    public void stop() {
        if (music != null) {
            halt(music);
            playing.removeElement(music);
            music = null;
        } else if (!playing.isEmpty()) {
            // Without music, only the most recently added sound is stopped, one per call.
            halt((Sound) playing.lastElement());
            playing.removeElement(playing.lastElement());
        }
    }

    public void stopAll() {
        for (int i = 0; i < playing.size(); i++) {
            halt((Sound) playing.elementAt(i));
        }
        playing.removeAllElements();
        paused.removeAllElements();
        // Clearing music keeps a later stop from halting a sound that is no longer tracked.
        music = null;
    }

    /** Stops what plays, to go on with resume. */
    public void pause() {
        for (int i = 0; i < playing.size(); i++) {
            Sound sound = (Sound) playing.elementAt(i);
            // Sounds whose player has already ended are skipped, so resume does not restart them.
            if (sound.isPlaying()) {
                halt(sound);
                paused.addElement(sound);
            }
        }
    }

    public void resume() {
        for (int i = 0; i < paused.size(); i++) {
            Sound sound = (Sound) paused.elementAt(i);
            try {
                if (sound.player != null) {
                    // No media time reset here, so each player continues from where pause stopped
                    // it.
                    sound.player.start();
                }
            } catch (Exception e) {
            }
        }
        paused.removeAllElements();
    }
}
