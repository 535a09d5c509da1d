package midavia.column;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import midavia.common.CommonUtils;
import midavia.common.FileUtils;

/**Aktif db baglanti ve metadata bilgisini tutar.*/
public class DbMetadata{
  private String connectionName  = null;  
  private String connectionType  = null;  
  private String dataDirectory   = null;  
  private String dbUrl   = null;  
  private String dbPath  = null;  
  private String tableName  = null;  
  private String dirPath    = null;  
  private String indexFileDir    = null;  
  private String logPath  = null;  
  private String dbName  = null;
  private String userName  = null;
  private HashMap dbAttributes = null; //[DbAttributes]
  private HashMap tableMap  = null; //[TableColumns:..], [TableIndexes:..]
  private HashMap tableStats  = null;
  private HashMap tableIndexes    = null;
  private ArrayList columnList    = null;
  private Short dbVersion = null;
  private String sql = null;
  private Byte encodeFlag = null;
  private Short connectionId = null;
  private java.util.HashMap indexMap = null;               
  private Long conServerId = null;                
  private String serverHost = null;                
  private int serverPort = 0;
  private Byte dbType = null;
  private Double loadFactor = null;
  private Long rowCount = null;

  /**@param map bu map icinde arayacak
   * @param keyPart aranacak metin
   * @param afterPart devamında bakiacak metin
   * @return java.lang.String map içinde keyPart + afterPart degerini icerdigi key donecek, yoksa null*/
  private String findMapKey(java.util.HashMap map, String keyPart, String afterPart){
    // Linear scan over all keys. A null map gives null. Every key must be a String, or the cast
    // throws ClassCastException.
    if (map == null){
      return null;
    }
    java.util.Set keySet = map.keySet();
    java.util.Iterator iter = keySet.iterator();
    while (iter != null && iter.hasNext()){
      String itemKey = (String) iter.next();     
      // Matching ignores case, but the key is returned as stored, so it works with an exact
      // map.get.
      String searchKey = "[" + keyPart + ":" + afterPart + "]";
      if (CommonUtils.equalsIgnoreCaseNullSafe(itemKey, searchKey)){
        return itemKey;
      }
    }
    return null;
  }

  /**indexMap temizlenir*/
  public void clearIndexMap() {
    indexMap = null;
  }

  /**@return java.util.HashMap*/
  public java.util.HashMap getIndexMap() {
    return indexMap;
  }

  /**@return Long*/
  public Long getConServerId() {
    return conServerId;
  }

  /**@return String baglanti sunucusunun adresi*/
  public String getServerHost() {
    return serverHost;
  }

  /**@return int*/
  public int getServerPort() {
    return serverPort;
  }

  /**@return boolean eger connectionType='file' ise true*/
  public boolean isFileConnection(){
    // The comparison is exact and case-sensitive; a null connectionType is neither file nor
    // server.
    return CommonUtils.equalsNullSafe(connectionType, "file");
  }

  /**@return boolean eger connectionType='//' ise true*/
  public boolean isServerConnection(){
    return CommonUtils.equalsNullSafe(connectionType, "//");
  }

  /**@return String*/
  public String getDbName() {
    return dbName;
  }

  /**@return java.lang.String*/
  public String getUserName() {
    return userName;
  }

  /**@return Double*/
  public Double getLoadFactor() {
    return loadFactor;
  }

  /**@return java.lang.String*/
  public String getSql() {
    return sql;
  }

  /**@return byte*/
  public byte getRecordHeaderSize() {
    // Must stay equal to the header sizes in IndexRowMetadata.getRecordSize. It can check the
    // filesystem through computeDbType.
    return isFixedType() ? (byte) 24 : (byte) 65;
  }  

  /**@return Long*/
  public Long getRowCount(){
    return rowCount;
  }  

  /**@param colNameKey [TableColumns:Name]
   * @return String, Name*/
  public String parseTableColumnsName(String colNameKey){
    // "[TableColumns:Orders]" gives "Orders" and "[TableColumns:]" gives "". Unlike findMapKey,
    // the prefix test here is case-sensitive.
    if (colNameKey == null){
      return null;
    }
    String prefix = "[TableColumns:";
    int suffixLen = 1;
    if (colNameKey.startsWith(prefix) && colNameKey.endsWith("]")){
      return colNameKey.substring(prefix.length(), colNameKey.length() - suffixLen);
    } else{
      return null;
    }
  }

