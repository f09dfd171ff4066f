/*
 * A GameCanvas that owns the frame thread: the platform callbacks only queue int arrays or
 * Runnables in a Vector, and step drains that queue before it ticks and flushes the current
 * Window. Keys go to the window as type and code. Pointer events go to the touch pad first, then
 * to the window, and, unless they are drags, to its action listener and handleAction. The
 * constructor fixes the screen size, the 16.16 design scale and the ScreenInfo and Device flags
 * once.
 */
package com.dorrenix.minifc.miniawt;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The one full screen canvas. Its thread runs the shown window: queued keys, pointer events and
 * serial calls first, then the frame tick, then the flush.
 */
public final class Desktop extends GameCanvas implements Runnable
{
	/**
	 * sizeChanged updates these, and Window.initialize copies them into the window bounds.
	 */
	public static int screenWidth, screenHeight;

	/** what the scenes draw on: the canvas graphics */
	public Object surface;

	private Window current;
	private VirtualTPad touchPad;
	private final Graphics graphics;
	private final Vector events = new Vector();
	Thread thread;
	/**
	 * Set only when hideNotify paused a running window, so showNotify reactivates that window and
	 * not one the game had suspended itself.
	 */
	private boolean hiddenPause;

	/** colours for the pad's own drawing */
	int padColor, padPressedColor;

	Desktop()
	{
		// false leaves key events unsuppressed, so keys still reach keyPressed and keyReleased.
		super(false);
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		// The canvas Graphics is fetched once and kept, and getGraphics returns this same object,
		// so all drawing goes to the one buffer that flushGraphics shows.
		graphics = super.getGraphics();
		surface = graphics;

		int shortSide = Math.min(screenWidth, screenHeight);
		int longSide = Math.max(screenWidth, screenHeight);
		// The short side over 240 in 16.16 fixed point, e.g. a 360 by 640 screen gives (360 << 16)
		// / 240 = 98304, a scale of 1.5.
		Metrics.scaleFactor = (shortSide << 16) / 240;
		ScreenInfo.width = screenWidth;
		ScreenInfo.orientation = screenWidth > screenHeight ? 2 : 0;
		// The long side is more than 4/3 of the short one: 640 by 360 gives 1920 > 1440, so 1.
		ScreenInfo.wideScreen = longSide * 3 > shortSide * 4 ? 1 : 0;
		Device.touchEnabled = hasPointerEvents();
	}

	public Graphics getGraphics()
	{
		return graphics;
	}

	/** Makes w the window that gets the ticks and the input; a touch pad stays with the window it served. */
	public void show(Window w)
	{
		// Showing a different window disables the pad, while showing the same window again leaves
		// the pad as it is.
		if (touchPad != null && w != current)
			touchPad.setEnabled(false);
		current = w;
	}

	Window getCurrent()
	{
		return current;
	}

	/** Queues a key event; type 1 is a press, 0 a release. */
	public void sendKey(int type, int keyCode)
	{
		// Key events are queued as {0, type, keyCode} and pointer events as {1, action, x, y},
		// with action 1 press, 0 release and 3 drag.
		events.addElement(new int[] { 0, type, keyCode });
	}

	public void clearEvents()
	{
		events.removeAllElements();
	}

	/** Runs r on the desktop thread before the next tick. */
	public void post(Runnable r)
	{
		events.addElement(r);
	}

	public void createTouchPad(int color, int pressedColor, int offsetX, int offsetY, int properties)
	{
		// The colours are stored on the desktop because Pad.press reads them from
		// Application.desktop.
		padColor = color;
		padPressedColor = pressedColor;
		touchPad = new VirtualTPad(0, 0, offsetX, offsetY, properties, -1);
	}

	public VirtualTPad getTouchPad()
	{
		return touchPad;
	}

	protected void keyPressed(int keyCode)
	{
		sendKey(1, keyCode);
	}

	protected void keyReleased(int keyCode)
	{
		sendKey(0, keyCode);
	}

	protected void pointerPressed(int x, int y)
	{
		events.addElement(new int[] { 1, 1, x, y });
	}

	protected void pointerReleased(int x, int y)
	{
		events.addElement(new int[] { 1, 0, x, y });
	}

	protected void pointerDragged(int x, int y)
	{
		events.addElement(new int[] { 1, 3, x, y });
	}

	/** Pauses the shown window on the desktop thread, which may be waiting for the caller's thread. */
	public void hideNotify()
	{
		post(new Runnable()
		{
			public void run()
			{
				// A window that is already suspended is left alone and hiddenPause stays false, so
				// showNotify will not activate it.
				if (current != null && !current.suspended)
				{
					current.setPaused(true);
					hiddenPause = true;
				}
			}
		});
	}

	protected void showNotify()
	{
		post(new Runnable()
		{
			public void run()
			{
				// Only a window that hideNotify paused is activated, and hiddenPause is cleared in
				// either case.
				if (current != null && hiddenPause)
					current.activate();
				hiddenPause = false;
			}
		});
	}

	protected void sizeChanged(int w, int h)
	{
		screenWidth = w;
		screenHeight = h;
		// Only the window is told; its bounds stay as they are until it calls initialize again.
		if (current != null)
			current.markDirty();
	}

	void start()
	{
		thread = new Thread(this);
		thread.start();
	}

	void stop()
	{
		// run compares this field with its own thread on every loop, so clearing it ends the loop;
		// a later start makes a new thread.
		thread = null;
	}

	public void run()
	{
		while (thread == Thread.currentThread())
		{
			// The lock is held while stepping but not while sleeping, so other threads that
			// synchronize on the desktop get their turn between frames.
			synchronized (this)
			{
				try
				{
					step();
				}
				catch (RuntimeException e)
				{
					// A frame that throws is printed, and the loop goes on with the next frame.
					e.printStackTrace();
				}
			}
			try
			{
				// 30 ms pass between steps, on top of the time each step takes.
				Thread.sleep(30);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/** One frame: the queued events in order, then the tick of a visible, running window. */
	void step()
	{
		boolean input = false;
		while (!events.isEmpty())
		{
			Object event = events.elementAt(0);
			// Taking events from the head keeps them in arrival order, and events added while one
			// runs are handled in this same step.
			events.removeElementAt(0);
			if (event instanceof Runnable)
			{
				((Runnable) event).run();
				continue;
			}

			int[] e = (int[]) event;
			Window w = current;
			// Input for a missing window, or for one that does not accept input, is dropped and
			// does not count toward the repaint below.
			if (w == null || !w.acceptsInput)
				continue;

			input = true;
			if (e[0] == 0)
			{
				w.handleKey(e[1], e[2]);
				continue;
			}

			// A pointer event the pad takes never reaches the window or the action listener.
			if (touchPad != null && touchPad.enabled && touchPad.handlePointer(e[1], e[2], e[3]))
				continue;

			w.handlePointer(e[1], e[2], e[3]);
			// Drags (action 3) reach only handlePointer.
			if (e[1] != 3)
			{
				// as for a sprite selected with a key: the listener first, then the action
				if (w.actionListener != null)
					w.actionListener.onAction(e[1]);
				w.handleAction(e[1]);
			}
		}

		Window w = current;
		// A window that is invisible or suspended gets neither a tick nor a flush here.
		if (w != null && w.visible && !w.suspended)
		{
			w.tick();
			flushGraphics();
		}
		else if (w != null && w.visible && input && !hiddenPause)
		{
			// a window held by the game gets no ticks but still takes keys and clicks: show what they changed
			w.repaint();
		}
	}
}
