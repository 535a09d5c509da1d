/*
 * Collects the rows touched by one pending DML operation, keyed by each row's data position,
 * together with the operation code. addRow starts temp tracking on a row before storing it, and a
 * row with a position already present replaces the earlier entry. clearOperation resets the code
 * but keeps the collected rows.
 */
package midavia.column;

import java.util.HashMap;
import java.util.LinkedHashMap;

import midavia.common.CommonUtils;

public class TableTemp {
    /**
     * HashMap<Long,TableRow2>
     */
    private HashMap rows;

    /**
     * Zero means no operation, and toString prints any other value as a character.
     */
    private byte dmlOperation;

    public TableTemp(byte dmlOperation) {
        this.rows = new LinkedHashMap();
        this.dmlOperation = dmlOperation;
    }

    public TableRow2 getRow(Long rowDataPos) {
        if ((rowDataPos == null) || (this.rows == null)) {
            return null;
        }

        TableRow2 tableRow = (TableRow2) this.rows.get(rowDataPos);

        return tableRow;
    }

    /**
     * Returns false and stores nothing for a null row or for a row with no data position; temp
     * tracking starts only for rows that are actually stored.
     */
    public boolean addRow(TableRow2 tableRow) {
        if ((tableRow == null) || (this.rows == null)) {
            return false;
        }

        Long rowDataPos = tableRow.getRowDataPos();
        if ((rowDataPos == null)) {
            return false;
        }
        tableRow.startTempTracking();
        this.rows.put(rowDataPos, tableRow);

        // The dump, including the new map size, is built only at full logging level.
        if (CommonUtils.isFullLevel()) {
            StringBuilder msg;
            msg = new StringBuilder();
            msg.append(CommonUtils.LINE_SEPARATOR + "TableTemp.put(RowSize:" + this.rows.size() + ")");
            msg.append(CommonUtils.LINE_SEPARATOR + CommonUtils.repeatChar(25, '-'));
            msg.append(CommonUtils.LINE_SEPARATOR + tableRow);
            CommonUtils.printLine(msg.toString());
        }
        return true;
    }

    public String describe() {
        if (rows == null) {
            return null;
        }
        return "mapRow:" + CommonUtils.LINE_SEPARATOR + rows.toString();
    }

    public boolean hasOperation() {
        return this.dmlOperation != 0;
    }

    public boolean isInsert() {
        // 'i'
        return this.dmlOperation == 105;
    }

    public boolean isDelete() {
        // 'd'
        return this.dmlOperation == 100;
    }

    public byte getDmlOperation() {
        return dmlOperation;
    }

    public HashMap getRows() {
        return rows;
    }

    /**
     * Only the code is reset, so hasOperation becomes false while getRows still returns the
     * collected rows.
     */
    public void clearOperation() {
        this.dmlOperation = 0;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("dmlOperation:" + ((dmlOperation == 0) ? "-" : String.valueOf((char) dmlOperation)) + CommonUtils.LINE_SEPARATOR);
        stringBuilder.append(", mapRow:" + ((rows == null) ? null : rows.toString()));
        return stringBuilder.toString();
    }

}