  /**@return String map icindeki section altindaki entry degeri*/
  public String getMapEntry(java.util.HashMap map, String section, String entry) {
    // A missing section or entry gives null. Entry values must be Strings.
    java.util.HashMap subMap = getSubMap(map, section);
    if (subMap == null){
      return null;
    } else{
      String value = (String) subMap.get(entry);
      return value;
    }
  }

  /**@return java.util.HashMap*/
  public java.util.HashMap getDbAttributes() {
    return dbAttributes;
  }

  /**@return java.util.HashMap map icindeki section alt map'i*/
  public java.util.HashMap getSubMap(java.util.HashMap map, String section) {
    if (map == null || section == null){
      return null;
    }
    return (java.util.HashMap) map.get(section);
  }

  /**@param serverPort0 int*/
  public void setServerPort(int serverPort0) {
    this.serverPort = serverPort0;
  }

  /**@param encodeFlag0 Byte*/
  public void setEncodeFlag(Byte encodeFlag0) {
    this.encodeFlag = encodeFlag0;
  }

  /**@param loadFactor0 java.lang.Double*/
  public void setLoadFactor(Double loadFactor0) {
    this.loadFactor = loadFactor0;
  }

  /**@param conServerId0 Long*/
  public void setConServerId(Long conServerId0) {
    this.conServerId = conServerId0;
  }

  /**@param dbVersion0 java.lang.Short*/
  public void setDbVersion(Short dbVersion0) {
    this.dbVersion = dbVersion0;
  }

  /**@param colList ArrayList*/
  public void setColumnList(ArrayList colList) {
    this.columnList = colList;
  }

  /**@param dbAttributes0 HashMap*/
  public void setDbAttributes(java.util.HashMap dbAttributes0) {
    this.dbAttributes = dbAttributes0;
  }
  
  /**@param colName0 java.lang.String
   * @return java.lang.String, eslesen map anahtari*/
  public String getTableColumn(String colName0){
    return findMapKey(tableMap, "TableColumns", colName0);
  }

  /**@return java.util.HashMap*/
  public java.util.HashMap getTableMap() {
    return tableMap;
  }

  /**@param dbType0 java.lang.Byte*/
  public void setDbType(Byte dbType0) {
    this.dbType = dbType0;
  }

  /**@param rowCount0 Long*/
  public void setRowCount(Long rowCount0) {
    this.rowCount = rowCount0;
  }

  /**@param connId java.lang.Short*/
  public void setConnectionId(Short connId) {
    this.connectionId = connId;
  }

  /**@param map set edilecek*/
  public void setTableMap(java.util.HashMap map) {
    this.tableMap = map;
  }

  /**@param indexName0 java.lang.String
   * @return java.lang.String, eslesen map anahtari*/
  public String getTableIndex(String indexName0){
    return findMapKey(tableMap, "TableIndexes", indexName0);
  }

  /**@return ArrayList*/
  public ArrayList getColumnList() {
    return columnList;
  }

  /**@param indexMap0 java.util.HashMap*/
  public void setIndexMap(java.util.HashMap indexMap0) {
    this.indexMap = indexMap0;
  }

  /**@return Byte*/
  public Byte getEncodeFlag() {
    // Computed once and cached. Later changes to dbAttributes or the db type do not change it
    // unless setEncodeFlag(null) clears the cache.
    if (encodeFlag != null){
      return encodeFlag;
    }
    // && binds tighter than ?:. The flag is 0 only for a fixed type with no dbEncode attribute or
    // with file encoding turned off; every other case gives 1.
    encodeFlag = isFixedType()
      && (CommonUtils.isEmptyOrNull(getMapEntry(dbAttributes, "[DbAttributes]", "dbEncode"))
        || CommonUtils.isDbFileEncodeEnabled() == false) ?
        (byte) 0 : (byte) 1;
    return encodeFlag;
  }

  /**@param tableName
   * @return java.util.HashMap tablonun index map'i
   */
  public HashMap getIndexMapFor(String tableName){
    String tableIndexesKey = getTableIndex(tableName);
    // If no index key matches, the lookup key is null and so is the result.
    return getSubMap(tableMap, tableIndexesKey);
  }
  
