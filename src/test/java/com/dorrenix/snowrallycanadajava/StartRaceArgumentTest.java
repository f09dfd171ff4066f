/*
 * Starting the game with a launch string naming an action, vehicle, track and player skips the
 * menus: one frame later the race scene is the current display, with that track, vehicle and
 * player name already set.
 */
package com.dorrenix.snowrallycanadajava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.dorrenix.minifc.miniawt.GameDriver;
import com.dorrenix.snowrallycommon.GenericApp;

public class StartRaceArgumentTest {

	@Test
	public void startGameSkipsTheCoverAndStartsThatRace() throws Exception {
		GenericApp app = GameDriver.start("Action=startGame,Vehicle=2,Track=1,PlayerName=Ann");
		GameDriver.step(1);
		assertSame(app.canvas, GameDriver.current());
		RaceScene race = (RaceScene) app.canvas;
		assertEquals("British Columbia", race.levelName);
		assertEquals("Oxygen", race.vehicleName);
		assertEquals("Ann", app.playerName);
		assertEquals(1, app.trackNo);
	}
}
