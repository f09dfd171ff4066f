/*
 * Builds one race and runs it tick by tick. layout loads the GUI scene and the track mesh,
 * reshapes the mesh in place, and samples it into per-segment center points and directions; it
 * then adds side strips, decorations, the checkpoint, the car and the camera. onProgress moves the
 * camera and works out a window of segments around the car's trackPosition, which limits how much
 * of the track, woodsband and guardrail is drawn and where decorations sit. onFrame smooths the
 * frame time, turns key state into car controls and spots the finish, while onReady runs the
 * countdown, clock, progress bar and turn arrow. The scratch fields tempVector, tempVector2,
 * tempRotation, tempTransform and cameraTarget are reused by many methods, so a value left in one
 * lasts only until the next method writes it.
 */
package com.dorrenix.snowrallycanadajava;

import com.dorrenix.minifc.miniawt.ActionHandler;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Device;
import com.dorrenix.minifc.miniawt.Metrics;
import com.dorrenix.minifc.miniawt.Pad;
import com.dorrenix.minifc.miniawt.ScreenInfo;
import com.dorrenix.minifc.miniawt.VirtualTPad;
import com.dorrenix.snowrallycommon.GameHelper;
import com.dorrenix.snowrallycommon.GameScreen;
import com.dorrenix.snowrallycommon.GenericApp;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

import unnamed.CameraListener;
import unnamed.Appearance;
import unnamed.ArrayUtil;
import unnamed.Bitmap;
import unnamed.Button;
import unnamed.Cell;
import unnamed.Quaternion;
import unnamed.ColorMath;
import unnamed.CommandParser;
import unnamed.FpsCounter;
import unnamed.FrameList;
import unnamed.GameSettings;
import unnamed.Geometry;
import unnamed.GlRenderer;
import unnamed.GlResources;
import unnamed.Group3D;
import unnamed.Matrix4;
import unnamed.Model;
import unnamed.Motion;
import unnamed.Node;
import unnamed.Panel;
import unnamed.RenderContext;
import unnamed.Shadow;
import unnamed.Sound;
import unnamed.Texture;
import unnamed.ShortBuffer;
import unnamed.Vector3;

/**
 * The scene acts as its own ActionHandler, which the constructor installs. It also serves as the
 * projection's CameraListener, which is set only in camera mode 6.
 */
public final class RaceScene extends GameScreen implements CameraListener, ActionHandler
{
    /**
     * Its width grows from 0 up to progressMax as the race advances. layout saves the authored
     * width first and then zeroes it.
     */
    private Button progressBar;
    /**
     * Its text buffer is rewritten in place by onReady as the elapsed time in mm:ss.
     */
    private Button progressGauge;
    /**
     * Holds the turn arrow chosen from arrowSprites by steer, or null when steer is 0 or the car
     * is going the wrong way.
     */
    private Button navigator;
    private Button navigatorText;
    private Button speedometer;
    private Button fpsDisplay;
    /**
     * Indexed by steer + 2 for steer in -2..2. Slots 0 and 1 hold the L2 and L1 images, slots 3
     * and 4 hold R1 and R2, and slot 2 stays null so a straight shows no arrow.
     */
    private Texture[] arrowSprites = new Texture[5];
    /**
     * Number of 11-vertex rows in the track mesh. Segment indices throughout the class wrap modulo
     * this value, so the course is a closed loop.
     */
    public int segmentCount;
    /**
     * Center vertex (column 5) of each row, read after layout has applied its height and terrain
     * changes. placeDecor and addWoodsband both sample these points.
     */
    public Vector3[] trackPoints;
    /**
     * Normalized difference between each center point and the next one. The last entry pairs with
     * segment 0.
     */
    public Vector3[] trackDirections;
    public Sound bangSound;
    public Sound brakeSound;
    public Sound screechSound;
    /**
     * Group that owns trackMesh and the woodsband and guardrail nodes added through addObject.
     * releaseTrack disposes it.
     */
    private Group3D track;
    private Group3D checkpoint;
    private Node trackMesh;
    /**
     * Lateral limits in row-column units around the center. They start from the config defaults of
     * -5 and 5, and addWoodsband only ever narrows them toward a side strip's offset.
     */
    public int leftBorder;
    public int rightBorder;
    /**
     * Number of segments the draw window reaches on the side the camera looks toward. layout sets
     * it to 5, and updateDecor spreads decorations over lookAhead - 1 of them.
     */
    public int lookAhead;
    private Node woodsband;
    private Node guardrail;
    /**
     * Number of sides (0, 1 or 2) that addWoodsband built. It scales the from/to index range of
     * each strip node, with two units per side per segment.
     */
    private int woodsbandWidth;
    private int guardrailWidth;
    /**
     * After loadDecor, the first bannerCount entries are treated as banners and only the entries
     * after them are shuffled. placeDecor reads each entry's DecorPlacement from userData.
     */
    private FrameList decorList;
    /**
     * Counts instances from settings groups whose key contains "billboard".
     */
    private int bannerCount;
    /**
     * Five segments spaced evenly around the loop. With 100 segments they are 20, 40, 60, 80 and
     * 0, and index 4 always lands on segment 0, where the checkpoint model stands.
     */
    public int[] checkpointIndices = new int[5];
    public int lapCount;
    /**
     * trackPosition seen at the last window rebuild. It starts at -1 so the first onProgress
     * always rebuilds.
     */
    private int lastSegment;
    /**
     * The car starts on the last segment, segmentCount - 1. onReady measures race progress from
     * here.
     */
    private int startSegment;
    private boolean lastFacingForward;
    private int countdownTicks;
    /**
     * Unwrapped decoration span from the previous updateDecor call. updateDecor uses it to see
     * which segments left the span.
     */
    private int lastRangeStart;
    private int lastRangeEnd;
    /**
     * True only until the first updateDecor call has spread every decoration over the span.
     */
    private boolean needsDecorRebuild;
    /**
     * Turn hint in -2..2, recomputed whenever the window is rebuilt.
     */
    private int steer;
    /**
     * Window bounds after wrapping into 0..segmentCount-1. When wrapsAround is set, rangeStart is
     * greater than rangeEnd.
     */
    public int rangeStart;
    public int rangeEnd;
    /**
     * The same window bounds before wrapping. They can fall below 0 or reach segmentCount and
     * beyond, and updateDecor relies on them.
     */
    private int spanStart;
    private int spanEnd;
    public boolean wrapsAround;
    /**
     * Full authored width of progressBar, used as the 100% value.
     */
    private int progressMax;
    private float lastDistance; // last squared camera-to-target distance
    /**
     * Scratch transform, whatever its name suggests. It is used to build the car's start pose, the
     * checkpoint transform and every decoration transform.
     */
    private Matrix4 cameraTarget = new Matrix4();
    private Matrix4 tempTransform = new Matrix4();
    private Vector3 tempVector = new Vector3();
    private Vector3 tempVector2 = new Vector3();
    private Quaternion tempRotation = new Quaternion();
    /**
     * Assigned as the fog object of trackMesh only when the render resources' type is 0 or less.
     */
    private StuckCheck noFogEffect = new StuckCheck();
    /**
     * Assigned as the fog object of the woodsband and guardrail nodes, under the same condition as
     * noFogEffect.
     */
    private TimeLimitCheck fogEffect = new TimeLimitCheck();
    /**
     * Static running average of the frame time, so its value carries over from one RaceScene to
     * the next.
     */
    private static float smoothedDelta = 0.0F;
    /**
     * Static four-slot scratch array that updateDecor sorts to compare the old and new spans.
     */
    private static int[] rangeBuffer = new int[4];

    /**
     * Registers the scene as actionListener so GUI select events reach onAction.
     */
    public RaceScene(GenericApp app)
    {
        super(app);
        actionListener = this;
    }

    /**
     * Disposes the track, checkpoint and decoration groups and drops the mesh, segment and HUD
     * references. onAction calls it just before app.quitRace, and any later tick method would then
     * dereference these null fields.
     */
    private void releaseTrack()
    {
        track.dispose();
        track = null;
        checkpoint.dispose();
        checkpoint = null;
        decorList.dispose();
        decorList = null;
        trackMesh = null;
        woodsband = null;
        guardrail = null;
        trackPoints = null;
        trackDirections = null;
        progressBar = null;
        progressGauge = null;
        navigator = null;
        navigatorText = null;
        speedometer = null;
    }

