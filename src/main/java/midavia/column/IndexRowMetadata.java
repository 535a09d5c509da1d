/*
 * Describes one index of a table: its name, field list, uniqueness, info header size and file
 * version, plus the byte size of one index record derived from its columns. The owning
 * TableRowMetadata is the only link to the database: getDbInfo goes through owner.getDataFile(),
 * and both isFixedWidth and getRecordSize depend on that DbMetadata's type. Column names, values
 * and sizes come from the inherited RowMetadata accessors, so the columns must be loaded before
 * getRecordSize is called.
 */
package midavia.column;

import java.util.ArrayList;

import midavia.common.CommonConstants;
import midavia.common.CommonUtils;

/**Bir indexin metadata bilgisini tutar.
*/
public class IndexRowMetadata extends RowMetadata {
  private static final long serialVersionUID = -7808592776502997308L;

  /**
   * May be null. In that case getDbInfo returns null, isFixedWidth is false and records use the
   * 65-byte header.
   */
  private TableRowMetadata owner;
  private String indexName;  //Index adi
  private String fieldList;
  /**
   * Null until getRecordSize first succeeds. After that the stored value is returned even if the
   * columns change.
   */
  private Integer cachedSize;
  /**
   * Kept as given by the caller. getRecordSize and describeFields use getColumnCount instead.
   */
  private short fieldCount;
  private boolean unique;
  private int infoHeaderSize;
  private boolean dataPageEnabled;

  private double fileVersion;

  /**
   * @param indexName0 java.lang.String
   * @param fieldList0 indeksin uzerinden acildigi liste
   */
  public IndexRowMetadata(TableRowMetadata owner0, String indexName0, String fieldList0, short fieldCount0) {
    super();
    this.owner = owner0;
    this.indexName = indexName0;
    this.fieldList = fieldList0;
    this.cachedSize = null;
    this.unique = false;
    this.fieldCount = fieldCount0;
    this.infoHeaderSize = 0;
    // Without an owner, data pages default to enabled. Otherwise the owner's readability decides.
    this.dataPageEnabled = owner0 == null ? true : owner0.isReadable();
    fileVersion = 0.0;
  }
  
  /**@return TableRowMetadata bu indexin sahibi*/
  public TableRowMetadata getOwner() {
    return owner;
  }

  /**@param version0 double*/
  public void setFileVersion(double version0){
    fileVersion = version0;
  }
  
  /**@param infoHeaderSize0 int*/
  public void setInfoHeaderSize(int infoHeaderSize0) {
    this.infoHeaderSize = infoHeaderSize0;
  }

  
  /**@param indexName0 java.lang.String*/
  public void setIndexName(String indexName0) {
    this.indexName = indexName0;
  }

  /**@param fieldCount0 short*/
  public void setFieldCount(short fieldCount0) {
    this.fieldCount = fieldCount0;
  }
  
  /**@param unique0 boolean*/
  public void setUnique(boolean unique0) {
    this.unique = unique0;
  }

  /**@return java.lang.String*/
  public String getIndexName() {
    return indexName;
  }

  /**@param listColumn0 java.lang.String*/
  public void setFieldList(String listColumn0) {
    this.fieldList = listColumn0;
  }

  /**@param enabled true ise var*/
  public void setDataPageEnabled(boolean enabled) {
    this.dataPageEnabled = enabled;
  }

  /**@return java.lang.String*/
  public String getFieldList() {
    return fieldList;
  }
  
  /**@return boolean*/
  public boolean isUnique() {
    return unique;
  }
  
  /**@return int bir index kaydinin boyutu, ilk hesaplamadan sonra saklanir
   */
  public int getRecordSize(){
    if (cachedSize != null) {
      return cachedSize;
    }
    // Fails fast when no columns are known, because the size would otherwise reduce to the fixed
    // overhead alone.
    int fldCnt = getColumnCount();
    if (fldCnt <= 0){
      throw new RuntimeException("IndexName:" + indexName + " columns unknown! First, open the index file!");
    }
    boolean isFixed = isFixedWidth();
    // The header is 24 bytes for a fixed-type database and 65 otherwise, the same values
    // DbMetadata.getRecordHeaderSize gives.
    int headerSize = isFixed ? 24 : 65;
    // The fixed part is the header, plus 7, plus defaultTypeCode, plus four slots of 7 bytes
    // (fixed) or 13 bytes (otherwise). For example, a fixed index with columns storing 8 and 10
    // bytes gives 24 + 7 + defaultTypeCode + 28 + 18.
    int intVal = headerSize
      + 7 + CommonConstants.defaultTypeCode
      + (isFixed ? 7 : 13) * 4;
    ArrayList colList = getColumns();
    ColumnMeta column = null;
    for (int i = 0; i < fldCnt; i++){
      column = (ColumnMeta) colList.get(i);   
      intVal += column.getSizeStore();
    }
    cachedSize = Integer.valueOf(intVal);

    return intVal;
  }        
  
  /**@return java.lang.String, unique tablename.col1,..,colN*/
  public String describeFields(){
    StringBuilder sb = new StringBuilder();
    // Produces text such as "unique=yes;fields=a,b", with the column names in column order.
    sb.append("unique=").append(unique ? "yes" : "no");    
    sb.append(";");

    sb.append("fields=");
    int colCount = getColumnCount();
    for (int i = 0; i < colCount; i++ ){
      if (i > 0){
        sb.append(",");
      }
      sb.append(getColumnName(i));
    }
    return sb.toString();
  }  

  /**@return short*/
  public short getFieldCount() {
    return fieldCount;
  }
  
  /**@return String degerler virgulle ayrilmis
   */
  public String getValuesString(){
    int colCount = getColumnCount();
    // No columns gives null rather than an empty string. Otherwise the values are joined with
    // commas and no spaces.
    if (colCount <= 0){
      return null;
    }
    String joined = CommonUtils.toText(getValue(0));
    Object loopObj = null;
    for (int i = 1; i < colCount; i++){
      loopObj = getValue(i);
      joined += "," + CommonUtils.toText(loopObj);
    }
    return joined;
  }
  
  /**@return int*/
  public int getInfoHeaderSize() {
    return infoHeaderSize;
  }

  /**@return boolean*/
  public boolean isDataPageEnabled(){
    return dataPageEnabled;
  }
  
  /**@return double*/
  public double getFileVersion(){
    return fileVersion;
  }
  
  /**@return DbMetadata baglandigi db*/
  public DbMetadata getDbInfo() {
    if (owner == null) {
      return null;
    } else {
      return owner.getDataFile();
    }
  }
  
  /**@return boolean*/
  public boolean isFixedWidth() {
    DbMetadata conDb = getDbInfo();
    return conDb != null && conDb.isFixedType();
  }
  
  /**@return java.lang.String*/
  @Override
  public String toString(){
    StringBuilder sb = new StringBuilder();
    sb.append("IndexRowMetadata");
    sb.append(", indexName:" + indexName);
    sb.append(", fileVersion:" + fileVersion);
    sb.append(", indexUnique:" + unique);
    // A zero infoHeaderSize is left out of the text.
    if (infoHeaderSize != 0){
      sb.append(", infoHeaderSize:" + infoHeaderSize);
    }
    sb.append(CommonUtils.LINE_SEPARATOR);
    sb.append(", listColumn:" + getColumns());
    return sb.toString();
  }    
}
