/*
 * Plays races on the trial track and checks the countdown, driving, lap and checkpoint counting,
 * the wrong-way rule, the off-track reset, the quit dialog and the trial limit. start goes through
 * the Play page as a player would, and race then waits out the countdown. placeCar puts the car on
 * a track point facing a neighbouring point and runs one frame. That lets tests move round the
 * track quickly instead of steering. All tests share one game, so each start first quits a race
 * left by an earlier test.
 */
package com.dorrenix.snowrallycanadajava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.GameDriver;
import com.dorrenix.snowrallycommon.GenericApp;
import com.dorrenix.snowrallycommon.MenuPage;

import unnamed.Button;
import unnamed.Panel;
import unnamed.Quaternion;
import unnamed.Vector3;

public class RaceTest {

	/**
	 * Shared by every test; a race left running by one test is quit by the next start.
	 */
	private static GenericApp app;

	@BeforeClass
	public static void startGame() throws Exception {
		app = GameDriver.start(null);
	}

	/** Starts a race of the trial track from the Play page as a player does: arrows, name box, Start. */
	private static RaceScene start() throws Exception {
		if (GameDriver.current() == app.canvas) {
			app.prepareQuitRace();
			app.quitRace(0);
		}
		MenuPage page = app.page;
		// The vehicle menu is loaded directly to reach the track arrows, name box and start
		// button.
		page.load("/gui/", "VehicleMenu.txt");
		// The arrows are clicked until the track number is 1, whatever an earlier test left.
		while (app.trackNo > 1)
			GameDriver.click(page, "btnChangeTrackUp");
		while (app.trackNo < 1)
			GameDriver.click(page, "btnChangeTrackDown");
		// Clicking the name field opens a text box on the emulator's display.
		GameDriver.click(page, "txtPlayerName");
		// the emulator shows the box and hides the page on its own thread, as a player waits for it
		GameDriver.run(100);
		// The shown box is filled and answered with OK; the run after it lets the emulator switch
		// back to the page.
		GameDriver.answer((TextBox) Application.display.getCurrent(), "Ann", "OK");
		GameDriver.run(100);
		GameDriver.click(page, "btnStartGame");
		// Starting the race makes the app's canvas the current window.
		RaceScene race = (RaceScene) app.canvas;
		assertSame(race, GameDriver.current());
		assertEquals("Ann", app.playerName);
		return race;
	}

	/** Starts a race and runs the countdown. */
	private static RaceScene race() throws Exception {
		RaceScene race = start();
		// 4.3 seconds of frames covers the countdown up to GO!.
		GameDriver.run(4300);
		assertTrue("GO! after the countdown", race.isSkyReady);
		return race;
	}

	private static String text(RaceScene race, String panel, String sprite) {
		return ((Panel) race.getScene(panel)).findChild(sprite).getText().toString();
	}

	/** Puts the car on segment s, facing along the track. */
	private static void placeCar(RaceScene race, int s) {
		placeCar(race, s, 1);
	}

	/** Puts the car on segment s, facing along the track (1) or against it (-1). */
	private static void placeCar(RaceScene race, int s, int way) {
		Vector3 forward = new Vector3();
		// The modulo wraps at both ends: with 100 segments, s 99 and way 1 give point 0, and s 0
		// with way -1 gives point 99.
		forward.difference(race.trackPoints[(s + race.segmentCount + way) % race.segmentCount], race.trackPoints[s]);
		Quaternion q = new Quaternion();
		// The rotation turns the car's forward axis, +Z, onto the direction of the neighbouring
		// point.
		Quaternion.setRotationBetween(q, new Vector3(0, 0, 1), forward);
		race.car.motion.orientation.setRotation(q);
		race.car.motion.position.set(race.trackPoints[s]);
		race.car.motion.lastPosition.set(race.trackPoints[s]);
		race.car.motion.velocity = 20;
		// One frame lets the race register the car on this segment.
		GameDriver.step(1);
	}

