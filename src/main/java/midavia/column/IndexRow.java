package midavia.column;

import midavia.common.CommonUtils;

/** Index dosyasindaki bir satir: anahtar degerleri ve agac pozisyonlari.
 **/
public class IndexRow extends TableRow2 {
  private static final long serialVersionUID = 1840364079899681338L;
  
  /**
   * Positions in the index file: this row's own position, its parent, and the links to smaller and
   * greater-or-equal keys. null means not set.
   */
  private Long rowIndexPos     = null;
  private Long rowParentPos    = null;
  private Long rowLess         = null;
  private Long rowGreaterEqual = null;
  /**
   * -1 until set. Unlike the position setters, setRowColor does not call countChange.
   */
  private byte rowColor        = (byte) -1; 

  public Long getRowIndexPos() {
    return rowIndexPos;
  }

  /**@param rowPos0 row pos 0-rowDataPos 1-rowParentPos, 2-rowLess, 3-rowGreaterEqual
   * @return Long*/
  public Long getRowPos(int rowPos0){
    // Slot 0 is the inherited rowDataPos, not rowIndexPos. Any slot outside 0..3 gives null.
    if (rowPos0 == 0){
      return getRowDataPos();
    } else if (rowPos0 == 1){
      return getRowParentPos();
    } else if (rowPos0 == 2){
      return getRowLess();
    } else if (rowPos0 == 3){
      return getRowGreaterEqual();
    } else{
      return null;
    }
  }

  /**@param rowColor0 byte satir rengi*/
  public void setRowColor(byte rowColor0) {
    this.rowColor = rowColor0;
  }

  /**@param rowPos0 row pos 0-rowDataPos 1-rowParentPos, 2-rowLess, 3-rowGreaterEqual
   * @param posValue0 veri seti*/
  public void setRowPos(int rowPos0, Long posValue0){
    // A slot outside 0..3 is ignored without error.
    if (rowPos0 == 0){
      setRowDataPos(posValue0);
    } else if (rowPos0 == 1){
      setRowParentPos(posValue0);
    } else if (rowPos0 == 2){
      setRowLess(posValue0);
    } else if (rowPos0 == 3){
      setRowGreaterEqual(posValue0);
    }
  }

  /**@param rowIndexPos0 long set edilecek*/
  public void setRowIndexPos(Long rowIndexPos0) {
    this.rowIndexPos = rowIndexPos0;
    countChange();
  }

  /**@param rowPos Long kontrol edilecek pozisyon
   * @param fieldName String mesaj vermek icin
   * Ayni pozisyon birden fazla alanda varsa hata verir.*/
  public void checkRowPos(Long rowPos, String fieldName){
    // The value passed in normally comes from one of this row's own fields, which already counts
    // once. So 2 means it appears in a second field too, for example rowLess and rowGreaterEqual
    // both 500.
    if (countMatchingPos(rowPos) >= 2){
      throw new RuntimeException("IdxF." + fieldName + " is wrong!, indexRow:"
        + CommonUtils.LINE_SEPARATOR + this);
    }
  }

  /**@param row0 IndexRow kaynak*/
  public void copyFrom(IndexRow row0){
    // Copies rowDataPos, parent, less and greater-equal only. rowIndexPos, colour and key values
    // stay as they were.
    for (int i = 0; i < 4; i ++){
      setRowPos(i, row0.getRowPos(i));
    }
  }    

  /**@return Long*/
  public Long getRowParentPos() {
    return rowParentPos;
  }

  /**@param rowParentPos0 long set edilecek */
  public void setRowParentPos(Long rowParentPos0) {
    this.rowParentPos = rowParentPos0;
    countChange();
  }

  /**@param previousRow0 IndexRow  - Kaynak
   * @return boolean, previousRow0.rowIndexPos degeri eger rowLess neyse bu satira ona denk gelir.*/
  public boolean isRowLessMatch(IndexRow previousRow0){
    // True when this row's smaller-key link points at previousRow0's own position.
    if (rowLess == null){
      return false;
    }
    if (previousRow0 == null){
      return false;
    }
    return CommonUtils.equalsNullSafe(rowLess, previousRow0.getRowIndexPos());
  }  

  /**@return Long*/
  public Long getRowLess() {
    return rowLess;
  }

  /**@param rowLess0 long set edilecek*/
  public void setRowLess(Long rowLess0) {
    this.rowLess = rowLess0;
    countChange();
  }

  /**@param nextRow0 IndexRow  - Kaynak
   * @return boolean, nextRow0.rowIndexPos degeri eger rowGreaterEqual neyse bu satira ona denk gelir.*/
  public boolean isRowGreaterEqualMatch(IndexRow nextRow0){
    if (rowGreaterEqual == null){
      return false;
    }
    if (nextRow0 == null){
      return false;
    }
    return CommonUtils.equalsNullSafe(rowGreaterEqual, nextRow0.getRowIndexPos());
  }    

