/*
 * Keeps settings in three parallel vectors: keys, values, and the page each line belongs to. All
 * three share one index per line. load reads a saved record, or otherwise the jar file, and merges
 * its lines into the vectors. save writes back only the lines whose page equals the current page,
 * which is set by the last load or by select. Attribute lookups parse a value as comma-separated
 * name=value pairs through CommandParser.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The "key = value" lines of one or more page files, in file order. A page that was saved is read
 * back from the record store of the same name instead of the file in the jar.
 */
public class GameSettings {

    /**
     * Stored as the key of every comment line, with the whole line as its value, so save can write
     * comments back in their place.
     */
    private static final String COMMENT = "_COMMENT_LINE_";

    private Vector keys = new Vector();
    private Vector values = new Vector();
    /**
     * The page name each line was last loaded or added under, which decides which record save
     * writes it to.
     */
    private Vector pages = new Vector();
    private String page;

    public void load(String path, String page) {
        load(path, page, null);
    }

    /** Reads a page into these settings; keys already present take the new value. */
    public void load(String path, String page, FrameList keysOut) {
        // The page is set first so that add and the merge below tag each line with it.
        this.page = page;
        // A saved record takes precedence over the jar file. A missing file gives empty text, so
        // nothing is added.
        String text = readSaved(page);
        if (text == null) {
            try {
                text = Loader.readText(path + page);
            } catch (IOException e) {
                text = "";
            }
        }

        int start = 0;
        // Splits on '\n' only. trim then removes a '\r' left by CRLF line ends, along with
        // surrounding spaces.
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;

            Cell key;
            if (line.length() == 0) {
                continue;
            } else if (line.startsWith("#") || line.startsWith("//")) {
                key = add(COMMENT, line);
            } else {
                int at = line.indexOf('=');
                // Skips lines without '=' and lines starting with '=', which would have an empty
                // name.
                if (at <= 0) {
                    continue;
                }
                String name = line.substring(0, at).trim();
                // Only the first '=' splits the line, so a value may itself contain '=', as
                // attribute lists do.
                String value = line.substring(at + 1).trim();
                // Vector.indexOf compares with equals, so this finds an existing key whose text
                // equals name.
                int i = keys.indexOf(Cell.of(name));
                if (i == -1) {
                    key = add(name, value);
                } else {
                    key = (Cell) keys.elementAt(i);
                    ((Cell) values.elementAt(i)).set(value);
                    pages.setElementAt(page, i);
                }
            }
            // keysOut receives the key of every kept line in file order, comment keys included.
            if (keysOut != null) {
                keysOut.add(key);
            }
        }
    }

    /**
     * Appends one entry to all three vectors together, tagged with the current page, which keeps
     * their indices aligned.
     */
    private Cell add(String name, String value) {
        Cell key = Cell.of(name);
        keys.addElement(key);
        values.addElement(Cell.of(value));
        pages.addElement(page);
        return key;
    }

    /**
     * Returns record 1 of the store named after the page, decoded as UTF-8. Returns null when
     * there is no store, no record, or any failure, which makes load fall back to the jar.
     */
    private static String readSaved(String page) {
        try {
            RecordStore store = RecordStore.openRecordStore(page, false);
            try {
                return store.getNumRecords() == 0 ? null : new String(store.getRecord(1), "UTF-8");
            } finally {
                // Closes the store even when reading the record throws.
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Makes this page the one that save writes again, after another page was merged in. */
    public void select(String path, String page) {
        // Only changes which page tag save matches; nothing is read.
        this.page = page;
    }

    /** Writes the current page's lines, its comment lines too when comments is set. */
    public void save(boolean comments) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < keys.size(); i++) {
            // Lines from other pages are skipped, so each page's record holds only its own lines.
            if (!page.equals(pages.elementAt(i))) {
                continue;
            }
            Cell key = (Cell) keys.elementAt(i);
            if (key.equalsText(COMMENT)) {
                if (comments) {
                    text.append(values.elementAt(i)).append('\n');
                }
            } else {
                // Written as 'key = value', which load splits at the first '=' and trims.
                text.append(key).append(" = ").append(values.elementAt(i)).append('\n');
            }
        }

        try {
            byte[] data = text.toString().getBytes("UTF-8");
            RecordStore store = RecordStore.openRecordStore(page, true);
            // The page lives in record 1: it is created on the first save, overwritten afterwards,
            // and read from there by readSaved.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public Enumeration keys() {
        return keys.elements();
    }

    public Cell get(Cell key) {
        int i = keys.indexOf(key);
        // Returns the value Cell stored in the vector itself, so changing it changes the setting.
        return (i == -1) ? null : (Cell) values.elementAt(i);
    }

    /** The value of the key, or null when the key is missing. */
    public Cell find(String key) {
        int i = keys.indexOf(Cell.of(key));
        return (i == -1) ? null : (Cell) values.elementAt(i);
    }

    public String getString(String key) {
        Cell value = find(key);
        return (value == null) ? null : value.toString();
    }

    public int getInt(String key, int def) {
        String value = getString(key);
        return (value == null) ? def : Cell.of(value).toInt();
    }

    private CommandParser attributes(String key) {
        Cell value = find(key);
        // Parses the value afresh on each call. Returns null for a missing key, so the callers
        // fall back to their default.
        return (value == null) ? null : new CommandParser(value);
    }

    public int getInt(String key, String attribute, int def) {
        CommandParser parser = attributes(key);
        return (parser == null) ? def : parser.getInt(attribute, def);
    }

    public float getFloat(String key, String attribute, float def) {
        CommandParser parser = attributes(key);
        return (parser == null) ? def : parser.getFloat(attribute, def);
    }

    /** A copy of the attribute's value for the caller to release, or null. */
    public Cell getText(String key, String attribute) {
        CommandParser parser = attributes(key);
        return (parser == null) ? null : Cell.of(parser.get(attribute));
    }

    public void setValue(String key, String value) {
        int i = keys.indexOf(Cell.of(key));
        if (i == -1) {
            // A new key is tagged with the current page, so the next save writes it there. An
            // existing key keeps its page.
            add(key, value);
        } else {
            ((Cell) values.elementAt(i)).set(value);
        }
    }

    /** Replaces attribute=value inside the key's value, or adds it at the end. */
    public void setValue(String key, String attribute, String value) {
        String old = getString(key);
        StringBuffer text = new StringBuffer();
        boolean found = false;
        if (old != null && old.length() > 0) {
            // Given "w=3,h=4", setting h to 9 gives "w=3,h=9", and setting d to 1 gives
            // "w=3,h=4,d=1".
            Cell[] pairs = CellSplitter.split(Cell.of(old), ',');
            for (int i = 0; i < pairs.length; i++) {
                int at = pairs[i].indexOf('=');
                // A pair without '=' is compared whole and untrimmed.
                String name = (at == -1) ? pairs[i].toString() : pairs[i].substring(0, at).toString().trim();
                if (text.length() > 0) {
                    text.append(',');
                }
                // The loop goes on after a match, so every pair with this name is replaced, not
                // just the first.
                if (name.equals(attribute)) {
                    text.append(attribute).append('=').append(value);
                    found = true;
                } else {
                    text.append(pairs[i]);
                }
            }
        }
        if (!found) {
            if (text.length() > 0) {
                text.append(',');
            }
            text.append(attribute).append('=').append(value);
        }
        setValue(key, text.toString());
    }

    public void release() {
        // Empties all three vectors; the current page stays as it was.
        keys.removeAllElements();
        values.removeAllElements();
        pages.removeAllElements();
    }
}
