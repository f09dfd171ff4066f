/*
 * Checks SoundToggle's rules for music and effects, and SoundSet's unloading, using StatePlayer, a
 * Player that records its state, loop count and number of starts. start, stop and close move it
 * between the JSR-135 states STARTED, PREFETCHED and CLOSED, so each test can read what the
 * speaker asked of each player.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/** The speaker's rules, on players that only keep their state (this machine has no audio device). */
public class SoundTest {

	static class StatePlayer implements Player {
		int state = PREFETCHED, loops = 1, starts;

		public void start() { state = STARTED; starts++; }
		public void stop() { state = PREFETCHED; }
		public int getState() { return state; }
		public void setLoopCount(int count) { loops = count; }
		public long setMediaTime(long now) { return 0; }
		public void realize() {}
		public void prefetch() {}
		public void deallocate() {}
		public void close() { state = CLOSED; }
		public long getMediaTime() { return 0; }
		public long getDuration() { return 0; }
		public String getContentType() { return "audio/x-wav"; }
		public void addPlayerListener(PlayerListener l) {}
		public void removePlayerListener(PlayerListener l) {}
		public Control[] getControls() { return null; }
		public Control getControl(String type) { return null; }
	}

	/** A sound on a player that only keeps its state. */
	public static Sound sound(String name) {
		return new Sound(name, new StatePlayer());
	}

	@Test
	public void musicLoopsAndPausesResumesAndStops() {
		SoundToggle speaker = new SoundToggle();
		StatePlayer player = new StatePlayer();
		Sound music = new Sound("music", player);
		speaker.playMusic(music);
		assertTrue(music.isPlaying());
		// Music gets loop count -1, which in JSR-135 means looping until stopped.
		assertEquals(-1, player.loops);
		speaker.pause();
		assertFalse(music.isPlaying());
		speaker.resume();
		assertTrue(music.isPlaying());
		speaker.stop();
		assertFalse(music.isPlaying());
	}

	@Test
	public void switchedOffSoundsDoNotStartAndStopAllEndsEveryOne() {
		SoundToggle speaker = new SoundToggle();
		StatePlayer bang = new StatePlayer(), brake = new StatePlayer();
		// The enabled switch is static and shared by every SoundToggle, so it is set back to true
		// at once; while it is off, play must not start the player.
		SoundToggle.setEnabled(false);
		speaker.play(new Sound("bang", bang));
		assertEquals(0, bang.starts);
		SoundToggle.setEnabled(true);
		speaker.play(new Sound("bang", bang));
		speaker.play(new Sound("brake", brake));
		// A null sound must be ignored without an exception.
		speaker.play(null);
		assertEquals(Player.STARTED, bang.state);
		// stopAll stops every sound started through this speaker, leaving each player PREFETCHED.
		speaker.stopAll();
		assertEquals(Player.PREFETCHED, bang.state);
		assertEquals(Player.PREFETCHED, brake.state);
	}

	@Test
	public void unloadingFreesTheSoundsOfThatFile() {
		SoundSet sounds = new SoundSet();
		Sound whistle = sounds.load("/gui/", "whistle0.wav", true);
		// The player is swapped for a StatePlayer so the test can see unloading drop it; unload
		// takes the file name without its extension.
		whistle.player = new StatePlayer();
		sounds.unload("whistle0");
		assertEquals(null, whistle.player);
	}
}
