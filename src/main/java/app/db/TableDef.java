/*
 * Holds a table layout definition parsed from a raw text. The constructor reads each named setting
 * with extractParam and each numbered "column" section into a ColumnStyle. Every setting stays a
 * string with a getter and setter; a few boolean accessors interpret flag values, and
 * getColumnById builds a lazy id index over the column list. Setters change only their field and
 * never re-parse or rewrite source; setColumns also drops the index.
 */
package app.db;

import java.util.ArrayList;
import java.util.HashMap;

import static midavia.rfnutil.GeneralUtil.betweenTagsFirst;
import static midavia.rfnutil.GeneralUtil.extractParam;
import static midavia.rfnutil.GeneralUtil.isBlank;
import static midavia.rfnutil.GeneralUtil.isFalseValue;
import static midavia.rfnutil.GeneralUtil.isYesValue;
import static midavia.rfnutil.GeneralUtil.sizeOf;
import static midavia.rfnutil.GeneralUtil.toIntOr;

public class TableDef {

    /**
     * Kept exactly as passed, even when blank, and never updated by the setters, so it can
     * disagree with the fields after any setter call.
     */
    private String source; // raw definition text

    private String command;
    private String tableName;
    private String formName;
    private String initEditMode;
    private String initQueryWhereClause;
    private String initExpressionsOnAdd;
    private String valueExpression;
    private String maxRow;
    private String showColumnsHeader;
    private String rowScrollVertical;
    private String showRowOrder;
    private String hideColumnNames;
    private String sumColumnNames;
    private String rowSelectedName;
    private String columnsFromLocale;
    private String rowHorizontalWrapSize;
    private String rowHeaderBgColor;
    private String rowOddBgColor;
    private String rowEvenBgColor;
    private String tableBorder;
    private String tableCellpadding;
    private String tableCellspacing;
    private String refTableRowCount;
    private String refTableColumnCount;
    private String refCellRowSelectedIndex;
    private String refCellColumnSelectedIndex;
    private String refTableCellView;
    private String refTableRowSelectedView;

    public void setCommand(String v) {
        command = v;
    }

    /**
     * A blank input returns early, leaving every setting and the column list null; getColumns then
     * returns null and getColumnById returns null.
     */
    public TableDef(String s) {
        source = s;

        if (isBlank(s)) {
            return;
        }

        tableName = extractParam(s, "tableName");
        formName = extractParam(s, "formName");
        command = extractParam(s, "command");
        initEditMode = extractParam(s, "initEditMode");
        initQueryWhereClause = extractParam(s, "initQueryWhereClause");
        initExpressionsOnAdd = extractParam(s, "initExpressionsOnAdd");
        valueExpression = extractParam(s, "valueExpression");
        maxRow = extractParam(s, "maxRow");
        showColumnsHeader = extractParam(s, "showColumnsHeader");
        rowScrollVertical = extractParam(s, "rowScrollVertical");
        showRowOrder = extractParam(s, "showRowOrder");
        hideColumnNames = extractParam(s, "hideColumnNames");
        sumColumnNames = extractParam(s, "sumColumnNames");
        rowSelectedName = extractParam(s, "rowSelectedName");
        columnsFromLocale = extractParam(s, "columnsFromLocale");
        rowHorizontalWrapSize = extractParam(s, "rowHorizontalWrapSize");
        rowHeaderBgColor = extractParam(s, "rowHeaderBgColor");
        rowOddBgColor = extractParam(s, "rowOddBgColor");
        rowEvenBgColor = extractParam(s, "rowEvenBgColor");
        tableBorder = extractParam(s, "tableBorder");
        tableCellpadding = extractParam(s, "tableCellpadding");
        tableCellspacing = extractParam(s, "tableCellspacing");
        refTableRowCount = extractParam(s, "refTableRowCount");
        refTableColumnCount = extractParam(s, "refTableColumnCount");
        refCellRowSelectedIndex = extractParam(s, "refCellRowSelectedIndex");
        refCellColumnSelectedIndex = extractParam(s, "refCellColumnSelectedIndex");
        refTableCellView = extractParam(s, "refTableCellView");
        refTableRowSelectedView = extractParam(s, "refTableRowSelectedView");

        // Going through setColumns rather than assigning the field also clears columnsById, so the
        // index can never hold columns from an older list.
        setColumns(parseColumns(s));

    }
    // collects the numbered column tags until the first missing one
    private ArrayList<ColumnStyle> parseColumns(String s) {

        // Stays null when the source has no first column section, so callers receive null rather
        // than an empty list.
        ArrayList<ColumnStyle> list = null;

        // The index starts at 1 and rises until betweenTagsFirst returns null; the Short.MAX_VALUE
        // bound stops the loop after at most 32766 sections.
        for (int i1 = 1; i1 < Short.MAX_VALUE; i1++) {

            String s0 = betweenTagsFirst(s, "column", i1);

            if (s0 == null) {
                break;
            } else {

                ColumnStyle obj = new ColumnStyle(s0);

                if (list == null) {list = new ArrayList<ColumnStyle>();}

                list.add(obj);

            }

        }

        return list;

    }

