/*
 * Rounds image sides up to powers of two for textures.
 */
package com.dorrenix.minifc.miniawt;

public final class ImageUtil
{
	/** The texture size for an image side: the smallest power of two not below n, e.g. 200 gives 256. */
	public static int textureSize(int n)
	{
		int size = 1;
		// An n of 0 or less returns 1.
		while (size < n)
			size <<= 1;
		return size;
	}
}
