/*
 * Menu screen logic shared by the game's menu pages, steered by the name of the loaded template.
 * onTemplateLoaded sets up the page just loaded (version text, intro movie and music, track and
 * vehicle previews, score table), onUpdate saves or tears down state for the current page,
 * onProgress runs per-frame animations, and onAction turns focused-button presses into selection
 * changes, a race start or exit. Selections are kept in the owning app's trackNo and vehicleNo,
 * which GenericApp reads when a race starts.
 */
package com.dorrenix.snowrallycommon;

import com.dorrenix.minifc.miniawt.ActionHandler;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Metrics;

import unnamed.ArrayUtil;
import unnamed.Button;
import unnamed.Cell;
import unnamed.ColorMath;
import unnamed.GameSettings;
import unnamed.FrameListener;
import unnamed.Panel;
import unnamed.Screen;
import unnamed.ScoreBoard;
import unnamed.SoundToggle;
import unnamed.Sound;
import unnamed.Texture;

/**
* Menu screens 
*/
public abstract class MenuPage extends Screen implements FrameListener, ActionHandler {
	private GenericApp app;

    public String pendingText = null;

    public Button cover1, cover2;

    public abstract void update(float delta);
    
    public MenuPage(GenericApp app) 
    {
    	this.app = app;
        // Registers the page itself as its action listener, so button actions arrive at onAction.
        actionListener = this;
        
        if (Application.languageTable != null) {
        	loading = true;
        }
    }
    
    public final void markDirty() 
    {
        normalizeTextures = true;
    }
    
    /**
     * Dispatches on a substring of the page name, so the first matching branch wins. The cover and
     * scoreboard branches return before activate() at the end; every other page, including
     * unmatched ones, is activated here.
     */
    public final void onTemplateLoaded() 
    {
        final boolean trialVer = app.isTrial;

        findSprite("sptCover0");
        cover1 = findSprite("sptCover1"); 
        cover2 = findSprite("sptCover2");

        String page = getPageName();
        if (page.indexOf("cover.txt") != -1) {
            Panel scene = (Panel) getScene("sceneGUI");
            Button versionText = scene.findChild("txtVerion");
            Cell buf = versionText.getText();
            buf.set("Version 1.2");
            if (trialVer) {
                buf.append(" (Trial Version)");
            }
            return;
            
        } else if (page.indexOf("intro.txt") != -1) {            
            Panel scene = (Panel) getScene("SceneGUI");
            Button movieBtn = scene.findChild("sptMovie");
            // The first movie is loaded non-looping with this page as frame listener, which lets
            // onMovieFrame swap in the next movie when it ends.
            movieBtn.image = animations.load("/gui/", "movie0.gif", false);
            movieBtn.image.setSize(movieBtn.width, movieBtn.height);
            movieBtn.image.setFrame(0);
            movieBtn.image.frameListener = this;
            movieBtn.image.loop = false;

            // titleMusic
            Sound titleMusic = getSound("titleMusic");
            Application.speaker.play(titleMusic);

        } else if (page.indexOf("VehicleMenu.txt") != -1) {
            // Restarts the blink clock used by onProgress for the trial lock sprite.
            time = 0.0f;

            getScene("SceneGUI");            
            
            GameSettings gameSettings = getTemplate();
			// Restores the selections that onUpdate saved into the template, defaulting to the
			// first track and vehicle.
			app.trackNo = gameSettings.getInt("trackSelected", 0);
			app.vehicleNo = gameSettings.getInt("vehicleSelected", 0);
            showTrack(app.trackNo);
            showVehicle(app.vehicleNo);

        } else if (page.indexOf("PlayerMenu.txt") != -1) {
			showTrack(app.trackNo);
            showVehicle(app.vehicleNo);
            
        } else if (page.indexOf("back.txt") != -1) {
            // titleMusic
            Sound titleMusic = getSound("titleMusic");
            Application.speaker.play(titleMusic);

        } else if (page.indexOf("scoreboard.txt") != -1) {
            boolean scoreModedByTime = app.gameName.equals("Snow Rally Canada");
            
            Panel scene = (Panel) getScene("SceneGUI");            
            
            Button scoreBox = null;
            
            // scoreboard viewer
            final int columns = 3;
            String colsign[] = new String[columns];
            String title[] = new String[columns];

            scoreBox = scene.findChild("sptScoreBox");

            colsign[0] = "name";
            colsign[1] = "score";
            colsign[2] = "date";

            title[0] = Application.getTextFromLT("RACER", "Racer");
            // The second column title follows the same game-name rule quitRace uses to pick time
            // or speed scoring, so the header matches what was stored.
            if (scoreModedByTime) {
                title[1] = Application.getTextFromLT("SCORE", "Time");
            } else {
                title[1] = Application.getTextFromLT("SCORE", "Spd(km/h)");
            }
            title[2] = Application.getTextFromLT("DATE", "Date");

            String trackName = app.trackNames[app.trackNo];
            Button scoreTitle = scene.findChild("sptScoreTitle");
            scoreTitle.setText(trackName);
            ScoreBoard.show(scoreBox, columns,
                                      colsign,
                                      title,
                                      null,
                                      trackName,
                                      "---");
            return;
        }
        activate();
    }
    