    /**
     * The order of steps matters. The GUI scene must load before its sprites are looked up, the
     * track mesh before the segment arrays, the trackPoints and model before addWoodsband (which
     * reads and traces them), trackDirections before the car and checkpoint are placed, and the
     * car and projection before setCameraMode. paused is set true last, and every per-tick handler
     * needs it.
     */
    public final void layout(int trackId, int vehicleId)
    {
        GameSettings settings = new GameSettings();
        settings.load("/gui/", "gsetting.txt");
        // The selected sensitivity entry (0, 1 or 2) picks a tilt of 1.0, 1.5 or 2.0. When the
        // entry is missing, the default of 1 gives 1.5.
        tilt = (new float[] { 1.0F, 1.5F, 2.0F })[settings.getInt("strSensitivity", "selected", 1)];
        settings.release();

        levelName = app.trackNames[trackId];
        vehicleName = app.vehicleNames[vehicleId];
        String subPath = "/scenes/" + levelName + "/";
        load("/gui/", "gamecanvas.txt");
        music = sounds.load("/scenes/", levelName + "/music.wav", true);
        bangSound = getSound("bang");
        brakeSound = getSound("brake");
        screechSound = getSound("screech");

        // On touch devices a virtual pad is created but kept disabled during loading. The end of
        // layout enables it.
        if (Device.touchEnabled) {
            boolean portrait = ScreenInfo.orientation == 0;
            Application.desktop.createTouchPad(0x808080, 0xff0000, 0, Metrics.scale(20), 65503);
            VirtualTPad vtpad = Application.desktop.getTouchPad();
            vtpad.setEnabled(false);
            // Anchors the pad to the bottom of the screen. In portrait the scaled -10 pushes it 10
            // units lower, and in landscape it is raised 20 units.
            vtpad.originY = height - vtpad.height - Metrics.scale(((portrait) ? -10 : 20));

            // In portrait, pads 2 and 4 move up by 20 scaled units. Their x shifts are scale(0).
            if (portrait) {
                Pad btnPadLeft = vtpad.findPad(2);
                Pad btnPadRight = vtpad.findPad(4);
                btnPadLeft.x -= Metrics.scale(0);
                btnPadLeft.y -= Metrics.scale(20);
                btnPadRight.x += Metrics.scale(0);
                btnPadRight.y -= Metrics.scale(20);
            }

            if (app.isNokiaS605th) {
                vtpad.setMode(0);
            }

            // Only when the device is not keypad-only does the pad report to this scene and
            // receive its icon and button textures.
            if (!Metrics.keypadOnly) {
                vtpad.listener = this;
                GameHelper.setTextures(
                    animations.load("/TPad/", "iconFolded.png", true),
                    animations.load("/TPad/", "iconExpanded.png", true),
                    animations.load("/TPad/", "hintBox.png", true),
                    animations.load("/TPad/", "buttonLeft.png", true),
                    animations.load("/TPad/", "buttonRight.png", true),
                    animations.load("/TPad/", "buttonUp.png", true),
                    animations.load("/TPad/", "buttonDown.png", true),
                    animations.load("/TPad/", "buttonEnter.png", true)
                );
            }
        }

        // showProgress is called with rising percentages through layout, ending at 100 before the
        // HUD is shown.
        showProgress(Application.getTextFromLT("LOAD", "Loading ..."), 0);
        renderContext = (RenderContext)getScene("scene3D");
        dialog = (Panel)getScene("sceneGUI");
        messageDialog = (Panel)getScene("sceneMessageBox");
        progressBar = dialog.findChild("sptProgressBar");
        progressGauge = dialog.findChild("sptProgressGauge");
        navigator = dialog.findChild("sptNavigator");
        navigatorText = dialog.findChild("txtNavigator");
        speedometer = dialog.findChild("sptSpeedometer");
        fpsDisplay = dialog.findChild("fpsDisplay");
        fpsDisplay.visible = false;
        dialog.visible = false;
        // Saves the authored bar width as the 100% value before the bar is emptied.
        progressMax = progressBar.width;
        progressBar.width = 0;
        // Docks the GUI panel to the bottom of the screen.
        dialog.top = height - dialog.height;
        int arrowWidth = navigator.width;
        int arrowHeight = navigator.height;

        // Loads L2, L1, R1 and R2 gif images from "/gui/arrow" and resizes each to the navigator
        // sprite. The center slot for i = 0 is left null.
        for (int i = -2; i <= 2; i++) {
            if (i != 0) {
                arrowSprites[i + 2] = animations.load("/gui/arrow", "" + ((i < 0) ? 'L' : 'R') + Math.abs(i) + ".gif", false);
                arrowSprites[i + 2].setSize(arrowWidth, arrowHeight);
            } else {
                arrowSprites[i + 2] = null;
            }
        }

        // Loads the track's template. getTemplate() below and in addWoodsband and loadDecor reads
        // its settings.
        load(subPath, "track.txt", false);
        GameSettings config = getTemplate();
        bkgColor = parseColor(config.getString("scene.bkgColor"));
        // The haze color is kept locally and passed to loadSkydome later. The render fog color is
        // instead derived from the ambient color dimmed by 128.
        int fogColor = parseColor(config.getString("scene.haze"));
        parseColor(config.getString("scene.skyColor"));
        ambientColor = parseColor(config.getString("scene.ambientColor"));
        smokeColor = parseColor(config.getString("scene.smokeColor"));
        renderContext.fogColor = ColorMath.dim(ambientColor, 128);
        showProgress("Load racing course ...", 10);
        track = models.load(subPath, "track.3DS", 800F, animations);
        trackMesh = (Node)track.objects.get(0);
        trackMesh.nodeName.set("track");
        Appearance appearance = new Appearance();
        // Engine type 1 loads the smaller track texture.
        appearance.texture = animations.load(subPath, (app.graphicsEngineType != 1) ? "track.jpg" : "track_small.jpg", true);
        appearance.blendMode = 1;
        appearance.texture.wrapMode = 1;
        trackMesh.material = appearance;
        track.addMaterial("track", appearance);
        showProgress("Set up racing course ...", 20);
        Geometry geometry = trackMesh.geometry;
        ShortBuffer uvCoords = trackMesh.uvs;
        // every track segment is a row of 11 vertices across the road
        segmentCount = geometry.vertexCount / 3 / 11;
        trackPoints = new Vector3[segmentCount];
        trackDirections = new Vector3[segmentCount];
        // Each fluctuation value defaults to 0, which turns that effect off in the loop below.
        float terrainRolling = config.getFloat("terrain.fluctuation", "rolling", 0.0F);
        float terrainZigzag = config.getFloat("terrain.fluctuation", "zigzag", 0.0F);
        float trackRolling = config.getFloat("track.fluctuation", "rolling", 0.0F);
        float trackBumpy = config.getFloat("track.fluctuation", "bumpy", 0.0F);
        leftBorder = config.getInt("track.border", "left", -5);
        rightBorder = config.getInt("track.border", "right", 5);
        int i = 0;
        // Second UV coordinate for each of the 11 columns across the road, running from 0 at one
        // edge to 255 at the other.
        short uValue[] = { 0, 24, 48, 72, 96, 128, 160, 183, 207, 231, 255 };
        // Step of the rolling sine per segment. With 100 segments it is 98 * 0.25 / 100 = 0.245
        // radians.
        float scaleFactor = (segmentCount - 2) * 0.25F / segmentCount;
        int coordsData[] = geometry.data;
        int baseOffset = geometry.offset;
        short uvData[] = uvCoords.data;
        int uvOffset = uvCoords.offset;
        int verticesPerPoint = 11;

        // Modifies the mesh coordinates in place, one row at a time. Offsets are multiplied by
        // 65536 before being added to the int coordinate data.
        for (int segmentIndex = 0; segmentIndex < segmentCount; segmentIndex++) {
            // Index of the row's center vertex (column 5). Its x and z are never changed, so outer
            // columns blend toward fixed values.
            int centerOffset = baseOffset + (segmentIndex * verticesPerPoint + 5) * 3;
            // One vertical lift for the whole row: a sine wave along the track plus an optional
            // random bump. For example, trackRolling 2 with a sine of 0.5 and no bump gives 1.0 *
            // 65536 = 65536.
            int heightOffset = (int)((trackRolling * ArrayUtil.sin(scaleFactor * segmentIndex) + ((trackBumpy != 0.0F) ? ArrayUtil.randomRange(-trackBumpy, trackBumpy) : 0.0F)) * 65536F);

            for (int vertexIndex = 0; vertexIndex < verticesPerPoint; vertexIndex++) {
                int v = i + vertexIndex;
                int uvIndex = uvOffset + (v << 1);
                int coordIndex = baseOffset + v * 3;
                // The first UV coordinate alternates between 0 and 255 on even and odd rows.
                uvData[uvIndex] = (short)(255 * (segmentIndex & 1));
                uvData[uvIndex + 1] = uValue[vertexIndex];
                int distanceFromCenter = Math.abs(vertexIndex - 5);

                // Only columns at least 2 from the center (0 to 3 and 7 to 10) are disturbed, and
                // slopeFactor grows from 1 to 4 toward the edges. blendWeight is in 32nds: a
                // zigzag of 0.5 with a random draw of 0.25 at slopeFactor 3 gives (int)(0.25 * 3 *
                // 32) = 24, moving x and z 24/32 of the way toward the center column. Negative
                // weights push the vertex outward.
                if (distanceFromCenter >= 2) {
                    int slopeFactor = distanceFromCenter - 1;
                    int blendWeight = (int)(ArrayUtil.randomRange(-terrainZigzag, terrainZigzag) * slopeFactor * 32F);
                    coordsData[coordIndex] += (coordsData[centerOffset] - coordsData[coordIndex]) * blendWeight >> 5;
                    coordsData[coordIndex + 2] += (coordsData[centerOffset + 2] - coordsData[coordIndex + 2]) * blendWeight >> 5;
                    // Random vertical roll, also scaled up by the distance from the center.
                    coordsData[coordIndex + 1] += (int)(ArrayUtil.randomRange(-terrainRolling, terrainRolling) * 65536F) * slopeFactor;
                }

                // Applied to every column, including the center. The trackPoints value taken after
                // this loop therefore includes the row lift.
                coordsData[coordIndex + 1] += heightOffset;
            }

            i += verticesPerPoint;
            trackPoints[segmentIndex] = new Vector3();
            trackPoints[segmentIndex].set(coordsData[centerOffset], coordsData[centerOffset + 1], coordsData[centerOffset + 2]);

            if (segmentIndex % 10 == 1) {
                tempVector.difference(trackPoints[segmentIndex], trackPoints[segmentIndex - 1]);
                tempVector.normalize();
            }
        }

        // Uses (i + 1) % segmentCount so the last direction points back to segment 0, closing the
        // loop.
        for (int segmentIndex1 = 0; segmentIndex1 < segmentCount; segmentIndex1++) {
            int nextIndex = (segmentIndex1 + 1) % segmentCount;
            trackDirections[segmentIndex1] = new Vector3();
            trackDirections[segmentIndex1].difference(trackPoints[segmentIndex1], trackPoints[nextIndex]);
            trackDirections[segmentIndex1].normalize();
        }

        lookAhead = 5;
        track.setDetailLevel(1);
        track.setShading(0);
        track.setDirty(true);
        System.gc();
        showProgress("Analyze terrain ...", 50);
        // Collision model built from the track group. model.trace in addWoodsband, placeDecor and
        // onProgress needs it, so it must exist before addWoodsband runs.
        model = new Model(track, false, 50, 1, 50, "track", null, null, null, true);
        woodsband = null;
        // addWoodsband assigns the woodsband or guardrail field itself. Both fields are cleared
        // first so a missing config group leaves them null.
        woodsbandWidth = addWoodsband(subPath, "woodsband");

        if (woodsband != null) {
            woodsband.scale = 400F;
        }

        guardrail = null;
        guardrailWidth = addWoodsband(subPath, "guardrail");

        if (guardrail != null) {
            guardrail.scale = 300F;
        }

        track.setLod(app.graphicsEngineType);

        // For engine types above 0, the groups are rendered and trackMesh is refreshed. The side
        // strips then have their geometry, UV, normal and color buffers released through
        // disposeMesh.
        if (app.graphicsEngineType > 0) {
            renderGroup(track);
            trackMesh.refresh();

            if (woodsband != null) {
                disposeMesh(woodsband);
            }

            if (guardrail != null) {
                disposeMesh(guardrail);
            }
        }

        showProgress("Load decoration ...", 60);
        loadDecor(subPath);
        loadCheckpoint(subPath);
        renderContext.add("grpTrack", track);
        // Resets race state so the first onProgress rebuilds the window (lastSegment -1), spreads
        // the decorations (needsDecorRebuild) and starts the countdown (ticks 0).
        lapCount = 2;
        lastSegment = -1;
        lastFacingForward = true;
        countdownTicks = 0;
        isSkyReady = false;
        isDialogVisible = false;
        ticks = 0;
        isInitialized = false;
        needsDecorRebuild = true;
        steer = 0;
        showProgress("Load vehicle ...", 70);
        car = new PlayerCar("/scenes/" + levelName + "/", "/vehicle/", vehicleName, this);
        car.visible = true;
        startSegment = segmentCount - 1;
        car.trackPosition = startSegment;
        car.segmentIndex = startSegment % segmentCount;
        // Rotates the car's forward axis (0, 0, -1), flattened to the ground plane, onto the
        // flattened direction of its start segment.
        tempVector.set(0.0F, 0.0F, -1F);
        car.motion.transform.transformVector(tempVector);
        tempVector.y = 0.0F;
        tempVector2.set(trackDirections[car.segmentIndex]);
        tempVector2.y = 0.0F;
        Quaternion.setRotationBetween(tempRotation, tempVector, tempVector2);
        cameraTarget.setRotation(tempRotation);
        // The translation is half of the start point minus the next point (startSegment + 1 wraps
        // to segment 0), raised by 0.32. The car is then placed with that transform and updated
        // once.
        tempVector.set(getTrackPoint(startSegment));
        tempVector2.set(getTrackPoint(startSegment + 1));
        tempVector.sub(tempVector2);
        tempVector.scale(0.5F);
        tempVector.y += 0.32000002F;
        cameraTarget.translate(tempVector);
        car.motion.place(car.model, 0.0F, cameraTarget);
        car.update(0.1F);
        loadSkydome(subPath, fogColor, 20);
        System.gc();
        showProgress("Init 3D engine ...", 80);
        renderContext.clearBackground = false;
        renderContext.setRenderMode(app.graphicsEngineType);
        resources = renderContext.resources;

        // On resource types of 0 or less, the track is made fully opaque and the fog objects are
        // attached to the track and side strips.
        if (resources.type <= 0) {
            trackMesh.material.alpha = 0xff;
            trackMesh.fog = noFogEffect;

            if (woodsband != null) {
                woodsband.fog = fogEffect;
            }

            if (guardrail != null) {
                guardrail.fog = fogEffect;
            }
        }

        showProgress("Set up camera ...", 90);
        projection = renderContext.projection;
        projection.setPerspective(55F, 1.0F, 400F);
        // Mode -1 is the pre-race camera. onReady switches to mode 0 when the countdown reaches
        // GO!.
        setCameraMode(-1);
        showProgress("Done", 100);
        app.playTime = 0.0F;
        dialog.visible = true;
        showHud();
        showProgress("", 100);
        VirtualTPad touchPad = Application.desktop.getTouchPad();

        if (touchPad != null)
        {
            touchPad.setEnabled(true);
        }

        // Every tick handler and onAction returns at once unless paused is true.
        paused = true;
        System.gc();
    }

