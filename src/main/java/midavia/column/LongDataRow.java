/*
 * Extends the TableRow2 row with a status byte, a store size, a cover size, an arbitrary data
 * object and the ColumnMeta it belongs to. Every added setter goes through the inherited
 * countChange, so edits made after startTempTracking raise the change counter that isTempChanged
 * reads.
 */
package midavia.column;

import midavia.common.CommonUtils;

public class LongDataRow extends TableRow2 {
  private static final long serialVersionUID = 761699039380020965L;
  private byte status;
  private Long dataStoreSize;
  private Integer dataCoverSize;
  private Object data;
  private ColumnMeta column;

  /**
   * Status starts at 0 and every other added field starts at null; the inherited fields come from
   * the TableRow2 constructor.
   */
  public LongDataRow() {
    this.status = 0;
    this.dataStoreSize = null;
    this.dataCoverSize = null;
    this.data = null;
    this.column = null;
  }

  public byte getStatus() {
    return status;
  }

  public void setStatus(byte status) {
    this.status = status;
    countChange();
  }

  public void setDataCoverSize(Integer dataCoverSize) {
    this.dataCoverSize = dataCoverSize;
    countChange();
  }

  public void setDataStoreSize(Long dataStoreSize) {
    this.dataStoreSize = dataStoreSize;
    countChange();
  }

  public void setData(Object data) {
    this.data = data;
    countChange();
  }

  public void setColumn(ColumnMeta column) {
    this.column = column;
    countChange();
  }

  public Long getDataStoreSize() {
    return dataStoreSize;
  }

  public Integer getDataCoverSize() {
    return dataCoverSize;
  }

  public Object getData() {
    return data;
  }

  public ColumnMeta getColumn() {
    return column;
  }

  @Override
  public String toString() {
    StringBuilder text = new StringBuilder();
    ColumnMeta column = getColumn();
    text.append("LongDataRow" + (column == null ? "" : ("(" + column.getName() + ")")));
    text.append(", rowDataPos:" + getRowDataPos());
    text.append(", " + describeStatus());
    text.append(CommonUtils.LINE_SEPARATOR);
    text.append(", data:" + CommonUtils.toText(data));
    text.append(", dataStoreSize:" + dataStoreSize);
    if (dataCoverSize != null) {
      text.append(", dataCoverSize:" + dataCoverSize);
    }
    String eMore = describeConnAndSign();
    if (eMore != null) {
      text.append(CommonUtils.LINE_SEPARATOR);
      text.append(eMore);
    }
    text.append(CommonUtils.LINE_SEPARATOR);
    return text.toString();
  } // end of toString()
} // end of class
