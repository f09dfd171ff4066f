/*
 * Holds global layout state: the 16.16 scale the Desktop sets, the flags for flushing and for pad
 * drawing, and the default font.
 */
package com.dorrenix.minifc.miniawt;

import javax.microedition.lcdui.Font;

/**
 * Layouts are designed for a 240 pixel wide screen; scale turns design pixels into screen pixels.
 */
public final class Metrics
{
	/** 16.16 fixed point; 0x10000 means no scaling */
	public static int scaleFactor = 0x10000;

	/**
	 * False: the screen flushes its own frame (Screen.flushGL), which also draws the touch pad
	 * between the native and the GL waits.
	 */
	public static boolean autoFlush = false;

	/** True keeps the pad's own drawing; false lets the race draw the pad with its icons. */
	public static boolean keypadOnly = false;

	public static Font defaultFont = Font.getDefaultFont();

	public static int scale(int value)
	{
		// e.g. at scaleFactor 98304 (1.5), 20 design pixels become 30 screen pixels.
		return value * scaleFactor >> 16;
	}

	public static int unscale(int value)
	{
		// The inverse of scale, up to rounding, e.g. 30 gives 20 at a scale of 1.5.
		return (value << 16) / scaleFactor;
	}
}
