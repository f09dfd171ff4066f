package com.dorrenix.minifc.miniawt;

/** Shape of the screen, read once when the desktop is created. */
public final class ScreenInfo
{
	/** 0 portrait (or square), 2 landscape. */
	public static int orientation;
	/** screen width in pixels */
	public static int width;
	/** 1 on a wide screen, whose long side is more than 4/3 of the short one */
	public static int wideScreen;
}