    public String  getTableBorder() { return tableBorder; }

    public void setTableName(String v)
    {
        tableName = v;
    }

    public String  getTableCellpadding() { return tableCellpadding; }

    public void setValueExpression(String v)
    {
        valueExpression = v;
    }

    public String  getTableCellspacing() { return tableCellspacing; }

    public String getTableName()
    {
        return tableName;
    }

    public String getValueExpression()
    {
        return valueExpression;
    }

    /**
     * Opt-in flag: true only when isYesValue accepts the text.
     */
    public boolean isColumnsFromLocale() {
        return isYesValue(columnsFromLocale);
    }

    /**
     * The next two use the opposite test: they are true unless isFalseValue accepts the text.
     * isRowOrderShown, like isColumnsFromLocale, needs a yes value.
     */
    public boolean isRowScrollVertical() {
        return !isFalseValue(rowScrollVertical);
    }
    public boolean isColumnsHeaderShown() {
        return !isFalseValue(showColumnsHeader);
    }
    public boolean isRowOrderShown() {
        return isYesValue(showRowOrder);
    }

    // columnById map storage
    private HashMap<Integer, ColumnStyle> columnsById;

    /**
     * The key for each column is its getSpec text converted by toIntOr, with the zero-based
     * position i as the fallback value. When two columns yield the same key, the later put
     * overwrites the earlier, so that id returns the last column.
     */
    public ColumnStyle getColumnById(int id) {

        if (columnsById == null) {

            final int len = sizeOf(columns);

            // With no columns, the index is never created and null is returned, so each call
            // rechecks columns.
            if (len == 0) {
                return null;
            }

            for (int i = 0; i < len; i++) {

                ColumnStyle columnStyle = columns.get(i);
                int id0 = toIntOr(columnStyle.getSpec(), i);

                if (columnsById == null) {columnsById = new HashMap<Integer, ColumnStyle>();}

                columnsById.put(id0, columnStyle);

            }

        }

        // Once built, the index is reused; changes made to the list returned by getColumns are not
        // seen until setColumns runs again.
        return columnsById.get(id);

    }

    public void setColumnsFromLocale(String v) {
        columnsFromLocale = v;
    }
    public String getColumnsFromLocale() {
        return columnsFromLocale;
    }
    /**
     * Dropping columnsById forces the next getColumnById to rebuild its keys from the new list.
     */
    public void setColumns(ArrayList<ColumnStyle> v) {
        columns = v;
        columnsById = null;
    }

    /**
     * True as soon as one column reports hasExpression; a null or empty column list gives false.
     */
    public boolean hasAnyColumnFlag() {

        final int len = sizeOf(columns);

        if (len == 0) {
            return false;
        }

        for (int i = 0; i < len; i++) {
            if (columns.get(i).hasExpression()) {
                return true;
            }
        }

        return false;

    }

