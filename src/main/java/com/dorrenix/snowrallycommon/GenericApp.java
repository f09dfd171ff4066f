/*
 * Base game application that wires a race screen and a menu page together and moves control
 * between them. onCreate loads settings, builds both screens through the subclass hooks and then
 * either starts from a command line or shows the cover page; startGame hides and releases the menu
 * and shows the race canvas, and quitRace releases the canvas, records a score for finished races
 * and returns to the menu. The menu reads and writes trackNo, vehicleNo and the name arrays held
 * here.
 */
package com.dorrenix.snowrallycommon;

import com.dorrenix.minifc.miniawt.Application;

import unnamed.Cell;
import unnamed.CommandParser;
import unnamed.GameSettings;
import unnamed.Loader;
import unnamed.ScoreBoard;
import unnamed.SoundToggle;

/**
* GenericApp is the specialized implementation of <link>Application</link> 
* for implementing a game.
*/
public abstract class GenericApp extends Application {
    /**
     * Upper bounds for the selection indices; MenuPage clamps trackNo to 0..TRACK_NUM-1 and
     * vehicleNo to 0..VEHICLE_NUM-1.
     */
    public int TRACK_NUM;    
    public int VEHICLE_NUM;    
    
    public int trackNo;
    public int vehicleNo;
    public String trackNames[];    
    public String vehicleNames[];    
    public String playerName;
    public float playTime;
    
    public String gameName;
    public GameScreen canvas;
	public MenuPage page;

    
    public int graphicsEngineType;
    public boolean isTrial;
    public boolean isInExercise;
    /**
     * In trial mode only the track whose name equals this string can be started.
     */
    public String strAvailableTrackInTrial;    
    public boolean isNokiaS605th;
    
    public static final int QUIT_RACE = 0;
    public static final int FINISH_RACE = 1;
    public static final int FINISH_DEMO = 2;

    private String commandLine;
	
	// hook for implementing in child
	public abstract GameScreen createCanvas(GenericApp app);
	public abstract MenuPage createPage(GenericApp app);

	public void onCreate() {
	    isNokiaS605th = GameHelper.isSupportedPlatform();

	    graphicsEngineType = 1;

        super.setLanguageTable("/gui/", "LanguageTable.txt");
        // Trial mode is chosen when that scene file is absent from the resources.
        isTrial = !super.checkResourceExistence("/scenes/sceneX.properties");

        Loader.loadImages("/gui/", 0, "inputpad.gif", "btn.gif", "btnBig.gif");        

        // load gui settings
        GameSettings gsetting = new GameSettings();
        gsetting.load("/gui/", "gsetting.txt");        
        // A selected value of 0 turns sound effects on; any other value turns them off.
        SoundToggle.setEnabled(gsetting.getInt("soundEffect", "selected", 0) == 0);
        gsetting.release();

        canvas = createCanvas(this);
        canvas.initialize();

		canvas.visible = false;

		page = createPage(this);
        page.initialize();
	
		commandLine = super.getCommandLine();
		// A non-empty command line is handled later through callSerially instead of showing the
		// cover page.
		if (commandLine != null && commandLine.length() != 0) {
			super.callSerially(new CommandStarter(this), null);
        } else {
            page.load("/gui/", "cover.txt");
            super.desktop.show(page);
        	page.activate();
        }

	}
	    	
    //peform additional actions when the player start to play game
    public void startGame(int track, int vehicle, String playerName) {
        this.playerName = playerName;

        // actual action => start game
        if (page != null) {
             // The page is made unresponsive and hidden before release so it does not act on input
             // while the race canvas takes over.
             page.acceptsInput = false;
             page.visible = false;

             page.release();
        }

        canvas.renderContext = null;
        canvas.visible = true;
        super.desktop.show(canvas);
        canvas.layout(track, vehicle);
        canvas.activate();
    }
        
    public void prepareQuitRace()
    {
        canvas.acceptsInput = false;
        
        super.speaker.stop();
        
        canvas.paused = false;
        canvas.visible = false;
    }
    
    
	public void quitRace(int raceType)
    {        
        // clear key/pad events
        super.desktop.clearEvents();
        
        // The finish time is read before the canvas is released and is the only input to the
        // score below.
        float time = canvas.car.finishTime;

        canvas.release();
        System.gc();

		page.visible = true;
        super.desktop.show(page);
        
        // Only FINISH_RACE records a score and opens the scoreboard; QUIT_RACE, FINISH_DEMO and
        // any other value go back to the vehicle menu.
        if (raceType == FINISH_RACE) {
            // One specific game name selects scoring by finish time; every other game scores by
            // the derived speed.
            boolean scoreModedByTime = gameName.equals("Snow Rally Canada");
            int score = 0;
            if (scoreModedByTime) {
                // Rounded to the nearest second: 42.6 seconds scores 43.
                score = (int) (time + 0.5f);
            } else {
                // The average speed from the time: 680 / 40 seconds gives 17.
                score = (int) (680.0f / time + 0.5f);
            }

            ScoreBoard.addScore(playerName, score, null, null, trackNames[trackNo]);
            page.load("/gui/", "scoreboard.txt");
        } else {
            page.load("/gui/", "VehicleMenu.txt");
        }
        
		page.activate();
	}    
    
    /**
     * Parses the stored command line as comma-separated key=value pairs; startGame fills the
     * player, vehicle and track fields and starts a race, gotoPage loads and shows the named
     * template, and an absent or unknown Action does nothing but release the buffer and parser.
     */
    static void handleCommandLine(GenericApp app) {
        // Start game with specific command. Below is one example.
        // Action=startGame,Vehicle=0,Track=0,PlayerName=xxx
		Cell buf = Cell.of(app.commandLine);
		CommandParser cp = new CommandParser();
		cp.parse(buf, ',', '=');
		
		String action = cp.getString("Action");
		if (action != null) {
			if (action.equals("startGame")) {
				app.playerName = cp.getString("PlayerName");
				app.vehicleNo = cp.getInt("Vehicle");
				app.trackNo = cp.getInt("Track");
				
				app.startGame(app.trackNo, app.vehicleNo, app.playerName);
				
			} else if (action.equals("gotoPage")) {
				String tmpName = cp.getString("templateName");
				// A scoreboard template shows the table for trackNo, so the Track value is taken
				// only in that case.
				if (tmpName.indexOf("scoreboard.txt") != -1) {
					app.trackNo = cp.getInt("Track");
				}
				app.page.load("/gui/", tmpName);
        		Application.desktop.show(app.page);
				app.page.activate();
			}
		}
		
		buf.release();
		cp.release();
    }   

}
