/*
 * Animates the two cover images of the menu page on each update. With no pending text, the covers
 * slide apart until their gap reaches the scaled 310 and then rest at the scaled -110 and 220.
 * With pending text, they slide together until the gap is no more than the scaled 110, and then
 * both covers are dropped and the pending text is loaded from /gui/.
 */
package com.dorrenix.snowrallycanadajava;

import com.dorrenix.minifc.miniawt.Metrics;
import com.dorrenix.snowrallycommon.GenericApp;
import com.dorrenix.snowrallycommon.MenuPage;

public final class TrackSlidePage extends MenuPage
{
	public TrackSlidePage(GenericApp parent)
	{
		super(parent);
	}

	/** Moves the two covers apart, or back together while a new cover is pending and then loads it. */
	public final void update(float scaleFactor)
	{
		if((cover1 == null) || (cover2 == null))
			return;

		int position1 = cover1.left;
		final int position2 = cover2.left;
		int distance = position2 - position1;
		int displacement;

		if(pendingText == null)
		{
			int maxDistance = Metrics.scale(410 - 100);
			if(distance >= maxDistance)
			{
				cover1.left = Metrics.scale(-110);
				cover2.left = Metrics.scale(220);
			}
			else
			{
				// The step grows with the remaining gap and with scaleFactor but is at least 2, so
				// the covers keep moving even at tiny factors; scaleFactor 0.1 with a gap of 10
				// and a maximum of 310 gives 0.1 * 330 = 33.
				displacement = (int) (scaleFactor * (maxDistance - distance + 30));
				if(displacement < 2) displacement = 2;

				position1 -= displacement;
				cover1.left = position1;

				cover2.left = position2 + displacement;
			}
		}
		else
		{
			int maxDistance = Metrics.scale(210 - 100);
			if(distance > maxDistance)
			{
				displacement = (int) (scaleFactor * (distance - maxDistance + 60));
				if(displacement < 2) displacement = 2;

				cover1.left = position1 + displacement;

				cover2.left = position2 - displacement;

				// An overshoot past the closed gap snaps the covers to 0 and maxDistance, so the
				// gap is no longer above maxDistance and the next update takes the loading branch.
				if((cover2.left - cover1.left) < maxDistance)
				{
					cover1.left = 0;
					cover2.left = maxDistance;
				}
			}
			else
			{
					// With both covers null, later calls return at the null check until new covers
					// are set.
					cover1 = cover2 = null;
					load("/gui/", pendingText);
					pendingText = null;
			}
		}
	}
}
