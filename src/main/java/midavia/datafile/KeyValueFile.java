/*
 * Stores key/value rows with the four columns KeyMainGroup, KeySubGroup, Key and Value on top of
 * TableRandom. A lookup builds three parallel arrays (column names, "=" comparators, values) from
 * the three key parts and passes them to deleteRowsAndClose or updateRowsAndClose. The three
 * builders use the same inclusion rule, so the arrays line up index for index. The accessors read
 * and write columns 0 to 3 in the order readFileHeader creates them.
 */
package midavia.datafile;

import midavia.column.TableRow2;
import midavia.column.TableRowMetadata;
import midavia.common.CommonUtils;

public class KeyValueFile extends TableRandom {

    protected KeyValueFile(TableRowMetadata config) {
        super(config);
    }

    protected KeyValueFile(TableRowMetadata config, byte dmlAction, boolean keepOpen) {
        super(config, dmlAction, keepOpen);
    }

    /////Methods of Key File Class/////////////////////////////////////

    // With singleRow set, only the keys that are not null take part
    private String[] buildKeyColumnNames(String keyMainGroup, String keySubGroup, String key, boolean singleRow) {
        // E.g. singleRow with main "A", sub null, key "K" gives {KeyMainGroup, Key}; without
        // singleRow all three names are returned.
        short keyIndex = 0;
        // Counts the included parts first so the array is sized exactly; the index then advances
        // only past parts actually written.
        short columnCount = (short) (keyMainGroup == null && singleRow ? 0 : 1);
        if (keySubGroup != null || !singleRow) {
            columnCount++;
        }
        if (key != null || !singleRow) {
            columnCount++;
        }
        String[] keyNames = new String[columnCount];

        if (keyMainGroup != null || !singleRow) {
            keyNames[0] = "KeyMainGroup";
            keyIndex = 1;
        }
        if (keySubGroup != null || !singleRow) {
            keyNames[keyIndex] = "KeySubGroup";
            keyIndex++;
        }
        if (key != null || !singleRow) {
            keyNames[keyIndex] = "Key";
        }

        return keyNames;
    }

    /**
     * Same sizing and inclusion as buildKeyColumnNames, with "=" in every slot.
     */
    private String[] buildKeyComparators(String keyMainGroup, String keySubGroup, String key, boolean singleRow) {
        short keyIndex = 0;
        short rowCount = (short) (keyMainGroup == null && singleRow ? 0 : 1);
        if (keySubGroup != null || !singleRow) {
            rowCount++;
        }
        if (key != null || !singleRow) {
            rowCount++;
        }
        String[] comparators = new String[rowCount];

        if (keyMainGroup != null || !singleRow) {
            comparators[0] = "=";
            keyIndex = 1;
        }
        if (keySubGroup != null || !singleRow) {
            comparators[keyIndex] = "=";
            keyIndex++;
        }
        if (key != null || !singleRow) {
            comparators[keyIndex] = "=";
        }

        return comparators;
    }

    /**
     * Without singleRow, null key parts are kept as null values so they stay aligned with their
     * column names.
     */
    private String[] buildKeyValues(String keyMainGroup, String keySubGroup, String key, boolean singleRow) {
        short valueIndex = 0;
        short rowCount = (short) (keyMainGroup == null && singleRow ? 0 : 1);
        if (keySubGroup != null || !singleRow) {
            rowCount++;
        }
        if (key != null || !singleRow) {
            rowCount++;
        }
        String[] values = new String[rowCount];

        if (keyMainGroup != null || !singleRow) {
            values[0] = keyMainGroup;
            valueIndex = 1;
        }
        if (keySubGroup != null || !singleRow) {
            values[valueIndex] = keySubGroup;
            valueIndex++;
        }
        if (key != null || !singleRow) {
            values[valueIndex] = key;
        }

        return values;
    }

    /**
     * Deletes the rows matching the key filter and returns the count; the limit is maxLimit when
     * all three key parts are filtered, else defaultLimit.
     */
    protected int updateKeyRow(String keyMainGroup, String keySubGroup, String key, boolean singleRow) throws Exception {
        String[] keyNames = buildKeyColumnNames(keyMainGroup, keySubGroup, key, singleRow);
        String[] comparators = buildKeyComparators(keyMainGroup, keySubGroup, key, singleRow);
        String[] values = buildKeyValues(keyMainGroup, keySubGroup, key, singleRow);
        int deletedCount = deleteRowsAndClose(keyNames, comparators, values, CommonUtils.lengthOf(keyNames) == 3 ? maxLimit : defaultLimit);
        return deletedCount;
    }

    /**
     * Sets one column (newValueName) to newValue on every row matching the key filter, with the
     * same limit rule as updateKeyRow.
     */
    protected int updateKeyValue(String keyMainGroup, String keySubGroup, String key, boolean singleRow, String newValueName, Object newValue) throws Exception {
        String[] keyNames = buildKeyColumnNames(keyMainGroup, keySubGroup, key, singleRow);
        String[] comparators = buildKeyComparators(keyMainGroup, keySubGroup, key, singleRow);
        String[] values = buildKeyValues(keyMainGroup, keySubGroup, key, singleRow);
        String[] updateFields = new String[]{newValueName};
        Object[] updateValues = new Object[]{newValue};
        int updatedCount = updateRowsAndClose(keyNames, comparators, values, updateFields, updateValues, CommonUtils.lengthOf(keyNames) == 3 ? maxLimit : defaultLimit);
        return updatedCount;
    }

    protected void setKeyMainGroup(TableRow2 rowRecord, String value) {
        // Column indexes 0 to 3 follow the column order declared in readFileHeader.
        rowRecord.setValue(0, value);
    }

    protected void setKeySubGroup(TableRow2 rowRecord, String value) {
        rowRecord.setValue(1, value);
    }

    protected void setKey(TableRow2 rowRecord, String value) {
        rowRecord.setValue(2, value);
    }

    protected void setValue(TableRow2 rowRecord, String value) {
        rowRecord.setValue(3, value);
    }

    protected String getKeyMainGroup(TableRow2 rowRecord) {
        // Values are converted with CommonUtils.toText, so stored objects of any type come back as
        // text.
        Object value = rowRecord.getValue(0);
        String resultValue = CommonUtils.toText(value);
        return resultValue;
    }

    protected String getKeySubGroup(TableRow2 rowRecord) {
        Object value = rowRecord.getValue(1);
        String resultValue = CommonUtils.toText(value);
        return resultValue;
    }

    protected String getKey(TableRow2 rowRecord) {
        Object value = rowRecord.getValue(2);
        String resultValue = CommonUtils.toText(value);
        return resultValue;
    }

    protected String getValue(TableRow2 rowRecord) {
        Object value = rowRecord.getValue(3);
        String resultValue = CommonUtils.toText(value);
        return resultValue;
    }

    /**
     * Declares the four columns: KeyMainGroup and Key are NOT NULL, KeySubGroup and Value may be
     * null.
     */
    protected boolean readFileHeader() throws Exception {
        return createTable(new String[]{"KeyMainGroup VARCHAR(20) NOT NULL", "KeySubGroup VARCHAR(20)",
                "Key VARCHAR(50) NOT NULL", "Value VARCHAR(200)"}, true);
    }

}
