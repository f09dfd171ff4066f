/*
 * Starts the MIDlet once, creating the Display link, a full screen Desktop and a SoundToggle
 * speaker, then runs the subclass's onCreate while holding the desktop's lock, the same lock every
 * frame step takes. Pause and resume are passed on to the desktop and the speaker, and exit
 * releases the shown window before destroying the MIDlet. The static helpers look up texts in a
 * table built from a settings file, queue work for the desktop thread, and allocate the int or
 * long arrays behind Resettable blocks.
 */
package com.dorrenix.minifc.miniawt;

import java.util.Enumeration;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Cell;
import unnamed.GameSettings;
import unnamed.LongArray;
import unnamed.Resettable;
import unnamed.SoundToggle;
import unnamed.Table;

/**
 * The MIDlet: on the first start it creates the desktop and the speaker, shows the desktop and
 * calls onCreate.
 */
public abstract class Application extends MIDlet
{
	public static Desktop desktop;
	public static SoundToggle speaker;
	public static Table languageTable;
	public static Display display;

	private static Application instance;

	protected void startApp()
	{
		if (instance != null)
		{
			// resumed after pauseApp: play again what the pause stopped
			speaker.resume();
			return;
		}

		// instance is set before anything else, so every later startApp takes the resume branch
		// above.
		instance = this;
		display = Display.getDisplay(this);
		desktop = new Desktop();
		speaker = new SoundToggle();
		display.setCurrent(desktop);

		synchronized (desktop)
		{
			onCreate();
		}
		// The frame thread starts only after onCreate has returned, so its first step comes after
		// everything onCreate set up.
		desktop.start();
	}

	protected void pauseApp()
	{
		// hideNotify only queues the pause, and the shown window is paused on the desktop thread
		// at its next step.
		desktop.hideNotify();
		speaker.pause();
	}

	protected void destroyApp(boolean unconditional)
	{
		// stop clears the thread field, so the run loop ends after its current step and sleep.
		desktop.stop();
		speaker.stopAll();
	}

	/** Called once, after the desktop and the speaker exist. */
	public void onCreate()
	{
	}

	/** Loads "ID = text" lines; the table stays null when the file is missing. */
	public void setLanguageTable(String path, String file)
	{
		// With no such resource, languageTable keeps its earlier value (null unless a file was
		// loaded before), and getTextFromLT returns its fallbacks.
		if (!checkResourceExistence(path + file))
			return;

		GameSettings texts = new GameSettings();
		texts.load(path, file);
		languageTable = new Table();
		for (Enumeration keys = texts.keys(); keys.hasMoreElements();)
		{
			Cell key = (Cell) keys.nextElement();
			// Entries are passed through Cell.of while texts is still loaded, and release on texts
			// is called only after the loop.
			languageTable.put(Cell.of(key), Cell.of(texts.get(key)));
		}
		texts.release();
	}

	public static String getTextFromLT(String id, String fallback)
	{
		// A missing table and a missing id both give the fallback, e.g. getTextFromLT("X", "Back")
		// returns "Back" before any file is loaded.
		Cell text = (languageTable == null) ? null : (Cell) languageTable.get(id);
		return (text == null) ? fallback : text.toString();
	}

	public boolean checkResourceExistence(String path)
	{
		// It only checks that the stream opens; the stream is not read.
		return getClass().getResourceAsStream(path) != null;
	}

	/** The launch command line of the handset, or null. */
	public String getCommandLine()
	{
		return System.getProperty("com.nokia.mid.cmdline");
	}

	/** Runs r on the desktop thread once the current event is done; arg is not used. */
	public void callSerially(Runnable r, Object arg)
	{
		desktop.post(r);
	}

	/** Releases the shown window, which saves its page, stops the sound and ends the MIDlet. */
	public static void exit()
	{
		// The window is released before destroyApp, so its release work runs while the desktop and
		// the speaker still exist.
		if (desktop.getCurrent() != null)
			desktop.getCurrent().release();
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	/** Drops the queued keys and pointer events. */
	public static void clearAllEvents()
	{
		desktop.clearEvents();
	}

	public static void gc()
	{
		System.gc();
	}

	/** Blocks are plain arrays owned by their holders, so no shared buffer is left to drop. */
	public static void _clearXBuffer()
	{
	}

	/** Gives r a new block of capacity elements, keeping the old contents when keepData is set. */
	public static void _allocBlock(Resettable r, int capacity, boolean keepData)
	{
		// Sizes count elements times stride, e.g. capacity 10 with stride 3 gives a 30 element
		// array.
		int length = capacity * r.getStride();
		Object old = r.getData();
		// A LongArray holder gets a long[], and every other Resettable gets an int[].
		Object data = (r instanceof LongArray) ? (Object) new long[length] : new int[length];

		if (keepData && old != null)
		{
			// The copy takes the smaller of the old and new element counts, so shrinking drops the
			// tail; it reads from the old offset and writes from index 0.
			int count = Math.min(r.getCapacity() * r.getStride(), length);
			System.arraycopy(old, r.getOffset(), data, 0, count);
		}

		r.setData(data);
		// The offset is reset because the new array holds its data from its first element.
		r.setOffset(0);
		r.setCapacity(capacity);
	}

	public static void println(String text)
	{
		System.out.println(text);
	}
}
