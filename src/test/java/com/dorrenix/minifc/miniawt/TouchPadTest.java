/*
 * Drives the on-screen touch pad during a race. It covers drawing and the hint timeout, tapping
 * the handle to unfold the buttons, dragging the pad, and holding direction buttons that set the
 * same key bits as the keys. All tests share one started game with touch turned on. Each begins a
 * fresh race through race, which first quits any race still running. touch presses or releases at
 * a button's centre and runs one frame, so results are checked after the frame has handled the
 * pointer.
 */
package com.dorrenix.minifc.miniawt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dorrenix.snowrallycommon.GenericApp;

public class TouchPadTest {

	/**
	 * One game serves every test in the class, so a test must restore static settings such as
	 * Metrics.keypadOnly for later tests.
	 */
	private static GenericApp app;

	@BeforeClass
	public static void startGame() throws Exception {
		app = GameDriver.start(null);
		// Set once for the class, so every race here has the touch pad.
		Device.touchEnabled = true;
	}

	private static VirtualTPad race(boolean keypadOnly) throws Exception {
		// A race still shown from an earlier test is quit before the next one starts.
		if (GameDriver.current() == app.canvas) {
			app.prepareQuitRace();
			app.quitRace(0);
		}
		Metrics.keypadOnly = keypadOnly;
		app.trackNo = 1;
		// Starts track 1 with a player name directly, without going through the menu pages.
		app.startGame(1, 0, "Ann");
		VirtualTPad pad = Application.desktop.getTouchPad();
		assertTrue("enabled once loaded", pad.isEnabled());
		return pad;
	}

	private static void touch(int type, Pad p) {
		// Aims at the centre of the button: pad origin plus button offset plus half its size.
		int x = p.pad.originX + p.x + p.width / 2, y = p.pad.originY + p.y + p.height / 2;
		if (type == 1)
			Application.desktop.pointerPressed(x, y);
		else if (type == 0)
			Application.desktop.pointerReleased(x, y);
		GameDriver.step(1);
	}

	@Test
	public void theRaceDrawsThePadWithItsIconsAndTheHintEndsAfterSixSeconds() throws Exception {
		VirtualTPad pad = race(false);
		assertSame(app.canvas, pad.listener);
		// The folded icon must load with a source width of 24 pixels.
		assertEquals(24, app.canvas.animations.load("/TPad/", "iconFolded.png", true).sourceWidth);
		GameDriver.step(1);
		assertTrue(pad.getLastTime() > 0);
		assertTrue(pad.isActive());
		// Moving the last time seven seconds back passes the six-second hint limit, so the next
		// frame deactivates the pad.
		VirtualTPad.setLastTime(pad, System.currentTimeMillis() - 7000);
		GameDriver.step(1);
		assertFalse(pad.isActive());
	}

	@Test
	public void withoutAListenerThePadDrawsItself() throws Exception {
		// With keypadOnly set, the race gives the pad no listener.
		VirtualTPad pad = race(true);
		assertNull(pad.listener);
		GameDriver.step(1);
		assertTrue(pad.getLastTime() > 0);
		// keypadOnly is static and seen by later tests, so it is put back here.
		Metrics.keypadOnly = false;
	}

	@Test
	public void aTapOnTheHandleShowsAllButtonsAndADragMovesThePad() throws Exception {
		VirtualTPad pad = race(false);
		Pad handle = pad.findPad(1);
		// The pad starts in mode 1, folded, with the up button unselected; a tap on the handle
		// should switch it to mode 0 and select that button.
		assertEquals(1, pad.getMode());
		assertFalse(pad.findPad(8).selected);
		touch(1, handle);
		touch(0, handle);
		assertEquals(0, pad.getMode());
		assertTrue(pad.findPad(8).selected);

		int x = pad.originX, y = pad.originY;
		// Pressing 2 pixels inside the handle and dragging by -30, -40 must move the origin by
		// exactly that amount.
		int hx = x + handle.x + 2, hy = y + handle.y + 2;
		Application.desktop.pointerPressed(hx, hy);
		Application.desktop.pointerDragged(hx - 30, hy - 40);
		Application.desktop.pointerReleased(hx - 30, hy - 40);
		GameDriver.step(1);
		assertEquals(x - 30, pad.originX);
		assertEquals(y - 40, pad.originY);
		assertEquals("a drag is no tap", 0, pad.getMode());
	}

	@Test
	public void holdingADirectionButtonDrivesAsTheKeyDoes() throws Exception {
		VirtualTPad pad = race(false);
		pad.setMode(0);
		Pad up = pad.findPad(8);
		assertNotNull(up);
		touch(1, up);
		// Up sets bit 1 of keyState while held and clears it on release; left sets bit 4.
		assertEquals(1, app.canvas.keyState & 1);
		touch(0, up);
		assertEquals(0, app.canvas.keyState & 1);

		Pad left = pad.findPad(2);
		touch(1, left);
		assertEquals(4, app.canvas.keyState & 4);
		// Dragging the pointer off the left button and onto up must release left rather than keep
		// it held.
		Application.desktop.pointerDragged(1, 1);
		Application.desktop.pointerDragged(up.pad.originX + up.x + 1, up.pad.originY + up.y + 1);
		GameDriver.step(1);
		assertEquals("sliding off releases", 0, app.canvas.keyState & 4);

		app.prepareQuitRace();
		app.quitRace(0);
		// After quitting, the pad is disabled so the menu gets pointer input.
		assertFalse("the menu takes the pointer again", pad.isEnabled());
	}
}
