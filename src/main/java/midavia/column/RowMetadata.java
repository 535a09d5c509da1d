/*
 * Keeps an ordered list of ColumnMeta for one row and reads or writes their current and original
 * values by position or by name. Name lookups use columnsByName, an upper-cased index built on the
 * first getColumnByName call; addColumn and clear drop it so the next lookup rebuilds it from the
 * list. Values move in and out as Object arrays aligned with column order, and commitValues copies
 * each current value into the column's original value.
 */
package midavia.column;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import midavia.common.CommonUtils;
import midavia.dto.ColMetaDTO;

public class RowMetadata implements Serializable {
  private static final long serialVersionUID = 1059618131615924984L;
  private ArrayList columns; // of class ColumnMeta
  private LinkedHashMap columnsByName; // key is upper-case name and value is ColumnMeta

  public RowMetadata() {
    this.columns = new ArrayList();
    this.columnsByName = null;
  }

  /**
   * Wraps each ColMetaDTO in a ColumnMeta in list order; any element of another type fails the
   * cast with ClassCastException.
   */
  public RowMetadata(ArrayList dtoColumns) {
    this();
    ColMetaDTO dto = null;
    int cols = CommonUtils.sizeOf(dtoColumns);
    for (int c = 0; c < cols; c++) {
      dto = (ColMetaDTO)dtoColumns.get(c);
      addColumn(new ColumnMeta(dto));
    }
  }

  public void addColumn(ColumnMeta column) {
    columns.add(column);
    columnsByName = null; // rebuilt on next lookup by name
  }

