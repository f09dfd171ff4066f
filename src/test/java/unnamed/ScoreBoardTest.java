/*
 * Checks the score board shown after finished races by drawing its panel onto a Graphics that only
 * records strings, then reading the table out of that list. finish runs a race on track 1 with a
 * set finish time and quits it the way a finished race ends, which leaves the app on
 * scoreboard.txt.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dorrenix.minifc.miniawt.GameDriver;
import com.dorrenix.snowrallycommon.GenericApp;

public class ScoreBoardTest {

	/** Keeps the texts drawn on it, in order. */
	static class TextGraphics extends Graphics {
		Vector texts = new Vector();

		public void drawString(String text, int x, int y, int anchor) {
			texts.addElement(text);
		}

		/**
		 * Every other drawing call does nothing and the clip getters return 0; only drawString
		 * leaves a record.
		 */
		public void setColor(int rgb) {}
		public void setFont(Font font) {}
		public void fillRect(int x, int y, int w, int h) {}
		public void drawRect(int x, int y, int w, int h) {}
		public void drawChar(char c, int x, int y, int anchor) {}
		public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {}
		public int getClipX() { return 0; }
		public int getClipY() { return 0; }
		public int getClipWidth() { return 0; }
		public int getClipHeight() { return 0; }
	}

	private static GenericApp app;

	@BeforeClass
	public static void startGame() throws Exception {
		app = GameDriver.start(null);
	}

	private static void finish(String player, float time) {
		app.trackNo = 1;
		app.startGame(1, 0, player);
		app.canvas.car.finishTime = time;
		app.prepareQuitRace();
		app.quitRace(GenericApp.FINISH_RACE);
	}

	private static Vector board() {
		TextGraphics g = new TextGraphics();
		((Panel) app.page.getScene("SceneGUI")).draw(g, 0, 0, 0.0f);
		Vector texts = g.texts;
		// The table is found by its header text, Racer. The 18 strings before it are 6 rows of
		// name, time and date, and the 3 strings starting at it are the header.
		int first = texts.indexOf("Racer");
		Vector table = new Vector();
		// the rows are drawn before the header row
		for (int i = first - 18; i < first + 3; i++)
			table.addElement(texts.elementAt(i));
		return table;
	}

	@Test
	public void finishedRacesAreListedBestTimeFirstAsMinutesAndSeconds() {
		// 89.6 s must show as 01:30 and 125.2 s as 02:05, in whole minutes and seconds, with the
		// faster race listed first.
		finish("Ann", 125.2f);
		finish("Bob", 89.6f);
		assertEquals("scoreboard.txt", app.page.getPageName());
		assertEquals("British Columbia", app.page.findSprite("sptScoreTitle").getText().toString());
		Vector table = board();
		assertEquals("Bob", table.elementAt(0));
		assertEquals("01:30", table.elementAt(1));
		// The date column is 10 characters wide.
		assertEquals(10, ((String) table.elementAt(2)).length());
		assertEquals("Ann", table.elementAt(3));
		assertEquals("02:05", table.elementAt(4));
		// Rows with no score show --- in every column; index 6 starts the third row and index 17
		// ends the sixth.
		assertEquals("---", table.elementAt(6));
		assertEquals("---", table.elementAt(17));
		assertEquals("Racer", table.elementAt(18));
		assertEquals("Time", table.elementAt(19));
		assertEquals("Date", table.elementAt(20));
	}

	@Test
	public void aTrackWithoutScoresShowsEmptyRows() {
		// No race on track 3 is finished in this class, so all six rows are empty.
		app.trackNo = 3;
		app.page.load("/gui/", "scoreboard.txt");
		assertEquals("Newfoundland", app.page.findSprite("sptScoreTitle").getText().toString());
		Vector table = board();
		for (int i = 0; i < 18; i++)
			assertEquals("---", table.elementAt(i));
	}
}
