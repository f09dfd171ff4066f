/*
 * Boots the game in a headless emulator, stops its frame thread and lets tests drive it by hand.
 * After start, frames run only when step, run, key, keyChar or click is called. The input helpers
 * press, release and then run one frame, so the game has handled the input when they return. click
 * and pixel locate a sprite through findSprite and its parent's offsets. answer and pixel reach
 * private emulator fields by reflection. All helpers share the static Application.desktop.
 */
package com.dorrenix.minifc.miniawt;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.app.Headless;

import com.dorrenix.snowrallycommon.GenericApp;

import unnamed.Button;
import unnamed.Screen;

/**
 * Starts the game once per test JVM in MicroEmulator's headless mode, with the record store in
 * memory, then stops the desktop thread so that a test runs the frames itself.
 */
public final class GameDriver {

	public static GenericApp start(String commandLine) throws Exception {
		// The command line goes into a system property, which stays set for the rest of the JVM.
		if (commandLine != null)
			System.setProperty("com.nokia.mid.cmdline", commandLine);
		// The record store lives in memory, so stored scores exist only within this JVM.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "com.dorrenix.snowrallycanadajava.App" });
		long end = System.currentTimeMillis() + 20000;
		// Waits up to 20 seconds, checking every 20 ms, until the desktop exists and its frame
		// thread has started.
		while (Application.desktop == null || Application.desktop.thread == null) {
			if (System.currentTimeMillis() > end)
				throw new IllegalStateException("the game did not start");
			Thread.sleep(20);
		}
		// The desktop is stopped while holding its lock, and the short sleep after it gives the
		// frame thread time to end, so afterwards only test calls run frames.
		synchronized (Application.desktop) {
			Application.desktop.stop();
		}
		Thread.sleep(100);
		// The running app sits in a private static field, read here by reflection.
		Field instance = Application.class.getDeclaredField("instance");
		instance.setAccessible(true);
		return (GenericApp) instance.get(null);
	}

	public static Desktop desktop() {
		return Application.desktop;
	}

	public static Window current() {
		return Application.desktop.getCurrent();
	}

	/** Runs n frames. */
	public static void step(int n) {
		for (int i = 0; i < n; i++)
			Application.desktop.step();
	}

	/** Runs frames for the given time, so that the clock beats. */
	public static void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// Sleeping 20 ms between frames lets the wall clock advance so timers move; one second
		// gives about 50 frames or fewer.
		while (System.currentTimeMillis() < end) {
			step(1);
			Thread.sleep(20);
		}
	}

	public static void key(int gameAction) {
		// The game action is first mapped to the key code the canvas uses for it.
		int code = Application.desktop.getKeyCode(gameAction);
		Application.desktop.keyPressed(code);
		Application.desktop.keyReleased(code);
		step(1);
	}

	public static void keyChar(char c) {
		// The character itself serves as the key code, so '0' presses the zero key.
		Application.desktop.keyPressed(c);
		Application.desktop.keyReleased(c);
		step(1);
	}

	public static void click(int x, int y) {
		Application.desktop.pointerPressed(x, y);
		Application.desktop.pointerReleased(x, y);
		step(1);
	}

	/** Clicks the middle of the sprite. */
	public static void click(Screen screen, String sprite) {
		Button b = screen.findSprite(sprite);
		// The centre is the parent's offset plus the sprite's: with parent left 10, sprite left 20
		// and width 40, x is 50.
		click(b.parent.left + b.left + b.width / 2, b.parent.top + b.top + b.height / 2);
	}

	/** Types value into the text box and answers it with the command, as the event thread does. */
	public static void answer(TextBox box, String value, String command) throws Exception {
		box.setString(value);
		// The emulator keeps a Displayable's commands and listener private, so both are read by
		// reflection.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Field listener = Displayable.class.getDeclaredField("listener");
		listener.setAccessible(true);
		Vector list = (Vector) commands.invoke(box);
		for (int i = 0; i < list.size(); i++) {
			Command c = (Command) list.elementAt(i);
			// Every command with this label is fired, on the calling thread.
			if (c.getLabel().equals(command))
				((CommandListener) listener.get(box)).commandAction(c, box);
		}
	}

	/** The colour shown inside the sprite's left edge, halfway down. */
	public static int pixel(Screen screen, String sprite) throws Exception {
		Button b = screen.findSprite(sprite);
		// The desktop is a GameCanvas, and its private off-screen buffer holds the last drawn
		// frame.
		Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
		buffer.setAccessible(true);
		// The sampled pixel lies 3 pixels right of the sprite's left edge, halfway down.
		int[] rgb = new int[1];
		((Image) buffer.get(Application.desktop)).getRGB(rgb, 0, 1, b.parent.left + b.left + 3, b.parent.top + b.top + b.height / 2, 1, 1);
		return rgb[0];
	}

	/** Runs frames until the page is shown, at most 400. */
	public static void stepUntilPage(Screen screen, String page) {
		// If the page never appears within 400 frames the loop just ends, and the caller's own
		// checks must catch it.
		for (int i = 0; i < 400 && !page.equals(screen.getPageName()); i++)
			step(1);
	}

	public static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
}
