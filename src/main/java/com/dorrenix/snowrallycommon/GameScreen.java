/*
 * Base class for a race screen. It holds the app, the level and vehicle names, the car, the
 * dialogs, the render context, and the sky and camera settings that subclasses fill in. It
 * implements Drawable by drawing a status icon through GameHelper. loadSkydome needs renderContext
 * set first: it loads the sky texture, paints and blends its bottom rows, and sizes it for the
 * graphics engine. showMessage drives the message panel's three buttons, and isDialogOpen reports
 * whether that panel is showing. renderGroup hands a 3D group to the software or GL renderer
 * according to app.graphicsEngineType.
 */
package com.dorrenix.snowrallycommon;

import com.dorrenix.minifc.miniawt.Drawable;
import com.dorrenix.minifc.miniawt.Pad;
import com.dorrenix.minifc.miniawt.Platform;

import unnamed.Bitmap;
import unnamed.Button;
import unnamed.Camera;
import unnamed.Cell;
import unnamed.ColorMath;
import unnamed.GlRenderer;
import unnamed.Group3D;
import unnamed.Model;
import unnamed.Panel;
import unnamed.RenderContext;
import unnamed.Resources;
import unnamed.Screen;
import unnamed.SoftRenderer;
import unnamed.Sound;
import unnamed.Texture;
import unnamed.Vector3;

public abstract class GameScreen extends Screen implements Drawable {

    /**
     * 是否适合触控
     */
    public boolean isTouchDevice = Platform.type == 11 || Platform.type == 4;

    public boolean inputEnabled;

    public GenericApp app;

    public String levelName;

    public String vehicleName;

    public Vehicle car;


    public Panel dialog;


    public Panel messageDialog;

    public RenderContext renderContext;

    /**
     * 屏幕Bitmap
     */
    public Bitmap screenBitmap;
    public Bitmap skydomeBitmap;
    public int skydomeTextureA;
    public int skydomeTextureB;
    public int bkgColor;

    public int ambientColor;

    public int smokeColor;


    public Vector3 cameraOffset;

    public float zoom;

    public float tilt;
    public Camera projection;

    public Model model;

    public boolean isSkyReady;
    public boolean isDialogVisible;

    public Resources resources;

    public abstract void layout(int width, int height);

    /**
     * The Drawable output here is only the status icon that GameHelper draws from renderContext.
     */
    public final void render(Pad g) {
        GameHelper.drawStatusIcon(renderContext, g);
    }

    protected Cell fpsText;

    protected Sound music;

    protected int ticks;

    protected boolean isInitialized;

    /**
     * Only raises the inherited normalizeTextures flag.
     */
    public final void markDirty() {
        normalizeTextures = true;
    }

    /**
     * Does nothing when no template is set. Otherwise car must be non-null, since it is
     * disposed without a check. super.release() runs last.
     */
    public final void release() {
        if (getTemplate() == null) {
            return;
        }

        if (model != null) {
            model.dispose();
            model = null;
        }

        resources = null;
        projection = null;
        music = null;
        renderContext = null;
        messageDialog = null;
        dialog = null;
        car.release();
        car = null;
        screenBitmap = null;
        skydomeBitmap = null;

        super.release();
    }

    /**
     * Only cameraOffset and fpsText are created here. The dialogs, renderContext and car must be
     * assigned before the methods that use them, such as showMessage, loadSkydome or release.
     */
    public GameScreen(GenericApp app) {
        this.cameraOffset = new Vector3();
        this.fpsText = Cell.obtain();
        this.app = app;
    }