  /**
   * Any exception, including an index outside the list, is turned into false.
   */
  public boolean setValue(int indexFrom0, Object value) {
    try {
      ((ColumnMeta)columns.get(indexFrom0)).setValue(value);
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  public boolean setValues(Object[] values) {
    return setValues(values, null);
  }

  /**
   * Without mapValues, column c takes values[c]; with it, the Short stored under key (short)c
   * names the source index. A column with no mapping, or with an index past the array, gets null,
   * so every column is overwritten. Example: mapValues {0→2} with three values sets column 0 to
   * values[2] and all others to null.
   */
  public boolean setValues(Object[] values, HashMap mapValues) {
    int columnCount = getColumnCount();
    if (columnCount <= 0) {
      return false;
    }
    int valueCount = (values == null ? 0 : values.length);
    ColumnMeta column = null;
    Object value = null;
    Short valueIx = null;
    for (int c = 0; c < columnCount; c++) {
      column = (ColumnMeta)columns.get(c);
      value = null;
      if (mapValues == null) {
        if (c < valueCount) {
          value = values[c];
        }
      } else {
        // The key is boxed as a Short, so entries stored under Integer keys never match.
        valueIx = (Short)mapValues.get((short)c); // Value index from 0
        if (valueIx != null && valueIx.shortValue() < valueCount) {
          value = values[valueIx.shortValue()]; //  value from valueIx
        }
      }
      column.setValue(value);
    } // next column
    return true;
  } // end of setValues(Object[], mapValues)

  public ColumnMeta getColumn(int indexFrom0) {
    try {
      return (ColumnMeta)columns.get(indexFrom0);
    } catch (Exception ex) {
      return null;
    }
  }

  public String getColumnName(int indexFrom0) {
    ColumnMeta column = getColumn(indexFrom0);
    if (column == null) {
      return null;
    }
    return column.getName();
  }

  public ColumnMeta getColumnByName(String colName) {
    if (colName == null) {
      return null;
    }
    // Names are upper-cased with CommonUtils.toUpperCaseEnglish, so lookup ignores case; when two
    // names collide, the later column wins.
    if (columnsByName == null) {
      columnsByName = new LinkedHashMap();
      int columnCount = getColumnCount();
      // The empty map stays cached, so later lookups return null until addColumn or clear resets
      // it.
      if (columnCount <= 0) {
        return null;
      }
      ColumnMeta column = null;
      String colKey = null;
      for (int c = 0; c < columnCount; c++) {
        column = (ColumnMeta)columns.get(c);
        colKey = CommonUtils.toUpperCaseEnglish(column.getName());
        columnsByName.put(colKey, column);
      }
    } // end of columnsByName == null
    return (ColumnMeta)columnsByName.get(CommonUtils.toUpperCaseEnglish(colName));
  } // end of getColumnByName(colName)

  /**
   * Only LOB columns count; with hasValueOnly, the column must also hold a value that
   * CommonUtils.isNotEmptyOrNull accepts.
   */
  public boolean hasFlaggedColumn(boolean hasValueOnly) {
    int columnCount = getColumnCount();
    ColumnMeta column = null;
    for (int c = 0; c < columnCount; c++) {
      column = (ColumnMeta)columns.get(c);
      if (column.isLobType()) {
        if (!hasValueOnly) {
          return true;
        } else if (CommonUtils.isNotEmptyOrNull(column.getValue())) {
          return true;
        }
      }
    }
    return false;
  } // end of hasFlaggedColumn()

  /**
   * Runs a linear, case-insensitive scan that returns the first matching position or -1 and does
   * not use the name cache.
   */
  public int indexOfColumn(String colName) {
    if (colName != null) {
      int columnCount = getColumnCount();
      String eColName = null;
      for (int c = 0; c < columnCount; c++) {
        eColName = getColumnName(c);
        if (CommonUtils.equalsIgnoreCaseNullSafe(colName, eColName)) {
          return c;
        }
      }
    }
    return -1;
  } // end of indexOfColumn(colName)

  public Object getValue(int indexFrom0) {
    ColumnMeta column = getColumn(indexFrom0);
    if (column == null) {
      return null;
    }
    return column.getValue();
  }

  public Object getOldValue(int indexFrom0) {
    ColumnMeta column = getColumn(indexFrom0);
    if (column == null) {
      return null;
    }
    return column.getOriginalValue();
  }

  public ArrayList getColumns() { // ArrayList<ColumnMeta>
    return columns;
  }

  /**
   * Returns the toDto result of each column in order, not plain names, and returns null when there
   * are no columns.
   */
  public ArrayList getColumnNames() {
    int columnCount = getColumnCount();
    if (columnCount == 0) {
      return null;
    }
    ArrayList colDtos = new ArrayList();
    for (int c = 0; c < columnCount; c++) {
      colDtos.add(getColumn(c).toDto());
    }
    return colDtos;
  }

  public int getColumnCount() {
    return (columns == null ? 0 : columns.size());
  }

  public boolean clear() {
    if (columns == null) {
      return false;
    }
    columns.clear();
    columnsByName = null;
    return true;
  }

  public Object[] getValues() {
    int columnCount = getColumnCount();
    Object[] values = new Object[columnCount];
    for (int c = 0; c < columnCount; c++) {
      values[c] = getValue(c);
    }
    return values;
  }

  public Object[] getOldValues() {
    int columnCount = getColumnCount();
    Object[] values = new Object[columnCount];
    for (int c = 0; c < columnCount; c++) {
      values[c] = getOldValue(c);
    }
    return values;
  }

  public Object[] commitValues() { // current values become the original values
    int columnCount = getColumnCount();
    if (columnCount <= 0) {
      return null;
    }
    Object[] values = new Object[columnCount];
    for (int c = 0; c < columnCount; c++) {
      ColumnMeta column = (ColumnMeta)columns.get(c);
      Object value = column.getValue();
      column.setOriginalValue(value);
      values[c] = value;
    }
    return values;
  } // end of commitValues()

  @Override
  public String toString() {
    return "RowMetadata, listColumn:" + columns;
  }

  /**
   * Collects the positions of LOB columns whose current value differs from the original, joined
   * with CommonUtils.concatComma. Returns null when none differ; non-LOB columns are never
   * reported.
   */
  public String getChangedColumnIndexes() {
    String changeIndexes = null;
    int columnCount = getColumnCount();
    ColumnMeta column = null;
    for (int c = 0; c < columnCount; c++) {
      column = (ColumnMeta)columns.get(c);
      if (column.isLobType()
        && CommonUtils.notEqualsNullSafe(column.getValue(), column.getOriginalValue())) {
        changeIndexes = CommonUtils.concatComma(changeIndexes, Integer.toString(c));
      }
    }
    return changeIndexes;
  } // end of getChangedColumnIndexes()

  /**
   * Sets every current value to null but leaves the original values, so a later
   * getChangedColumnIndexes reports each LOB column that had a non-null original.
   */
  public boolean clearValues() {
    int columnCount = getColumnCount();
    if (columnCount <= 0) {
      return false;
    }
    ColumnMeta column = null;
    for (int c = 0; c < columnCount; c++) {
      column = (ColumnMeta)columns.get(c);
      column.setValue((Object)null); // to null
    }
    return true;
  }
} // end of class
