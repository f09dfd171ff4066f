/*
 * Draws a score table inside a Button: first the button's own frame, then a row per score and a
 * header row, each cell drawn by moving and resizing the same button. Scores are read from a
 * record store into ScoreBoard.scores only when ScoreBoard.scoresDirty is set, then sorted and
 * kept until the flag is set again.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

final class ScoreRenderer
implements Renderer {

    public final boolean drawTable(Button table, Object context, boolean focused, int x, int y, float fade, boolean pressed) {
        int savedClipW = table.clipWidth;
        int savedClipH = table.clipHeight;
        Texture savedTex = table.image;
        // Clip and image are switched off so the frame draws without them; the saved values are
        // put back right after.
        table.clipWidth = -1;
        table.clipHeight = -1;
        table.image = null;
        table.draw(context, focused, x, y, fade, pressed);
        table.clipWidth = savedClipW;
        table.clipHeight = savedClipH;
        table.image = savedTex;

        if (ScoreBoard.columns > 0) {
            if (ScoreBoard.scoresDirty) {
                if (ScoreBoard.scores == null) {
                    ScoreBoard.scores = new FrameList(10, 50, "ScoreBoard.scores");
                } else {
                    ScoreBoard.clearScores();
                }

                RecordStore store = null;
                try {
                    // A missing store raises RecordStoreNotFoundException, which is ignored so the
                    // table shows no scores; other store errors are printed.
                    store = RecordStore.openRecordStore(ScoreBoard.getStoreName(), false);
                    if (store != null) {
                        ScoreBoard.readScores(store, ScoreBoard.recordBuffer, ScoreBoard.scores);
                        ScoreBoard.sortScores(ScoreBoard.scores);
                    }
                } catch (RecordStoreNotFoundException e) {
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (store != null) {
                            store.closeRecordStore();
                        }
                    } catch (RecordStoreException e) {
                        e.printStackTrace();
                    }
                }

                // Cleared even after a failed read, so the store is not opened again on every
                // draw.
                ScoreBoard.scoresDirty = false;
            }

            int rows = ScoreBoard.rowCount();
            int savedMode = table.tableMode;
            int cols = ScoreBoard.columns;
            table.tableMode = 0;
            // The height is split evenly between the score rows and one header row: height 110
            // with 10 rows gives 10 pixels, with the header at y and data from y + 10.
            int rowHeight = table.height / (rows + 1);
            int dataY = y + rowHeight;

            for (int r = 0; r < rows; r++) {
                // Rows past the loaded scores pass a null row to ScoreBoard.cellFor.
                Cell row = r < ScoreBoard.scores.size ? (Cell) ScoreBoard.scores.get(r) : null;
                int cellX = x;

                for (int c = 0; c < cols; c++) {
                    int colWidth = ScoreBoard.columnWidths[c];
                    String colKey = ScoreBoard.columnKeys[c];
                    Cell value = ScoreBoard.cellFor(row, colKey);

                    if (value != null) {
                        if (ScoreBoard.formatter != null) {
                            ScoreBoard.formatter.formatField(colKey, value);
                        }
                        ScoreRenderer.drawCell(table, cellX, dataY, colWidth, rowHeight, context, focused, value.toString());
                        // Each cell is released once its text is drawn.
                        value.release();
                    } else {
                        ScoreRenderer.drawCell(table, cellX, dataY, colWidth, rowHeight, context, focused, ScoreBoard.missingText);
                    }

                    cellX += ScoreBoard.columnWidths[c];
                }
                dataY += rowHeight;
            }

            // Header cells are drawn along the top row in tableMode 1, after the data rows, and
            // the saved mode is restored afterwards.
            table.tableMode = 1;
            int headerX = x;

            for (int h = 0; h < cols; h++) {
                ScoreRenderer.drawCell(table, headerX, y, ScoreBoard.columnWidths[h], rowHeight, context, focused, ScoreBoard.headers[h]);
                headerX += ScoreBoard.columnWidths[h];
            }

            table.tableMode = savedMode;
            table.setText("");
        }

        // Always reports the table as drawn.
        return true;
    }

    private static void drawCell(Button btn, int x, int y, int w, int h, Object context, boolean focused, String text) {
        int savedOffsetX = btn.left;
        int savedOffsetY = btn.top;
        int savedBoxW = btn.width;
        int savedBoxH = btn.height;

        btn.left = x;
        btn.top = y;
        // One pixel less in each direction leaves a gap between neighbouring cells.
        btn.width = w - 1;
        btn.height = h - 1;

        if (text == null) {
            text = "";
        }
        btn.setText(text);
        btn.draw(context, focused, btn.left, btn.top, 0.0f, false);

        // Restores the button's box so later cells and the next frame start from its real
        // geometry.
        btn.left = savedOffsetX;
        btn.top = savedOffsetY;
        btn.width = savedBoxW;
        btn.height = savedBoxH;
    }
}
