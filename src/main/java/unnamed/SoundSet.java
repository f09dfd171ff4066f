/*
 * Loads WAV files into MMAPI players, wraps each in a Sound named after its file, and keeps them
 * in one list so they can be closed by name or all at once. A failed load still yields a Sound,
 * with a null player, which the rest of the code treats as silent. Closing sets the player to
 * null, so a Sound kept elsewhere after unload or clear plays nothing.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** The loaded sounds of a screen. */
public class SoundSet {

    private Vector sounds = new Vector();

    /** Loads a WAV sound, and prefetches it when prepared is set; unreadable sounds stay silent. */
    public Sound load(String path, String file, boolean prepared) {
        Player player = null;
        try {
            // When Loader.open gives null, no player is made and the Sound is silent.
            InputStream in = Loader.open(path + file);
            if (in != null) {
                player = Manager.createPlayer(in, "audio/x-wav");
                // realize always runs at load time, prefetch only when prepared is set; otherwise
                // the first start does the prefetch itself.
                player.realize();
                if (prepared) {
                    player.prefetch();
                }
            }
        } catch (Exception e) {
            // no audio device, or a format it cannot play: the sound stays silent
            player = null;
        }
        // The name drops the folder and everything from the first dot: "sfx/whistle0.wav" gives
        // "whistle0", and "a.b.wav" gives "a".
        String name = file.substring(file.lastIndexOf('/') + 1);
        int dot = name.indexOf('.');
        Sound sound = new Sound((dot == -1) ? name : name.substring(0, dot), player);
        // Silent sounds are listed too, so unload and clear see every Sound this set returned.
        sounds.addElement(sound);
        return sound;
    }

    /** Frees the sounds whose file is called name, e.g. "whistle0" for whistle0.wav. */
    public void unload(String name) {
        // Walking backwards keeps unchecked indexes valid while matches are removed; every sound
        // with that name is freed, not just the first.
        for (int i = sounds.size() - 1; i >= 0; i--) {
            Sound sound = (Sound) sounds.elementAt(i);
            if (sound.name.equals(name)) {
                close(sound);
                sounds.removeElementAt(i);
            }
        }
    }

    private static void close(Sound sound) {
        if (sound.player != null) {
            sound.player.close();
            sound.player = null;
        }
    }

    public void clear() {
        for (int i = 0; i < sounds.size(); i++) {
            close((Sound) sounds.elementAt(i));
        }
        // Players are closed before the list is emptied, because afterwards nothing here could
        // reach them.
        sounds.removeAllElements();
    }
}
