/*
 * Base of the full screen windows the Desktop drives: while the window is current, visible and not
 * suspended, the desktop thread calls tick every frame, and it passes keys and pointer events only
 * while acceptsInput is set. activate reopens both input and ticks, and repaint paints the window
 * and flushes at once. Subclasses supply the painting, input handling, pausing and release.
 */
package com.dorrenix.minifc.miniawt;

import unnamed.FpsCounter;

/**
 * A full screen window shown by the desktop, which hands it the frame ticks, keys and pointer
 * events.
 */
public abstract class Window
{
	public int x, y, width, height;

	public boolean visible = true;

	/** while false the desktop drops keys and pointer events for this window */
	public boolean acceptsInput;

	public ActionHandler actionListener;

	public FpsCounter clock = new FpsCounter();

	/** a suspended window gets no ticks until it is activated again */
	public boolean suspended;

	public void initialize()
	{
		x = 0;
		y = 0;
		// It takes the desktop's size at the time of the call, so the bounds follow a size change
		// only if this is called again.
		width = Desktop.screenWidth;
		height = Desktop.screenHeight;
	}

	public void activate()
	{
		acceptsInput = true;
		suspended = false;
		clock.reset();
		repaint();
	}

	public void suspend()
	{
		suspended = true;
	}

	/** Paints the window now and shows the result. */
	public void repaint()
	{
		paint();
		// flushGraphics shows the whole canvas, not only this window.
		Application.desktop.flushGraphics();
	}

	/** The screen size changed. */
	public void markDirty()
	{
	}

	public abstract void paint();

	public abstract void tick();

	public abstract void handleKey(int type, int keyCode);

	public abstract void handlePointer(int action, int x, int y);

	public abstract void handleAction(int action);

	public abstract void setPaused(boolean value);

	public abstract void release();
}
