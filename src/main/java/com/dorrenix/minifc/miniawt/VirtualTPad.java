package com.dorrenix.minifc.miniawt;

import javax.microedition.lcdui.Graphics;

import unnamed.FrameList;

/**
 * On-screen virtual pad whose buttons are turned into key events.
 * The small handle button can be dragged to move the pad, or tapped to toggle the mode.
 */
public final class VirtualTPad
{
	boolean enabled = false;
	public Drawable listener;

	/** absolute on screen position */
	public int originX, originY;
	/** the pad size, derived from the desktop dimension */
	public int width, height;
	/** offset added to the computed position */
	private int offsetX, offsetY;
	/** 0: pad at the bottom of the screen, 1: pad centred vertically with buttons at the screen sides */
	private int layout, mode = 1;

	/** cleared once the pad has been shown */
	private boolean initial = true;
	private long lastTime = 0L;
	private boolean active = true;

	/** the handle button has been pressed and the pad follows the pointer */
	private int dragStartX, dragStartY;
	private boolean dragging = false;
	private int maxDrag = 0;

	private FrameList pads = new FrameList(16, 50, "Virtual T-Pad");

	private int viewX, viewY;
	private Graphics graphics;

	private String label = "Virtual T-Pad >> ";

	/**
	 * Creates the pad and its buttons.
	 *
	 * @param properties bit set of the button types to create
	 * @param layout the layout, or -1 to pick it from the screen orientation
	 */
	VirtualTPad(int viewX, int viewY, int offsetX, int offsetY, int properties, int layout)
	{
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		Desktop desktop = Application.desktop;

		// With -1 the layout follows the orientation: a landscape screen gets layout 1, portrait
		// or square gets layout 0.
		if (layout == -1)
			this.layout = Desktop.screenWidth > Desktop.screenHeight ? 1 : 0;
		else
			this.layout = layout;

		int min = Math.min(Desktop.screenWidth, Desktop.screenHeight);
		Math.max(Desktop.screenWidth, Desktop.screenHeight);

		if (this.layout == 0)
		{
			// The pad is three quarters of the shorter side, centred horizontally and resting on
			// the bottom edge; e.g. 240x320 gives 180x180 at (30, 140). The subtraction binds
			// before the shift.
			width = min * 3 >> 2;
			height = width;
			originX = Desktop.screenWidth - width >> 1;
			originY = Desktop.screenHeight - height;
		}
		else
		{
			// Same size as layout 0, but centred in both directions.
			height = min * 3 >> 2;
			width = height;
			originX = Desktop.screenWidth - width >> 1;
			originY = Desktop.screenHeight - height >> 1;
		}
		originX += this.offsetX;
		originY += this.offsetY;

		int fireKey = desktop.getKeyCode(8);
		int leftKey = desktop.getKeyCode(2);
		int rightKey = desktop.getKeyCode(5);
		int upKey = desktop.getKeyCode(1);
		int downKey = desktop.getKeyCode(6);

		// without the fire button the direction buttons move closer together
		boolean noFire = (properties & 0x20) == 0;

		// button positions are in percent of the pad size
		if (this.layout == 0)
		{
			int upY = noFire ? 39 : 14;
			int sideY = noFire ? 50 : 41;
			// addPad creates a button only if its type bit is set in properties. Type 1 is the
			// handle and sends no key.
			addPad(properties, 78, 78, 9, 9, 1, 0);
			addPad(properties, 41, 41, 18, 18, 32, fireKey);
			addPad(properties, 5, sideY, 18, 18, 2, leftKey);
			addPad(properties, 77, sideY, 18, 18, 4, rightKey);
			addPad(properties, 41, upY, 18, 18, 8, upKey);
			addPad(properties, 41, 68, 18, 18, 16, downKey);
		}
		else
		{
			// Positions are percent of the pad size, measured from the pad origin without the
			// offset, so the side buttons sit near the screen edges even outside the pad. E.g.
			// 320x240 gives originX 70, leftX -28 and rightX 108.
			int relativeX = originX - this.offsetX;
			int relativeY = originY - this.offsetY;
			int leftX = (0 - relativeX) * 100 / width + 10;
			int rightX = (Desktop.screenWidth - relativeX) * 100 / width - 30;
			int bottomY = (Desktop.screenHeight - relativeY) * 100 / height - 30;
			addPad(properties, rightX + 10, bottomY + 15, 9, 9, 1, 0);
			addPad(properties, 41, bottomY, 18, 18, 32, fireKey);
			addPad(properties, leftX, 10, 18, 18, 2, leftKey);
			addPad(properties, rightX, 10, 18, 18, 4, rightKey);
			addPad(properties, leftX, 41, 18, 18, 8, upKey);
			addPad(properties, rightX, 41, 18, 18, 8, upKey);
			addPad(properties, leftX, 72, 18, 18, 16, downKey);
			addPad(properties, rightX, 72, 18, 18, 16, downKey);
		}

		graphics = desktop.getGraphics();
		this.viewX = viewX;
		this.viewY = viewY;
		// Starts in mode 1, so only the handle button is selected.
		setMode(mode);
	}

