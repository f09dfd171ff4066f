package com.dorrenix.minifc.miniawt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.dorrenix.snowrallycommon.GenericApp;

public class ExitTest {

	@Test
	public void exitReleasesTheShownPageAndEndsTheGame() throws Exception {
		GenericApp app = GameDriver.start(null);
		GameDriver.click(app.page, "btnExit");
		assertNull("the game loop ends", GameDriver.desktop().thread);
		assertNull("the page was released", app.page.getTemplate());
		assertEquals(0, app.page.scenes.size);
	}
}
