package com.dorrenix.snowrallycommon;

import com.dorrenix.minifc.miniawt.Drawable;
import com.dorrenix.minifc.miniawt.Graphics;
import com.dorrenix.minifc.miniawt.SystemInfo;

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
import unnamed.Stage;
import unnamed.Texture;
import unnamed.Vector3;

public abstract class GameScreen extends Screen implements Drawable {

    /**
     * 是否适合触控
     */
    public boolean isTouchDevice = SystemInfo.miniPlatform == 11 || SystemInfo.miniPlatform == 4;

    public boolean isActive;

    public GenericApp app;

    public String levelName;

    public String trackName;

    public Vehicle camera;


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
    public int skydomeWidth;

    public int frameCount;

    public int frameIndex;


    public Vector3 cameraOffset;

    public float zoom;

    public float tilt;
    public Camera projection;

    public Model model;

    public boolean isSkyReady;
    public boolean isDialogVisible;

    public Resources resources;

    public abstract void layout(int width, int height);

    public final void render(Graphics g) {
        GameHelper.drawStatusIcon(renderContext, g);
    }

    protected Cell parser;

    protected Stage stage;

    protected int ticks;

    protected boolean isInitialized;

    public final void markDirty() {
        normalizeTextures = true;
    }

    /**
     * Does nothing when no template is set. Otherwise camera must be non-null, since it is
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
        stage = null;
        renderContext = null;
        messageDialog = null;
        dialog = null;
        camera.dispose();
        camera = null;
        screenBitmap = null;
        skydomeBitmap = null;

        super.release();
    }

    public GameScreen(GenericApp app) {
        this.cameraOffset = new Vector3();
        this.parser = Cell.getInstance();
        this.app = app;
    }

    /**
     * All three buttons are hidden first, so only those for type show. Type 1 shows OK; type 2
     * shows Yes and No with Yes focused; type 0 shows none and clears focus. Any other type shows
     * no buttons and keeps the previous focus.
     */
    public final void showMessage(String msg, String cmd, int type) {
        messageDialog.getChild("txtMessage").setText(msg);
        messageDialog.getChild("txtContext").setText(cmd);

        Button btnOk = messageDialog.getChild("btnOk");
        Button btnYes = messageDialog.getChild("btnYes");
        Button btnNo = messageDialog.getChild("btnNo");

        btnOk.visible = false;
        btnYes.visible = false;
        btnNo.visible = false;

        if (type == 1) {
            // State is reset so a button shown again starts from state 0.
            btnOk.state = 0;
            btnOk.visible = true;
            messageDialog.focusedChild = btnOk;
        } else if (type == 2) {
            btnYes.state = 0;
            btnNo.state = 0;

            btnYes.visible = true;
            btnNo.visible = true;

            messageDialog.focusedChild = btnYes;
        } else if (type == 0) {
            messageDialog.focusedChild = null;
        }

        messageDialog.open = true;
        messageDialog.repaint();
    }

    /**
     * A dialog that was never created counts as closed.
     */
    public final boolean isDialogOpen() {
        if ((messageDialog == null)
                || (messageDialog.open == false)) {
            return false;
        }

        return true;
    }

    /**
     * Delimiters are reset on every call, so quotes and parentheses around a number are skipped.
     * The change stays on the parser for later reads.
     */
    public final static int readToken(Cell parser) {
        parser.setDelimiters(" \t\"()");

        return parser.nextInt();
    }

    protected final void loadSkydome(String filename, int bgColor, int logoOffset) {
        // 取屏幕Bitmap
        screenBitmap = renderContext.getBitmap();

        Texture texture = animations.load(filename, "skydome.jpg", false);

        skydomeBitmap = texture.bitmap;

        // 当前Bitmap宽高
        int width = skydomeBitmap.width;
        int skydomeHeight = skydomeBitmap.height;

        skydomeBitmap.fillRect(skydomeWidth, 0, skydomeHeight - 10, width, 10);

        int[] argbData = skydomeBitmap.pixels;
        int srcOffset = skydomeBitmap.offset;
        int offset;
        int pixel;

        // 底部20行与bgColor渐变混合
        for (int i2 = -20; i2 < 0; i2++) {
            // Blend weight per row: row -10 gets 255, falling by 25 per row on each side, so row
            // -20 gets 5 and row -1 gets 30.
            pixel = 255 - Math.abs(-10 - i2) * 25;
            // Rows are taken to lie exactly width pixels apart in pixels.
            offset = srcOffset + (skydomeHeight + i2) * width;

            for (int i5 = 0; i5 < width; i5++) {
                // Alpha is forced opaque, whatever blend returns.
                argbData[offset] = 0xFF000000 |
                        (ColorMath.blend(bgColor, argbData[offset], pixel));

                offset++;
            }
        }

        // Required after writing pixels directly.
        skydomeBitmap.invalidate();

        skydomeTextureA = com.dorrenix.minifc.miniawt.ImageUtil.textureSize(texture.width);
        skydomeTextureB = com.dorrenix.minifc.miniawt.ImageUtil.textureSize(texture.height);

        // Engine type 2 keeps the original texture size.
        if (app.graphicsEngineType != 2) {
            texture.resize(skydomeTextureA, skydomeTextureB);
        }

        // Read again because resize may replace the bitmap.
        skydomeBitmap = texture.bitmap;

        System.gc();
    }

    /**
     * Engine types other than 1 and 2 draw nothing.
     */
    public final void renderGroup(Group3D group) {
        if (app.graphicsEngineType == 1) {
            SoftRenderer.render(group);
        } else if (app.graphicsEngineType == 2) {
            GlRenderer.render(group);
        }
    }

}
