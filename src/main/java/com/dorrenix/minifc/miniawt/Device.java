package com.dorrenix.minifc.miniawt;

/** What the device offers for input. */
public final class Device
{
	/** The screen reports pointer events, so the race shows the virtual pad. */
	public static boolean touchEnabled;
}
