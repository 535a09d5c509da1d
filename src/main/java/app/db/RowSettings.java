/*
 * Holds one row's height in mm and an export string, along with the map key names for these
 * values. RowExporter reads a row's height from a tag map entry named rowHeight, the same string
 * as ROW_HEIGHT_KEY.
 */
package app.db;

public class RowSettings {

    public static final String ROW_HEIGHT_KEY = "rowHeight";
    public static final String ROW_EXPORT_KEY = "rowExport";

    private double rowHeightMm;
    private String rowExport;

    public RowSettings(double rowHeightMm, String rowExport) {
        this.rowHeightMm = rowHeightMm;
        this.rowExport = rowExport;
    }

    public String getRowExport() {
        return rowExport;
    }

    public void setRowHeightMm(double rowHeightMm) {
        this.rowHeightMm = rowHeightMm;
    }

    public void setRowExport(String rowExport) {
        this.rowExport = rowExport;
    }

    public double getRowHeightMm() {
        return rowHeightMm;
    }

    @Override
    public String toString() {
        String str =  "RowHeightMm:" + rowHeightMm;
        // The export part is added only when it is set, otherwise the text is e.g. RowHeightMm:8.0
        // alone.
        if (rowExport != null) {
            str += ", RowExport:" + rowExport;
        }
        return str;
    }
}