    /**
     * On VehicleMenu the player name and both selections are written back into the template
     * settings so the next load of that page restores them; the scoreboard branch frees the score
     * box filled by onTemplateLoaded, and the intro and back pages stop the title music they
     * started.
     */
    public final void onUpdate() {
        String page = getPageName();

        GameSettings settings = getTemplate();
        
        if (page.indexOf("VehicleMenu.txt") != -1) {
            Panel scene = (Panel) getScene("SceneGUI");
            settings.setValue("txtPlayerName", "text", scene.findChild("txtPlayerName").getText().toString());
            settings.setValue("trackSelected", String.valueOf(app.trackNo));
            settings.setValue("vehicleSelected", String.valueOf(app.vehicleNo));

            requestRefresh();
                        
        } else if (page.indexOf("gsetting") != -1) {
            // Re-applies the sound setting with the same rule as GenericApp.onCreate: 0 means on.
            SoundToggle.setEnabled(settings.getInt("soundEffect", "selected", 0) == 0);
        } else if (page.indexOf("scoreboard") != -1) {
            Panel scene = (Panel) getScene("SceneGUI");
            Button scoreBox = scene.findChild("sptScoreBox");
            ScoreBoard.release(scoreBox);
        } else if (page.indexOf("intro.txt") != -1
            || page.indexOf("back.txt") != -1) {
            Application.speaker.stop();
        }
    }
    
    private void showTrack(int track) {
        // change track preview image
        Panel scene = (Panel) getScene("SceneGUI");
        // image
        Button preview = scene.findChild("sptTrackPreview");
        // The previous preview is released before the new one is loaded, so each switch leaves
        // only one track image held.
        if (preview.image != null) {
            animations.release(preview.image);
        }
        String trackName = app.trackNames[track];
        Texture t = animations.load("/scenes/", trackName + ".gif", false);
        t.setSize(preview.width, preview.height);
        preview.image = t;
        // track name
        scene.findChild("txtTrackName").setText(trackName);
        // Outside trial mode the start button and lock sprite keep their template visibility; in
        // trial mode exactly one of them shows, depending on whether this track is the permitted
        // one.
        if (app.isTrial) {
            if (trackName.equals(app.strAvailableTrackInTrial)) {
                scene.findChild("sptUnavailable").visible = false;
                scene.findChild("btnStartGame").visible = true;
            } else {
                scene.findChild("sptUnavailable").visible = true;
                scene.findChild("btnStartGame").visible = false;
            }
        }
    }
    
    /**
     * Seconds of blinking accumulated by onProgress, advancing only while the lock sprite is
     * visible.
     */
    private float time;
    private void showVehicle(int vehicle) {
        // change vehicle image
        Panel scene = (Panel) getScene("SceneGUI");
        // image
        Button preview = scene.findChild("sptVehiclePreview");
        if (preview.image != null) {
            animations.release(preview.image);
        }
        String vehicleName = app.vehicleNames[vehicle];
        Texture t = animations.load("/vehicle/", vehicleName + ".gif", false);
        t.setSize(preview.width, preview.height);
        preview.image = t;
        // vehicle name
        scene.findChild("txtVehicleName").setText(vehicleName);
    }

