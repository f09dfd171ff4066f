/*
 * Holds text in a growable char array that callers fill with set, append and the numeric setters,
 * then read back as tokens, numbers, substrings or a String. A cursor and a delimiter set drive
 * nextToken, which nextInt, nextFloat and toVector use, so setDelimiters must be called first to
 * read from the start. Comparisons, equals and hashCode all go through toString, so each call
 * builds a new String.
 */
package unnamed;

/**
 * A reusable text buffer. Equal texts give equal cells, also against a String, so cells and
 * strings can be mixed as table keys.
 */
public final class Cell {

    private char[] chars = new char[16];
    private int length;
    private String delimiters = " \t";
    private int cursor;

    /**
     * Always creates a new cell; nothing is pooled, and release only empties a cell.
     */
    public static Cell obtain() {
        return new Cell();
    }

    /**
     * Null in gives null out, so optional text stays absent.
     */
    public static Cell of(String text) {
        if (text == null) {
            return null;
        }
        Cell cell = obtain();
        cell.append(text);
        return cell;
    }

    public static Cell of(Cell text) {
        if (text == null) {
            return null;
        }
        Cell cell = obtain();
        cell.append(text);
        return cell;
    }

    /** Empties the cell for its next use. */
    public void release() {
        // The delimiter set is kept, so later tokens split the same way.
        length = 0;
        cursor = 0;
    }

    public void set(String text) {
        length = 0;
        append(text);
    }

    public void copyFrom(Cell text) {
        length = 0;
        append(text);
    }

    public void setInt(int value) {
        length = 0;
        appendInt(value);
    }

    /**
     * Grows to at least double the old capacity, e.g. from 16 to 32 when 20 are needed, and copies
     * only the used part.
     */
    private void ensure(int size) {
        if (size > chars.length) {
            char[] grown = new char[Math.max(size, chars.length * 2)];
            System.arraycopy(chars, 0, grown, 0, length);
            chars = grown;
        }
    }

    public void append(String text) {
        int n = text.length();
        ensure(length + n);
        text.getChars(0, n, chars, length);
        length += n;
    }

    public void append(Cell text) {
        ensure(length + text.length);
        System.arraycopy(text.chars, 0, chars, length, text.length);
        length += text.length;
    }

    public void appendInt(int value) {
        append(String.valueOf(value));
    }

    public void appendFloat(float value) {
        append(String.valueOf(value));
    }

    /**
     * Returns the backing array itself, which may be longer than length; only the first length
     * chars are text, starting at offset 0.
     */
    public Object chars() {
        return chars;
    }

    public int offset() {
        return 0;
    }

    public int length() {
        return length;
    }

    /**
     * Growing pads with spaces and shrinking just drops the tail, e.g. "abc" set to length 5 gives
     * "abc  ".
     */
    public void setLength(int n) {
        ensure(n);
        for (int i = length; i < n; i++) {
            chars[i] = ' ';
        }
        length = n;
    }

    public void clear() {
        setLength(0);
    }

    public char charAt(int i) {
        return chars[i];
    }

    public int indexOf(char c) {
        for (int i = 0; i < length; i++) {
            if (chars[i] == c) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String text) {
        return toString().indexOf(text);
    }

    public boolean startsWith(String text) {
        return toString().startsWith(text);
    }

    /**
     * Copies into a new cell, so changing the part leaves this cell alone.
     */
    public Cell substring(int from, int to) {
        Cell cell = obtain();
        cell.ensure(to - from);
        System.arraycopy(chars, from, cell.chars, 0, to - from);
        cell.length = to - from;
        return cell;
    }

    public Cell substring(int from) {
        return substring(from, length);
    }

    /** The leading signed decimal number, after blanks; trailing text such as "%" is ignored. */
    public int toInt() {
        // Blanks are any char up to ' '. For "  -42%" the minus is noted, 42 is read and -42 is
        // returned; text without digits gives 0.
        int i = 0;
        while (i < length && chars[i] <= ' ') {
            i++;
        }
        boolean negative = i < length && chars[i] == '-';
        if (negative || (i < length && chars[i] == '+')) {
            i++;
        }
        int value = 0;
        while (i < length && chars[i] >= '0' && chars[i] <= '9') {
            value = value * 10 + (chars[i++] - '0');
        }
        return negative ? -value : value;
    }

    public boolean equalsText(String text) {
        // The length test rejects texts of another length before any String is built.
        return text.length() == length && compareTo(text) == 0;
    }

    public boolean equalsIgnoreCase(String text) {
        return toString().equalsIgnoreCase(text);
    }

    public int compareTo(String text) {
        return toString().compareTo(text);
    }

    public int compareToIgnoreCase(String text) {
        return toString().toLowerCase().compareTo(text.toLowerCase());
    }

    /** Removes the given characters, and blanks, from both ends. */
    public void strip(String set) {
        int start = 0;
        // Any char up to ' ' is always stripped, so strip("") trims only blanks and control chars.
        while (start < length && (chars[start] <= ' ' || set.indexOf(chars[start]) != -1)) {
            start++;
        }
        int end = length;
        while (end > start && (chars[end - 1] <= ' ' || set.indexOf(chars[end - 1]) != -1)) {
            end--;
        }
        // Shifts the kept text to the front in place, e.g. "(1, 2)" with "()" becomes "1, 2".
        System.arraycopy(chars, start, chars, 0, end - start);
        length = end - start;
    }

    /** Reads three numbers separated by blanks, commas or semicolons, e.g. "0 -1 0". */
    public void toVector(Vector3 out) {
        // This changes the cell itself and resets its cursor; a number that is missing reads as 0.
        strip("()");
        setDelimiters(" ,;\t");
        out.x = nextFloat();
        out.y = nextFloat();
        out.z = nextFloat();
    }

    /** Starts reading tokens from the beginning, split at any of these characters. */
    public void setDelimiters(String set) {
        delimiters = set;
        cursor = 0;
    }

    private String nextToken() {
        // Runs of delimiters count as one, so "1,,2" yields "1" and then "2"; at the end an empty
        // token comes back.
        while (cursor < length && delimiters.indexOf(chars[cursor]) != -1) {
            cursor++;
        }
        int start = cursor;
        while (cursor < length && delimiters.indexOf(chars[cursor]) == -1) {
            cursor++;
        }
        return new String(chars, start, cursor - start);
    }

    /** The next token as an int; "0x" starts a hexadecimal number. A missing token gives 0. */
    public int nextInt() {
        String token = nextToken();
        if (token.length() == 0) {
            return 0;
        }
        if (token.startsWith("0x") || token.startsWith("0X")) {
            // Parsing through long lets eight hex digits keep their bits: "0xFF000000" gives
            // 4278190080, which casts to int -16777216.
            return (int) Long.parseLong(token.substring(2), 16);
        }
        // Any other text that is not a decimal int makes Integer.parseInt throw
        // NumberFormatException.
        return Integer.parseInt(token);
    }

    private float nextFloat() {
        String token = nextToken();
        // Text that is not a number makes Float.parseFloat throw NumberFormatException.
        return token.length() == 0 ? 0.0f : Float.parseFloat(token);
    }

    public String toString() {
        return new String(chars, 0, length);
    }

    public boolean equals(Object other) {
        if (other instanceof Cell) {
            return equalsText(other.toString());
        }
        return (other instanceof String) && equalsText((String) other);
    }

    /**
     * Gives the same hash as the equal String, in step with equals.
     */
    public int hashCode() {
        return toString().hashCode();
    }
}