  /**@return Long*/
  public Long getRowGreaterEqual() {
    return rowGreaterEqual;
  }

  /**@param rowGreaterEqual0 long set edilecek*/
  public void setRowGreaterEqual(Long rowGreaterEqual0) {
    this.rowGreaterEqual = rowGreaterEqual0;
    countChange();
  }

  /**@param ixRowP0 IndexRow ile karsilastirilacak
   * @return boolean values degerleri aynı ise true*/
  public boolean hasSameKeyValues(IndexRow ixRowP0){
    if (ixRowP0 == null){
      return false;
    }
    Object[] thisList0 = getValues();
    Object[] compareList = ixRowP0.getValues();
    if (thisList0 == null && compareList == null){
      return true;
    } else if (thisList0 == null || compareList == null){
      return false;
    }
    // Only the first thisList0.length values are compared. ixRowP0 must have at least that many
    // values, and any extra values it has are ignored.
    for (int i = 0; i < thisList0.length; i++){
      Object colValue1 = thisList0[i];
      Object colValue2 = compareList[i];
      if (CommonUtils.notEqualsNullSafe(colValue1, colValue2)){
        return false;
      }
    }
    return true;
  }  

  /**@return byte*/
  public byte getRowColor() {
    return rowColor;
  }

  /**@param tblRow2Dst0 hedef satir
   */
  protected IndexRow copyInto(IndexRow tblRow2Dst0){
    // rowColor is not copied here, so copy() leaves the new row's colour at -1.
    tblRow2Dst0.setRowIndexPos(rowIndexPos);
    tblRow2Dst0.setRowParentPos(rowParentPos);
    tblRow2Dst0.setRowLess(rowLess);
    tblRow2Dst0.setRowGreaterEqual(rowGreaterEqual);
    super.copyTo(tblRow2Dst0);
    return tblRow2Dst0;
  }

  /**@param rPos0 aranacak pozisyon
   * @return short bu pozisyona esit alan sayisi*/
  public short countMatchingPos(Long rPos0){
    // Counts rowIndexPos, parent, less and greater-equal. rowDataPos is not included. A null
    // position counts as 0.
    short retVal = 0;
    if (rPos0 == null){
      return retVal;
    }
    long rPosValue = rPos0.longValue();
    if (rowParentPos != null && rowParentPos.longValue() == rPosValue) {
      retVal ++;
    }
    if (rowIndexPos != null && rowIndexPos.longValue() == rPosValue) {
      retVal ++;
    }
    if (rowLess != null && rowLess.longValue() == rPosValue) {
      retVal ++;
    }
    if (rowGreaterEqual != null && rowGreaterEqual.longValue() == rPosValue) {
      retVal ++;
    }
    return retVal;
  }  

  public void checkPositions(){
    checkRowPos(rowIndexPos, "rowIndexPos");
    checkRowPos(rowParentPos, "rowParentPos");
    checkRowPos(rowLess, "rowLess");
    checkRowPos(rowGreaterEqual, "rowGreateEqual");
  }  

  public IndexRow copy(){
    return copyInto(new IndexRow());
  }

  /**@return String*/
  public String getValuesString(){
    Object[] objList = getValues();
    if (objList == null){
      return null;
    }
    short listLen = (short) objList.length;
    // Assumes at least one value; an empty array throws here.
    String joined = CommonUtils.toText(objList[0]);
    for (int i = 1; i < listLen; i++) {
      Object loopObj = objList[i];
      joined += "," + CommonUtils.toText(loopObj);
    }
    return joined;
  }
  
  /**@return java.lang.String*/
  @Override
  public String toString(){
    StringBuilder sb = new StringBuilder();
    sb.append("IndexRow");
    sb.append(", values:" + getValuesString());
    sb.append(", rowIndexPos:" + rowIndexPos);
    sb.append(", " + describeStatus());
    sb.append(CommonUtils.LINE_SEPARATOR);
    sb.append(", rowDataPos:" + getRowDataPos());
    sb.append(", rowParentPos:" + rowParentPos);
    sb.append(", rowLess:" + rowLess);
    sb.append(", rowGreateEqual:" + rowGreaterEqual);
    String connAndSignTxt = describeConnAndSign();
    if (connAndSignTxt != null){
      sb.append(CommonUtils.LINE_SEPARATOR).append(connAndSignTxt);
    }
    sb.append(CommonUtils.LINE_SEPARATOR);
    return sb.toString();
  }
}