    /**
     * messageDialog must be set. All three buttons are hidden first. Type 1 then shows Ok with
     * focus, type 2 shows Yes and No with Yes focused, and type 0 clears the focus. Any other type
     * shows no button and keeps the previous focus. Buttons that are shown get status 0.
     */
    public final void showMessage(String msg, String cmd, int type) {
        messageDialog.findChild("txtMessage").setText(msg);
        messageDialog.findChild("txtContext").setText(cmd);

        Button btnOk = messageDialog.findChild("btnOk");
        Button btnYes = messageDialog.findChild("btnYes");
        Button btnNo = messageDialog.findChild("btnNo");

        btnOk.visible = false;
        btnYes.visible = false;
        btnNo.visible = false;

        if (type == 1) {
            btnOk.status = 0;
            btnOk.visible = true;
            messageDialog.focus = btnOk;
        } else if (type == 2) {
            btnYes.status = 0;
            btnNo.status = 0;

            btnYes.visible = true;
            btnNo.visible = true;

            messageDialog.focus = btnYes;
        } else if (type == 0) {
            messageDialog.focus = null;
        }

        messageDialog.visible = true;
        messageDialog.repaint();
    }

    public final boolean isDialogOpen() {
        if ((messageDialog == null)
                || (messageDialog.visible == false)) {
            return false;
        }

        return true;
    }

    /**
     * The delimiters make quotes and parentheses around a number be skipped before nextInt reads
     * it. The changed delimiters stay on the parser afterwards.
     */
    public final static int readToken(Cell parser) {
        parser.setDelimiters(" \t\"()");

        return parser.nextInt();
    }

    /**
     * renderContext must be set, since the screen bitmap is taken from it before anything else.
     */
    protected final void loadSkydome(String filename, int bgColor, int logoOffset) {
        // 取屏幕Bitmap
        screenBitmap = renderContext.getBitmap();

        Texture texture = animations.load(filename, "skydome.jpg", false);

        skydomeBitmap = texture.bitmap;

        // 当前Bitmap宽高
        int width = skydomeBitmap.width;
        int skydomeHeight = skydomeBitmap.height;

        // The bottom ten rows are painted with the bkgColor field before the blend below runs over
        // them.
        skydomeBitmap.fillRect(bkgColor, 0, skydomeHeight - 10, width, 10);

        int[] argbData = skydomeBitmap.pixels;
        int srcOffset = skydomeBitmap.offset;
        int offset;
        int pixel;

        // 底部20行与bgColor渐变混合
        for (int i2 = -20; i2 < 0; i2++) {
            pixel = 255 - Math.abs(-10 - i2) * 25;
            offset = srcOffset + (skydomeHeight + i2) * width;

            for (int i5 = 0; i5 < width; i5++) {
                argbData[offset] = 0xFF000000 |
                        (ColorMath.blend(bgColor, argbData[offset], pixel));

                offset++;
            }
        }

        skydomeBitmap.invalidate();

        skydomeTextureA = com.dorrenix.minifc.miniawt.ImageUtil.textureSize(texture.width);
        skydomeTextureB = com.dorrenix.minifc.miniawt.ImageUtil.textureSize(texture.height);

        // The texture is resized to the textureSize values unless graphicsEngineType is 2. The
        // bitmap is read again afterwards, so the field follows whatever bitmap the texture holds
        // after setSize.
        if (app.graphicsEngineType != 2) {
            texture.setSize(skydomeTextureA, skydomeTextureB);
        }

        skydomeBitmap = texture.bitmap;

        System.gc();
    }

    /**
     * Engine types other than 1 and 2 leave the group unprepared.
     */
    public final void renderGroup(Group3D group) {
        if (app.graphicsEngineType == 1) {
            SoftRenderer.prepare(group);
        } else if (app.graphicsEngineType == 2) {
            GlRenderer.prepare(group);
        }
    }

    /**
     * Reads a colour written as in track.txt, e.g. "(0xff8040)"; an absent value gives 0.
     */
    public final int parseColor(String value) {
        if (value == null) {
            return 0;
        }

        Cell buffer = Cell.of(value);
        int color = readToken(buffer);
        buffer.release();
        return color;
    }

    /**
     * Stops the race clock and the frame ticks while a message box waits for an answer; the box
     * itself still takes keys and clicks.
     */
    public final void holdInput() {
        setPaused(true);
    }

    /**
     * Undoes holdInput: game input, ticks and the clock go on from where they stopped.
     */
    public final void resumeRace() {
        inputEnabled = true;
        activate();
    }

}
