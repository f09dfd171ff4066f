/*
 * Static helpers that open jar resources and read them fully as bytes or UTF-8 text, load the text
 * entry's skin images, and show a native text box for an edit box. The text box result is applied
 * on the desktop thread through Application.desktop.post. The display then returns to the desktop
 * and the owner screen repaints.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import com.dorrenix.minifc.miniawt.Application;

/** Resource reading, and the text entry of edit boxes. */
public final class Loader {

    static Bitmap inputPad, button, bigButton;

    /** Opens a resource of the jar; "dir/../" parts of the path are resolved first. */
    public static InputStream open(String path) {
        int up;
        // "a/b/../c.png" becomes "a/c.png", and the loop repeats for each "/../". One at index 0
        // is left unresolved, and one with no earlier '/' drops everything before it: "b/../c"
        // becomes "c".
        while ((up = path.indexOf("/../")) > 0) {
            int dir = path.lastIndexOf('/', up - 1);
            path = path.substring(0, dir + 1) + path.substring(up + 4);
        }
        return Loader.class.getResourceAsStream(path);
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // Reads until read returns 0 or -1, then closes the stream itself, so callers must not use
        // it again.
        while ((n = in.read(buffer, 0, buffer.length)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public static String readText(String path) throws IOException {
        InputStream in = open(path);
        // getResourceAsStream gives null for a missing resource. This turns it into an
        // IOException, which GameSettings.load treats as empty text.
        if (in == null) {
            throw new IOException("missing " + path);
        }
        return new String(readAll(in), "UTF-8");
    }

    /** Loads the skin images of the text entry: the pad and the two button sizes. */
    public static void loadImages(String path, int flags, String inputPadFile, String buttonFile, String bigButtonFile) {
        // Each image is decoded as a GIF into a new Bitmap. A missing resource leaves its field
        // null.
        inputPad = loadImage(path + inputPadFile);
        button = loadImage(path + buttonFile);
        bigButton = loadImage(path + bigButtonFile);
    }

    private static Bitmap loadImage(String path) {
        InputStream in = open(path);
        if (in == null) {
            return null;
        }
        Bitmap bitmap = new Bitmap(1, 1, true);
        GifDecoder.decode(in, bitmap);
        return bitmap;
    }

    /**
     * Shows a text box for the edit box target. OK writes the text into target, unless it is
     * empty and empty text is not allowed; Cancel keeps the old text. Both return to owner.
     */
    public static void editText(final Screen owner, String title, final Button target, String text, String label,
            int maxLength, final boolean allowEmpty) {
        final TextBox box = new TextBox(label, text, maxLength, TextField.ANY);
        final Command ok = new Command("OK", Command.OK, 1);
        box.addCommand(ok);
        box.addCommand(new Command("Cancel", Command.CANCEL, 2));
        box.setCommandListener(new CommandListener() {
            // c is final so the posted Runnable can tell which command was chosen.
            public void commandAction(final Command c, Displayable d) {
                // the page belongs to the desktop thread, which may be waiting for this one
                Application.desktop.post(new Runnable() {
                    public void run() {
                        String value = box.getString();
                        // Empty text, when it is not allowed, shows a warning and then returns to
                        // the same box, leaving target unchanged.
                        if (c == ok && value.length() == 0 && !allowEmpty) {
                            Application.display.setCurrent(new Alert(null, "Please enter a text.", null, AlertType.WARNING), box);
                            return;
                        }
                        if (c == ok) {
                            target.setText(value);
                        }
                        // OK and Cancel both end here: the display returns to the desktop and
                        // owner repaints to show any new text.
                        Application.display.setCurrent(Application.desktop);
                        owner.repaint();
                    }
                });
            }
        });
        Application.display.setCurrent(box);
    }
}
