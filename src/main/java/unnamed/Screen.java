/*
 * Loads a page of scenes from a settings template and then runs it. load() reads each template
 * entry through CommandParser and builds panels, 3D render contexts, sprites (Button), 3D groups,
 * LOD sets, lights, fog, textures, sounds and bitmap fonts, and paint() shows a progress bar while
 * loadingTemplate is set. Once loaded, tick() advances the clock and renders the visible scenes in
 * list order. handleKey and handlePointer turn key codes and touches into a keyState bit mask,
 * hot-key activation, directional focus moves and hit tests, and handleAction applies the focused
 * sprite's GUI type. Changed sprite statuses are written back into the template, which
 * flushRefresh saves when it is marked dirty, and release() and clearAll() dispose the scenes,
 * caches and resource sets.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.ScreenInfo;
import com.dorrenix.minifc.miniawt.Metrics;
import com.dorrenix.minifc.miniawt.VirtualTPad;
import com.dorrenix.minifc.miniawt.Window;

import java.util.Enumeration;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Screen extends Window {
    /**
     * When true, handleKey stops after the topmost visible panel it reaches, and findSpriteAt
     * hit-tests only the topmost visible panel even when nothing there is hit.
     */
    private boolean keepFocus = true;
    public boolean paused = false;
    private boolean needsLayout = false;
    
    /**
     * Once Metrics.scaleFactor differs from 0x00010000, this makes every non-tiled sprite
     * normalize, and it is also passed on to Button.normalize.
     */
    public boolean normalizeTextures = false;

    public static boolean loading = false;

    public AnimationSet animations = new AnimationSet();
    public ModelSet models = new ModelSet();
    public SoundSet sounds = new SoundSet();

    /**
     * Bit mask of held keys built by handleKey. Bits 0x1 to 0x100 stand for game actions and bits
     * from 0x100000 upward for the digit, star and hash keys. It is cleared on load and after
     * every sprite activation.
     */
    public int keyState;
    /**
     * On a key release this holds the game action, or the raw key code when the key has none. A
     * press, an activation and a load reset it to 0.
     */
    public int lastKeyAction;

    /**
     * Scenes in paint order. Rendering walks from index 0 upward, while key and pointer handling
     * walk from the end down, so the scene added last is treated as topmost.
     */
    public FrameList scenes = new FrameList(8, "GameCanvas._scenes");

    /**
     * Sprite last activated by a hot key or hit by findSpriteAt. handleAction acts on this sprite.
     */
    Button focusedSprite;
    /**
     * While true, paint() draws the progress bar instead of the scenes.
     */
    private boolean loadingTemplate;
    private GameSettings template;
    private String pageName = "";
    private String basePath = "";
    /**
     * Holds textures and sounds declared by Texture and Sound entries, keyed by copied Cells of
     * the entry names. clearAll releases those key cells.
     */
    private Table resourceCache = new Table();
    /**
     * Bitmap fonts keyed by copied Cells of their entry names. On clearAll both the fonts and the
     * key cells are released.
     */
    private Table bitmapFontCache = new Table();
    /**
     * Clock delta from the latest tick, passed to the scenes and to the onProgress and onFrame
     * hooks.
     */
    private float currentAlpha;
    private int defaultTextSize;
    private int defaultTextColor;
    private int defaultTextColorBright;
    private int lastKeyCode;
    /**
     * Set when a persistent sprite or checkbox group changes. flushRefresh saves the template only
     * while this is set, then clears it.
     */
    private boolean templateDirty;
    private int progressPercent;
    /**
     * Holds a caption only for the duration of showProgress's repaint. When it is null, paint
     * shows the percentage instead.
     */
    private String progressText;
    /**
     * Reused cell for the "NN%" label, so the progress paint does not build a new string on each
     * call.
     */
    private Cell progressValue = Cell.obtain();
    /**
     * Sprites created during the current load. applyTextureScale uses the list, and it is disposed
     * when the load ends.
     */
    private FrameList spriteList;

    /**
     * Target sprite made visible by a press on a type 4 sprite. While it is set, handleKey does
     * not move focus by direction, and the next press that reaches handleAction hides it and
     * clears it.
     */
    public static Button pressedButton;

    public final GameSettings getTemplate() {
        return template;
    }

    public final String getPageName() {
        return pageName;
    }

    /**
     * Hooks for subclasses, empty here. load() calls onTemplateLoaded between two buffer
     * refreshes, and release() calls onUpdate before the template is saved. tick() calls
     * onProgress and then onFrame with the clock delta, and onReady when the clock update reports
     * ready.
     */
    public void onTemplateLoaded() {
    }

    public void onUpdate() {
    }

    public void onProgress(float percentage) {
    }

    public void onFrame(float frame) {
    }

    public void onReady() {
    }

    /**
     * Stores the percentage and repaints only while the window is visible, so loading off-screen
     * skips the drawing cost.
     */
    private void setProgress(int percent) {
        progressPercent = percent;
        if (visible) {
            repaint();
        }
    }

    /**
     * Forces one progress repaint with a caption, saving and restoring loadingTemplate so it works
     * both during and outside a load. The caption is cleared right after repaint(), so later
     * progress paints fall back to the percentage.
     */
    public final void showProgress(String text, int percent) {
        boolean hold = loadingTemplate;
        loadingTemplate = true;
        progressPercent = percent;
        progressText = text;
        repaint();
        progressText = null;
        loadingTemplate = hold;
    }

    /**
     * Outside a load this paints every visible scene with a zero frame delta and flushes pending
     * GL work unless Metrics.autoFlush is set. During a load it draws the progress bar centred in
     * the window instead.
     */
    public final void paint() {
        if (!loadingTemplate) {
            updateScenes(true);

            if (!Metrics.autoFlush) {
                flushGL();
            }

            return;
        }

        if (!visible) {
            return;
        }

        // progress bar shown while a template is loading
        Font font = Metrics.defaultFont;
        Graphics g = Application.desktop.getGraphics();
        int ox = x;
        int oy = y;
        int barH = Metrics.scale(18);
        // The bar is 28/32 of the window width. For a width of 240, barW = 6720 >> 5 = 210 and px
        // = (240 - 210) >> 1 = 15.
        int barW = (width * 28 >> 5);

        int px = (width - barW) >> 1;
        int py = (height - barH) >> 1;

        // Filled length in pixels. For barW 210 at 50 percent, prog = 105: the right part from px
        // + prog is filled black, and the left 105 pixels grey.
        int prog = ((barW * progressPercent) / 100);

        g.setColor(0x0000);
        g.fillRect(px + ox + prog, py + oy, barW - prog, barH);
        g.setColor(0x808080);
        g.fillRect(px + ox, py + oy, prog, barH);

        g.setColor(0xffffff);
        g.drawRect(px + ox, py + oy, barW, barH);

        g.setFont(font);

        int tx = (px + ox);
        int ty = (py + oy + Metrics.scale(1));

        if (progressText != null) {
            // The caption is centred by shifting its left edge by half the width the bar has left
            // over beside the text.
            tx += ((barW - font.stringWidth(progressText)) >> 1);
            g.drawString(progressText, tx, ty, Graphics.TOP | Graphics.LEFT);
        } else {
            // Builds the label, for example "42%", in the reused cell and draws its characters
            // straight from the cell's buffer.
            progressValue.setInt(progressPercent);
            progressValue.append("%");
            char[] buffer = (char[]) progressValue.chars();
            int offset = progressValue.offset();
            int length = progressValue.length();

            // With a RIGHT anchor at x = left + (barW + textWidth) / 2, the text starts at left +
            // (barW - textWidth) / 2, so it is centred too.
            tx += ((barW + font.charsWidth(buffer, offset, length)) >> 1);
            g.drawChars(buffer, offset, length, tx, ty, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Runs one frame: clock update, onProgress, scene rendering with the new delta, GL flush,
     * onFrame, and then onReady only on a frame where clock.update returned true.
     */
    public final void tick() {
        boolean ready = clock.update();
        currentAlpha = clock.delta;

        onProgress(currentAlpha);
        updateScenes(false);

        if (!Metrics.autoFlush) {
            flushGL();
        }

        onFrame(currentAlpha);

        if (ready) {
            onReady();
        }

    }

    /**
     * Buffered scenes only redraw their stored buffer. The others render with the current delta,
     * or with 0 when paintOnly is set, as paint() requests.
     */
    public void updateScenes(boolean paintOnly) {
        int size = scenes.size;
        for (int i = 0; i < size; i++) {
            Scene scene = (Scene) scenes.get(i);
            if (!scene.visible) {
                continue;
            }

            float frameAlpha = paintOnly ? 0.0f : currentAlpha;

            if (scene.buffered) {
                scene.drawBuffer();
            } else {
                scene.render(frameAlpha);
            }
        }
    }

    /**
     * Key codes the desktop rejects with IllegalArgumentException count as "no game action" (0),
     * so handleKey falls back to the raw key code.
     */
    private static int toGameAction(int keyCode) {
        int out = 0;
        try {
            out = Application.desktop.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            out = 0;
        }

        return out;
    }

    /**
     * Type 1 is a press and type 0 a release, as the keyState update below shows. The method
     * updates keyState and then lets visible panels react, either through sprite hot keys in
     * index-mode panels or through directional focus moves in other panels.
     */
    public final void handleKey(int type, int param) {
        int action = toGameAction(param);
        int mask = 0;
        int inverse = 0;
        int keyCode = param;

        // A release of a key whose game action is 0 stores the raw key code, for example '5'. A
        // press stores 0.
        lastKeyAction = (type == 0) ? ((action != 0) ? action : keyCode) : 0;

        // Each digit, star and hash key sets its own high bit, from 0x100000 for '0' to 0x80000000
        // for '*'.
        switch (keyCode) {
            case '0': {
                mask = 0x100000;
                break;
            }

            case '1': {
                mask = 0x200000;
                break;
            }

            case '2': {
                mask = 0x400000;
                break;
            }

            case '3': {
                mask = 0x800000;
                break;
            }

            case '4': {
                mask = 0x1000000;
                break;
            }

            case '5': {
                mask = 0x2000000;
                break;
            }

            case '6': {
                mask = 0x4000000;
                break;
            }

            case '7': {
                mask = 0x8000000;
                break;
            }

            case '8': {
                mask = 0x10000000;
                break;
            }

            case '9': {
                mask = 0x20000000;
                break;
            }

            case '*': {
                mask = 0x80000000;
                break;
            }

            case '#': {
                mask = 0x40000000;
                break;
            }
        }

        // A non-zero game action replaces any digit mask. The template maps LEFT, RIGHT, UP, DOWN
        // and ACTION to actions 2, 5, 1, 6 and 8. Each direction puts its opposite into inverse,
        // so pressing LEFT sets 0x4 and clears 0x8.
        switch (action) {
            case 2: {
                mask = 0x4;
                inverse = 0x8;
                break;
            }

            case 5: {
                mask = 0x8;
                inverse = 0x4;
                break;
            }

            case 6: {
                mask = 0x2;
                inverse = 0x1;
                break;
            }

            case 1: {
                mask = 0x1;
                inverse = 0x2;
                break;
            }

            case 8: {
                mask = 0x10;
                break;
            }

            case 11: {
                mask = 0x80;
                break;
            }

            case 10: {
                mask = 0x40;
                break;
            }

            case 12: {
                mask = 0x100;
                break;
            }

            case 9: {
                mask = 0x20;
                break;
            }
        }

        // A press sets the key's bit and drops the opposite direction. A release clears only the
        // key's own bit, so the opposite direction is not restored.
        if (type == 1) {
            keyState |= mask;
            keyState &= ~inverse;
        } else {
            keyState &= ~mask;
        }

        // a held key repeats only for non-directional keys of a new press
        if ((keyCode != lastKeyCode || type == 0)) {
            // Actions 1, 2, 5, 6 and 8 are the ones that non-index panels handle.
            boolean directionKey = (action == 5 || action == 1 || action == 2 || action == 6 || action == 8);

            // Scenes are walked from the topmost down. Only visible scenes of kind 0 are
            // considered, and they are cast to Panel.
            for (int i = scenes.size - 1; i >= 0; i--) {
                Scene scene = (Scene) scenes.get(i);

                if (!scene.visible || scene.kind != 0) {
                    continue;
                }

                Panel panelScene = (Panel) scene;
                // navigationMode 0 is INDEX_MODE in loadScene, where sprites react to their hot
                // keys. Other modes move focus by direction.
                boolean menuScene = (panelScene.navigationMode == 0);

                if (menuScene) {
                    FrameList sprites = scene.nodes;
                    int size = sprites.size;

                    for (int j = 0; j < size; j++) {
                        Button sprite = (Button) sprites.get(j);

                        int key = sprite.hotKey;

                        // hotKey comes from the sprite's template "index" value and is either a
                        // direction or ACTION action code or a character. It matches the raw key
                        // code or the game action.
                        if ((sprite.visible && sprite.guiType != 0 && key != 0 && (key == keyCode || key == action))) {
                            // A release activates with action 0 and a press with action 1.
                            // keyState is cleared so a hot key does not also count as a held key.
                            activateSprite(sprite, type == 0 ? 0 : 1);
                            keyState = 0;

                            lastKeyAction = 0;
                            // After a hot-key press the key code is remembered, so a repeated
                            // press of the same code is skipped by the check above until a release
                            // resets lastKeyCode.
                            lastKeyCode = (type == 0 ? 0 : keyCode);

                            return;
                        }
                    }
                } else if (directionKey) {
                    // ACTION activates the panel's current focus with press or release semantics,
                    // whichever the event is.
                    if (action == 8) {
                        Button focus = panelScene.focus;
                        if ((focus != null && focus.visible)) {
                            activateSprite(focus, type == 0 ? 0 : 1);
                        }
                    } else if (pressedButton == null && type == 1) {
                        // move the focus to the nearest sprite in the pressed direction
                        Button focus = panelScene.focus;

                        int curCx;
                        int curCy;
                        Button best = null;
                        int minScore = 0x7fffffff;

                        if (focus != null) {
                            curCx = focus.left + (focus.width >> 1);
                            curCy = focus.top + (focus.height >> 1);
                        } else {
                            // Without a focus the search starts at (-16, -16), above and left of
                            // the panel, so RIGHT and DOWN find every sprite whose centre lies
                            // inside the panel.
                            curCx = curCy = -16;
                        }

                        FrameList tmpSprites = panelScene.nodes;
                        int tmpSize = tmpSprites.size;
                        // Weight applied to the cross-axis distance, clamped to 0..100. A larger
                        // weight favours candidates that line up with the current focus.
                        int focusWeight = ArrayUtil.clamp(panelScene.aspectWeight, 0, 100);

                        for (int j = 0; j < tmpSize; j++) {
                            Button cs = (Button) tmpSprites.get(j);
                            if (!cs.visible || cs.guiType == 0 || cs == focus) {
                                continue;
                            }

                            int cx = cs.left + (cs.width >> 1);
                            int cy = cs.top + (cs.height >> 1);

                            int dx = Math.abs(cx - curCx);
                            int dy = Math.abs(cy - curCy);

                            // For LEFT and RIGHT only sprites on that side of the focus centre
                            // count, scored as dx + dy * weight. Example: focus centre (100, 50),
                            // candidate (160, 70), weight 2 gives 60 + 40 = 100.
                            if (action == 5 || action == 2) {
                                if (((action == 5) && cx <= curCx) || (action == 2 && cx >= curCx)) {
                                    continue;
                                }

                                int distance = dx + dy * focusWeight;
                                // A candidate is skipped only on a strictly larger score, so on
                                // equal scores the sprite later in the list wins.
                                if (minScore < distance) {
                                    continue;
                                }

                                minScore = distance;
                                best = cs;
                            } else if (action == 1 || action == 6) {
                                // UP and DOWN use the same rule with the weight moved to dx. A
                                // centre on the same row or column as the focus is never a
                                // candidate.
                                if ((action == 1 && cy >= curCy) || (action == 6 && cy <= curCy)) {
                                    continue;
                                }

                                int distance = dx * focusWeight + dy;
                                if (minScore < distance) {
                                    continue;
                                }

                                minScore = distance;
                                best = cs;
                            }
                        }

                        if (best != null) {
                            panelScene.setFocus(best, true);
                        }
                    }
                }

                // With keepFocus set, or after a non-menu panel, handling stops at this panel and
                // lastKeyCode is cleared. Otherwise the walk continues to lower scenes.
                if (keepFocus || !menuScene) {
                    lastKeyCode = 0;
                    return;
                }

            }
        }
    }

    /**
     * Makes the sprite the focused one. On a press (1) it also moves its panel's focus there, with
     * the flag set to false instead of the true that key navigation passes. It then notifies
     * actionListener and runs handleAction, and finally clears the key state.
     */
    private void activateSprite(Button button, int action) {
        if (button.guiType == 0) {
            return;
        }

        focusedSprite = button;
        Panel panel = (Panel) focusedSprite.parent;

        if (action == 1) {
            panel.setFocus(focusedSprite, false);
        }

        if (actionListener != null) {
            actionListener.onAction(action);
        }

        handleAction(action);
        keyState = 0;
        lastKeyAction = 0;
    }

    /**
     * Only a true value has an effect here: it suspends the window if it is not suspended yet, and
     * it always resets the clock.
     */
    public final void setPaused(boolean value) {
        if (value) {
            if (!suspended) {
                suspend();
            }

            clock.reset();
        }
    }

    /**
     * Action 3 is ignored. Otherwise a hit test sets focusedSprite. A press on a sprite in a
     * DVD_MODE panel (navigationMode 1) moves that panel's focus to it. This method does not run
     * handleAction itself.
     */
    public final void handlePointer(int action, int x, int y) {
        if (action == 3) {
            return;
        }

        Button touchSprite = focusedSprite;
        findSpriteAt(x, y);

        if ((focusedSprite != null)) {
            if (action == 1) {
                Panel panel = (Panel) focusedSprite.parent;
                if (panel.navigationMode == 1) {
                    panel.setFocus(focusedSprite, false);
                }
            }
        } else if ((action == 0 && touchSprite != null)) {
            // released outside: hit-test again at the centre of the sprite touched before
            Panel panel = (Panel) touchSprite.parent;

            // The sprite's centre is in panel coordinates, so the panel offset is added back
            // because findSpriteAt subtracts each scene's left and top. If the touched sprite is
            // still visible, it becomes focusedSprite again.
            x = touchSprite.left + (touchSprite.width >> 1);
            x += panel.left;
            y = touchSprite.top + (touchSprite.height >> 1);
            y += panel.top;

            findSpriteAt(x, y);
        }

    }

    /**
     * Action 1 is a press, 0 a release and 3 is ignored. The focused sprite's guiType decides the
     * effect: 1 button, 2 checkbox, 3 hyperlink, 4 tip link, 5 edit box. Buffered scenes are then
     * refreshed and the window repainted.
     */
    public final void handleAction(int action) {
        if (action == 3) {
            return;
        }

        Button focus = pressedButton;
        int type;

        // While a tip-link target is shown, a press only hides it and returns, without touching
        // the focused sprite.
        if ((focus != null) && action == 1) {
            pressedButton.visible = false;
            pressedButton = null;
            repaint();
            return;
        }

        // Nothing happens without a focused sprite or when its disabled value is non-zero.
        if (((focus = focusedSprite) == null || focus.disabled != 0)) {
            return;
        }

        type = focus.guiType;
        if (type == 0) {
            return;
        }

        // A plain button shows status 1 while pressed and returns to 0 on release.
        if (type == 1) {
            if (action == 1) {
                focus.status = 1;
            } else if (action == 0) {
                focus.status = 0;
            }
        }

        if (type == 5) {
            if (action == 0) {
                // extra info is "<maxLength>,<title>"; a negative length forbids empty input
                Cell param = (Cell) focus.extra;
                int idx = param.indexOf(',');
                boolean numberOrText = true;
                Cell prefix = param.substring(0, idx);
                int maxLength = prefix.toInt();
                prefix.release();
                // Example: the info "-12,Name" gives maxLength 12 and numberOrText false. If there
                // is no comma, idx is -1 and the substring calls get a -1 end and a 0 start.
                if (maxLength < 0) {
                    maxLength = -maxLength;
                    numberOrText = false;
                }

                Cell suffix = param.substring(idx + 1);
                String key = suffix.toString();

                // The title part is passed both as the key and as the prompt argument, along with
                // the sprite's current text. The edit happens on release.
                Loader.editText(this, key, focus, focus.getText().toString(), key, maxLength, numberOrText);

                suffix.release();

                if (focus.persistent) {
                    templateDirty = true;
                }
            }
        } else if (type == 2) {
            if (action == 1) {
                // A checkbox with a group cell behaves as a radio button. A checkbox without one
                // toggles its own status.
                Cell groupCell = (Cell) focus.extra;
                if (groupCell != null) {
                    String group = groupCell.toString();
                    int idx = 0;
                    int selected = -1;
                    Button old = focus;
                    Panel panel = (Panel) old.parent;
                    FrameList sprites = panel.nodes;
                    int size = sprites.size;
                    // Walks the panel's checkbox sprites of the same group in list order, counting
                    // them with idx. The pressed one gets status 1 and all others 0, and only
                    // changed statuses are saved.
                    for (int i = 0; i < size; i++) {
                        Button button = (Button) sprites.get(i);
                        if (button.guiType != 2) {
                            continue;
                        }

                        groupCell = (Cell) button.extra;
                        if (groupCell == null || !groupCell.equalsText(group)) {
                            continue;
                        }

                        if (button == old) {
                            selected = idx;
                        }

                        // selected is set only when the loop reaches the pressed sprite, so
                        // earlier members compare against -1 and get 0. Example: the pressed
                        // sprite is the second of three, so statuses become 0, 1, 0 and selected
                        // is 1.
                        int state = (idx == selected ? 1 : 0);
                        if (button.status != state) {
                            button.status = state;
                            saveStatus(button);
                        }

                        idx++;

                        if (button.persistent) {
                            templateDirty = true;
                        }

                    }

                    String newValue = String.valueOf(selected);
                    // The index is written under the group's "selected" key only when the template
                    // has an entry named after the group.
                    if (template.find(group) != null) {
                        template.setValue(group, "selected", newValue);
                    }
                } else {
                    // Ungrouped checkbox: 0 becomes 1, and any other value becomes 0.
                    int status = focus.status == 0 ? 1 : 0;
                    focus.status = status;
                    saveStatus(focus);

                    if (focus.persistent) {
                        templateDirty = true;
                    }
                }
            }
        } else if (type == 3) {
            // A hyperlink arms itself on press and, on a release while armed, loads the page named
            // in its href. That load clears the current page first.
            if (action == 1) {
                focus.status = 1;
            } else if ((action == 0 && focus.status == 1)) {
                focus.status = 0;
                Cell info = (Cell) focus.extra;
                if ((info != null && info.length() != 0)) {
                    reloadTemplate(info);
                }
            }
        } else if (type == 4) {
            // A tip link reacts to both events. A press shows its target and records it in
            // pressedButton, and a release resets the link's own status.
            Cell info = (Cell) focus.extra;
            if (info != null) {
                boolean select = action == 1;
                rebindSprite(info.toString(), focus, select);
            }
        }

        updateBuffered();
        repaint();
    }

    /**
     * Asks every visible buffered scene to redraw its buffer, so status changes appear in the
     * cached images.
     */
    private void updateBuffered() {

        int size = scenes.size;
        for (int i = 0; i < size; i++) {
            Scene scene = (Scene) scenes.get(i);
            if ((!scene.visible || !scene.buffered)) {
                continue;
            }

            scene.refresh(true);
        }

    }

    /**
     * Does nothing when no scene has a node with that name. On release only a status of 1 is reset
     * to 0, and the shown target stays visible until handleAction hides it.
     */
    private void rebindSprite(String param, Button sprite, boolean action) {

        Button touchSprite = findSprite(param);
        if ((touchSprite != null)) {
            if (action) {
                sprite.status = 1;
                touchSprite.visible = true;
                pressedButton = touchSprite;
            } else {
                if (sprite.status == 1) {
                    sprite.status = 0;
                }

            }

        }

    }

    public final Button findSprite(String name) {
        return (Button) findObject(name);
    }

    /**
     * Searches the scenes in list order and returns the first match, so a name used in two scenes
     * resolves to the lower one.
     */
    private SceneNode findObject(String name) {

        int size = scenes.size;
        for (int i = 0; i < size; i++) {
            Scene scene = (Scene) scenes.get(i);
            SceneNode sub = scene.find(name);
            if (sub != null) {
                return sub;
            }

        }

        return null;
    }

    /**
     * Writes the status under the sprite's own template entry, so a later template save keeps it.
     */
    private void saveStatus(Button sprite) {
        template.setValue(sprite.name.toString(), "status", String.valueOf(sprite.status));
    }

    /**
     * Returns the topmost visible, non-inert sprite under the point. Panels are tested from the
     * last scene down and sprites from the last to the first, and focusedSprite is null on a miss.
     */
    private SceneNode findSpriteAt(int x, int y) {
        focusedSprite = null;

        for (int i = scenes.size - 1; i >= 0; i--) {
            Scene scene = (Scene) scenes.get(i);
            if (scene.kind != 0) {
                continue;
            }

            Panel panel = (Panel) scene;
            if ((!panel.visible)) {
                continue;
            }

            // Sprite bounds are relative to their panel, so the point is made panel-local here and
            // restored below before the next scene is tried.
            x -= scene.left;
            y -= scene.top;
            FrameList sprites = panel.nodes;

            focusedSprite = null;
            for (int k = sprites.size - 1; k >= 0; k--) {
                Button sprite = (Button) sprites.get(k);

                if (!sprite.visible || sprite.guiType == 0) {
                    continue;
                }

                int x1 = sprite.left;
                int y1 = sprite.top;
                int x2 = x1 + sprite.width;
                int y2 = y1 + sprite.height;

                // Edges are inclusive: a sprite at left 10 with width 20 is hit for x from 10 to
                // 30.
                if (x < x1 || x > x2 || y < y1 || y > y2) {
                    continue;
                }

                focusedSprite = sprite;
                break;
            }

            if (keepFocus || focusedSprite != null) {
                break;
            }

            x += scene.left;
            y += scene.top;

        }

        return focusedSprite;
    }

    public final Button getFocusedSprite() {
        return focusedSprite;
    }

    /**
     * A scene already in the list is ignored. Otherwise it gets its name, a back reference to this
     * screen and the desktop surface, and a buffer if it is buffered, before it is appended on
     * top.
     */
    public final void addScene(String name, Scene scene) {
        if (scenes.indexOf(scene) != -1) {
            return;
        }

        scene.name.set(name);
        scene.screen = this;
        scene.surface = Application.desktop.surface;

        if ((scene.buffered)) {
            scene.createBuffer();
        }

        scenes.add(scene);
    }

    /**
     * Gives the onUpdate hook a chance to change state, saves the template if it is dirty,
     * releases it, and then disposes everything through clearAll.
     */
    public void release() {
        if ((template != null)) {
            onUpdate();
            flushRefresh();

            template.release();
            template = null;
        }

        clearAll();
    }

    private void clearAll() {
        int size = scenes.size;
        for (int i = 0; i < size; i++) {
            Scene scene = (Scene) scenes.get(i);
            scene.dispose();
        }

        scenes.removeAll();
        animations.clear();
        models.clear();
        sounds.clear();

        // Resource values are not released here, only the copied key cells. The values are freed
        // through the animation, model and sound sets cleared above.
        Enumeration enumeration = resourceCache.keys();
        while (enumeration.hasMoreElements()) {
            Object obj = enumeration.nextElement();
            if (obj instanceof Cell) {
                ((Cell) obj).release();
            }
        }

        resourceCache.clear();

        // Each bitmap font is released together with its copied key cell.
        enumeration = bitmapFontCache.keys();
        while (enumeration.hasMoreElements()) {
            Object key = enumeration.nextElement();
            ((BitmapFont) bitmapFontCache.get(key)).release();
            ((Cell) key).release();
        }

        bitmapFontCache.clear();
        focusedSprite = null;
        progressValue.clear();

        Application._clearXBuffer();
        Application.gc();
    }

    /**
     * Returns null for a null id or a name with no scene.
     */
    public final Scene getScene(String id) {
        return (Scene) ((id != null) ? scenes.find(id) : null);
    }

    /**
     * Marks the template dirty and saves it immediately. A template must be loaded, because
     * flushRefresh calls save on it.
     */
    public final void requestRefresh() {
        templateDirty = true;
        flushRefresh();
    }

    private void flushRefresh() {
        if (templateDirty) {
            template.save(true);
            templateDirty = false;
        }
    }

    public final void load(String path, String page) {
        load(path, page, true);
    }

    /**
     * With clear, the current page is released (saving it if dirty) and a new template is started.
     * Without clear, an existing template is kept, entries add to the existing scenes, and the
     * previous path and page are restored and selected afterward. With no template yet, clearAll
     * runs and a new one is made either way.
     */
    public final void load(String path, String page, boolean clear) {
        keyState = 0;
        lastKeyAction = 0;

        String bp = null;
        String page1 = null;

        if (clear) {
            // Defaults for sprites that give no text size or colours. A PageSetting entry can
            // override them.
            defaultTextSize = 16;
            defaultTextColor = 0xffffff;
            defaultTextColorBright = 0xffffff;
        }

        if (template == null) {
            clearAll();

            template = new GameSettings();
        } else if (clear) {
            release();
            template = new GameSettings();
        } else {
            bp = basePath;
            page1 = pageName;
        }

        pageName = page;
        basePath = path;

        Application.gc();

        // From here until the end of the load, paint() draws progress instead of scenes.
        loadingTemplate = true;

        Cell key;
        FrameList keys = new FrameList(128, "GameCanvas._newKeys");

        spriteList = new FrameList(64, "GameCanvas._sptLoaded");

        // Fills keys with the entry names in template order, and each name is then looked up in
        // the template.
        template.load(path, page, keys);

        int length = keys.size;
        CommandParser parser = new CommandParser();
        for (int i = 0; i < length; i++) {
            key = (Cell) keys.get(i);
            // Entries with the "_COMMENT_LINE_" name are skipped entirely and still count in the
            // progress total.
            if (key.compareTo("_COMMENT_LINE_") != 0) {

                boolean valid = true;
                Cell par = template.get(key);
                // The parser holds the entry's fields until parser.reset() at the end of this
                // iteration, including after an exception.
                parser.parse(par);
                try {
                    Cell type = parser.get("type");
                    if (type == null) {
                        // entries without a type still count towards the progress
                    } else if (type.equalsText("PageSetting")) {
                        defaultTextColor = parser.getColor("defaultTextColor", defaultTextColor);
                        defaultTextColorBright = parser.getColor("defaultTextColorBright", defaultTextColorBright);
                        defaultTextSize = parser.getInt("defaultTextSize", defaultTextSize);
                    } else if (type.equalsText("SceneSprite")) {
                        loadScene(key, parser, 0);
                    } else if (type.equalsText("Scene3D")) {
                        loadScene(key, parser, 1);
                    } else if (type.equalsText("Sprite")) {
                        // A missing width or height is read as -1 before scaling. A negative size
                        // later lets the texture decide the sprite size.
                        int sw = Metrics.scale(parser.getInt("width", -1));
                        int sh = Metrics.scale(parser.getInt("height", -1));
                        Button sprite = new Button(0, 0, sw, sh);

                        Cell guiType = parser.get("GUIType");
                        if ((guiType != null)) {
                            if (guiType.equalsIgnoreCase("BUTTON")) {
                                sprite.guiType = 1;
                            } else if (guiType.equalsIgnoreCase("EDITBOX")) {
                                sprite.guiType = 5;
                                sprite.persistent = parser.getBoolean("persistent", false);

                                // A maxLength of zero or less becomes 1.
                                int maxLength = parser.getInt("maxLength", 10);
                                if (maxLength <= 0) {
                                    maxLength = 1;
                                }

                                boolean numberOrText = parser.getBoolean("allowEmpty", true);

                                Cell title = parser.get("title");
                                // Builds the extra info read back in handleAction. Example:
                                // maxLength 8 with allowEmpty false and title "Name" gives
                                // "-8,Name". Without a title the part after the comma is a single
                                // space.
                                Cell suffix = Cell.of(new StringBuffer().append(numberOrText ? maxLength : -maxLength)
                                        .append(",").toString());
                                if (title != null) {
                                    suffix.append(title);
                                } else {
                                    suffix.append(" ");
                                }

                                sprite.extra = suffix;
                            } else if (guiType.equalsIgnoreCase("CHECKBOX")) {
                                sprite.guiType = 2;
                                sprite.extra = Cell.of(parser.get("group"));
                                sprite.persistent = parser.getBoolean("persistent", false);
                            } else if (guiType.equalsIgnoreCase("HYPERLINK") || guiType.equalsIgnoreCase("TIPLINK")) {
                                // The comparison ignores case, so HYPERLINK gives type 3 and
                                // TIPLINK gives type 4.
                                sprite.guiType = guiType.equalsIgnoreCase("hyperlink") ? 3 : 4;
                                sprite.extra = Cell.of(parser.get("href"));
                            }
                        }

                        Cell text = null;

                        // A non-empty translation found in the language table under the LTID wins.
                        // Otherwise the literal "text" field is used, which may be null.
                        boolean valid2 = false;
                        if ((Application.languageTable != null)) {
                            Cell ltid = parser.get("LTID");
                            if ((ltid != null)) {
                                Cell lt = (Cell) Application.languageTable.get(ltid);
                                if ((lt != null && lt.length() != 0)) {
                                    text = lt;
                                    valid2 = true;
                                }
                            }
                        }

                        if (!valid2) {
                            text = parser.get("text");
                        }

                        sprite.setText(text);
                        sprite.textSize = Metrics.scale(parser.getInt("textSize", defaultTextSize));
                        // Style bits: 1 bold, 2 italic, 4 underline. Hyperlinks and tip links are
                        // underlined unless textUnderline is false.
                        sprite.textStyle = (parser.getBoolean("textBold", false) ? 1 : 0) | (parser.getBoolean("textItalic", false) ? 2 : 0) | (parser.getBoolean("textUnderline", sprite.guiType == 3 || sprite.guiType == 4) ? 4 : 0);
                        sprite.textOffsetX = Metrics.scale(parser.getInt("textOffsetX", 0));
                        sprite.textOffsetY = Metrics.scale(parser.getInt("textOffsetY", 0));
                        sprite.textPadding = Metrics.scale(parser.getInt("textPadding", 0));
                        sprite.textFormatted = parser.getBoolean("textFormatted", false);
                        sprite.textColor = parser.getColor("textColor", defaultTextColor);
                        sprite.textColorBright = parser.getColor("textColorBright", defaultTextColorBright);
                        sprite.textShadow = parser.getColor("textShadow", 0xffffffff);

                        Cell textAlignment = parser.get("textAlignment");
                        if ((textAlignment != null)) {
                            boolean valid3 = true;
                            if (textAlignment.equalsIgnoreCase("LEFT")) {
                                sprite.textAlignment = 0;
                            } else if (textAlignment.equalsIgnoreCase("CENTER")) {
                                sprite.textAlignment = 1;
                            } else if (textAlignment.equalsIgnoreCase("RIGHT")) {
                                sprite.textAlignment = 2;
                            } else {
                                valid3 = false;
                            }

                            // A recognised alignment also turns formatted text on. An unknown
                            // value leaves both fields as they were.
                            if (valid3) {
                                sprite.textFormatted = true;
                            }
                        }

                        Cell bitmapFontName = parser.get("bitmapFont");
                        if ((bitmapFontName != null)) {
                            sprite.bitmapFont = findBitmapFont(bitmapFontName);
                        }

                        bitmapFontName = parser.get("bitmapFontBright");
                        if ((bitmapFontName != null)) {
                            sprite.bitmapFontBright = findBitmapFont(bitmapFontName);
                        } else {
                            // Without a bright font the sprite uses its normal font in both
                            // states.
                            sprite.bitmapFontBright = sprite.bitmapFont;
                        }

                        sprite.visible = parser.getBoolean("visible", true);
                        sprite.color = parser.getColor("color", 0xffffffff);
                        sprite.colorBright = parser.getColor("colorBright", sprite.color);
                        sprite.frameColor = parser.getColor("frame", 0xffffffff);
                        sprite.frameColorBright = parser.getColor("frameBright", sprite.frameColor);
                        sprite.frameBevel = parser.getInt("frameBevel", 0);
                        sprite.frameBevelBright = parser.getInt("frameBevelBright", 0);
                        sprite.frameBevelThickness = parser.getInt("frameBevelThickness", 1);

                        Cell status = parser.get("status");
                        int statusInt = 0;
                        if ((status != null)) {
                            if (status.equalsText("STATUS_NORMAL")) {
                                statusInt = 0;
                            } else if (status.equalsText("STATUS_BRIGHT")) {
                                statusInt = 1;
                            } else {
                                // Any status other than the two names is read as an integer.
                                statusInt = status.toInt();
                            }
                        }

                        sprite.status = statusInt;
                        boolean firstFrameOnly = parser.getBoolean("firstFrameOnly", false);
                        boolean reserve = parser.getBoolean("reserveTextureInWarehouse", false);
                        Texture texture = loadTexture(parser.get("texture"), false, firstFrameOnly, reserve);
                        Texture bright = loadTexture(parser.get("textureBright"), false, firstFrameOnly, reserve);
                        Texture mask = loadTexture(parser.get("textureAlpha"), false, firstFrameOnly, reserve);

                        sprite.textureTransparency = parser.getInt("textureTransparency", 0);
                        sprite.textureTiling = parser.getBoolean("textureTiling", false);
                        sprite.keepTextureSize = parser.getBoolean("keepTextureSize", false);
                        sprite.textureOffsetX = Metrics.scale(parser.getInt("textureOffsetX", 0));
                        sprite.textureOffsetY = Metrics.scale(parser.getInt("textureOffsetY", 0));
                        boolean animationEnabled = parser.getBoolean("animationEnabled", true);

                        if ((texture != null) || (bright != null)) {
                            // A missing bright texture reuses the normal one, and animationEnabled
                            // is applied to each texture present.
                            if (bright == null) {
                                bright = texture;
                            }

                            Texture[] textures = new Texture[]{texture, bright};
                            for (int m = 0; m < textures.length; m++) {
                                Texture t = textures[m];
                                if (t != null) {
                                    t.animated = animationEnabled;
                                }
                            }

                            // Clip values of -1 are passed when clipX, clipY, clipW or clipH are
                            // missing.
                            sprite.setTextures(texture, bright, mask, parser.getInt("clipX", -1), parser.getInt("clipY", -1), parser.getInt("clipW", -1), parser.getInt("clipH", -1), true);

                            texture = (texture != null) ? texture : bright;
                            boolean fit = ((sw >= 0) && (sh >= 0)) || (texture == null);

                            // without an explicit size the sprite takes the texture's size
                            if (!fit) {
                                // Scales the width and height the sprite has after setTextures and
                                // divides them by the texture density. Example: width 64 at
                                // density 2 becomes scale(64) / 2.
                                sw = Metrics.scale(sprite.width);
                                sh = Metrics.scale(sprite.height);
                                sprite.width = sw / texture.density;
                                sprite.height = sh / texture.density;
                            }
                        }

                        // On wide screens the sprite is stretched by 400/320 along one axis if its
                        // unscaled size there is below 400: width in orientation 2, height in
                        // orientation 0. Example: width 240 becomes 300.
                        if ((parser.getBoolean("wideScreenAutoFit", false)) && ScreenInfo.wideScreen == 1) {
                            if (ScreenInfo.orientation == 2) {
                                if (Metrics.unscale(sprite.width) < 400) {
                                    sw = sprite.width;
                                    sprite.width = sw * 400 / 320;
                                }
                            } else if (ScreenInfo.orientation == 0 && Metrics.unscale(sprite.height) < 400) {
                                sh = sprite.height;
                                sprite.height = sh * 400 / 320;
                            }
                        }

                        // A sprite whose container entry names no scene fails at the container's
                        // first use. The exception is caught below, logged, and the sprite is not
                        // added.
                        Panel container = (Panel) getContainer(parser);

                        Cell x = parser.get("x");
                        if ((x != null)) {
                            // CENTER places the sprite in the middle of its container. Any other
                            // value is a number that gets scaled.
                            if (x.equalsText("CENTER")) {
                                sprite.left = (container.width - sprite.width) >> 1;
                            } else {
                                sprite.left = Metrics.scale(x.toInt());
                            }
                        }

                        Cell y = parser.get("y");
                        if ((y != null)) {
                            if (y.equalsText("CENTER")) {
                                sprite.top = (container.height - sprite.height) >> 1;
                            } else {
                                sprite.top = Metrics.scale(y.toInt());
                            }
                        }

                        // Without a z value, the depth is the container's node count at the time
                        // of adding, so later sprites lie above earlier ones.
                        int z = 0;
                        Cell zCell = parser.get("z");
                        boolean zApplied = (zCell != null);
                        if (zApplied) {
                            z = zCell.toInt();
                        }

                        // Hot keys and index offsets apply only to index-mode panels.
                        if (container.navigationMode == 0) {
                            Cell index = parser.get("index");
                            if (index != null) {
                                int anchor = 0;
                                if (index.compareToIgnoreCase("LEFT") == 0) {
                                    anchor = 2;
                                } else if (index.compareToIgnoreCase("RIGHT") == 0) {
                                    anchor = 5;
                                } else if (index.compareToIgnoreCase("UP") == 0) {
                                    anchor = 1;
                                } else if (index.compareToIgnoreCase("DOWN") == 0) {
                                    anchor = 6;
                                } else if (index.compareToIgnoreCase("ACTION") == 0 || index.compareToIgnoreCase("ENTER") == 0) {
                                    anchor = 8;
                                }

                                if ((anchor != 0)) {
                                    sprite.hotKey = anchor;
                                } else {
                                    // Any other index value uses its first character. For example
                                    // "5" matches the '5' key code.
                                    sprite.hotKey = index.charAt(0);
                                }

                            }

                            // Packs both scaled offsets into one int, biased by 10000 so that
                            // negative offsets stay positive. Example: offsets (3, -2) give ix
                            // 10003, iy 9998 and indexOffset (10003 << 16) | 9998.
                            int ix = Metrics.scale(parser.getInt("indexOffsetX", 0)) + 10000;
                            int iy = Metrics.scale(parser.getInt("indexOffsetY", 0)) + 10000;

                            sprite.indexOffset = (ix << 16) | iy;
                        }

                        // Normalization applies only when the scale factor is not 0x00010000, and
                        // tiled sprites are excluded.
                        if ((Metrics.scaleFactor != 0x00010000)) {
                            boolean normalize = parser.getBoolean("normalizeTexture", false) || normalizeTextures;
                            if (normalize && !sprite.textureTiling) {
                                sprite.normalize(normalizeTextures);
                            }

                        }

                        FrameList sprites = container.nodes;

                        // With number N the sprite is added N times, named key + index, and the
                        // first instance is the original. Example: "btn" with number 3 gives btn0,
                        // btn1 and btn2.
                        int number = parser.getInt("number", 0);
                        if (number > 0) {
                            String name = key.toString();

                            for (int m = 0; m < number; m++) {
                                Button copy = (m == 0) ? sprite : (Button) sprite.copy();

                                copy.depth = zApplied ? z : sprites.size;
                                container.add(name + m, copy);

                                spriteList.add(copy);
                            }

                        } else {
                            sprite.depth = zApplied ? z : sprites.size;
                            container.add(key.toString(), sprite);
                            spriteList.add(sprite);
                        }

                        // Only an active sprite can be the container's initial focus, and a later
                        // defaultFocus entry replaces an earlier one.
                        if (sprite.guiType != 0 && parser.getBoolean("defaultFocus", false)) {
                            container.focus = sprite;
                        }
                    } else if ((type.equalsText("Group3D")) || (type.equalsText("Chip3D"))) {
                        loadObject3D(key, parser);
                    } else if (type.equalsText("Fog")) {
                        int near = parser.getInt("front", 100);
                        int far = parser.getInt("back", 200);
                        int color = parser.getColor("color", 0xffffff);

                        ((RenderContext) getContainer(parser)).fog = new Fog(near, far, color);
                    } else if (type.equalsText("Light")) {

                        // The direction defaults to (0, -1, 0). The "dir" value has its
                        // parentheses stripped and a copy is parsed into the vector. The same
                        // colour is used for both light colour parameters.
                        Vector3 ambient = new Vector3(0.0f, -1.0f, 0.0f);
                        Cell directionCell = parser.get("dir");
                        if ((directionCell != null)) {
                            directionCell.strip("()");
                            Cell value = Cell.of(directionCell);

                            value.toVector(ambient);
                            value.release();
                        }

                        int diffuse = parser.getColor("color", 0xffffff);

                        ((RenderContext) getContainer(parser)).addLight(key.toString(), new Light(ambient, diffuse, diffuse));
                    } else if (type.equalsText("LOD")) {
                        loadLOD(parser);
                    } else if (type.equalsText("Texture")) {
                        Cell sourceCell = parser.get("src");
                        if ((sourceCell != null)) {
                            // The texture is cached under the entry name, so getTexture can fetch
                            // it by that name later.
                            boolean power2 = parser.getBoolean("powerOf2", false);
                            boolean firstFrameOnly = parser.getBoolean("firstFrameOnly", false);
                            boolean reserve = parser.getBoolean("reserveTextureInWarehouse", false);

                            putCached(key, loadTexture(sourceCell, power2, firstFrameOnly, reserve));
                        }

                    } else if (type.equalsText("Sound")) {
                        Cell sourceCell = parser.get("src");
                        if ((sourceCell != null)) {
                            boolean prepared = parser.getBoolean("prepared", true);
                            // The sound is cached under the entry name, so getSound can fetch it
                            // by that name later.
                            putCached(key, sounds.load(basePath, sourceCell.toString(), prepared));
                        }
                    } else if (type.equalsText("BitmapFont")) {
                        Cell bitmap;
                        // The first font definition with a given name wins. A later entry with the
                        // same name is ignored.
                        if (findBitmapFont(key) == null && (bitmap = parser.get("bitmap")) != null) {
                            int columns = parser.getInt("columns", 0);
                            int rows = parser.getInt("rows", 0);
                            int caseConvertion = parser.getInt("caseConvertion", 1);
                            int startCode = parser.getInt("startCode", 32);
                            int transparency = parser.getInt("transparency", 0);
                            boolean monospace = parser.getBoolean("monospace", true);

                            if ((bitmap != null) && columns > 0 && rows > 0) {
                                boolean reserve = parser.getBoolean("reserveTextureInWarehouse", false);
                                Texture t = loadTexture(bitmap, false, true, reserve);

                                // The font bitmap is loaded with firstFrameOnly set, and the font
                                // is stored under a copy of the entry key.
                                BitmapFont font = new BitmapFont(t.bitmap, columns, rows, caseConvertion, startCode, transparency, monospace);
                                bitmapFontCache.put(Cell.of(key), font);

                                if ((Metrics.scaleFactor != 0x00010000)) {
                                    boolean normalizeBitmap = parser.getBoolean("normalizeBitmap", false);
                                    if (normalizeBitmap) {
                                        font.normalize(Metrics.scaleFactor);
                                    }
                                }
                            }

                        }

                    } else if (type.equalsText("checkboxGroup")) {
                        // A checkboxGroup entry only resolves its container here and builds
                        // nothing.
                        getContainer(parser);
                    } else {
                        // Unknown types do not update the progress.
                        valid = false;
                    }

                    if (valid) {
                        // The progress updates when i is a multiple of 4. Example: i = 8 of 40
                        // entries gives 20 percent.
                        if (((i & 1) == 0) && (((i >> 1) & 1) == 0)) {
                            setProgress((i * 100) / length);
                        }
                    }
                } catch (Exception e) {
                    // A failing entry is logged with its key and raw value, and loading continues
                    // with the next entry.
                    Application.println("Exception in loading template:\t" + key + " = " + par);
                    e.printStackTrace();
                }

                parser.reset();
            }
        }

        if ((Metrics.scaleFactor != 0x00010000)) {
            applyTextureScale();
        }

        // loadingTemplate is cleared before the hook, so paints from onTemplateLoaded show the
        // scenes. Buffers are refreshed before and after the hook, so its changes reach buffered
        // scenes.
        setProgress(100);
        keys.dispose();
        spriteList.dispose();
        loadingTemplate = false;

        updateBuffered();

        onTemplateLoaded();

        updateBuffered();

        // A full load drops the old focus. An additive load restores the previous path and page
        // and selects them in the template.
        if ((clear)) {
            focusedSprite = null;
        } else {
            if ((page1 != null)) {
                pageName = page1;

                basePath = bp;
            }

            template.select(basePath, pageName);
        }

        Application.clearAllEvents();
        lastKeyCode = 0;
        Application.gc();
    }

    /**
     * Sizes are relative to the window: a value with '%' is a share of the window size, and any
     * other value is scaled. Example: width "50%" of 240 gives (int)(120 + 0.5) = 120.
     */
    private void loadScene(Cell key, CommandParser parser, int type) {
        int cw = width;
        int ch = height;
        int w = cw;
        int h = ch;
        boolean reset = true;
        Cell obj = parser.get("width");
        if ((obj != null)) {
            int _w = parser.getInt("width", 0);
            w = (obj.indexOf('%') != -1) ? ((int) (cw * _w * 0.01f + 0.5f)) : Metrics.scale(_w);
        }

        obj = parser.get("height");
        if ((obj != null)) {
            int _h = parser.getInt("height", 0);
            h = (obj.indexOf('%') != -1) ? ((int) (ch * _h * 0.01f + 0.5f)) : Metrics.scale(_h);
        }

        int x = 0;
        obj = parser.get("x");
        if ((obj != null)) {
            if (obj.equalsText("CENTER")) {
                // CENTER centres the scene in the window. Any other value is read as a number
                // below.
                x = (cw - w) >> 1;
                reset = false;
            }
        }

        if ((reset)) {
            x = Metrics.scale(parser.getInt("x", 0));
            // A virtual container width centres a layout designed for that width. Example: window
            // 320 and virtual 240 (scaled) shifts x by 40.
            int virtualContainerWidth = parser.getInt("virtualContainerWidth", 0);
            if (virtualContainerWidth > 0) {
                x += (cw - Metrics.scale(virtualContainerWidth)) >> 1;
            }

        }

        int y = 0;
        reset = true;
        obj = parser.get("y");
        if ((obj != null)) {
            if (obj.equalsText("CENTER")) {
                y = (ch - h) >> 1;
                reset = false;
            }
        }

        if ((reset)) {
            y = Metrics.scale(parser.getInt("y", 0));

            int virtualContainerHeight = parser.getInt("virtualContainerHeight", 0);
            if (virtualContainerHeight > 0) {
                y += (ch - Metrics.scale(virtualContainerHeight)) >> 1;
            }

        }

        int bkgColor = parser.getColor("bkgColor", 0xffffffff);
        Texture bkgTexture = loadTexture(parser.get("bkgTexture"), false, true,
                parser.getBoolean("reserveTextureInWarehouse", false));

        Scene scene = null;
        if ((type == 0)) {
            int indexTextColor = parser.getColor("indexTextColor", 0xffff00);
            parser.getInt("indexTextSize", 14);
            int indexOffsetX = Metrics.scale(parser.getInt("indexOffsetX", 0));
            int indexOffsetY = Metrics.scale(parser.getInt("indexOffsetY", 0));

            // INDEX_MODE is 0 and DVD_MODE is 1. Any other value is read as an integer.
            int navigationMode = 0;
            obj = parser.get("navigationMode");
            if ((obj != null)) {
                if (obj.equalsText("INDEX_MODE")) {
                    navigationMode = 0;
                } else if (obj.equalsText("DVD_MODE")) {
                    navigationMode = 1;
                } else {
                    navigationMode = obj.toInt();
                }
            }

            scene = new Panel(x, y, w, h, bkgColor, bkgTexture,
                    indexTextColor, indexOffsetX, indexOffsetY, navigationMode);
        }

        if ((type == 1)) {
            RenderContext _scene = new RenderContext(x, y, w, h, bkgColor, bkgTexture);
            scene = _scene;
            _scene.ambient = parser.getColor("ambient", _scene.ambient);
        }

        // Only scenes of type 0 or 1 are built. The shared flags are applied and the scene is
        // added on top of the list.
        if ((scene != null)) {
            scene.visible = parser.getBoolean("visible", true);
            scene.buffered = parser.getBoolean("buffered", false);
            scene.transparentColor = parser.getColor("transparentColor", 0);

            addScene(key.toString(), scene);
        }

    }

    /**
     * A null name gives no texture. The reserved flag is OR-ed in, so once one entry reserves a
     * texture it stays reserved.
     */
    private Texture loadTexture(Cell cell, boolean power2, boolean firstFrameOnly, boolean bFullyBuffered) {
        Texture texture = (cell != null) ? animations.load(basePath, cell.toString(),
                power2, firstFrameOnly) : null;

        if (texture != null) {
            texture.reserved |= bFullyBuffered;
        }

        return texture;
    }

    private BitmapFont findBitmapFont(Cell name) {
        return (name == null) ? null : (BitmapFont) bitmapFontCache.get(name);
    }

    /**
     * Looks up the cache with a temporary Cell that is released right away. This returns null for
     * a name that is not cached or whose entry is not a texture.
     */
    public final Texture getTexture(String name) {
        if (name == null) {
            return null;
        }

        Cell key = Cell.of(name);
        Texture texture = (key == null) ? null : (Texture) getCached(key);

        key.release();
        return texture;
    }

    public final Sound getSound(String name) {
        if (name == null) {
            return null;
        }

        Cell key = Cell.of(name);
        Sound clip = (key == null) ? null : (Sound) getCached(key);

        key.release();
        return clip;
    }

    /**
     * The key is copied before storing, and clearAll later releases that copy.
     */
    private void putCached(Cell key, Object value) {
        key = Cell.of(key);
        resourceCache.put(key, value);
    }

    private Object getCached(Cell key) {
        return resourceCache.get(key);
    }

    /**
     * Loads another page from the same base path with a full clear.
     */
    public void reloadTemplate(Cell page) {

        if ((page != null)) {
            load(basePath, page.toString());
        }

    }

    /**
     * A missing value means LOW (1). The named levels are LOW 1, PARTICLE 2, NORMAL 3, HIGH 4 and
     * MAX 5, and any other value is read as an integer.
     */
    private static int parsePriority(Cell param) {

        if ((param == null)) {
            return 1;
        }

        if (param.equalsIgnoreCase("LOW")) {
            return 1;
        }
        if (param.equalsIgnoreCase("NORMAL")) {
            return 3;
        }
        if (param.equalsIgnoreCase("PARTICLE")) {
            return 2;
        }
        if (param.equalsIgnoreCase("HIGH")) {
            return 4;
        }
        if (param.equalsIgnoreCase("MAX")) {
            return 5;
        }

        return param.toInt();
    }

    private void loadObject3D(Cell key, CommandParser parser) {
        // Chip3D builds a Shadow grid from its width and height counts with power-of-two textures.
        // Group3D loads "model" through the model set. Without a model the group is null and the
        // entry fails at the next line, where the exception is caught in load().
        boolean isShadow = parser.get("type").equalsText("Chip3D");
        float radius = parser.getFloat("radius", 1.0f);

        Group3D cloned = null;
        if (isShadow) {
            int numberInX = parser.getInt("width", 1);
            int numberInY = parser.getInt("height", 1);
            int orientation = parser.getInt("orientation", 2);

            boolean reserve = parser.getBoolean("reserveTextureInWarehouse", false);
            Texture texture = loadTexture(parser.get("texture"), true, false, reserve);
            Texture alpha = loadTexture(parser.get("alpha"), true, false, reserve);
            boolean mirror = parser.getBoolean("mirror", false);

            cloned = new Shadow(radius, numberInX, numberInY, orientation, texture, alpha, mirror);
        } else {
            Cell objectsWhenNormalize = parser.get("wantedObjectsWhenNormalize");
            Cell unwantedObjectsWhenNormalize = parser.get("unwantedObjectsWhenNormalize");
            Cell modelCell = parser.get("model");

            cloned = (modelCell != null) ? models.load(basePath, modelCell.toString(),
                    radius, animations, (objectsWhenNormalize != null) ? objectsWhenNormalize.toString() : null,
                    (unwantedObjectsWhenNormalize != null) ? unwantedObjectsWhenNormalize.toString() : null) : null;
        }

        Group3D group = cloned;
        group.visible = parser.getBoolean("visible", true);

        int detailLevel = parsePriority(parser.get("detailLevel"));
        group.setDetailLevel(detailLevel);

        boolean envEnabled = parser.getBoolean("environmentEnabled", true);
        // The environment flag is applied to every node of the group.
        for (int i = 0; i < group.objects.size; i++) {
            ((Node) group.objects.get(i)).environmentEnabled = envEnabled;
        }

        group.billboard = parser.getInt("billboard", 0);
        group.cullingPolicy = parser.getInt("cullingPolicy", 1);

        int number = 0;
        RenderContext container = (RenderContext) getContainer(parser);
        // With number N the group is added N times as key + index, the first being the original,
        // like sprites.
        if ((number = parser.getInt("number", 0)) > 0) {
            String name = key.toString();

            for (int i = 0; i < number; i++) {

                Group3D copy = (i == 0) ? group : (Group3D) group.copy();
                container.add(name + i, copy);

            }

        } else {
            container.add(key.toString(), group);
        }

    }

    /**
     * Loads one model per level from "model", written in parentheses and separated by ';'. Their
     * nodes are moved into the LOD groups of the Group3D named by "container", and the parent
     * gains any material name it lacks. Without a matching container the loaded models are not
     * attached.
     */
    private void loadLOD(CommandParser parser) {
        float radius = parser.getFloat("radius", 1.0f);
        int levelNum = parser.getInt("levelNum", 1);
        float segment = parser.getFloat("segment", 1.0f);
        int detailLevel = parsePriority(parser.get("detailLevel"));

        Cell levelModels = Cell.of(parser.get("model"));
        levelModels.strip("()");

        Cell[] modelCells = CellSplitter.split(levelModels, ';');
        levelModels.release();

        Cell objectsWhenNormalize = parser.get("wantedObjectsWhenNormalize");
        Cell unwantedObjectsWhenNormalize = parser.get("unwantedObjectsWhenNormalize");

        Group3D[] models = new Group3D[levelNum];

        for (int i = 0; i < models.length; i++) {
            models[i] = this.models.load(basePath, modelCells[i].toString(), radius,
                    animations, (objectsWhenNormalize != null) ? objectsWhenNormalize.toString() : null,
                    (unwantedObjectsWhenNormalize != null) ? unwantedObjectsWhenNormalize.toString() : null);
            models[i].setDetailLevel(detailLevel);
            modelCells[i].release();
        }

        Cell container = parser.get("container");
        Group3D parent = (Group3D) findObject((container != null) ? container.toString() : null);

        if ((parent != null)) {
            // LOD data is set only for a positive level count and segment.
            if ((levelNum > 0) && (segment > 0)) {
                parent.lodCount = levelNum;
                parent.lodSegment = segment;
                parent.lodGroups = new FrameList[levelNum];

                for (int i = 0; i < levelNum; i++) {
                    parent.lodGroups[i] = new FrameList(4, "Group3D.LODObjects");

                    FrameList children = models[i].objects;
                    int length = children.size;

                    for (int j = 0; j < length; j++) {
                        Node child = (Node) children.get(j);
                        Appearance app = child.material;

                        if ((app != null)) {
                            String appName = app.name.toString();
                            // A material is added only if the parent has none by that name, so
                            // shared materials appear once.
                            if (parent.getMaterial(appName) == null) {
                                appName = app.name.toString();

                                parent.materials.add(models[i].getMaterial(appName));
                            }

                        }

                        // Each child joins the level list and is re-parented to the container
                        // group.
                        parent.lodGroups[i].add(child);

                        child.group = parent;
                    }

                }

            }

        }

    }

    /**
     * Returns null when there is no "container" field or no scene with that name.
     */
    private Scene getContainer(CommandParser parser) {
        Scene container = null;
        Cell cfg = parser.get("container");
        if ((cfg != null)) {
            container = getScene(cfg.toString());
        }

        return container;
    }

    /**
     * With an enabled touch pad, the pad is notified between a native wait and a GL wait. Then
     * only the first visible scene with pending resources is flushed, one scene per call.
     */
    private void flushGL() {
        VirtualTPad touchPad = Application.desktop.getTouchPad();

        if ((touchPad != null) && touchPad.isEnabled()) {
            // EGL_CORE_NATIVE_ENGINE
            GLDevice.egl.eglWaitNative(0x305B, Application.desktop.getGraphics());

            touchPad.notifyPressed();
            GLDevice.egl.eglWaitGL();
        }

        Resources res = null;
        int size = scenes.size;
        for (int i = 0; i < size; i++) {
            Scene scene = (Scene) scenes.get(i);
            if (!scene.visible) {
                continue;
            }

            if ((scene.resources != null) && scene.resources.pending > 0) {
                res = (Resources) scene.resources;
                break;
            }

        }

        if ((res != null)) {
            res.flush();
        }
    }

    /**
     * For non-tiled sprites whose texture was resized from its source, the clip size is scaled by
     * the same ratio. Example: clip width 64, source width 64 and texture width 32 give 32.
     */
    private void applyTextureScale() {
        int size = spriteList.size;
        for (int i = 0; i < size; i++) {
            Button sprite = (Button) spriteList.get(i);
            if (sprite.textureTiling) {
                continue;
            }

            Texture t = sprite.image;
            if (t == null) {
                t = sprite.textureBright;
            }

            if (t == null || (t.sourceWidth == t.width && t.sourceHeight == t.height)) {
                continue;
            }

            sprite.clipWidth = sprite.clipWidth * t.width / t.sourceWidth;
            sprite.clipHeight = sprite.clipHeight * t.height / t.sourceHeight;
        }

    }
}
