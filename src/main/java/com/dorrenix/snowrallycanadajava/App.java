/*
 * Configures the Canada edition of the game: its name, its trial track, and eight tracks and eight
 * vehicles. It then registers itself as the score board's formatter and hands over to the generic
 * setup. It supplies the race scene as the game screen and the track slide page as the menu page,
 * and shows score fields as minutes and seconds.
 */
package com.dorrenix.snowrallycanadajava;

import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.snowrallycommon.GameScreen;
import com.dorrenix.snowrallycommon.GenericApp;
import com.dorrenix.snowrallycommon.MenuPage;

import unnamed.Cell;
import unnamed.FieldFormatter;
import unnamed.ScoreBoard;

public class App extends GenericApp implements FieldFormatter
{
	public void onCreate()
	{
		gameName = "Snow Rally Canada";
		strAvailableTrackInTrial = "British Columbia";
		TRACK_NUM = 8;
		VEHICLE_NUM = 8;
		trackNames = new String[]
		{
			"Alberta",
			"British Columbia",
			"New Brunswick",
			"Newfoundland",
			"Nova Scotia",
			"Ontario",
			"Quebec",
			"Yukon",
		};
		vehicleNames = new String[]
		{
			"Cheetah",
			"Goshawk",
			"Oxygen",
			"Pyrostar",
			"Rocky",
			"Snowbird",
			"Stallion",
			"Thunder",
		};
		
		ScoreBoard.init(Desktop.screenHeight < 200 ? 5 : 6, false);
		ScoreBoard.formatter = this;

		super.onCreate();
	}

	public GameScreen createCanvas(GenericApp app) {return new RaceScene(app);}
	public MenuPage createPage(GenericApp app) {return new TrackSlidePage(app);}

	/**
	 * Only "score" cells are rewritten, and the cell holds whole seconds: 125 gives minutes 2 and
	 * seconds 5 and is shown as 02:05. Cells with any other key stay untouched.
	 */
	public void formatField(String key, Cell cell) {
		if(key.equals("score")) {
			int time = cell.toInt();
			int minutes = time / 60;
			int seconds = time - minutes * 60;
			
			cell.setLength(0);
			if(minutes < 10)
				cell.append("0");
			cell.appendInt(minutes);

			cell.append(":");

			if(seconds < 10)
				cell.append("0");
			cell.appendInt(seconds);
		}
	}
}