  /**@param  connectionName0 java.lang.String*/
  public void setConnectionName(String connectionName0) {
    this.connectionName = connectionName0;
  }
  
  /**@return boolean*/
  public boolean isEncodeEnabled(){
    Byte encVal = getEncodeFlag();
    return encVal == null || encVal >= 1 ? true : false;
  }  

  /**@return java.util.HashMap*/
  public java.util.HashMap getStatsMap() {
    return tableStats;
  }

  /**Stats map yenileniyor*/
  public void initStats() {
    tableStats = new HashMap();
  }

  /**@param connectionType0 java.lang.String*/
  public void setConnectionType(String connectionType0) {
    this.connectionType = connectionType0;
  }

  /**@param datDir0 String*/
  public void setDataDirectory(String datDir0) {
    this.dataDirectory = datDir0;
  }
  
  /**@return java.util.HashMap*/
  public HashMap getIndexes() {
    return tableIndexes;
  }

  /**@param dbUrl0 java.lang.String*/
  public void setDbUrl(String dbUrl0) {
    this.dbUrl = dbUrl0;
  }

  /**Index map yenileniyor*/
  public void initIndexes() {
    tableIndexes = new HashMap();
  }

  /**@param dbPath0 java.lang.String*/
  public void setDbPath(String dbPath0) {
    this.dbPath = dbPath0;
  }

  /**@return Set tablolar String dizi seklinde*/
  public Set getTableNames() {
    // Returns null when tableMap is null, and an empty set when nothing matches. TreeSet sorts the
    // names and collapses duplicates.
    HashMap currentMap = tableMap;
    if (currentMap == null) {
      return null;
    }
    TreeSet tableSet = new TreeSet();
    Set tableKeys = currentMap.keySet();
    Iterator tableKeysIter = tableKeys.iterator();
    String tableName0 = null;
    while (tableKeysIter != null && tableKeysIter.hasNext()) {
      String mapKey = (String) tableKeysIter.next();
      tableName0 = parseTableColumnsName(mapKey);
      if (tableName0 != null) {
        tableSet.add(tableName0);
      }
    }

    return tableSet;
  }

  /**@param tableName0 java.lang.String*/
  public void setTableName(String tableName0) {
    this.tableName = tableName0;
  }  

  /**@return String*/
  public String getConnectionName() {
    return connectionName;
  }
  
  /**@param dirPath0 java.lang.String*/
  public void setDirPath(String dirPath0) {
    this.dirPath = dirPath0;
  }

  /**@return String*/
  public String getConnectionType() {
    return connectionType;
  }
  
  /**@param indexFileDir0 java.lang.String*/
  public void setIndexFileDir(String indexFileDir0) {
    this.indexFileDir = indexFileDir0;
  }

  /**@return String, dbDataDir*/
  public String getDataDirectory() {
    return dataDirectory;
  }
  
  /**@param logPath0 java.lang.String*/
  public void setLogPath(String logPath0) {
    this.logPath = logPath0;
  }

  /**@return String*/
  public String getDbUrl() {
    return dbUrl;
  }
  
  /**@param extension
   * @return String dirPath+tableName+extension+".stb"*/
  public String getTableDataFile(String extension){
    // Plain concatenation with no separator added: dirPath "data/", tableName "orders", extension
    // "" gives "data/orders.stb". A null part is written as "null".
    return dirPath + tableName + extension + ".stb";
  }  

  /**@return String*/
  public String getDbPath() {
    return dbPath;
  }
  
  /**@param extension
   * @return String dirPath+tableName+extension+".sin"*/
  public String getSinFile(String extension){
    return dirPath + tableName + extension + ".sin";
  }  

  /**@return String*/
  public String getTableName() {
    return tableName;
  }

  /**@param extension
   * @return String dirPath+tableName+extension+"LD.sdt"*/
  public String getLdFile(String extension) {
    return dirPath + tableName + extension + "LD.sdt";
  }

  /**@return String*/
  public String getDirPath() {
    return dirPath;
  }
  
  /**@param colName0 java.lang.String
   * @return java.lang.String, [TableColumns:colName0]*/
  public String getTableColumnKey(String colName0){
    return "[TableColumns:" + colName0 + "]";
  }

