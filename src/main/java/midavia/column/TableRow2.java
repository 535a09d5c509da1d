/*
 * Holds base row state, extended by LongDataRow: a data position, record and temp status bytes,
 * new and original connection ids and signs, a values array, an origin flag and a timeout flag.
 * Change tracking hinges on tempCounter. It stays 0 until startTempTracking sets it to 1, after
 * which each setter that calls countChange adds one. isInTemp means tracking has started, and
 * isTempChanged means at least one change has been counted since. setTimedOut, setTempCounter,
 * markTimedOut and startTempTracking do not count.
 */
package midavia.column;

import java.io.Serializable;

import midavia.common.CommonUtils;

public class TableRow2 implements Serializable {
  private static final long serialVersionUID = -7953126079320785255L;
  private Long rowDataPos;
  private Byte recStatus;
  private Short conIdNew;        // connection Id of the last change
  private Short conIdOrig;      // original connection Id
  private Byte tempStatus;
  private Long signNanoNew;      // record sign in nanos
  private Long signNanoOrig;      // original record sign in nanos
  private Long rowTempPos;
  private Object[] values = null;     // column values
  private byte origin = 1;    // 0 marks a new row
  private boolean timedOut = false;
  private int tempCounter = 0;  // counts changes once tracking has started

//TableRow2
  public TableRow2() {
    this.rowDataPos = null;
    this.recStatus = null;
    this.conIdNew = null;
    this.conIdOrig = null;
    this.tempStatus = null;
    this.rowTempPos = null;
    this.signNanoOrig = null;
    this.signNanoNew = null;
    this.values = null;
    this.origin = 1;
    this.timedOut = false;
    this.tempCounter = 0;
  } // end of TableRow2()

//TableRow2
  public boolean isConIdSame() {
    return CommonUtils.equalsNullSafe(conIdNew, conIdOrig);
  }

//TableRow2
  public boolean isSignNanoSame() {
    return CommonUtils.equalsNullSafe(signNanoNew, signNanoOrig);
  }

//TableRow2
  public boolean isSameConnAndSign() {
    // True only when both the sign pair and the connection-id pair compare equal through
    // CommonUtils.equalsNullSafe.
    return isSignNanoSame() && isConIdSame();
  }

//TableRow2
  public String recStatusName() {
    // Maps record status bytes to short names, with two byte values per name; any other value
    // gives "?".
    if (recStatus == null) {
      return null;
    }
    byte status = recStatus;
    switch (status) {
      case 50:
      case 42:
        return "UPD";
      case 49:
      case 43:
        return "INS";
      case 57:
      case 98:
          return "BLK";
      case 48:
      case 45:
        return "DEL";
      default:
        return "?";
    }
  } // end of recStatusName()

//TableRow2
  public String tempStatusName() {
    // A temp status of 'u' is reported as "UBLK" when the record status is one of the values
    // recStatusName calls "BLK". Bytes other than 'i', 'u' and 'd' give "?".
    if (tempStatus == null) {
      return null;
    }
    byte status = tempStatus;
    if (status == 'i') {
      return "INS";
    } else if (status == 'u') {
      byte byteRecStatus = CommonUtils.toByteValue(recStatus);
      switch (byteRecStatus) {
        case 57:
        case 98:
            return "UBLK";
        default:
          return "UPD";
      }
    } else if (status == 'd') {
      return "DEL";
    } else {
      return "?";
    }
  } // end of tempStatusName()

//TableRow2
  protected String describeStatus() {
    // Each status byte is printed as a character followed by its name, and the optional parts are
    // appended only when set.
    String eStatusAll = "recStatus:" + (recStatus == null ? null : (String.valueOf((char)recStatus.byteValue()) + "(" + recStatusName() + ")"));
    if (tempStatus != null) {
      eStatusAll += (", tempStatus:" + String.valueOf((char)tempStatus.byteValue()) + "(" + tempStatusName() + ")");
    }
    if (rowTempPos != null) {
      eStatusAll += (", rowTempPos:" + rowTempPos);
    }
    if (origin == 0) {
      eStatusAll += (", rowOrigin:NEW");
    }
    if (isInTemp()) {
      eStatusAll += (", rowFromTemp:" + tempCounter);
    }
    if (timedOut) {
      eStatusAll += (", rowTimeOutForTemp:TRUE");
    }
    return eStatusAll;
  }

//TableRow2
  protected String describeConnAndSign() {
    boolean same;
    StringBuilder text = new StringBuilder();
    // When a pair matches, a single SAME entry is written; otherwise both the original and the new
    // value appear, with "-" for null.
    same = CommonUtils.equalsNullSafe(conIdOrig, conIdNew);
    text.append(", " + (same ? "conIdSAME" : "conIdORIG") + ":" + (conIdOrig == null ? "-" : conIdOrig.toString()));
    if (!same) {
      // conIdNew on the end
      text.append(", conIdNEW:" + (conIdNew == null ? "-" : conIdNew.toString()));
    }
    same = CommonUtils.equalsNullSafe(signNanoOrig, signNanoNew);
    text.append(", " + (same ? "signNanoSAME" : "signNanoORIG") + ":" + (signNanoOrig == null ? "-" : CommonUtils.formatNanos(signNanoOrig.longValue())));
    if (!same) {
      // signNanoNEW in nanos
      text.append(", signNanoNEW:" + (signNanoNew == null ? "-" : CommonUtils.formatNanos(signNanoNew.longValue())));
    }
    return text.toString();
  }

//TableRow2
  public TableRow2 copyTo(TableRow2 copy) {
    // Copies through the target's setters, which count changes on a tracked target; setTempCounter
    // comes last, so the copy ends with this row's counter. The values array is handed over by
    // reference, so both rows share it.
    copy.setRowDataPos(rowDataPos);
    copy.setRecStatus(recStatus);
    copy.setConIdNew(conIdNew);
    copy.setConIdOrig(conIdOrig);
    copy.setTempStatus(tempStatus);
    copy.setSignNanoNew(signNanoNew);
    copy.setSignNanoOrig(signNanoOrig);
    copy.setValues(values);
    copy.setRowTempPos(rowTempPos);
    copy.setOrigin(origin);
    copy.setTimedOut(timedOut);
    copy.setTempCounter(tempCounter);
    return copy;
  }

//TableRow2
  public void setRecStatus(Byte newByte) {
    recStatus = newByte;
    countChange();
  }

//TableRow2
  public void setConIdNew(Short newShort) {
    conIdNew = newShort;
    countChange();
  }

//TableRow2
  public void setTimedOut(boolean timedOut) {
    this.timedOut = timedOut;
  }

//TableRow2
  public void setValues(Object[] values) {
    this.values = values;
    countChange();
  }

//TableRow2
  public boolean setValue(int indexFrom0, Object newObject) {
    // Only the upper bound is checked; a negative index throws ArrayIndexOutOfBoundsException.
    if (indexFrom0 >= CommonUtils.lengthOf(values)) {
      return false;
    }
    values[indexFrom0] = newObject;
    countChange();
    return true;
  }

//TableRow2
  public Object getValue(int indexFrom0) {
    if (indexFrom0 >= CommonUtils.lengthOf(values)) {
      return null;
    }
    return values[indexFrom0];
  }

//TableRow2
  public void setRecStatus(byte b) {
    setRecStatus(Byte.valueOf(b));
  }

//TableRow2
  public void setTempStatus(Byte newByte) {
    tempStatus = newByte;
    countChange();
  }

//TableRow2
  public void setConIdOrig(Short newShort) {
    conIdOrig = newShort;
    countChange();
  }

//TableRow2
  public void setTempStatus(byte b) {
    setTempStatus(Byte.valueOf(b));
  }

//TableRow2
  public void setTempCounter(int tempCounter) {
    this.tempCounter = tempCounter;
  }

//TableRow2
  public void setOrigin(byte origin) {
    this.origin = origin;
    countChange();
  }

//TableRow2
  public void setRowDataPos(Long newLong) {
    this.rowDataPos = newLong;
    countChange();
  }

//TableRow2
  // the first sign also becomes the original sign
  public void setSignNanoNew(Long newLong) {
    // Later calls leave the original untouched, so after signs 5 then 7 isSignNanoSame stays false
    // until setSignNanoOrig is called.
    signNanoNew = newLong;
    if (signNanoOrig == null) {
      signNanoOrig = newLong;
    }
    countChange();
  }

//TableRow2
  public void setSignNanoOrig(Long signNanoOrig) {
    this.signNanoOrig = signNanoOrig;
    countChange();
  }

//TableRow2
  public void setRowTempPos(Long newLong) {
    this.rowTempPos = newLong;
    countChange();
  }

//TableRow2
  public Object[] getValues() {
    return values;
  }

//TableRow2
  protected boolean countChange() {
    // Returns whether this change was counted, which happens only while tracking. Example: after
    // startTempTracking the counter is 1, and one setter call makes it 2 and isTempChanged true.
    boolean counting = (tempCounter > 0);
    if (counting) {
      tempCounter++;
    }
    return counting;
  }

//TableRow2
  public boolean isTempChanged() {
    return (tempCounter > 1);
  }

//TableRow2
  public Byte getRecStatus() {
    return recStatus;
  }

//TableRow2
  public Short getConIdNew() {
    return conIdNew;
  }

//TableRow2
  public Short getConIdOrig() {
    return conIdOrig;
  }

//TableRow2
  public Byte getTempStatus() {
    return tempStatus;
  }

//TableRow2
  public Long getRowDataPos() {
    return rowDataPos;
  }

//TableRow2
  public void clearStatus() {
    // Each of the three setters counts, so a tracked row's counter rises by three.
    setConIdNew((Short)null);
    setTempStatus((Byte)null);
    setRowTempPos(null);
  }

//TableRow2
  public Long getSignNanoNew() {
    return signNanoNew;
  }

//TableRow2
  public Long getSignNanoOrig() {
    return signNanoOrig;
  }

//TableRow2
  public Long getRowTempPos() {
    return rowTempPos;
  }

//TableRow2
  @Override
  public String toString() {
    StringBuilder text = new StringBuilder();
    text.append("TableRow" + ", rowDataPos:" + rowDataPos);
    text.append(", " + describeStatus());
    text.append(CommonUtils.LINE_SEPARATOR);
    text.append(", values:" + CommonUtils.joinComma(values));
    String comments = describeConnAndSign();
    if (comments != null) {
      text.append(CommonUtils.LINE_SEPARATOR);
      text.append(comments);
    }
    text.append(CommonUtils.LINE_SEPARATOR);
    return text.toString();
  } // end of toString()

//TableRow2
  public boolean isNew() {
    return origin == 0;
  }

//TableRow2
  public void markNew() {
    origin = 0;
    countChange();
  }

//TableRow2
  public boolean isInTemp() {
    // True from startTempTracking on, even before any change is counted.
    return (tempCounter >= 1);
  }

//TableRow2
  public void startTempTracking() {
    // Resets the counter to 1 even if changes were already counted, so earlier changes no longer
    // show in isTempChanged.
    tempCounter = 1;
  }

//TableRow2
  public boolean isTimedOut() {
    return timedOut;
  }

//TableRow2
  public void markTimedOut() {
    timedOut = true;
  }
} // end of class
