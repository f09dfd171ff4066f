/*
 * Checks that the start page's exit button ends everything. Music started beforehand must stop and
 * the game loop's thread field must be cleared. The MIDlet must lose its emulator context, and the
 * page must drop its template and all of its scenes.
 */
package com.dorrenix.minifc.miniawt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.dorrenix.snowrallycommon.GenericApp;

import unnamed.SoundTest;
import unnamed.Sound;

public class ExitTest {

	@Test
	public void exitReleasesThePageStopsTheLoopAndTheSoundAndEndsTheMIDlet() throws Exception {
		GenericApp app = GameDriver.start(null);
		Sound music = SoundTest.sound("music");
		Application.speaker.playMusic(music);
		// start stopped the frame thread, so the test puts its own thread there to see whether
		// exit clears it.
		GameDriver.desktop().thread = Thread.currentThread();
		assertNotNull(MIDletBridge.getMIDletContext(app));
		GameDriver.click(app.page, "btnExit");
		assertNull("the game loop ends", GameDriver.desktop().thread);
		assertFalse("the sound stops", music.isPlaying());
		assertNull("the MIDlet is destroyed", MIDletBridge.getMIDletContext(app));
		assertNull("the page was released", app.page.getTemplate());
		assertEquals(0, app.page.scenes.size);
	}
}