  /**@return java.lang.String*/
  public String getIndexFileDir() {
    return indexFileDir;
  }

  /**@param indexName0 java.lang.String
   * @return java.lang.String, [TableIndexes:indexName0]*/
  public String getTableIndexKey(String indexName0){
    return "[TableIndexes:" + indexName0 + "]";
  }

  /**@return java.lang.String, db log dosyası*/
  public String getLogPath() {
    return logPath;
  }

  /**@param  userName0 java.lang.String
   * @return java.lang.String*/
  public String getDbUserName(String userName0){
    // Returns the whole matching key, such as "[DbUser:Name]". parseDbUser strips it down to the
    // name.
    return findMapKey(dbAttributes, "DbUser", userName0);
  }
  
  /**@return Short*/
  public Short getDbVersion() {
    return dbVersion;
  }

  /**@param dbUser [DbUser:Name]
   * @return String, Name*/
  public String parseDbUser(String dbUser){
    if (dbUser == null){
      return null;
    }
    String prefix = "[DbUser:";
    int suffixLen = 1;
    if (dbUser.startsWith(prefix) && dbUser.endsWith("]")){
      return dbUser.substring(prefix.length(), dbUser.length() - suffixLen);
    } else{
      return null;
    }
  }  

  /**@return Short
   * @throws java.sql.SQLException
   */
  public Short requireConnectionId(){
    // Throws a checked SQLException without declaring it. A caller cannot write catch
    // (SQLException) around this call alone; it has to catch Exception or Throwable.
    try {
      if (connectionId == null) {
        throw new java.sql.SQLException(CommonUtils
            .resourceText("Db.connection.has.been.lost.Later.try.again"));
      }
      return connectionId;
    } catch (Throwable th) {
      // sneakyThrow never returns. The throw keyword only tells the compiler this path ends.
      throw sneakyThrow(th);
    }
  }  

  /**
   * @param idxKey
   * @return java.lang.String, [ScanDeletedRows:idxKey]*/
  public String getScanDeletedKey(String idxKey) {
    return "[ScanDeletedRows:" +  idxKey + "]";
  }
  
  /**@return java.lang.Short*/
  public Short getConnectionIdOrNull() {
    return connectionId;
  }
  
  /**@param server0 String*/
  public void setServerName(String server0) {
    // Sets serverHost; there is no separate server name field.
    this.serverHost = server0;
  }
  
  /**@return java.lang.Byte*/
  public Byte getDbType() {
    return dbType;
  }
  
  /**@param dbName0 java.lang.String*/
  public void setDbName(String dbName0) {
    this.dbName = dbName0;
  }
  
  /**@return byte 2: dbName dosyasi var, 1: indexFileDir var, 0: belirsiz*/
  public byte computeDbType(){
    // Only a found type (1 or 2) is cached. A result of 0 checks the filesystem again on every
    // call, including each isFixedType and isOtherType.
    if (dbType != null){
      return dbType.byteValue();
    }
    int dbTypeInt = 0;
    // The dbName file is checked first, so when both exist the type is 2.
    boolean singleFile = FileUtils.fileExists(getDbName());
    if (singleFile) {
      dbTypeInt = 2;
    } else {
      boolean multiFile = FileUtils.fileExists(getIndexFileDir());
      dbTypeInt = multiFile ? 1 : 0;
    }

    
    if (dbTypeInt > 0){
      dbType = (byte) dbTypeInt;
    }
    return (byte)dbTypeInt;
  }
  
  /**@param userName0 java.lang.String*/
  public void setUserName(String userName0) {
    this.userName = userName0;
  }
  
  /**@param sql0 java.lang.String*/
  public void setSql(String sql0) {
    this.sql = sql0;
  }
  
  /**@return boolean*/
  public boolean isFixedType(){
    return computeDbType() == 1;
  }

  /**@return boolean*/
  public boolean isOtherType(){
    return computeDbType() == 2;
  }

  /**Checked exception'i bildirmeden firlatir.*/
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // With erasure the cast does nothing at run time. T is inferred as RuntimeException at the
    // call site, so the original checked exception is thrown unchanged.
    throw (T) thrown;
  }

}