	@Test
	public void aRaceLoadsTheTrialTrackAndCountsDown() throws Exception {
		RaceScene race = start();
		// The trial track has 100 segments and 2 laps.
		assertEquals(100, race.segmentCount);
		assertNotNull(race.model);
		assertEquals(2, race.lapCount);
		// 1.3 seconds into the countdown the navigator shows 3; three more seconds bring GO!.
		GameDriver.run(1300);
		assertEquals("3", text(race, "sceneGUI", "txtNavigator"));
		GameDriver.run(3000);
		assertEquals("GO!", text(race, "sceneGUI", "txtNavigator"));
		assertTrue(race.isSkyReady);
		float before = app.playTime;
		GameDriver.run(1100);
		// The play timer counts from GO! and must grow over the next 1.1 seconds.
		assertTrue("the timer runs from GO", app.playTime > before);
	}

	@Test
	public void upAcceleratesAndDownBrakes() throws Exception {
		RaceScene race = race();
		// sendKey with 1 presses and with 0 releases, so the key stays held across the run.
		GameDriver.desktop().sendKey(1, GameDriver.desktop().getKeyCode(GameDriver.UP));
		GameDriver.run(1500);
		float speed = race.car.motion.velocity;
		assertTrue("speed " + speed, speed > 10);
		GameDriver.desktop().sendKey(0, GameDriver.desktop().getKeyCode(GameDriver.UP));
		GameDriver.desktop().sendKey(1, GameDriver.desktop().getKeyCode(GameDriver.DOWN));
		GameDriver.run(1000);
		assertTrue(race.car.motion.velocity < speed);
		GameDriver.desktop().sendKey(0, GameDriver.desktop().getKeyCode(GameDriver.DOWN));
		// Driving must have carried the car's track position past 99.
		assertTrue("segments were passed", race.car.trackPosition > 99);
	}

	@Test
	public void passingFiveCheckpointsTwiceFinishesAndStoresTheTime() throws Exception {
		RaceScene race = race();
		for (int lap = 0; lap < 2; lap++) {
			// s runs from 1 to 100, and s % segmentCount turns 100 into 0, so each lap visits
			// every segment in order and ends on the start point.
			for (int s = 1; s <= race.segmentCount; s++) {
				placeCar(race, s % race.segmentCount);
			}
		}
		assertTrue("race over", race.car.finished);
		// A few frames let the finish message box appear.
		GameDriver.step(3);
		Panel box = (Panel) race.getScene("sceneMessageBox");
		assertTrue(box.visible);
		assertEquals("Stage British Columbia finished.", box.findChild("txtMessage").getText().toString());
		float time = race.car.finishTime;

		// FIRE confirms the box and opens the scoreboard page for that stage.
		GameDriver.key(GameDriver.FIRE);
		assertSame(app.page, GameDriver.current());
		assertEquals("scoreboard.txt", app.page.getPageName());
		assertEquals("British Columbia", app.page.findSprite("sptScoreTitle").getText().toString());

		RecordStore store = RecordStore.openRecordStore("Score British Columbia", false);
		// The newest record is taken as the one just before the next record ID.
		String record = new String(store.getRecord(store.getNextRecordID() - 1), "UTF-8");
		store.closeRecordStore();
		// The stored score is the finish time rounded: a time of 83.6 is stored as 84.
		assertTrue(record, record.startsWith("name=Ann,score=" + (int) (time + 0.5f) + ",date="));
	}

	@Test
	public void theWrongWayCountsACheckpointBackAndGivesALapBack() throws Exception {
		RaceScene race = race();
		// Driving backwards from segment 99 down to 19 must set wrong way, bring the checkpoint
		// index to 4 and the lap to 3.
		for (int s = 99; s >= 19; s--)
			placeCar(race, s, -1);
		assertTrue(race.car.wrongWay);
		assertEquals(4, race.car.checkpointIndex);
		assertEquals(3, race.car.lap);
		// The wrong-way message needs about a second to show.
		GameDriver.run(1100);
		assertEquals("Wrong Way!", text(race, "sceneGUI", "txtNavigator"));
	}

