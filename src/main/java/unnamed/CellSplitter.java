/*
 * Splits a cell into trimmed parts by first counting separators, then copying each stretch between
 * them.
 */
package unnamed;

public final class CellSplitter {

    /** The parts of src between the separators, each trimmed of blanks. */
    public static Cell[] split(Cell src, char separator) {
        // n separators give n + 1 parts, so "a,,b" gives "a", "" and "b", and an empty cell gives
        // one empty part.
        int count = 1;
        for (int i = 0; i < src.length(); i++) {
            if (src.charAt(i) == separator) {
                count++;
            }
        }

        Cell[] parts = new Cell[count];
        int start = 0;
        for (int p = 0; p < count; p++) {
            int end = start;
            while (end < src.length() && src.charAt(end) != separator) {
                end++;
            }
            parts[p] = src.substring(start, end);
            parts[p].strip("");
            // Steps past the separator to the start of the next part.
            start = end + 1;
        }
        return parts;
    }
}