    /**
     * The mode picks the follow offsets. Mode -1 also looks at a point 15 up and 100 along the
     * car's z axis. Modes 1 to 5 are fixed viewpoints around the car, and mode 6 installs this
     * scene as the camera listener. In landscape, modes -1 and 0 get a 2-unit vertical offset. Any
     * other value leaves the camera unchanged.
     */
    private void setCameraMode(int cameraMode)
    {
        Matrix4 matrix4 = car.model.transform;
        Vector3 position = new Vector3();

        if (ScreenInfo.orientation != 0) {
            position.set(0.0F, 2.0F, 0.0F);
        } else {
            position.set(0.0F, 0.0F, 0.0F);
        }

        switch(cameraMode) {
            case -1: {
                tempVector.set(0.0F, 15F, 100F);
                car.motion.transform.transformPoint(tempVector);
                projection.lookAt(tempVector);
                projection.follow(5, matrix4, 15F, 90F, new Vector3(0.0F, 0.3F, -1F), position);
                break;
            }
            case 0: {
                projection.follow(5, matrix4, 5F, 85F, new Vector3(0.0F, 0.4F, -1F), position);
                break;
            }
            case 1: {
                projection.follow(5, matrix4, 10F, 20F, new Vector3(0.0F, 0.1F, 0.9F));
                break;
            }
            case 2: {
                projection.follow(5, matrix4, 10F, 20F, new Vector3(-0.5F, 0.1F, -0.7F));
                break;
            }
            case 3: {
                projection.follow(5, matrix4, 10F, 20F, new Vector3(0.5F, 0.1F, -0.7F));
                break;
            }
            case 4: {
                projection.follow(5, matrix4, 10F, 20F, new Vector3(-0.5F, 0.1F, 0.7F));
                break;
            }
            case 5: {
                projection.follow(5, matrix4, 10F, 20F, new Vector3(0.5F, 0.1F, 0.7F));
                break;
            }
            case 6: {
                projection.listener = this;
                projection.follow(0, matrix4, 70F, 95F, new Vector3(0.0F, -0.05F, -0.95F));
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Releases and nulls each mesh buffer that is present. The null checks let it run on nodes
     * missing some buffers.
     */
    private static void disposeMesh(Node node)
    {
        if (node.geometry != null) {
            node.geometry.release();
            node.geometry = null;
        }

        if (node.uvs != null) {
            node.uvs.release();
            node.uvs = null;
        }

        if (node.normals != null) {
            node.normals.release();
            node.normals = null;
        }

        if (node.colors != null) {
            node.colors.release();
            node.colors = null;
        }
    }

    /**
     * Returns 0 without building anything when the template has no such group. Otherwise it builds
     * a vertical strip of height "height" along one or both track edges, grounded through
     * model.trace, and returns the number of sides built. Groups whose name contains "woodsband"
     * fill the woodsband field, and all others fill guardrail.
     */
    private int addWoodsband(String subPath, String group)
    {
        if (getTemplate().getString(group) == null) {
            return 0;
        }

        boolean bandType = group.indexOf("woodsband") != -1;
        Node node = new Node();

        if (bandType) {
            woodsband = node;
        } else {
            guardrail = node;
        }

        Appearance appearance = new Appearance();
        appearance.blendMode = 1;
        appearance.transparent = true;

        if (bandType) {
            appearance.texture = appearance.detailTexture = animations.load(subPath, (app.graphicsEngineType != 1) ? "woodsband.gif" : "woodsband_small.gif", true);
        } else {
            appearance.texture = appearance.detailTexture = animations.load("/scenes/common/", "guardrail.gif", true);
        }

        appearance.apply();
        track.addMaterial(group, appearance);
        node.material = appearance;
        GameSettings settings = getTemplate();
        Cell type = settings.getText(group, "sideType");
        float height = settings.getFloat(group, "height", 1.0F);
        int defOff = settings.getInt(group, "offset", 0);
        // Index 0 holds the right offset and index 1 the left offset. Both default to "offset".
        int theOffset[] = { defOff, defOff };
        theOffset[0] = settings.getInt(group, "offsetRight", theOffset[0]);
        theOffset[1] = settings.getInt(group, "offsetLeft", theOffset[1]);
        int sideCount = 2;
        boolean theSides[] = { true, true };
        int theLeftBorder = -theOffset[1];
        int theRightBorder = theOffset[0];

        // A sideType starting with LEFT keeps only side 1 and sets the right border out of reach
        // so it cannot narrow rightBorder. RIGHT does the reverse. Any other type keeps both
        // sides.
        if (type.startsWith("LEFT")) {
            theRightBorder = 10000;
            theSides[0] = false;
            sideCount = 1;
        } else if (type.startsWith("RIGHT")) {
            theLeftBorder = -10000;
            theSides[1] = false;
            sideCount = 1;
        }

        // Borders only move inward. With defaults of -5 and 5 and an offset of 3 on both sides,
        // they become -3 and 3.
        if (theLeftBorder > leftBorder) {
            leftBorder = theLeftBorder;
        }

        if (theRightBorder < rightBorder) {
            rightBorder = theRightBorder;
        }

        Geometry geo = trackMesh.geometry;
        int coordData[] = geo.data;
        int baseOff = geo.offset;
        int v = 0;

        // Runs segmentCount + 1 rows. The extra row reuses segment 0 so the strip closes the loop,
        // while the UV alternation still follows segmentIndex.
        for (int segmentIndex = 0; segmentIndex <= segmentCount; segmentIndex++) {
            int segIdx = (segmentIndex != segmentCount) ? segmentIndex : 0;
            short uv = (short)((segmentIndex & 1) * 255);

            for (int sideIndex = 0; sideIndex < 2; sideIndex++) {
                if (theSides[sideIndex]) {
                    // Side 0 uses column 5 minus its offset and side 1 column 5 plus its offset.
                    // With both offsets at 3 these are columns 2 and 8.
                    int vertexIndex = segIdx * 11 + 5 + ((sideIndex << 1) - 1) * theOffset[sideIndex];
                    int coordIndex = baseOff + vertexIndex * 3;
                    tempVector.set(coordData[coordIndex], coordData[coordIndex + 1], coordData[coordIndex + 2]);
                    // Adds the segment center point scaled by -0.15 divided by the offset. An
                    // offset of 3 gives a scale of -0.05.
                    tempVector.addScaled(trackPoints[segIdx], -0.15F / theOffset[sideIndex]);
                    // The point is raised 10 units before model.trace, the same pattern placeDecor
                    // uses.
                    tempVector.y += 10F;
                    model.trace(tempVector, tempVector2, true);
                    // Two vertices per side and row: the bottom one with v = 255 and the top one,
                    // raised by height, with v = 0.
                    node.addVertex(tempVector.x, tempVector.y, tempVector.z, uv, (short)255);
                    node.addVertex(tempVector.x, tempVector.y + height, tempVector.z, uv, (short)0);
                    v += 2;

                    // With two sides each row adds four vertices, so the same side of the previous
                    // row sits at v-5 and v-6. With one side it sits at v-3 and v-4. Row 0 has no
                    // predecessor and adds no triangles.
                    if (segmentIndex != 0) {
                        if (sideCount == 2) {
                            node.addTriangle(v - 1, v - 2, v - 5);
                            node.addTriangle(v - 2, v - 6, v - 5);
                        } else {
                            node.addTriangle(v - 1, v - 2, v - 3);
                            node.addTriangle(v - 2, v - 4, v - 3);
                        }
                    }
                }
            }
        }

        track.addObject(group, node);
        type.release();
        return sideCount;
    }

    /**
     * Turns each template group containing "track.decor." into one or more instances: a Shadow
     * sprite when no model is given, or a loaded model otherwise. Each instance carries a
     * DecorPlacement, is added to the render context and decorList, and the list is then reordered
     * and the banner offsets fixed.
     */
    private void loadDecor(String subPath)
    {
        decorList = new FrameList(256);
        bannerCount = 0;
        GameSettings settings = getTemplate();
        Enumeration enumeration = settings.keys();

        while (enumeration.hasMoreElements()) {
            Cell group = (Cell)enumeration.nextElement();

            if (group.indexOf("track.decor.") != -1)
            {
                CommandParser parser = new CommandParser(settings.get(group));
                Cell modelPath = parser.get("model");
                boolean useBillboard = modelPath == null;
                float sizeJitter = parser.getFloat("sizeRandom", 0.0F);
                float objectScale;
                float radius;
                Group3D g;

                if (useBillboard) {
                    float width = parser.getFloat("width", 1.0F);
                    float height = parser.getFloat("height", 1.0F);
                    Texture shadowTex = animations.load(subPath, parser.get("texture").toString(), true);
                    // Sprite scale is 0.005 plus up to ±sizeRandom * 0.01.
                    objectScale = 0.005F + ArrayUtil.randomRange(-sizeJitter, sizeJitter) * 0.01F;
                    Shadow shadow = new Shadow(objectScale, (int)(width * 100F), (int)(height * 100F), 2, shadowTex, shadowTex);
                    g = shadow;
                    radius = shadow.halfHeight;
                    Appearance billboardApp = shadow.getAppearance();
                    billboardApp.cullMode = 0;
                } else {
                    // For models, radius plus up to ±sizeRandom becomes the load scale. radius is
                    // then replaced by half the bounding-box height, which placeDecor uses to lift
                    // the object.
                    objectScale = parser.getFloat("radius", 1.0F) + ArrayUtil.randomRange(-sizeJitter, sizeJitter);
                    g = models.load(subPath, modelPath.toString(), objectScale, animations);
                    Vector3 bbLo = new Vector3();
                    Vector3 bbHi = new Vector3();
                    g.computeBounds(bbLo, bbHi, null, null);
                    radius = (bbHi.y - bbLo.y) * 0.5F;
                    Cell texSkin = parser.get("texture");

                    if (texSkin != null) {
                        // The texture value has the form "material;file" and is split at the first
                        // ';'.
                        int sep = texSkin.indexOf(';');
                        Cell matKey = texSkin.substring(0, sep);
                        Cell texFile = texSkin.substring(sep + 1);
                        Texture skinTexture = animations.load(subPath, texFile.toString(), true);
                        Appearance skinApp = g.getMaterial(matKey.toString());
                        skinApp.texture = skinTexture;
                        matKey.release();
                        texFile.release();
                    }
                }

                g.setDetailLevel(parser.getInt("detailLevel", 1));
                g.billboard = parser.getInt("billboard", 0);
                g.setShading(0);
                int clones = parser.getInt("number", 1);
                float refAngle = parser.getFloat("aspectAngle", -1000F);
                int refOff = parser.getInt("offset", 0);
                float offsetJitter = parser.getFloat("offsetRandom", 0.0F);

                // LOD and rendering are prepared on the original group at clone 0, before any copy
                // is taken. Later clones are copies of that prepared group.
                for (int cloneIndex = 0; cloneIndex < clones; cloneIndex++) {
                    if (cloneIndex == 0) {
                        g.setLod(app.graphicsEngineType);

                        if (app.graphicsEngineType > 0) {
                            renderGroup(g);
                            g.rebuild();
                        }
                    }

                    Group3D instance = (cloneIndex != 0) ? g.copy() : g;
                    DecorPlacement placement = new DecorPlacement();
                    placement.aspectAngle = refAngle;
                    // The configured offset is stored negated. placeDecor adds it to center column
                    // 5.
                    placement.offset = -refOff;
                    placement.offsetJitter = offsetJitter;
                    placement.halfHeight = radius;
                    instance.userData = placement;
                    instance.setShading(0);
                    renderContext.add(group.toString(), instance);
                    decorList.add(instance);

                    if (group.indexOf("billboard") != -1) {
                        bannerCount++;
                    }
                }

                parser.release();
            }
        }

        // Performs 2 * (total - bannerCount) random swaps among the entries after the banners. Any
        // pair whose name contains "banner" is skipped, and with no such entries no swap runs.
        int totalCount = decorList.size;
        int minorCount = totalCount - bannerCount;
        int swapIterations = minorCount << 1;

        for (int i = 0; i < swapIterations; i++) {
            int swapA = ArrayUtil.randomInt(bannerCount, totalCount - 1);
            int swapB = ArrayUtil.randomInt(bannerCount, totalCount - 1);

            if (swapA != swapB) {
                Group3D groupA = (Group3D)decorList.get(swapA);
                Group3D groupB = (Group3D)decorList.get(swapB);

                if (groupA.name.indexOf("banner") == -1 && groupB.name.indexOf("banner") == -1)
                {
                    Object tmp = decorList.get(swapA);
                    decorList.set(swapA, decorList.get(swapB));
                    decorList.set(swapB, tmp);
                }
            }
        }

        // Within each block of four banners, the second and third entries are swapped.
        for (int i = 0; i < bannerCount; i += 4)
        {
            int idx1 = i + 1;
            int idx2 = i + 2;
            Object tmp = decorList.get(idx1);
            decorList.set(idx1, decorList.get(idx2));
            decorList.set(idx2, tmp);
        }

        // Banners alternate sides: even indices get offset 2 and odd indices get 2 - 4 = -2.
        for (int bannerIndex = 0; bannerIndex < bannerCount; bannerIndex++) {
            Group3D bannerGroup = (Group3D)decorList.get(bannerIndex);
            DecorPlacement placement = (DecorPlacement)bannerGroup.userData;
            placement.offset = 2 - ((bannerIndex & 1) << 2);
        }
    }

    /**
     * With 100 segments the checkpoints are 20, 40, 60, 80 and 0. The model stands on
     * checkpointIndices[4], rotated so its +z axis follows the flattened track direction and
     * lifted by a quarter of its targetSize.
     */
    private void loadCheckpoint(String subPath)
    {
        for (int i = 0; i < 5; i++) {
            checkpointIndices[i] = (i + 1) * segmentCount / 5 % segmentCount;
        }

        int checkpointSegment = checkpointIndices[4];
        Vector3 trackDir = new Vector3();
        trackDir.set(trackDirections[checkpointSegment]);
        trackDir.y = 0.0F;
        cameraTarget.setTranslation(trackPoints[checkpointSegment]);
        tempVector.set(0.0F, 0.0F, 1.0F);
        Quaternion.setRotationBetween(tempRotation, tempVector, trackDir);
        tempTransform.setRotation(tempRotation);
        cameraTarget.multiply(tempTransform);
        checkpoint = models.load(subPath + "../common/", "checkpoint.3DS", 12F, animations);
        cameraTarget.ty += checkpoint.targetSize * 0.25F;
        checkpoint.transform.set(cameraTarget);
        Appearance cpApp = checkpoint.getMaterial("banner");
        cpApp.texture = animations.load(subPath + "../common/", "checkpoint.gif", true);
        checkpoint.setLod(app.graphicsEngineType);

        if (app.graphicsEngineType > 0) {
            renderGroup(checkpoint);
            checkpoint.rebuild();
        }

        renderContext.add("checkpoint", checkpoint);
    }

    /**
     * Acts only on a select (action 1). An open message box handles Yes/No/Ok by its context
     * tag; otherwise the exit button opens the quit prompt with music paused.
     */
    public final void onAction(int action)
    {
        // Runs only while paused is true, like the tick handlers.
        if (!paused) {
            return;
        }

        if (action != 1) {
            return;
        }

        Button selectedObj = getFocusedSprite();

        if (selectedObj == null) {
            return;
        }

        Cell selectedCell = selectedObj.name;

        if (isDialogOpen()) {
            // The context tag is the second argument that showMessage received, such as QUIT,
            // FINISH_RACE, FINISH_DEMO or TIME_OUT. Each race-ending branch calls prepareQuitRace,
            // then releaseTrack, then quitRace.
            String dlgType = (messageDialog.visible) ? messageDialog.findChild("txtContext").getText().toString() : null;

            if (selectedCell.indexOf("btnYes") != -1) {
                if (dlgType.equals("QUIT")) {
                    app.prepareQuitRace();
                    releaseTrack();
                    app.quitRace(GenericApp.QUIT_RACE);
                }
            } else if (selectedCell.indexOf("btnNo") != -1) {
                if (dlgType.equals("QUIT")) {
                    dialog.findChild("exitButton").status = 0;
                    Application.speaker.resume();
                    resumeRace();
                }
            } else if (selectedCell.indexOf("btnOk") != -1) {
                if (dlgType.equals("FINISH_RACE")) {
                    app.prepareQuitRace();
                    releaseTrack();
                    app.quitRace(GenericApp.FINISH_RACE);
                } else if (dlgType.equals("FINISH_DEMO")) {
                    app.prepareQuitRace();
                    releaseTrack();
                    app.quitRace(GenericApp.FINISH_DEMO);
                } else if (dlgType.equals("TIME_OUT")) {
                    app.prepareQuitRace();
                    releaseTrack();
                    app.quitRace(GenericApp.QUIT_RACE);
                }
            }

            // Any button handled while a dialog is open hides the message box, including No on the
            // quit prompt.
            if (messageDialog != null) {
                messageDialog.visible = false;
            }

            return;
        }

        // Opening the quit prompt pauses the speaker and turns off inputEnabled. The No branch
        // above resumes both the speaker and the race.
        if (selectedCell.indexOf("exit") != -1) {
            boolean openDialog = !isDialogOpen();

            if (openDialog) {
                Application.speaker.pause();
                inputEnabled = false;
                showMessage(Application.getTextFromLT("QUIT_NOW", "Quit Now ?"), "QUIT", 2);
                holdInput();
            }
        }
    }

    /**
     * While paused is true, it draws the scrolling sky backdrop before super draws the rest. The
     * horizontal scroll follows the camera heading and the vertical position follows zoom.
     */
    public final void updateScenes(boolean fillScreen)
    {
        if (paused)
        {
            float adjustedZoom = zoom * 1.4F;
            // The horizon shift depends on screen width: -10 up to 240, 20 up to 320, and 60 above
            // that, each scaled.
            int horizonY = Metrics.scale((ScreenInfo.width <= 320) ? ((ScreenInfo.width <= 240) ? -10 : 20) : 60);
            float dirX = cameraOffset.x;
            // Turns the flattened camera direction into a heading in 0..2π. Multiplying by 1/(2π)
            // maps one full turn to 0..1.
            float halfAngle = ArrayUtil.asin(dirX) * 2.0F;
            float heading = (dirX > 0.0F) ? ((cameraOffset.z > 0.0F) ? halfAngle : 3.1415927F - halfAngle)
                : 6.2831855F + ((cameraOffset.z > 0.0F) ? halfAngle : -3.1415927F - halfAngle);
            float yRotation = heading * 0.15915494F;
            float xRotation = adjustedZoom;
            int texWidth = skydomeTextureA;
            int texHeight = skydomeTextureB;
            // The texture scrolls twice per full turn. With texWidth 512 and yRotation 0.25,
            // (int)(128) << 1 = 256 and scrollX is 256.
            int gridWidth = (int)(yRotation * (float)texWidth) << 1;
            int scrollX = gridWidth % texWidth;
            int yPos = (int)(xRotation * (float)texHeight + (float)horizonY);

            // The sky top is clamped to the top edge so it never leaves a gap above the sky. The
            // space below the sky is then filled with bkgColor.
            if (yPos > 0) {
                yPos = 0;
            }

            yPos += renderContext.top;
            // Draws through the software bitmap for engine types of 0 or less, through Graphics
            // for other non-GL resources, and through GlRenderer for resource type 2. In each path
            // a second draw fills the seam when the view extends past the texture's end.
            if (app.graphicsEngineType <= 0)
            {
                Bitmap bitmap = resources.getBitmap();
                bitmap.fillRect(bkgColor, 0, yPos + texHeight, bitmap.width, bitmap.height - (yPos + texHeight));
                skydomeBitmap.draw(bitmap, -scrollX, yPos);

                if (scrollX + screenBitmap.width > texWidth) {
                    skydomeBitmap.draw(bitmap, texWidth - scrollX, yPos);
                }
            }
            else if (resources.type != 2)
            {
                Graphics g = screenBitmap.graphics;
                g.setColor(bkgColor);
                g.fillRect(0, yPos + texHeight, screenBitmap.width, screenBitmap.height - (yPos + texHeight));
                skydomeBitmap.draw(g, -scrollX, yPos);

                if (scrollX + screenBitmap.width > texWidth)
                {
                    skydomeBitmap.draw(g, texWidth - scrollX, yPos);
                }
            }
            else
            {
                GlResources glResources = (GlResources)resources;
                glResources.begin();
                GlRenderer.setClearColor(bkgColor);
                GlRenderer.drawSkydome(renderContext, skydomeBitmap, -scrollX, yPos, texWidth, texHeight, 1.0F, 0.99F);

                if (scrollX + renderContext.width > texWidth) {
                    GlRenderer.drawSkydome(renderContext, skydomeBitmap, texWidth - scrollX, yPos, texWidth, texHeight, 1.0F, 0.99F);
                }
            }
        }

        super.updateScenes(fillScreen);
    }

    /**
     * For a window of 96 to 3 with wrapsAround set, segment 98 and segment 2 are in range but
     * segment 50 is not. Without wrapping, both ends count as inside.
     */
    public final boolean isSegmentInRange(int segment)
    {
        // A wrapped window leaves out only the segments between rangeEnd and rangeStart.
        if (wrapsAround ? (rangeEnd < segment && segment < rangeStart) : (rangeStart <= segment && segment <= rangeEnd)) {
            return !wrapsAround;
        } else {
            return wrapsAround;
        }
    }

    /**
     * Wraps the index, so segmentCount maps to 0, matching the window example in onProgress.
     */
    public final Vector3 getTrackPoint(int index)
    {
        return trackPoints[GameHelper.wrap(index, 0, segmentCount)];
    }

    public final void onProgress(float delta)
    {
        if (!paused) {
            return;
        }

        // Once onFrame has set isDialogVisible at the finish, the stage-finished box is shown
        // whenever no dialog is open, tagged FINISH_DEMO in exercise mode and FINISH_RACE
        // otherwise.
        if (isDialogVisible && !isDialogOpen()) {
            String remind = Application.getTextFromLT("STAGE_FINI1", "Stage") + " " + levelName + " finished.";
            showMessage(remind, (app.isInExercise) ? "FINISH_DEMO" : "FINISH_RACE", 1);
        }

        projection.update(delta);

        // After the countdown, in follow mode 5, the distance is steered toward 10. factor = 1 -
        // (lenSq - distSq) / distSq * delta, clamped to 0.15..1.2. With distance 10, lenSq 150 and
        // delta 0.1 this gives 0.95, so the distance becomes 9.5 and the target rises by 0.025.
        // The target is then kept at least 1 above any traced hit.
        if (isSkyReady && projection.getMode() == 5) {
            float distSq = projection.distance * projection.distance;
            tempVector.difference(projection.position, projection.target);
            float lenSq = tempVector.lengthSquared();
            float factor = ArrayUtil.clamp(1.0F - (lenSq - distSq) / distSq * delta, 0.15F, 1.2F);
            projection.distance = 10F * factor;
            projection.target.y += (10F - projection.distance) * 0.05F;
            tempVector.set(projection.target);
            Node hit = model.trace(tempVector, tempVector2, true);

            if (hit != null && projection.target.y < tempVector.y + 1.0F) {
                projection.target.y = tempVector.y + 1.0F;
            }
        }

        // zoom takes the vertical part of the camera direction before it is flattened.
        // updateScenes uses it for the sky position.
        cameraOffset.difference(projection.position, projection.target);
        cameraOffset.normalize();
        zoom = cameraOffset.y;
        cameraOffset.y = 0.0F;
        cameraOffset.normalize();
        tempVector.set(trackDirections[car.segmentIndex]);
        // The window reaches lookAhead segments on whichever side the camera looks, and only 2 on
        // the other. With trackPosition 98, 100 segments, lookAhead 5 and facingForward true, the
        // range is 96..103, which wraps to 96..3 with wrapsAround set. spanStart/spanEnd keep the
        // unwrapped values for updateDecor.
        boolean facingForward = tempVector.x * cameraOffset.x + tempVector.y * cameraOffset.y + tempVector.z * cameraOffset.z < 0.0F;
        int trackPosition = car.trackPosition;

        if (facingForward) {
            rangeStart = trackPosition - 2;
            rangeEnd = trackPosition + lookAhead;
        } else {
            rangeStart = trackPosition - lookAhead;
            rangeEnd = trackPosition + 2;
        }

        spanStart = rangeStart;
        spanEnd = rangeEnd;
        rangeStart = GameHelper.wrap(rangeStart, 0, segmentCount);
        rangeEnd = GameHelper.wrap(rangeEnd, 0, segmentCount);
        wrapsAround = rangeStart > rangeEnd;

        // Draw ranges, decorations and steer are recomputed only when the car's trackPosition or
        // facing changes.
        if (lastSegment != trackPosition || lastFacingForward != facingForward) {
            if (app.graphicsEngineType == 1) {
                TriangleStripBuilder.build(this, trackMesh, 20);

                if (woodsband != null) {
                    TriangleStripBuilder.build(this, woodsband, woodsbandWidth << 1);
                }

                if (guardrail != null) {
                    TriangleStripBuilder.build(this, guardrail, guardrailWidth << 1);
                }
            }

            // The track mesh uses 20 index units per segment, matching the 20 passed to
            // TriangleStripBuilder. Strips use (segment * width) << 1: two sides at segment 96
            // give 384.
            trackMesh.from = rangeStart * 20;
            trackMesh.to = rangeEnd * 20;

            if (woodsband != null) {
                woodsband.from = rangeStart * woodsbandWidth << 1;
                woodsband.to = rangeEnd * woodsbandWidth << 1;
            }

            if (guardrail != null) {
                guardrail.from = rangeStart * guardrailWidth << 1;
                guardrail.to = rangeEnd * guardrailWidth << 1;
            }

            lastFacingForward = facingForward;
            lastSegment = trackPosition;
            updateDecor(facingForward);
            // the y of the cross product of consecutive directions tells the upcoming turn
            tempVector.cross(trackDirections[lastSegment % segmentCount], trackDirections[(lastSegment + 1) % segmentCount]);
            // Arithmetic shift divides by 8 and rounds toward negative infinity. A y of 0.2 gives
            // 20 >> 3 = 2, and a y of -0.05 gives -5 >> 3 = -1. The result is clamped to -2..2.
            steer = (int)(tempVector.y * 100F) >> 3;
            steer = ArrayUtil.clamp(steer, -2, 2);
            int checkpointSlot = checkpointIndices[4];
            int lastLap = car.lap;
            int checkpointIndex = car.checkpointIndex;
            // The checkpoint shows only when its segment is in the window and the car is either on
            // lap lapCount or later with checkpointIndex at most 1, or on lap 1 or earlier with
            // checkpointIndex at least 3.
            checkpoint.visible = isSegmentInRange(checkpointSlot) && (lastLap >= lapCount && checkpointIndex <= 1 || lastLap <= 1 && checkpointIndex >= 3);
        }
    }

    public final void onFrame(float delta)
    {
        if (!paused)
        {
            return;
        }

        // Exponential smoothing with weight 0.2. A previous value of 0.05 and a raw delta of 0.1
        // give 0.06, and the smoothed value is what the car receives.
        delta = smoothedDelta = smoothedDelta * 0.8F + delta * 0.2F;
        car.update(delta);

        if (!isDialogVisible)
        {
            if (isSkyReady)
            {
                app.playTime += delta;

                if (paused) {
                    // Held key bits take priority: 4 and 8 steer and 1 and 2 drive. Without them,
                    // the one-shot lastKeyAction codes 2, 5, 1 and 6 apply five times delta. The
                    // action is cleared on every pass, so it acts only once.
                    int steerX = keyState;
                    int reason = lastKeyAction;
                    lastKeyAction = 0;
                    Motion motion = car.motion;

                    if (!car.autopilot && !motion.frozen) {
                        if ((steerX & 4) != 0) {
                            car.steer(0, delta);
                        } else if ((steerX & 8) != 0) {
                            car.steer(1, delta);
                        } else if (reason == 2) {
                            car.steer(0, delta * 5F);
                        } else if (reason == 5) {
                            car.steer(1, delta * 5F);
                        } else {
                            // With no steering input, steer(2) runs at half delta.
                            car.steer(2, delta * 0.5F);
                        }

                        if ((steerX & 1) != 0) {
                            car.accelerate(delta);
                        } else if ((steerX & 2) != 0) {
                            car.brake(delta);
                        } else if (reason == 1) {
                            car.accelerate(delta * 5F);
                        } else if (reason == 6) {
                            car.brake(delta * 5F);
                        } else if (car.autoAccelerate) {
                            car.accelerate(delta);
                        } else if (Math.abs(motion.velocity) < 0.5F) {
                            motion.velocity = 0.0F;
                            car.coast();
                        }
                    }
                }
            }

            // At the finish it sets isDialogVisible (so the next onProgress shows the finish box),
            // clears the navigator, switches to camera mode 6 and stops all sounds. The return
            // skips the speedometer update.
            if (car.finished)
            {
                isDialogVisible = true;
                navigator.image = null;
                navigatorText.setText("");
                countdownTicks = 6;
                setCameraMode(countdownTicks);
                Application.speaker.stopAll();
                return;
            }
        }

        // Speedometer frame index: a velocity of 46.9 gives frame 10, and 20 gives (int)4.65 = 4.
        int i = (int)(car.motion.velocity * 10.9F / 46.9F);
        speedometer.image.setFrame(i);
    }

    public final void onReady()
    {
        if (!paused)
        {
            return;
        }

        // In trial mode, the message box appears after 120 seconds of playTime, once the timer has
        // been reset and sounds stopped.
        if (app.isTrial && app.playTime > 120F)
        {
            app.playTime = 0.0F;
            Application.speaker.stopAll();
            inputEnabled = false;
            showMessage("Trial Times Out.\nThank you for playing!", "TIME_OUT", 1);
            holdInput();
            return;
        }

        if (isSkyReady)
        {
            if (!isDialogVisible)
            {
                // Rebuilds the clock text in place as zero-padded mm:ss. A time of 75 seconds
                // becomes "01:15".
                Cell buffer = progressGauge.getText();
                buffer.setLength(0);
                int t = (int)app.playTime;
                int mins = t / 60;
                int sec = t - mins * 60;

                if (mins < 10) {
                    buffer.append("0");
                }

                buffer.appendInt(mins);
                buffer.append(":");

                if (sec < 10) {
                    buffer.append("0");
                }

                buffer.appendInt(sec);
                // Progress counts segments driven since startSegment over lapCount full loops.
                // With 100 segments, 2 laps, startSegment 99, lastSegment 199 and progressMax 100
                // this gives 100 * 100 / 200 = 50. The value is clamped to the bar width.
                int q = progressMax * (lastSegment - startSegment) / (lapCount * segmentCount);
                int u = ArrayUtil.clamp(q, 0, progressMax);
                progressBar.width = u;

                // On the first tick after GO!, clears the countdown text, unloads both whistles
                // and starts the music once.
                if (!isInitialized) {
                    navigatorText.setText("");
                    sounds.unload("whistle0");
                    sounds.unload("whistle1");
                    Application.speaker.playMusic(music);
                    isInitialized = true;
                }

                if (car.wrongWay) {
                    navigator.image = null;
                    navigatorText.setText("Wrong Way!");
                } else {
                    navigator.image = (steer != 0) ? arrowSprites[steer + 2] : null;
                    navigatorText.setText("");
                }
            }
        } else {
            // Countdown driven by onReady calls: ticks 1, 2 and 3 show "3", "2" and "1" with
            // whistle0, and tick 4 shows "GO!" with whistle1. Tick 4 also sets isSkyReady, which
            // starts the race clock and controls, and switches to camera mode 0.
            ticks++;

            if (ticks > 0) {
                navigatorText.setText((ticks == 4) ? "GO!" : String.valueOf(4 - ticks));

                if (ticks == 4) {
                    Application.speaker.play(getSound("whistle1"));
                    isSkyReady = true;
                    setCameraMode(0);
                } else {
                    Application.speaker.play(getSound("whistle0"));
                }
            }
        }

        // Called on every pass that reaches the end, including countdown ticks, but not on the
        // trial time-out.
        showHud();
    }

    /**
     * Works out the decoration span from the unwrapped window. Facing forward it runs from
     * spanStart + 1 to spanStart + lookAhead - 1, so spanStart 96 with lookAhead 5 gives 97..100.
     * Facing backward it uses the mirrored span just inside spanEnd.
     */
    private void updateDecor(boolean facingForward)
    {
        int i;
        int j;
        int k = lookAhead - 1;

        if (facingForward) {
            i = spanStart + 1;
            j = spanStart + k;
        } else {
            i = spanEnd - k;
            j = spanEnd - 1;
        }

        if (needsDecorRebuild)
        {
            // spread the decorations evenly over the visible span; billboards and the rest separately
            int span = j - i;
            int total = decorList.size;
            int l = 0;
            int i1 = bannerCount;

            // Banners are spread first over bannerCount slots, and the counter then resets to
            // spread the rest over total - bannerCount slots. With span 3 and six items, f3 runs
            // 0, 0.5, 1, ... 2.5. The whole part picks the segment and the fraction becomes along,
            // except for banners, which always use 1.0.
            for (int k1 = 0; k1 < total; k1++) {
                if (k1 == bannerCount) {
                    l = 0;
                    i1 = total - bannerCount;
                }

                Group3D renderGroup = (Group3D) decorList.get(k1);
                DecorPlacement placement = (DecorPlacement) renderGroup.userData;
                float f3 = (float) l * span / i1;
                l++;

                if (renderGroup.name.indexOf("banner") != -1) {
                    placement.along = 1.0F;
                } else {
                    placement.along = f3 - (int)f3;
                }

                placeDecor(GameHelper.wrap(i + (int)f3, 0, segmentCount), renderGroup);
            }

            needsDecorRebuild = false;
        }
        else
        {
            rangeBuffer[0] = lastRangeStart;
            rangeBuffer[1] = lastRangeEnd;
            rangeBuffer[2] = i;
            rangeBuffer[3] = j;
            // flag1 is true when the new span starts at or after the old one. The four endpoints
            // are then sorted in ascending order.
            boolean flag1 = rangeBuffer[2] - rangeBuffer[0] >= 0;

            for (int l1 = 0; l1 < 4; l1++) {
                for (int j2 = l1 + 1; j2 < 4; j2++)
                {
                    if (rangeBuffer[l1] > rangeBuffer[j2]) {
                        int k2 = rangeBuffer[l1];
                        rangeBuffer[l1] = rangeBuffer[j2];
                        rangeBuffer[j2] = k2;
                    }
                }
            }

            if (flag1) {
                // Old span 97..100 and new span 98..101 sort to 97, 98, 100, 101, giving
                // refreshDecorRange(97, 100, 1). Moving the other way, from 98..101 to 97..100,
                // gives refreshDecorRange(100, 97, 1).
                refreshDecorRange(rangeBuffer[0], rangeBuffer[2], rangeBuffer[1] - rangeBuffer[0]);
            } else {
                refreshDecorRange(rangeBuffer[2], rangeBuffer[0], rangeBuffer[3] - rangeBuffer[2]);
            }
        }
        // Stores the unwrapped span for the next comparison, so the differences stay correct
        // across the wrap at segmentCount.
        lastRangeStart = i;
        lastRangeEnd = j;
    }

    /**
     * For each of k steps, every decoration whose recorded segment is i + step (wrapped) is placed
     * again on j + step (wrapped). Each step scans the whole decorList.
     */
    private void refreshDecorRange(int i, int j, int k)
    {
        int l = decorList.size;

        for (int i1 = 0; i1 < k; i1++)
        {
            int j1 = GameHelper.wrap(i + i1, 0, segmentCount);
            int k1 = GameHelper.wrap(j + i1, 0, segmentCount);

            for (int l1 = 0; l1 < l; l1++)
            {
                Group3D group = (Group3D)decorList.get(l1);
                DecorPlacement placement = (DecorPlacement)group.userData;

                if (placement.segment == j1) {
                    placeDecor(k1, group);
                }
            }
        }
    }

    /**
     * Puts a decoration on segment i. It sits at row vertex 5 + offset, gets random jitter along
     * the center point, moves a fraction along toward the next segment, and is dropped onto the
     * collider. placement.segment is recorded for refreshDecorRange.
     */
    private void placeDecor(int i, Group3D group)
    {
        DecorPlacement placement = (DecorPlacement)group.userData;
        placement.segment = i;
        Geometry geometry = trackMesh.geometry;
        int coordData[] = geometry.data;
        int baseOff = geometry.offset;
        int v = placement.offset;
        // Row vertex 5 + offset of segment i. Segment 10 with offset -2 gives vertex 63, which is
        // coordinate index 189 past the base offset.
        int vertexIndex = (i * 11 + 5 + v) * 3;
        int coordIndex = baseOff + vertexIndex;
        tempVector.set(coordData[coordIndex], coordData[coordIndex + 1], coordData[coordIndex + 2]);
        tempVector.addScaled(trackPoints[i], ArrayUtil.randomRange(-placement.offsetJitter, placement.offsetJitter));
        // along is a fraction of the step to the next segment, wrapping at the end of the loop.
        // Banners use 1.0, so they sit a full step ahead.
        tempVector2.difference(trackPoints[(i + 1) % segmentCount], trackPoints[i]);
        float along = placement.along;
        tempVector.x += tempVector2.x * along;
        tempVector.y += tempVector2.y * along;
        tempVector.z += tempVector2.z * along;
        tempVector.y += 10F;
        model.trace(tempVector, tempVector2, true);
        // Lifts the object by just under half its height after the trace.
        tempVector.y += placement.halfHeight * 0.49F;
        cameraTarget.setTranslation(tempVector);
        float rotDir = placement.aspectAngle;

        // The default aspectAngle of -1000 skips the rotation. Otherwise the angle in degrees
        // becomes a facing (sin, 0, cos), mirrored in x for positive offsets, and is turned onto
        // the flattened track direction.
        if (rotDir > -100F) {
            float angleRad = (rotDir * 3.1415927F) / 180F;
            tempVector.set(ArrayUtil.sin(angleRad), 0.0F, ArrayUtil.cos(angleRad));

            if (v > 0) {
                tempVector.x = -tempVector.x;
            }

            tempVector2.set(trackDirections[i]);
            tempVector2.y = 0.0F;
            Quaternion.setRotationBetween(tempRotation, tempVector, tempVector2);
            tempTransform.setRotation(tempRotation);
            cameraTarget.multiply(tempTransform);
        }

        group.transform.set(cameraTarget);
    }

    /**
     * Aims the camera 4.8 above the track point two segments ahead or behind, on the side the
     * camera faces, with world up. Setting lastDistance to 1E10 makes the next isCarFarFromCamera
     * return false, because its growth test cannot pass.
     */
    public final void resetView()
    {
        tempVector.set(trackDirections[car.segmentIndex]);
        boolean facingForward = tempVector.x * cameraOffset.x + tempVector.y * cameraOffset.y + tempVector.z * cameraOffset.z < 0.0F;
        int i = car.segmentIndex + ((facingForward) ? 2 : -2);
        i = GameHelper.wrap(i, 0, segmentCount);
        tempVector.set(trackPoints[i]);
        tempVector.y += 4.8F;
        projection.lookAt(tempVector);
        tempVector.set(0.0F, 1.0F, 0.0F);
        projection.setUp(tempVector);
        lastDistance = 1E+10F;
    }

    /**
     * True only when the camera-to-target distance squared exceeds the follow distance squared and
     * has grown since the last call. With distance 10, readings of 120 and then 130 return false
     * and then true.
     */
    public final boolean isCarFarFromCamera()
    {
        float f1 = projection.distance;
        tempVector.difference(projection.position, projection.target);
        float f2;
        boolean flag = (f2 = tempVector.lengthSquared()) > f1 * f1 && f2 > lastDistance;
        lastDistance = f2;
        return flag;
    }

    /**
     * The FPS text is written only when fpsDisplay is visible, which layout turns off. The text is
     * cut to its first 8 characters. The GUI panel is made visible on every call.
     */
    private void showHud()
    {
        if (fpsDisplay.visible)
        {
            FpsCounter counter = clock;
            fpsText.set("FPS:");
            fpsText.appendFloat((int)(counter.getValue() * 10F + 5F) * 0.1F);
            fpsDisplay.setText(fpsText.substring(0, 8));
        }

        dialog.visible = true;
    }
}