	/** Sets the enabled state and releases every pressed button. */
	public final void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		for (int i = 0; i < pads.size; ++i)
		{
			Pad pad = (Pad) (pads.get(i));
			if (pad.pressed == 1)
				Application.desktop.sendKey(0, pad.keyCode);

			pad.pressed = 0;
		}
	}

	public final boolean isEnabled()
	{
		return enabled;
	}

	public final int getMode()
	{
		return mode;
	}

	public final long getLastTime()
	{
		return lastTime;
	}

	public final boolean isActive()
	{
		return active;
	}

	public final void deactivate(boolean quick)
	{
		active = false;
	}

	/** Mode 0 selects every button, any other mode only the handle button. */
	public final void setMode(int mode)
	{
		this.mode = mode;

		if (this.mode == 0)
		{
			for (int i = 0; i < pads.size; ++i)
			{
				((Pad) (pads.get(i))).selected = true;
				active = false;
			}
			return;
		}

		for (int i = 0; i < pads.size; ++i)
		{
			Pad pad = (Pad) (pads.get(i));
			pad.selected = pad.type == 1;
		}
	}

	/**
	 * Without a listener each selected button is pressed directly; otherwise each one goes to the
	 * listener instead.
	 */
	public final void notifyPressed()
	{
		Pad pad;

		if (listener == null)
		{
			for (int i = 0; i < pads.size; ++i)
			{
				pad = (Pad) (pads.get(i));
				if (pad.selected)
					Pad.press(pad);
			}
			return;
		}

		// the listener draws the hint, which lasts from the first drawing on
		if (initial)
		{
			lastTime = System.currentTimeMillis();
			initial = false;
		}

		for (int i = 0; i < pads.size; ++i)
		{
			pad = (Pad) (pads.get(i));
			if (pad.selected)
				listener.render(pad);
		}
	}

	/**
	 * Returns the first button of the type, or null if none was created. In layout 1 the left up
	 * and down buttons come before the right ones.
	 */
	public final Pad findPad(int type)
	{
		Pad pad;

		for (int i = 0, size = pads.size; i < size; ++i)
		{
			pad = (Pad) (pads.get(i));
			if (pad.type == type)
				return pad;
		}

		return null;
	}

	private void addPad(int properties, int x, int y, int width, int height, int type, int keyCode)
	{
		if ((properties & type) != 0)
			pads.add(new Pad(this, x, y, width, height, type, keyCode));
	}

	/**
	 * Handles a pointer event; type 0 is release, 1 is press, 3 is drag.
	 *
	 * @return true if a button was hit
	 */
	final boolean handlePointer(int type, int x, int y)
	{
		Pad pad;
		Desktop desktop = Application.desktop;

		// is dragging ongoing?
		if ((type == 3) && dragging)
		{
			int currentOriginX = originX;
			int currentOriginY = originY;

			originX = x - dragStartX;
			originY = y - dragStartY;

			int dragDistance = Math.max(Math.abs(originX - currentOriginX), Math.abs(originY - currentOriginY));

			if (maxDrag < dragDistance)
				maxDrag = dragDistance;
		}
		else
		{
			int size = pads.size;

			// map event to right pad
			for (int i = 0; i < size; ++i)
			{
				pad = (Pad) pads.get(i);
				if (pad.selected)
				{
					int x1 = originX + pad.x;
					int y1 = originY + pad.y;
					int width1 = pad.width;
					int height1 = pad.height;

					// the handle button reacts on a larger area
					int halfwidth = (pad.type == 1) ? width1 >> 1 : 0;

					if ((x >= x1 - halfwidth) &&
						(x <= x1 + width1 + halfwidth) &&
						(y >= y1 - halfwidth) && (y <= y1 + height1 + halfwidth))
					{
						// Press and drag events hold the button down, and any other event releases
						// it.
						pad.pressed = (type != 1) && (type != 3) ? 0 : 1;

						// the handle button starts dragging on press,
						// and toggles the mode on release unless it was dragged
						if (pad.type == 1)
						{
							if (type == 0)
							{
								dragging = false;

								// A release after a step over 12 pixels counts as a move, not a
								// tap, so the mode is left unchanged.
								if (maxDrag > 12)
									maxDrag = 0;
								else
								{
									pad.pressed = 0;
									setMode(mode == 0 ? 1 : 0);
								}
							}
							else if (type == 1)
							{
								// remember where the pad was grabbed
								dragStartX = x - originX;
								dragStartY = y - originY;

								dragging = true;
							}
						}
						else if (type == 1)
						{
							desktop.sendKey(1, pad.keyCode);
						}
						else if (type == 0)
						{
							desktop.sendKey(0, pad.keyCode);
						}

						// The first hit button ends the scan, so buttons after it keep their
						// pressed state.
						return true;
					}

					// A held button the pointer is no longer over is released, so sliding off a
					// button sends its key release.
					if (pad.pressed == 1)
					{
						pad.pressed = 0;

						if (pad.keyCode != 0)
							desktop.sendKey(0, pad.keyCode);
					}
				}
			}
		}

		return false;
	}

	static Graphics graphicsOf(VirtualTPad tpad)
	{
		return tpad.graphics;
	}

	static int viewXOf(VirtualTPad tpad)
	{
		return tpad.viewX;
	}

	static int viewYOf(VirtualTPad tpad)
	{
		return tpad.viewY;
	}

	static int modeOf(VirtualTPad tpad)
	{
		return tpad.mode;
	}

	static boolean activeOf(VirtualTPad tpad)
	{
		return tpad.active;
	}

	static boolean initialOf(VirtualTPad tpad)
	{
		return tpad.initial;
	}

	/**
	 * Returns the stored value so the call can be used inside an expression.
	 */
	static long setLastTime(VirtualTPad tpad, long lastTime)
	{
		tpad.lastTime = lastTime;
		return lastTime;
	}

	static boolean clearInitial(VirtualTPad tpad)
	{
		tpad.initial = false;
		return false;
	}

	static long lastTimeOf(VirtualTPad tpad)
	{
		return tpad.lastTime;
	}

	static boolean clearActive(VirtualTPad tpad)
	{
		tpad.active = false;
		return false;
	}

	static String labelOf(VirtualTPad tpad)
	{
		return tpad.label;
	}
}
