package com.dorrenix.snowrallycanadajava;

import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.snowrallycommon.GenericApp;
import com.dorrenix.snowrallycommon.MenuPage;

public final class TrackSlidePage extends MenuPage
{
	public TrackSlidePage(GenericApp parent)
	{
		super(parent);
	}

	/** Moves the two covers apart, or back together while a new cover is pending and then loads it. */
	public final void updateSlide(float scaleFactor)
	{
		// Nothing moves until both covers exist.
		if((cover1 == null) || (cover2 == null))
			return;

		int position1 = cover1.position;
		final int position2 = cover2.position;
		int distance = position2 - position1;
		int displacement;

		if(pendingText == null)
		{
			// Opening: the covers spread until they are a scaled 310 apart, then snap to -110 and
			// 220.
			int maxDistance = Desktop.scale(410 - 100);
			if(distance >= maxDistance)
			{
				cover1.position = Desktop.scale(-110);
				cover2.position = Desktop.scale(220);
			}
			else
			{
				// The step adds 30 to the remaining gap and is at least 2, so the covers never
				// stall.
				displacement = (int) (scaleFactor * (maxDistance - distance + 30));
				if(displacement < 2) displacement = 2;

				position1 -= displacement;
				cover1.position = position1;

				cover2.position = position2 + displacement;
			}
		}
		else
		{
			// Closing: the covers approach until a scaled 110 apart and are clamped to 0 and 110
			// rather than overshoot.
			int maxDistance = Desktop.scale(210 - 100);
			if(distance > maxDistance)
			{
				displacement = (int) (scaleFactor * (distance - maxDistance + 60));
				if(displacement < 2) displacement = 2;

				cover1.position = position1 + displacement;

				cover2.position = position2 - displacement;

				if((cover2.position - cover1.position) < maxDistance)
				{
					cover1.position = 0;
					cover2.position = maxDistance;
				}
			}
			else
			{
					// Once closed, the pending cover is loaded and cleared, so the next call opens
					// again.
					clearCovers();
					loadCover("/gui/", pendingText);
					pendingText = null;
			}
		}
	}
}
