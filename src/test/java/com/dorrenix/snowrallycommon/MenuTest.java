/*
 * Drives the menu pages of a running game through GameDriver: clicks, keys and frame steps go in,
 * and the tests read back sprites, the app's track and vehicle numbers, and the settings saved
 * when a page is left. One game is started for the whole class, so app and page are shared, and
 * each test first loads the page it needs. The track and vehicle numbers carry over from earlier
 * tests, which is why tests set them before relying on them. A link changes page in two steps: it
 * only records a pending page, and that page loads after the covers have closed.
 */
package com.dorrenix.snowrallycommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.GameDriver;

import unnamed.GameSettings;
import unnamed.Panel;

public class MenuTest {

	private static GenericApp app;
	private static MenuPage page;

	@BeforeClass
	public static void startGame() throws Exception {
		app = GameDriver.start(null);
		page = app.page;
	}

	/**
	 * Every test but the cover one opens its page here; the cover panels the load leaves are set
	 * to null before the test goes on.
	 */
	private static void open(String template) {
		page.load("/gui/", template);
		page.cover1 = page.cover2 = null;
	}

	/**
	 * toString lets the sprite's text be compared with a String literal, whatever type getText
	 * returns.
	 */
	private static String text(String sprite) {
		return page.findSprite(sprite).getText().toString();
	}

	@Test
	public void aLinkClosesTheCoversThenLoadsItsPageAndTheCoversOpen() {
		page.load("/gui/", "cover.txt");
		// Sixty frames let the covers open; the gap between the two covers' left edges is the
		// measure the later steps are compared against.
		GameDriver.step(60);
		int open = page.cover2.left - page.cover1.left;
		// FIRE on the cover page follows its link, but the page does not change yet: the target is
		// only recorded as pending.
		GameDriver.key(GameDriver.FIRE);
		assertEquals("VehicleMenu.txt", page.pendingText);
		assertEquals("cover.txt", page.getPageName());
		// Two frames in, the gap has shrunk, so the covers move together before the new page is
		// loaded.
		GameDriver.step(2);
		assertTrue("the covers close", page.cover2.left - page.cover1.left < open);

		// Frames run until the pending page has loaded, and the pending name is cleared once it
		// does.
		GameDriver.stepUntilPage(page, "VehicleMenu.txt");
		assertEquals("VehicleMenu.txt", page.getPageName());
		assertNull(page.pendingText);
		int closed = page.cover2.left - page.cover1.left;
		// Sixty more frames and the covers part again over the new page.
		GameDriver.step(60);
		assertTrue("the covers open", page.cover2.left - page.cover1.left > closed);
	}

	@Test
	public void theArrowsStepThroughTracksAndCarsWithinTheListsAndLockTrialTracks() {
		open("VehicleMenu.txt");
		// Track 0 is the first in the list, so the up arrow leaves it at 0.
		app.trackNo = 0;
		GameDriver.click(page, "btnChangeTrackUp");
		assertEquals(0, app.trackNo);
		assertEquals("Alberta", text("txtTrackName"));
		// Track 0 lies outside the trial: the lock sprite shows and the start button is hidden, so
		// that track cannot be raced.
		assertTrue(page.findSprite("sptUnavailable").visible);
		assertFalse(page.findSprite("btnStartGame").visible);

		// Down moves to track 1, which is inside the trial, so the lock hides, the start button
		// returns, and the preview image follows the track name.
		GameDriver.click(page, "btnChangeTrackDown");
		assertEquals("British Columbia", text("txtTrackName"));
		assertEquals("/scenes/British Columbia.gif", page.findSprite("sptTrackPreview").image.path);
		assertFalse(page.findSprite("sptUnavailable").visible);
		assertTrue(page.findSprite("btnStartGame").visible);

		// The vehicle number carries over from earlier tests; nine presses are expected to end on
		// vehicle 7, with its name and preview image.
		for (int i = 0; i < 9; i++)
			GameDriver.click(page, "btnChangeVehicleDown");
		assertEquals(7, app.vehicleNo);
		assertEquals("Thunder", text("txtVehicleName"));
		assertEquals("/vehicle/Thunder.gif", page.findSprite("sptVehiclePreview").image.path);

		// Another page shows the same track and vehicle, because the selection is kept on the app
		// rather than on the page.
		page.load("/gui/", "PlayerMenu.txt");
		assertEquals("British Columbia", text("txtTrackName"));
		assertEquals("Thunder", text("txtVehicleName"));
	}

	@Test
	public void theBlinkingLockShowsOnlyOnTracksOutsideTheTrial() {
		open("VehicleMenu.txt");
		// Track 0 again, so the lock is shown; its colour must change within 40 steps of 0.05, two
		// seconds of progress.
		app.trackNo = 0;
		GameDriver.click(page, "btnChangeTrackUp");
		int first = page.findSprite("sptUnavailable").color;
		boolean changed = false;
		for (int i = 0; i < 40 && !changed; i++) {
			page.onProgress(0.05f);
			changed = page.findSprite("sptUnavailable").color != first;
		}
		assertTrue("blinks", changed);
	}

