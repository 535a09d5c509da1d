/*
 * Maps a place in the designer's type picker to its SQL type code, so the array order must match
 * the picker's order.
 */
package app.format;

/**
 * The column types the table designer offers, in the order of its type picker
 * (RecordNoteUtil.getOperationLabels shows localizedOrKey of each code in this order).
 */
public class FormatTemplates {

    public static final String[] TYPE_CODES = {"VARCHAR", "INTEGER", "BIGINT", "SMALLINT", "BYTE",
        "DECIMAL", "DATE", "TIMESTAMP", "LONGCHAR", "BLOB"};

    /**
     * The SQL type code at the given place in the type picker, or null when the label was not
     * found there (index -1).
     */
    public static String typeTag(int index) {
        // Both bounds are checked: -1 and 10 give null, 0 gives "VARCHAR" and 9 gives "BLOB".
        return index < 0 || index >= TYPE_CODES.length ? null : TYPE_CODES[index];
    }
}
