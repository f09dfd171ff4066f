/*
 * Splits text into pairs at one separator, and each pair into key and value at the other. Keys are
 * kept as Strings and values as Cells, in two Vectors with matching indexes. The typed getters
 * look a key up, then read its value cell, falling back to a default when the key is absent or the
 * value is empty. Each parse replaces everything from the previous one.
 */
package unnamed;

import java.util.Vector;

/** Reads an attribute list such as "type=Sprite,x=10,text=Start". */
public class CommandParser {

    /**
     * keys and values always stay the same size; index i of one belongs to index i of the other.
     */
    private Vector keys = new Vector();
    private Vector values = new Vector();

    public CommandParser() {
    }

    public CommandParser(Cell text) {
        parse(text);
    }

    public void parse(Cell text) {
        parse(text, ',', '=');
    }

    public void parse(Cell text, char pairSeparator, char valueSeparator) {
        reset();
        if (text == null) {
            return;
        }
        Cell[] pairs = CellSplitter.split(text, pairSeparator);
        for (int i = 0; i < pairs.length; i++) {
            int at = pairs[i].indexOf(valueSeparator);
            // Pairs without the value separator, or with it first so the key would be empty, are
            // left out.
            if (at > 0) {
                Cell key = pairs[i].substring(0, at);
                key.strip("");
                Cell value = pairs[i].substring(at + 1);
                value.strip("");
                keys.addElement(key.toString());
                values.addElement(value);
            }
        }
    }

    /** The value cell itself, or null when the key is missing. */
    public Cell get(String key) {
        // With a repeated key the first pair wins, because indexOf finds it first.
        int i = keys.indexOf(key);
        return (i == -1) ? null : (Cell) values.elementAt(i);
    }

    public String getString(String key) {
        Cell value = get(key);
        return (value == null) ? null : value.toString();
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    /** Reads the leading number, so "50%" gives 50. */
    public int getInt(String key, int def) {
        Cell value = get(key);
        // Text without a leading number, such as "abc", gives 0, not def.
        return (value == null || value.length() == 0) ? def : value.toInt();
    }

    /** 0xRRGGBB or 0xAARRGGBB, or a decimal number. */
    public int getColor(String key, int def) {
        Cell value = get(key);
        if (value == null || value.length() == 0) {
            return def;
        }
        // This changes the stored cell's delimiters and cursor, so each read of the key starts
        // over. Parentheses and blanks are skipped, so "(0xFF8000)" reads as 0xFF8000.
        value.setDelimiters(" ()\t");
        return value.nextInt();
    }

    public boolean getBoolean(String key, boolean def) {
        Cell value = get(key);
        if (value == null) {
            return def;
        }
        if (value.equalsIgnoreCase("true")) {
            return true;
        }
        // Case is ignored; any text other than true or false gives def.
        return value.equalsIgnoreCase("false") ? false : def;
    }

    public float getFloat(String key, float def) {
        Cell value = get(key);
        // Text that is not a number makes Float.parseFloat throw NumberFormatException.
        return (value == null || value.length() == 0) ? def : Float.parseFloat(value.toString());
    }

    public void reset() {
        keys.removeAllElements();
        values.removeAllElements();
    }

    public void release() {
        reset();
    }
}
