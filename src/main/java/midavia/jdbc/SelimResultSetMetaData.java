/*
 * Answers JDBC column metadata questions from the RowMetadata of a CachedResultSet, fetched again
 * on each call. Column-specific methods take 1-based positions, check them against the column
 * count and read the ColumnMeta at the position minus one. A one-letter type code on each column
 * decides both the Java class name and the java.sql.Types value. Other properties return fixed
 * values.
 */
package midavia.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;

import midavia.column.ColumnMeta;
import midavia.column.DbMetadata;
import midavia.column.RowMetadata;
import midavia.common.CommonUtils;

public class SelimResultSetMetaData implements ResultSetMetaData {

    /**
     * Source of both the column list and the DbMetadata used for the catalog name.
     */
    private final CachedResultSet resultSet;

    public SelimResultSetMetaData(CachedResultSet parResultSet) {
        resultSet = parResultSet;
    }
    
    private ColumnMeta getColumnInfo(int parColOrder) throws SQLException {
        // Example: with three columns, position 3 reads index 2, while 0 or 4 throw ColOrder:0 is
        // invalid! or ColOrder:4 is invalid!. With no column list, every position throws.
        RowMetadata columnList = getColumnList();
        int totalColumnCount = columnList == null ? 0 : columnList.getColumnCount();
        if (parColOrder < 1 || parColOrder > totalColumnCount) {
            throw new SQLException("ColOrder:" + parColOrder + " is invalid!");
        }
        return columnList.getColumn(parColOrder-1);
    }

    private RowMetadata getColumnList() {
        return resultSet.getColumns();
    }
    
    @Override
    public String getCatalogName(int parCol) throws SQLException {        
        // The catalog is the data directory of the result set's DbMetadata, the same for every
        // column, and parCol is not checked.
        DbMetadata dbfConnection = resultSet == null ? null : resultSet.getDbfConnection();
        return dbfConnection == null ? null : dbfConnection.getDataDirectory();
    }

    @Override
    public String getColumnClassName(int parCol) throws SQLException {
        ColumnMeta column = getColumnInfo(parCol);
        if (column == null) return null;
        byte typeCode = column.getTypeCode();
        // Both c and C give String. n gives Double here, while getColumnType reports DECIMAL for
        // it. A code outside the listed letters throws and never falls through to a default.
        if (typeCode == 'c') return String.class.getName();
        Class returnedType = null;
        if (typeCode == 'i') returnedType = Integer.class;
        else if (typeCode == 'l') returnedType = Long.class;
        else if (typeCode == 's') returnedType = Short.class;
        else if (typeCode == 'b') returnedType = Byte.class;
        else if (typeCode == 'n') returnedType = Double.class;
        else if (typeCode == 'e') returnedType = BigDecimal.class;
        else if (typeCode == 'd') returnedType = Date.class;
        else if (typeCode == 't') returnedType = Timestamp.class;        
        else if (typeCode == 'C') return String.class.getName();
        else if (typeCode == 'B') returnedType = byte[].class;
        else throw new SQLException(CommonUtils.resourceText("Unknown.data.type"));
            
        return returnedType.getName();
    }

    @Override
    public int getColumnCount() {
        RowMetadata columnList = getColumnList();
        return columnList == null ? 0 : columnList.getColumnCount();
    }

    @Override
    public int getColumnDisplaySize(int parCol) throws SQLException {
        ColumnMeta column = getColumnInfo(parCol);
        // The column precision serves as display size, and getPrecision returns this same value.
        return column == null ? 0 : column.getPrecision();
    }

    @Override
    public String getColumnLabel(int parCol) throws SQLException {
        // No separate alias is kept, so the label is the column name.
        return getColumnName(parCol);
    }

    @Override
    public String getColumnName(int parCol) throws SQLException {
        ColumnMeta column = getColumnInfo(parCol);
        return column == null ? null : column.getName();
    }

    @Override
    public int getColumnType(int parCol) throws SQLException {
        ColumnMeta column = getColumnInfo(parCol);
        if(column == null) return 0;
        byte typeCode = column.getTypeCode();
        // Same letters as getColumnClassName: c is VARCHAR and C is LONGVARCHAR, n and e both give
        // DECIMAL, B gives BLOB, and any other code throws.
        if (typeCode == 'c') return java.sql.Types.VARCHAR;
        else if (typeCode == 'i') return java.sql.Types.INTEGER;
        else if (typeCode == 'l') return java.sql.Types.BIGINT;
        else if (typeCode == 's') return java.sql.Types.SMALLINT;
        else if (typeCode == 'b') return java.sql.Types.TINYINT;
        else if (typeCode == 'n') return java.sql.Types.DECIMAL;
        else if (typeCode == 'e') return java.sql.Types.DECIMAL;
        else if (typeCode == 'd') return java.sql.Types.DATE;
        else if (typeCode == 't') return java.sql.Types.TIMESTAMP;
        else if (typeCode == 'C') return java.sql.Types.LONGVARCHAR;//-1
        else if (typeCode == 'B') return java.sql.Types.BLOB;
        else throw new SQLException(CommonUtils.resourceText("Unknown.data.type"));
     }

    @Override
    public String getColumnTypeName(int parCol) throws SQLException {
        ColumnMeta column = getColumnInfo(parCol);
        return column == null ? null : column.getTypeName();
    }

    @Override
    public int getPrecision(int parCol) throws SQLException {
        return getColumnDisplaySize(parCol);
    }

    @Override
    public int getScale(int parCol) throws SQLException {
        ColumnMeta column = getColumnInfo(parCol);
        // Scale is the column's fractional size.
        return column == null ? 0 : column.getSizeFraction();
    }

    @Override
    public String getSchemaName(int parCol) {
        return "";
    }

    @Override
    public String getTableName(int parCol) {
        return null;
    }

    @Override
    public boolean isAutoIncrement(int parCol) {
        return false;
    }

    @Override
    public boolean isCaseSensitive(int parCol) {
        return false;
    }

    @Override
    public boolean isCurrency(int parCol) {
        return false;
    }

    @Override
    public boolean isDefinitelyWritable(int parCol) {
        return true;
    }

    @Override
    public int isNullable(int parCol) throws SQLException {
        // The column's nullable flag maps to columnNullable or columnNoNulls;
        // columnNullableUnknown is returned only when the column lookup yields null.
        ColumnMeta column = getColumnInfo(parCol);
        if(column == null) return columnNullableUnknown;
        else if(column.isNullable()) return columnNullable;
        else return columnNoNulls;
    }

    @Override
    public boolean isReadOnly(int parCol) {
        return false;
    }

    @Override
    public boolean isSearchable(int parCol) {
        return true;
    }

    @Override
    public boolean isSigned(int parCol) {
        return true;
    }

    @Override
    public boolean isWrapperFor(Class parIface) {
        return false;
    }

    @Override
    public boolean isWritable(int parCol) {
        return true;
    }

    @Override
    public Object unwrap(Class parIface) {
        return null;
    }
    
}
