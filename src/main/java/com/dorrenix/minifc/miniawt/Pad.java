/*
 * A single virtual pad button: its box is turned from percentages of its VirtualTPad's size into
 * pixels when it is made. The static press draws it on the pad's graphics in the desktop's pad
 * colours. The handle button also draws an arrow chosen by the pad's mode and, while the pad is
 * active, the pad's label, which disappears once the time kept on the pad runs out.
 */
package com.dorrenix.minifc.miniawt;

import javax.microedition.lcdui.Graphics;

/**
 * One button of the virtual pad. Its box is given in percent of the pad size and kept in pixels
 * relative to the pad origin.
 */
public final class Pad
{
	public VirtualTPad pad;
	public int x, y, width, height;
	/** 1 handle, 2 left, 4 right, 8 up, 0x10 down, 0x20 fire */
	public int type;
	public int keyCode;
	public int pressed;
	public boolean selected;

	Pad(VirtualTPad pad, int x, int y, int width, int height, int type, int keyCode)
	{
		this.pad = pad;
		// Percent becomes pixels through integer division, e.g. x 25 on a 200 wide pad gives 50,
		// so the pad's size must already be set when a button is made.
		this.x = x * pad.width / 100;
		this.y = y * pad.height / 100;
		this.width = width * pad.width / 100;
		this.height = height * pad.height / 100;
		this.type = type;
		this.keyCode = keyCode;
	}

	/**
	 * The pad's own drawing of one button: a frame, filled while pressed. The handle also shows the
	 * label until 6 seconds after it was first drawn.
	 */
	static void press(Pad p)
	{
		VirtualTPad tpad = p.pad;
		Graphics g = VirtualTPad.graphicsOf(tpad);
		Desktop desktop = Application.desktop;
		// The screen position is the view offset, plus the pad origin, plus the button's own
		// offset.
		int bx = VirtualTPad.viewXOf(tpad) + tpad.originX + p.x;
		int by = VirtualTPad.viewYOf(tpad) + tpad.originY + p.y;

		g.setColor(p.pressed == 1 ? desktop.padPressedColor : desktop.padColor);
		if (p.pressed == 1)
			g.fillRect(bx, by, p.width, p.height);
		else
			g.drawRect(bx, by, p.width, p.height);

		if (p.type != 1)
			return;

		// the handle: an arrow pointing at the side the pad folds to
		int cx = bx + (p.width >> 1);
		int cy = by + (p.height >> 1);
		int d = p.width >> 2;
		// Mode 1 draws a triangle pointing right, and any other mode draws one pointing left.
		if (VirtualTPad.modeOf(tpad) == 1)
			g.fillTriangle(cx - d, cy - d, cx - d, cy + d, cx + d, cy);
		else
			g.fillTriangle(cx + d, cy - d, cx + d, cy + d, cx - d, cy);

		long now = System.currentTimeMillis();
		// The first drawing stores the time that the 6 second timeout counts from.
		if (VirtualTPad.initialOf(tpad))
		{
			VirtualTPad.setLastTime(tpad, now);
			VirtualTPad.clearInitial(tpad);
		}
		if (VirtualTPad.activeOf(tpad))
		{
			if (now - VirtualTPad.lastTimeOf(tpad) > 6000)
				VirtualTPad.clearActive(tpad);
			else
				g.drawString(VirtualTPad.labelOf(tpad), bx, cy, Graphics.BASELINE | Graphics.RIGHT);
		}
	}
}