	@Test
	public void theNameBoxOpensATextBoxThatRefusesAnEmptyName() throws Exception {
		open("VehicleMenu.txt");
		String before = text("txtPlayerName");
		// Clicking the name opens a TextBox as the display's current screen.
		GameDriver.click(page, "txtPlayerName");
		final TextBox box = (TextBox) Application.display.getCurrent();
		// An empty name answered with OK is refused: a frame later the TextBox is still current
		// rather than the desktop, and the name is unchanged.
		GameDriver.answer(box, "", "OK");
		GameDriver.step(1);
		assertTrue("refused", Application.display.getCurrent() != GameDriver.desktop());
		assertEquals(before, text("txtPlayerName"));
		// the event thread answers while the desktop thread holds its lock for a frame
		Thread events = new Thread() {
			public void run() {
				try {
					// Any exception here is swallowed, so a failure shows only as the thread still
					// being alive or the name left unchanged.
					GameDriver.desktop().hideNotify();
					GameDriver.answer(box, "Zoe", "OK");
				} catch (Exception e) {
				}
			}
		};
		// The join waits up to 3 s with the desktop's monitor held. If hideNotify or the answer
		// needed that monitor, the thread would still be alive and the assert would fail instead
		// of hanging the run.
		synchronized (GameDriver.desktop()) {
			events.start();
			events.join(3000);
			assertFalse("the event thread does not wait for the desktop", events.isAlive());
		}
		// One frame lets the desktop take the answered name into the sprite.
		GameDriver.step(1);
		assertEquals("Zoe", text("txtPlayerName"));
	}

	@Test
	public void choicesAreWrittenWhenThePageIsLeftAndComeBack() {
		open("VehicleMenu.txt");
		// The choices are set directly; leaving for the cover page is what writes them into the
		// page's settings.
		app.trackNo = 1;
		app.vehicleNo = 4;
		page.findSprite("txtPlayerName").setText("Max");
		page.load("/gui/", "cover.txt");

		// A fresh GameSettings reads what was written under trackSelected and vehicleSelected; the
		// default of -1 would show that a key is missing.
		GameSettings saved = new GameSettings();
		saved.load("/gui/", "VehicleMenu.txt");
		assertEquals(1, saved.getInt("trackSelected", -1));
		assertEquals(4, saved.getInt("vehicleSelected", -1));

		// With the app reset to 0, reopening the page must restore track 1, vehicle 4 shown by its
		// name, and the typed player name.
		app.trackNo = app.vehicleNo = 0;
		open("VehicleMenu.txt");
		assertEquals(1, app.trackNo);
		assertEquals("Rocky", text("txtVehicleName"));
		assertEquals("Max", text("txtPlayerName"));
	}

	@Test
	public void settingsSelectOneOfEachGroupAndAreKept() throws Exception {
		open("gsetting.txt");
		// Checkboxes in one group exclude each other: the selected one gets status 1 and the
		// others in its group 0.
		GameDriver.click(page, "chkSoundOff");
		assertEquals(1, page.findSprite("chkSoundOff").status);
		assertEquals(0, page.findSprite("chkSoundOn").status);
		GameDriver.click(page, "chkSensitivity2");
		assertEquals(0, page.findSprite("chkSensitivity1").status);
		// Leaving the page saves each group's selected index: 1 for sound and 2 for sensitivity.
		page.load("/gui/", "cover.txt");

		GameSettings saved = new GameSettings();
		saved.load("/gui/", "gsetting.txt");
		assertEquals(1, saved.getInt("soundEffect", "selected", 0));
		assertEquals(2, saved.getInt("strSensitivity", "selected", 0));
		open("gsetting.txt");
		assertEquals(1, page.findSprite("chkSoundOff").status);

		// A race started now takes the saved sensitivity as its tilt, 2.0. The race is then quit
		// with the two calls the game uses, prepareQuitRace first.
		app.trackNo = 1;
		app.startGame(1, 0, "Ann");
		assertEquals(2.0f, app.canvas.tilt, 0.0f);
		app.prepareQuitRace();
		app.quitRace(0);
	}

	@Test
	public void aTipLinkShowsItsTargetUntilTheNextPress() {
		open("gsetting.txt");
		// A tip link shows its target sprite, and any later press, here at 5, 5, hides it again.
		GameDriver.click(page, "lnkTip");
		assertTrue(page.findSprite("sptTip").visible);
		GameDriver.click(5, 5);
		assertFalse(page.findSprite("sptTip").visible);
	}

	@Test
	public void directionKeysMoveTheFocusOfADvdPanel() {
		open("gsetting.txt");
		// The settings page's SceneGUI panel takes the direction keys, and its focus starts on the
		// first sound checkbox.
		Panel panel = (Panel) page.getScene("SceneGUI");
		assertSame(page.findSprite("chkSoundOn"), panel.focus);
		GameDriver.key(GameDriver.RIGHT);
		assertSame(page.findSprite("chkSoundOff"), panel.focus);
		GameDriver.key(GameDriver.DOWN);
		// Down from chkSoundOff lands on chkSensitivity2; the focus is checked by name, read as
		// text.
		assertEquals("chkSensitivity2", panel.focus.name.toString());
	}

	@Test
	public void theIntroPlaysTheClipsInTurn() {
		open("intro.txt");
		// Each clip gets three steps of 0.3, which is 0.9 of progress, and the path then names
		// clip % 3. The order checked is therefore movie1, movie2, then back to movie0.
		for (int clip = 1; clip <= 3; clip++) {
			for (int frame = 0; frame < 3; frame++)
				page.findSprite("sptMovie").image.applyLevel(0.3f);
			assertEquals("/gui/movie" + clip % 3 + ".gif", page.findSprite("sptMovie").image.path);
		}
	}

	@Test
	public void theStoryPromptScrollsOutLeftAndComesBackRight() {
		open("back.txt");
		Panel prompt = (Panel) page.getScene("scenePrompt");
		// One step of 0.1 moves the prompt left. Once it sits a pixel past fully off the left
		// edge, the next step puts it at page.width, the right edge.
		int left = prompt.left;
		page.onProgress(0.1f);
		assertTrue(prompt.left < left);
		prompt.left = -prompt.width - 1;
		page.onProgress(0.1f);
		assertEquals(page.width, prompt.left);
		// The page also loads its title music.
		assertNotNull(page.getSound("titleMusic"));
	}
}