    public String getSource() {
        return source;
    }

    public ArrayList<ColumnStyle> getColumns() {
        return columns;
    }

    /**
     * Null when the source was blank or had no column sections; replaced only through setColumns.
     */
    private ArrayList<ColumnStyle> columns;

    public void setFormName(String v) {
        formName = v;
    }

    public void setHideColumnNames(String v) {
        hideColumnNames = v;
    }

    public void setInitEditMode(String v) {
        initEditMode = v;
    }
    public void setInitExpressionsOnAdd(String v) {
        initExpressionsOnAdd = v;
    }
    public void setInitQueryWhereClause(String v) {
        initQueryWhereClause = v;
    }

    public void setMaxRow(String v) {
        maxRow = v;
    }

    public void setRefCellColumnSelectedIndex(String v) {
        refCellColumnSelectedIndex = v;
    }
    public void setRefCellRowSelectedIndex(String v) {
        refCellRowSelectedIndex = v;
    }
    public void setRefTableCellView(String v) {
        refTableCellView = v;
    }
    public void setRefTableColumnCount(String v) {
        refTableColumnCount = v;
    }
    public void setRefTableRowCount(String v) {
        refTableRowCount = v;
    }
    public void setRefTableRowSelectedView(String v) {
        refTableRowSelectedView = v;
    }

    public void setRowEvenBgColor(String v) {
        rowEvenBgColor = v;
    }
    public void setRowHeaderBgColor(String v) {
        rowHeaderBgColor = v;
    }
    public void setRowHorizontalWrapSize(String v) {
        rowHorizontalWrapSize = v;
    }
    public void setRowOddBgColor(String v) {
        rowOddBgColor = v;
    }
    public void setRowScrollVertical(String v) {
        rowScrollVertical = v;
    }
    public void setRowSelectedName(String v) {
        rowSelectedName = v;
    }

    public void setShowColumnsHeader(String v) {
        showColumnsHeader = v;
    }
    public void setShowRowOrder(String v) {
        showRowOrder = v;
    }
    public void setSumColumnNames(String v) {
        sumColumnNames = v;
    }

    public String getCommand() {
        return command;
    }
    public String getFormName() {
        return formName;
    }
    public String getHideColumnNames() {
        return hideColumnNames;
    }
    public String getInitEditMode() {
        return initEditMode;
    }
    public String getInitExpressionsOnAdd() {
        return initExpressionsOnAdd;
    }
    public String getInitQueryWhereClause() {
        return initQueryWhereClause;
    }
    public String getMaxRow() {
        return maxRow;
    }
    public void setTableBorder(String s) { tableBorder = s; }

    public void setTableCellpadding(String s) { tableCellpadding = s; }

    public void setTableCellspacing(String s) { tableCellspacing = s; }

    public String getRefCellColumnSelectedIndex() {
        return refCellColumnSelectedIndex;
    }
    public String getRefCellRowSelectedIndex() {
        return refCellRowSelectedIndex;
    }
    public String getRefTableCellView() {
        return refTableCellView;
    }
    public String getRefTableColumnCount() {
        return refTableColumnCount;
    }
    public String getRefTableRowCount() {
        return refTableRowCount;
    }
    public String getRefTableRowSelectedView() {
        return refTableRowSelectedView;
    }

    public String getRowEvenBgColor() {
        return rowEvenBgColor;
    }
    public String getRowHeaderBgColor() {
        return rowHeaderBgColor;
    }
    public String getRowHorizontalWrapSize() {
        return rowHorizontalWrapSize;
    }
    public String getRowOddBgColor() {
        return rowOddBgColor;
    }
    public String getRowScrollVertical() {
        return rowScrollVertical;
    }
    public String getRowSelectedName() {
        return rowSelectedName;
    }
    public String getShowColumnsHeader() {
        return showColumnsHeader;
    }
    public String getShowRowOrder() {
        return showRowOrder;
    }
    public String getSumColumnNames() {
        return sumColumnNames;
    }

}
