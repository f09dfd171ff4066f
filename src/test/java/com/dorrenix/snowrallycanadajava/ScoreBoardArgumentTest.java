/*
 * Checks that a command line asking for the scoreboard page of track 3 opens that page on the
 * first frame, with the matching stage title.
 */
package com.dorrenix.snowrallycanadajava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.dorrenix.minifc.miniawt.GameDriver;
import com.dorrenix.snowrallycommon.GenericApp;

public class ScoreBoardArgumentTest {

	@Test
	public void gotoPageOpensTheScoreBoardOfThatTrack() throws Exception {
		// The argument string is put in a system property before the game is booted.
		GenericApp app = GameDriver.start("Action=gotoPage,templateName=scoreboard.txt,Track=3");
		GameDriver.step(1);
		assertSame(app.page, GameDriver.current());
		assertEquals("scoreboard.txt", app.page.getPageName());
		assertEquals("Newfoundland", app.page.findSprite("sptScoreTitle").getText().toString());
	}
}
