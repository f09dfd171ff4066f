/*
 * Checks that a game started without arguments shows the cover page first and runs in trial mode.
 * The version text is read from the sprite named txtVerion.
 */
package com.dorrenix.snowrallycanadajava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorrenix.minifc.miniawt.GameDriver;
import com.dorrenix.snowrallycommon.GenericApp;

public class CoverPageTest {

	@Test
	public void theGameStartsOnTheCoverPageInTrialMode() throws Exception {
		GenericApp app = GameDriver.start(null);
		assertSame(app.page, GameDriver.current());
		assertEquals("cover.txt", app.page.getPageName());
		assertEquals("Version 1.2 (Trial Version)", app.page.findSprite("txtVerion").getText().toString());
		assertTrue(app.isTrial);
	}
}
