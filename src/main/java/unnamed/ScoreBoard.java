/*
 * Keeps score rows in MIDP record stores and sets up a score table renderer. addScore writes one
 * text record per score to the store named for its table. show stores the columns, keys and table
 * in static fields and attaches a ScoreRenderer to the box. readScores, sortScores and cellFor
 * load, order and pick apart the rows. scoresDirty is set whenever stored or shown scores change.
 * All state is static, so only one table is shown at a time.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The best scores of each track, one record store per track and one record per score, e.g.
 * "name=Ann,score=125,date=2026-12-15". Lower scores rank first unless highFirst is set.
 */
public final class ScoreBoard {

    public static FieldFormatter formatter;
    static int columns;
    static boolean scoresDirty;
    static FrameList scores;
    /**
     * Reused for every record read, and replaced by a bigger array when a record does not fit.
     */
    static byte[] recordBuffer = new byte[256];
    static int[] columnWidths;
    static String[] columnKeys;
    static String[] headers;
    static String missingText;
    private static int rows;
    private static boolean highFirst;
    private static String table;

    public static void init(int rowCount, boolean highFirst) {
        rows = rowCount;
        ScoreBoard.highFirst = highFirst;
    }

    static String getStoreName() {
        return storeName(table);
    }

    private static String storeName(String table) {
        String name = "Score " + table;
        // Record store names are limited to 32 characters, so longer names are cut, and two tables
        // alike in their first 26 characters share a store.
        return name.length() > 32 ? name.substring(0, 32) : name;
    }

    static int rowCount() {
        return rows;
    }

    /** Stores a score of the table; a null date means today. extra holds more "key=value" pairs. */
    public static void addScore(String name, int score, String date, String extra, String table) {
        if (date == null) {
            Calendar now = Calendar.getInstance();
            // Calendar months count from 0. Month 3, day 5 comes out as "-03-05".
            int month = now.get(Calendar.MONTH) + 1;
            int day = now.get(Calendar.DAY_OF_MONTH);
            date = now.get(Calendar.YEAR) + (month < 10 ? "-0" : "-") + month + (day < 10 ? "-0" : "-") + day;
        }
        StringBuffer record = new StringBuffer();
        record.append("name=").append(name).append(",score=").append(score).append(",date=").append(date);
        if (extra != null) {
            record.append(',').append(extra);
        }
        // Each score becomes a new record. A failure is only printed, and scoresDirty is still
        // set.
        try {
            byte[] data = record.toString().getBytes("UTF-8");
            RecordStore store = RecordStore.openRecordStore(storeName(table), true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        scoresDirty = true;
    }

    /** Makes box draw the score table of table; widths null shares the width equally. */
    public static void show(Button box, int columnCount, String[] keys, String[] titles, int[] widths, String table,
            String missing) {
        columns = columnCount;
        columnKeys = keys;
        headers = titles;
        ScoreBoard.table = table;
        missingText = missing;
        // The default widths are equal shares rounded down: a box 200 wide with 3 columns gives 66
        // each.
        if (widths == null) {
            widths = new int[columnCount];
            for (int i = 0; i < columnCount; i++) {
                widths[i] = box.width / columnCount;
            }
        }
        columnWidths = widths;
        box.renderer = new ScoreRenderer();
        scoresDirty = true;
    }

    public static void release(Button box) {
        box.renderer = null;
        if (scores != null) {
            clearScores();
        }
        columns = 0;
    }

    static void clearScores() {
        scores.removeAll();
    }

    static void readScores(RecordStore store, byte[] buffer, FrameList out) throws RecordStoreException {
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
            int id = records.nextRecordId();
            int size = store.getRecordSize(id);
            if (size > recordBuffer.length) {
                recordBuffer = new byte[size];
            }
            store.getRecord(id, recordBuffer, 0);
            try {
                // Records are decoded as UTF-8, as addScore writes them, falling back to the
                // default encoding.
                out.add(Cell.of(new String(recordBuffer, 0, size, "UTF-8")));
            } catch (java.io.UnsupportedEncodingException e) {
                out.add(Cell.of(new String(recordBuffer, 0, size)));
            }
        }
        records.destroy();
    }

    private static int score(Object row) {
        Cell value = cellFor((Cell) row, "score");
        // A row without a score ranks as 0.
        return (value == null) ? 0 : value.toInt();
    }

    /** Best first; equal scores keep the order they were stored in. */
    static void sortScores(FrameList list) {
        for (int i = 1; i < list.size; i++) {
            Object row = list.get(i);
            int j = i;
            // A row moves back only past strictly worse scores; with low first, 90, 70, 80 becomes
            // 70, 80, 90.
            while (j > 0 && (highFirst ? score(list.get(j - 1)) < score(row) : score(list.get(j - 1)) > score(row))) {
                list.set(j, list.get(j - 1));
                j--;
            }
            list.set(j, row);
        }
    }

    /** A new cell with the value of key in row, or null. */
    static Cell cellFor(Cell row, String key) {
        if (row == null) {
            return null;
        }
        CommandParser parser = new CommandParser(row);
        Cell value = Cell.of(parser.get(key));
        // The parser is released once the value has been copied into a new cell.
        parser.release();
        return value;
    }
}
