package midavia.column;

import java.util.HashMap;
import java.util.Iterator;

import midavia.common.CommonUtils;

public class RowIndex extends TableTemp {

  private String mapName;
  /**
   * Starts at 0 and is only raised by nextSequence. Being a short, it wraps to a negative value
   * after 32767 calls.
   */
  private short sequence; // last assigned sequence (first is 1)

  public RowIndex(byte type, String mapName) {
    super(type);
    this.mapName = mapName;
    this.sequence = 0;
  }

  public short nextSequence() {
    return ++sequence;
  }

  // finds a row with the same values but another row position
  public IndexRow findRow(Long rowId, Object[] values) {
    // Zero or below is treated as an empty index. That covers both no sequence assigned yet and a
    // wrapped sequence.
    if (sequence <= 0) {
      return null;
    }
    HashMap mapRow = getRows();
    if (mapRow == null) {
      return null;
    }
    IndexRow row;
    Long rowKey;
    // Returns the first row whose data position equals rowId and whose values are equal. When
    // several rows match, HashMap iteration order decides which one comes back.
    for (Iterator itr = mapRow.keySet().iterator(); itr.hasNext();) {
      rowKey = (Long)itr.next();
      row = (IndexRow)mapRow.get(rowKey);
      if (CommonUtils.notEqualsNullSafe(row.getRowDataPos(), rowId)) {
        continue; // next row
      }
      if (!CommonUtils.arraysEqual(row.getValues(), values)) {
        continue; // next row
      }
      return row;
    } // end of rows
    return null; // not found
  } // end of findRow(rowId, values)

  public boolean addRow(IndexRow row) {
    if (row == null) {
      return false;
    }
    // The index position is the map key, so a row with a key already present replaces the earlier
    // row.
    Long keyRowIx = row.getRowIndexPos();
    if (keyRowIx == null) {
      return false;
    }
    HashMap mapRow = getRows();
    if (mapRow != null) {
      boolean but = CommonUtils.isFullLevel();
      try {
        // A failed position check rejects the row, unless its recStatus is one of the two values
        // recStatusName reports as DEL.
        row.checkPositions();
      } catch (RuntimeException ex) {
        // deleted rows are tolerated, anything else is rethrown
        byte status = CommonUtils.toByteValue(row.getRecStatus());
        if (status == 48 || status == 45) {
          if (but) {
            CommonUtils.printLine(CommonUtils.LINE_SEPARATOR + "!!! checkParentChildReferences:" + CommonUtils.LINE_SEPARATOR + row);
          }
        } else {
          throw ex;
        }
      }
      // Tracking starts only after the checks pass, so setter calls made on the row from here on
      // are counted for isTempChanged.
      row.startTempTracking();
      mapRow.put(keyRowIx, row);
      if (but) {
        CommonUtils.printLine(CommonUtils.LINE_SEPARATOR + "IndexTemp.put(RowSize:" + mapRow.size() + ")" +
          CommonUtils.LINE_SEPARATOR + CommonUtils.repeatChar(25, '-') +
          CommonUtils.LINE_SEPARATOR + row);
      }
      return true;
    } // end of rows != null
    return false;
  } // end of addRow(IndexRow)

  @Override
  public String describe() {
    HashMap mapRow = getRows();
    if (mapRow == null) {
      return null;
    }
    return "mapRow(" + mapName + "):" + CommonUtils.LINE_SEPARATOR + mapRow.toString();
  }
} // end of class