    public final void onProgress(float delta) {
        // animation
        String page = getPageName();
        if (page.indexOf("back.txt") != -1) {
            Panel scene = (Panel) getScene("scenePrompt");
            
            // The banner moves at least one unit per frame: if Metrics.scale(28) is 28 and delta
            // is 0.02, the product 0.56 truncates to 0 and is raised to 1.
            int step = (int) (delta * Metrics.scale(28));
            if (step <= 0) step = 1;
            scene.left -= step;
            // Once the panel is wholly past the left edge it re-enters from the page's right edge.
            if (scene.left < -scene.width) {
                scene.left = width;
            }
        } else if (page.indexOf("VehicleMenu.txt") != -1) {
            Panel scene = (Panel) getScene("SceneGUI");        
            Button lockInfo = scene.findChild("sptUnavailable");
            if (lockInfo.visible == true) {
                // sin(time * 8) repeats about every 0.79 s and stays above -0.2 for about 56% of
                // each cycle, so the sprite is dark red slightly longer than white.
                boolean blinkOn = (ArrayUtil.sin(time * 8.0f) > -0.2f);
                lockInfo.color = blinkOn ? ColorMath.rgb(0x80, 0, 0x0) : 0xffffffff;
                time += delta;
            }
        }
    }
    
    
    public final void onFrame(float delta) {
        update(delta);
    }
    
    /**
     * Only action 1 acts, on the focused button; other values are ignored.
     */
    public final void onAction(int action)
    {
        switch (action)
        {
        default:  break;
        case 1:
            Button button = getFocusedSprite(); 
            if (button == null) return;

            Cell id = button.name;
    	    if (id.indexOf("btnChangeTrack") != -1) {
    	     	boolean nextTrack = id.equalsText("btnChangeTrackUp");
    	        // The Up buttons lower the index; clamping stops at the ends instead of wrapping,
    	        // so Up on track 0 stays on track 0.
    	        app.trackNo += nextTrack ? -1 : 1;
                app.trackNo = ArrayUtil.clamp(app.trackNo, 0, app.TRACK_NUM-1);
                showTrack(app.trackNo);
            } else if (id.indexOf("btnChangeVehicle") != -1) {
    	     	boolean nextVehicle = id.equalsText("btnChangeVehicleUp");
                app.vehicleNo += nextVehicle ? -1 : 1;
                app.vehicleNo = ArrayUtil.clamp(app.vehicleNo, 0, app.VEHICLE_NUM-1);
                showVehicle(app.vehicleNo);
            } else if (id.equalsText("btnStartGame")) {
                // prepare name
		        acceptsInput = false;
                String playerName = findSprite("txtPlayerName").getText().toString();
		
                // start game
                app.startGame(app.trackNo, app.vehicleNo, playerName);

            } else if (id.equalsText("btnExit")) {
               Application.exit();
            }
        }
    }

    /**
     * When the last frame shows, the next of three intro movies replaces the current one. With a
     * path like /gui/movie0.gif the digit at index 10 is the current movie number n, and the next
     * is (n + 1) % 3, so 0, 1, 2 cycle back to 0. The new texture gets this page as listener
     * again, keeping the cycle going.
     */
    public final void onMovieFrame(Texture movie, int number) {
        if (number == movie.frameCount - 1) {
            int offset = movie.path.charAt(10) - '0';
            Panel scene = (Panel) getScene("SceneGUI");
            Button movieBtn = scene.findChild("sptMovie");
            animations.release(movieBtn.image);
            movieBtn.image = animations.load("/gui/movie", "" + (offset + 1) % 3 + ".gif", false);
            movieBtn.image.setSize(movieBtn.width, movieBtn.height);
			movieBtn.image.setFrame(0);
			movieBtn.image.frameListener = this;
			movieBtn.image.loop = false;
        }
    }
    
    /**
     * While both cover sprites exist the new template text is only stored in pendingText and not
     * applied; otherwise the template is reloaded at once.
     */
    public void reloadTemplate(Cell buffer) 
    {
        if (cover1 != null && cover2 != null) {
            pendingText = buffer.toString();
        } else {
            super.reloadTemplate(buffer);
        }
    }
            
}
