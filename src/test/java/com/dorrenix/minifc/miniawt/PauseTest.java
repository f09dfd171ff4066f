/*
 * Checks that pausing the app stops the playing music and holds the current window, and that
 * starting the app again resumes the same music.
 */
package com.dorrenix.minifc.miniawt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.SoundTest;
import unnamed.Sound;

public class PauseTest {

	@Test
	public void resumingPlaysAgainWhatThePauseStopped() throws Exception {
		Application app = GameDriver.start(null);
		Sound music = SoundTest.sound("music");
		Application.speaker.playMusic(music);
		app.pauseApp();
		// One frame runs before the checks.
		GameDriver.step(1);
		assertFalse(music.isPlaying());
		assertTrue("the page is held", GameDriver.current().suspended);
		app.startApp();
		assertTrue(music.isPlaying());
	}
}
