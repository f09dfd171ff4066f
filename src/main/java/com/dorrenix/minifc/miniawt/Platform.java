package com.dorrenix.minifc.miniawt;

/** The handset platform the game runs on. */
public final class Platform
{
	/** The platform string, e.g. "Nokia5800d-1/...;sw_platform_version=5.0"; null when unknown. */
	public static String properties = System.getProperty("microedition.platform");

	/** 1 for a Nokia platform, 0 for any other. */
	public static int type = (properties != null && properties.startsWith("Nokia")) ? 1 : 0;
}