	@Test
	public void aCarDrivingOffTheTrackIsStoppedAndPutBack() throws Exception {
		RaceScene race = race();
		for (int s = 1; s <= 10; s++)
			placeCar(race, s);
		Vector3 centre = race.trackPoints[10];
		// out points horizontally from the world origin towards the track point. The car is put 40
		// units further out and 1 higher, facing away from the track.
		Vector3 out = new Vector3(centre.x, 0, centre.z);
		out.normalize();
		Vector3 p = new Vector3(centre.x + out.x * 40, centre.y + 1, centre.z + out.z * 40);
		Quaternion q = new Quaternion();
		Quaternion.setRotationBetween(q, new Vector3(0, 0, 1), out);
		race.car.motion.orientation.setRotation(q);
		race.car.motion.position.set(p);
		race.car.motion.lastPosition.set(p);
		race.car.motion.velocity = 20;
		GameDriver.step(1);
		// The frame must stop the car and leave its x and z at the placed point.
		assertTrue("stopped", race.car.motion.velocity < 1);
		assertEquals(p.x, race.car.motion.position.x, 0.001f);
		assertEquals(p.z, race.car.motion.position.z, 0.001f);
	}

	@Test
	public void quitAsksFirstAndNoGoesOn() throws Exception {
		RaceScene race = race();
		// The 0 key opens the quit question and holds the race timer.
		GameDriver.keyChar('0');
		Panel box = (Panel) race.getScene("sceneMessageBox");
		assertTrue(box.visible);
		assertEquals("Quit Now ?", box.findChild("txtMessage").getText().toString());
		float time = app.playTime;
		GameDriver.run(500);
		assertEquals("the race waits", time, app.playTime, 0.0f);

		// The pixel inside each button tells which one has focus: Yes starts lit and No unlit.
		int lit = GameDriver.pixel(race, "btnYes"), unlit = GameDriver.pixel(race, "btnNo");
		assertTrue(lit != unlit);
		// RIGHT moves focus to No, and FIRE answers No, closing the box so the race goes on.
		GameDriver.key(GameDriver.RIGHT);
		assertEquals("the held race shows the focus the key moved", lit, GameDriver.pixel(race, "btnNo"));
		assertEquals(unlit, GameDriver.pixel(race, "btnYes"));
		GameDriver.key(GameDriver.FIRE);
		assertFalse(box.visible);
		GameDriver.run(500);
		assertTrue("the timer goes on", app.playTime > time);

		// The reopened box focuses Yes again, so FIRE quits to the vehicle menu.
		GameDriver.keyChar('0');
		GameDriver.key(GameDriver.FIRE);
		assertSame(app.page, GameDriver.current());
		assertEquals("VehicleMenu.txt", app.page.getPageName());
	}

	@Test
	public void theTrialEndsAfterTwoMinutesAndASecondRaceRuns() throws Exception {
		RaceScene race = race();
		// 121 seconds of play is past the two-minute trial.
		app.playTime = 121;
		GameDriver.run(1200);
		Panel box = (Panel) race.getScene("sceneMessageBox");
		assertTrue(box.visible);
		assertEquals("Trial Times Out.\nThank you for playing!", box.findChild("txtMessage").getText().toString());
		// The OK button of the box must show.
		Button ok = box.findChild("btnOk");
		assertTrue(ok.visible);
		GameDriver.key(GameDriver.FIRE);
		assertEquals("VehicleMenu.txt", app.page.getPageName());

		// A race after the trial message starts afresh, with 2 laps to drive, the first checkpoint
		// and a timer near zero.
		race = race();
		assertEquals("laps to drive", 2, race.car.lap);
		assertEquals(0, race.car.checkpointIndex);
		assertTrue(app.playTime < 5);
	}
}
