/*
 * Passes when level is below 2 minus the summed offsets shifted right by six.
 */
package com.dorrenix.snowrallycanadajava;

import unnamed.CheckBase;

final class TimeLimitCheck extends CheckBase
{
	public final boolean check()
	{
		int totalTime = first.offset + second.offset;
		return level < 2 - (totalTime >> 6);
	}
}
