/*
 * Callback interface that rewrites the cell stored under a key in place, so the cell is ready for
 * display.
 */
package unnamed;

/** Rewrites a table cell for display, in place. */
public interface FieldFormatter {

    void formatField(String key, Cell cell);
}
