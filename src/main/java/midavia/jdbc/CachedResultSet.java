/*
 * Serves a query's rows from an in-memory list through the JDBC ResultSet interface, with a
 * movable cursor and read-only concurrency reported. Rows arrive through setRows as Object[]
 * arrays and column names through setColumns; each navigation call moves a 1-based position and
 * loads the matching array into currentRow, and each typed getter reads that array through
 * getObject before converting the raw value. A cell holding a DbfInStrmDTO is turned on first read
 * into a DbFileInputStream that is stored back in the row, tracked for close, and given the owning
 * statement's connection, the cursor id, the row and the column. getBlob, getBytes and
 * updateObject also write into the cached row, while many other update and read methods throw
 * SQLException and several update overloads have empty bodies.
 */
package midavia.jdbc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import midavia.column.BlobImpl;
import midavia.column.DbFileInputStream;
import midavia.column.DbMetadata;
import midavia.column.RowMetadata;
import midavia.common.CommonUtils;
import midavia.common.FileUtils;
import midavia.dto.DbfInStrmDTO;

/**
 * The suppression covers the raw ArrayList fields: rows holds Object[] elements and openStreams
 * holds InputStream elements, and each use casts the element back, so putting another type into
 * either list fails only at that cast with a ClassCastException.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class CachedResultSet implements ResultSet {

    // Statement that produced these rows; getStatement returns it and getDbfConnection asks it for
    // the connection handed to stream cells.
    private Statement statement;
    // Built lazily by getMetaData from this result set and dropped by setStatement, so the next
    // getMetaData call builds a fresh one.
    private SelimResultSetMetaData metaData;
    // Column names that findColumn searches; null until setColumns is called, and findColumn
    // throws while it is null.
    private RowMetadata columns;
    // Held by reference, not copied: getObject, updateObject, getBlob and getBytes write into the
    // arrays of this list, so those changes stay visible to whoever passed the list to setRows and
    // on later visits to the same row.
    private ArrayList rows; //ArrayList<Object[]>
    // These hold the ResultSet type and concurrency constants; getConcurrency reports
    // concurrencyReadOnly.
    int typeForwardOnly;
    int typeScrollInsensitive;
    int typeScrollSensitive;
    int concurrencyReadOnly;
    int concurrencyUpdatable;
    // 1-based cursor position: 0 before the first row, 1 to rowCount on a row, rowCount + 1 after
    // afterLast; the loaded array sits at list index row - 1.
    private int row;
    // 0-based index of the column last read or updated, starting at -1; wasNull reads this column
    // again.
    private int columnIndex;
    // Array of the row the cursor is on, or null when no row is loaded; getObject returns null and
    // updateObject does nothing while it is null.
    private Object[] currentRow;
    // Streams handed out by getObject, created on first use and closed and discarded by close.
    private ArrayList openStreams; //List<InputStream>
    // Server cursor id copied into each stream cell by populateCell; null unless setCursorId is
    // called.
    private Long cursorId;

    // Starts before the first row with nothing loaded; setRows and setColumns must be called
    // before navigation can succeed or findColumn can resolve a name.
    public CachedResultSet(Statement statement) {
        this.statement = statement;
        metaData = null;
        columns = null;
        rows = null;
        typeForwardOnly = ResultSet.TYPE_FORWARD_ONLY;
        typeScrollInsensitive = ResultSet.TYPE_SCROLL_INSENSITIVE;
        typeScrollSensitive = ResultSet.TYPE_SCROLL_SENSITIVE;
        concurrencyReadOnly = ResultSet.CONCUR_READ_ONLY;
        concurrencyUpdatable = ResultSet.CONCUR_UPDATABLE;
        row = 0;
        columnIndex = -1;
        currentRow = null;
        openStreams = null;
        cursorId = null;
    }

    // Gives a stream cell what it needs beyond its descriptor: the connection from
    // getDbfConnection, the cursor id, the current 1-based row from getRow and the 1-based column
    // index; getDbfConnection throws SQLException when no connection is found, and that propagates
    // out of getObject.
    private void populateCell(DbFileInputStream cell, int index) throws SQLException {
        cell.setDbInfo(getDbfConnection());
        cell.setResultSetServerId(this.getCursorId());
        cell.setRowOrder(this.getRow());
        cell.setColumnOrder(index);
    }

    // Takes a 0-based list index, not the 1-based position; for an index below 0 or at or beyond
    // rowCount it returns false and leaves currentRow as it was, so a failed move keeps the
    // previous row loaded. A null element does replace currentRow with null and yields false.
    private boolean loadRow(int row) {
        if (row < 0) {
            return false;
        }
        if (row >= rowCount()) {
            return false;
        }
        currentRow = (Object[]) rows.get(row);
        return currentRow != null;
    }

    // Adds the stream unless the list already contains it, returning whether it was added; the
    // list is created here on the first call.
    private boolean trackStream(InputStream stream) {
        if (openStreams == null) {
            openStreams = new ArrayList();
        }
        if (openStreams.contains(stream)) {
            return false;
        }
        return openStreams.add(stream);
    }

    // Treats a rows list that was never set as empty, so navigation methods work on zero rows
    // before setRows.
    private int rowCount() {
        return rows != null ? rows.size() : 0;
    }

    // Accepts two statement kinds and asks each for its connection through a different getter; any
    // other statement type, or a null statement or connection, ends in the resource-text
    // SQLException.
    protected DbMetadata getDbfConnection() throws SQLException {
        DbMetadata dbfo = null;
        Statement stmt = getStatement();
        if (stmt instanceof SelimStatement) {
            SelimStatement st = (SelimStatement) stmt;
            dbfo = st != null ? st.getSession() : null;
        } else if (stmt instanceof SelimPreparedStatement) {
            SelimPreparedStatement st = (SelimPreparedStatement) stmt;
            dbfo = st != null ? st.getLiveConnection() : null;
        }
        if (dbfo == null) {
            throw new SQLException(CommonUtils.resourceText("Db.connection.has.been.lost.Later.try.again"));
        }
        return dbfo;
    }

    // Read only when a stream cell is first converted, so an id set after that does not reach a
    // stream already stored in the row.
    public void setCursorId(Long cursorId) {
        this.cursorId = cursorId;
    }

    // Clears the cached metadata so that getMetaData builds a new object on its next call.
    protected void setStatement(Statement statement) {
        this.statement = statement;
        metaData = null;
    }

    // Replaces the list without moving the cursor: row and currentRow keep their old values until
    // the next navigation call loads from the new list.
    public void setRows(ArrayList rows) {
        this.rows = rows;
    }

    public void setColumns(RowMetadata columnsMetadata) {
        this.columns = columnsMetadata;
    }

    // Positive numbers count from the start and negative ones from the end; for 10 rows,
    // absolute(3) loads index 2 and sets row to 3, absolute(-1) gives newRow 9 and row 10, and
    // absolute(-11) gives newRow -1, returns false and leaves the cursor unmoved. Zero returns
    // false without moving, and a number past either end also leaves the position as it was.
    @Override
    public boolean absolute(int rownum) {
        if (rownum == 0) return false;
        boolean res;
        if (rownum > 0) {
            res = loadRow(rownum - 1);
            if (res) {
                row = rownum;
            }
        } else {
            int newRow = rowCount() + rownum;
            res = loadRow(newRow);
            if (res) {
                row = newRow + 1;
            }
        }
        return res;
    }

    // Sets the position to rowCount + 1 and unloads the row so getters return null; with no rows
    // it returns without changing anything.
    @Override
    public void afterLast() {
        int lastRow = rowCount();
        if (lastRow <= 0) return;
        row = lastRow + 1;
        currentRow = null;
    }

    public RowMetadata getColumns() {
        return columns;
    }

    // Resets the position to 0 and unloads the row, so the next call to next loads index 0; with
    // no rows it does nothing.
    @Override
    public void beforeFirst() {
        int lastRow = rowCount();
        if (lastRow <= 0) return;
        row = 0;
        currentRow = null;
    }

    public ArrayList getRows() {
        return rows;
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        throw new SQLException("cancelRowUpdate is not supported!");
    }

    // Nothing is kept to clear, as getWarnings returns null.
    @Override
    public void clearWarnings() {
    }

    // Closes each stream getObject handed out, printing any IOException and going on with the
    // rest, then drops the list; rows, position and the loaded row are left in place, and the
    // stream objects stay stored in their cells.
    @Override
    public void close() {
        int openStreamCount = openStreams == null ? 0 : openStreams.size();
        if (openStreamCount > 0) {
            for (int i = 0; i < openStreamCount; i++) {
                InputStream in = (InputStream) openStreams.get(i);
                try {
                    in.close();
                } catch (IOException x) {
                    x.printStackTrace();
                }
            }
        }
        openStreams = null;
    }

    public Long getCursorId() {
        return cursorId;
    }

    @Override
    public void deleteRow() throws SQLException {
        throw new SQLException("deleteRow is not supported!");
    }

    // Matches names ignoring case and returns the first match as a 1-based index, so duplicate
    // names resolve to the leftmost column; for names A, B, C, findColumn("b") loops i = 0, 1 and
    // returns 2. Null or empty names, missing metadata and unmatched names each throw.
    @Override
    public int findColumn(String columnName) throws SQLException {
        if (CommonUtils.isNullOrEmpty(columnName)) {
            throw new SQLException("Column name unknown!");
        }
        if (columns == null) {
            throw new SQLException("Row column metadata unknown!");
        }
        int columnCount = columns.getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            if (CommonUtils.equalsIgnoreCaseNullSafe(columnName, columns.getColumnName(i))) {
                return i + 1;
            }
        }
        throw new SQLException(columnName + " " + CommonUtils.resourceText("screen.named.column.invalid"));
    }

    // Same as absolute(1): loads list index 0 and sets the position to 1, returning false on an
    // empty list.
    @Override
    public boolean first() {
        return absolute(1);
    }

    @Override
    public Array getArray(int i) throws SQLException {
        throw new SQLException("getArray is not supported!");
    }

    @Override
    public Array getArray(String colName) throws SQLException {
        return getArray(findColumn(colName));
    }

    // Returns the same bytes as getBinaryStream with no character conversion; getUnicodeStream
    // does the same.
    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        return getBinaryStream(columnIndex);
    }

    @Override
    public InputStream getAsciiStream(String columnName) throws SQLException {
        return getAsciiStream(findColumn(columnName));
    }

    // A null cell gives null; any other value goes through CommonUtils.toBigDecimalOrNull, and a
    // null result there, like any exception from getObject, is rethrown as SQLException with the
    // invalid-object text in front.
    @Override
    public java.math.BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        try {
            Object data = getObject(columnIndex);
            if (data == null) return null;
            java.math.BigDecimal ret = CommonUtils.toBigDecimalOrNull(data);
            if (ret == null) {
                throw new Exception(data + ", BigDecimal convert error!");
            }
            return ret;
        } catch (Exception ex) {
            throw new SQLException(CommonUtils.resourceText("screen.Invalid.object") + ": " + CommonUtils.describeException(ex));
        }
    }

    @Override
    public java.math.BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        throw new SQLException("getBigDecimal is not supported!");
    }

    @Override
    public java.math.BigDecimal getBigDecimal(String columnName) throws SQLException {
        return getBigDecimal(findColumn(columnName));
    }

    // Resolves the name and then calls the scale overload, which throws.
    @Override
    public java.math.BigDecimal getBigDecimal(String columnName, int scale)
            throws SQLException {
        return getBigDecimal(findColumn(columnName), scale);
    }

    // A stream cell is returned as is, so two calls on the same cell give the same stream object
    // and share its read position; Strings are encoded with the platform default charset and
    // wrapped, as are byte arrays, and other types throw.
    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        Object obj = getObject(columnIndex);
        if (obj == null) return null;
        if (obj instanceof InputStream) return (InputStream) obj;
        if (obj instanceof String) obj = ((String) obj).getBytes();
        if (obj instanceof byte[]) {
            return new ByteArrayInputStream((byte[]) obj);
        }
        String type = obj.getClass().getName();
        throw new SQLException("Object type:" + type + " is not supported for BinaryStream!");
    }

    @Override
    public InputStream getBinaryStream(String columnName) throws SQLException {
        return getBinaryStream(findColumn(columnName));
    }

    // Builds a BlobImpl from a stream, String or byte array and writes it back into the cell, so
    // the next getBlob on this row returns that same BlobImpl and later getObject, getString or
    // getBytes calls see the Blob instead of the raw value.
    @Override
    public Blob getBlob(int columnIndex) throws SQLException {
        Object obj = getObject(columnIndex);
        if (obj == null) return null;
        Blob res;
        if (obj instanceof BlobImpl) return (BlobImpl) obj;
        else if (obj instanceof InputStream) {
            res = new BlobImpl((InputStream) obj);
        } else {
            if (obj instanceof String) obj = ((String) obj).getBytes();
            if (obj instanceof byte[]) {
                res = new BlobImpl((byte[]) obj);
            } else {
                String type = obj.getClass().getName();
                throw new SQLException("Object type:" + type + " is not supported for Blob!");
            }
        }
        updateObject(columnIndex, res);
        return res;
    }

    @Override
    public Blob getBlob(String columnName) throws SQLException {
        return getBlob(findColumn(columnName));
    }

    // Null or empty text gives false; other text is decided by comparing it with "0" through
    // CommonUtils.notEqualsNullSafe.
    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        String value = getString(columnIndex);
        if (CommonUtils.isNullOrEmpty(value)) return false;
        return CommonUtils.notEqualsNullSafe(value, "0");
    }

    @Override
    public boolean getBoolean(String columnName) throws SQLException {
        return getBoolean(findColumn(columnName));
    }

    // Narrows the long with a plain cast, which keeps the low 8 bits: a value of 300 comes back as
    // 44, and 128 as -128.
    @Override
    public byte getByte(int columnIndex) throws SQLException {
        return (byte) getLong(columnIndex);
    }

    @Override
    public byte getByte(String columnName) throws SQLException {
        return getByte(findColumn(columnName));
    }

    // A byte array is returned directly; a stream, including one getObject made from a descriptor,
    // is read through FileUtils.readStreamBytes with 50000000 as its second argument, and other
    // values use their toString bytes in the default charset. The result replaces the cell, so a
    // stream is read once and later calls return the stored array; OutOfMemoryError and other
    // failures become SQLException.
    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        Object obj = getObject(columnIndex);
        if (obj == null) return null;
        if (obj instanceof byte[]) return (byte[]) obj;
        byte[] res;
        try {
            if (obj instanceof InputStream) {
                res = FileUtils.readStreamBytes((InputStream) obj, Integer.valueOf(50000000));
            } else {
                res = obj.toString().getBytes();
            }
            updateObject(columnIndex, res);
        } catch (OutOfMemoryError ex) {
            String errorMess = CommonUtils.resourceText("OutOfMemoryError") + "(getBytes):" + CommonUtils.nullToEmpty(ex.getMessage());
            throw new SQLException(errorMess);
        } catch (Exception ex) {
            throw new SQLException(CommonUtils.describeException(ex));
        }
        return res;
    }

    @Override
    public byte[] getBytes(String columnName) throws SQLException {
        return getBytes(findColumn(columnName));
    }

    @Override
    public java.io.Reader getCharacterStream(int columnIndex) throws SQLException {
        throw new SQLException("getCharacterStream is not supported!");
    }

    @Override
    public java.io.Reader getCharacterStream(String columnName) throws SQLException {
        return getCharacterStream(findColumn(columnName));
    }

    @Override
    public Clob getClob(int columnIndex) throws SQLException {
        throw new SQLException("getClob is not supported!");
    }

    @Override
    public Clob getClob(String columnName) throws SQLException {
        return getClob(findColumn(columnName));
    }

    // Always the CONCUR_READ_ONLY value copied in by the constructor.
    @Override
    public int getConcurrency() {
        return concurrencyReadOnly;
    }

    @Override
    public String getCursorName() throws SQLException {
        throw new SQLException("getCursorName is not supported!");
    }

    // A java.sql.Date is returned directly; other java.util.Date values, Timestamp included, are
    // converted by CommonUtils.toSqlDate; anything else is parsed as text.
    @Override
    public Date getDate(int columnIndex) throws SQLException {
        try {
            Object obj = getObject(columnIndex);
            if (obj == null) return null;
            if (obj instanceof Date) return (Date) obj;
            if (obj instanceof java.util.Date) {
                return CommonUtils.toSqlDate((java.util.Date) obj);
            }
            String txt = obj instanceof String ? (String) obj : obj.toString();
            // The pattern is cut to the text's length so shorter text uses only the leading
            // fields: if the date part of the pattern has L characters, text of length L + 6 drops
            // SSS and keeps HHmmss, and text of length L uses the date part alone. Text longer
            // than the full pattern keeps the whole pattern.
            String pattern = CommonUtils.DATE_COMPACT_FORMAT + "HHmmssSSS";
            pattern = CommonUtils.substringRange(pattern, 0, Math.min(pattern.length(), txt.length()));
            return CommonUtils.parseSqlDate(txt, pattern);
        } catch (Exception ex) {
            throw new SQLException(CommonUtils.resourceText("screen.Invalid.object") + ": " + CommonUtils.describeException(ex));
        }
    }

    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        throw new SQLException("getDate is not supported!");
    }

    @Override
    public Date getDate(String columnName) throws SQLException {
        return getDate(findColumn(columnName));
    }

    @Override
    public Date getDate(String columnName, Calendar cal) throws SQLException {
        throw new SQLException("getDate is not supported!");
    }

    // Double, BigDecimal and Float convert through doubleValue; every other type, Integer and Long
    // included, goes through toString and CommonUtils.parseLocaleDouble, so Integer 5 is parsed
    // from "5". A null cell gives 0.0, and parse failures become SQLException.
    @Override
    public double getDouble(int columnIndex) throws SQLException {
        try {
            Object obj = getObject(columnIndex);
            if (obj == null) return 0.0d;
            if (obj instanceof Double || obj instanceof java.math.BigDecimal
                    || obj instanceof Float) {
                return ((Number) obj).doubleValue();
            } else {
                if (!(obj instanceof String)) obj = obj.toString();
                return CommonUtils.parseLocaleDouble((String) obj);
            }
        } catch (Exception ex) {
            throw new SQLException(CommonUtils.resourceText("screen.Invalid.object") + ": " + CommonUtils.describeException(ex));
        }
    }

    @Override
    public double getDouble(String columnName) throws SQLException {
        return getDouble(findColumn(columnName));
    }

    // Reports forward fetching whatever scrolling methods are used; setFetchDirection throws.
    @Override
    public int getFetchDirection() {
        return ResultSet.FETCH_FORWARD;
    }

    @Override
    public int getFetchSize() throws SQLException {
        throw new SQLException("getFetchSize is not supported!");
    }

    // Narrowing cast of the double: values beyond the float range become infinity, so 1e40 returns
    // Float.POSITIVE_INFINITY, and other values may lose precision.
    @Override
    public float getFloat(int columnIndex) throws SQLException {
        return (float) getDouble(columnIndex);
    }

    @Override
    public float getFloat(String columnName) throws SQLException {
        return getFloat(findColumn(columnName));
    }

    @Override
    public int getHoldability() {
        return 0;
    }

    // The cast keeps the low 32 bits of the long, so 3000000000 comes back as -1294967296.
    @Override
    public int getInt(int columnIndex) throws SQLException {
        return (int) getLong(columnIndex);
    }

    @Override
    public int getInt(String columnName) throws SQLException {
        return getInt(findColumn(columnName));
    }

    // Numbers use longValue, which drops any fraction, so Double 2.9 gives 2; text goes through
    // Long.parseLong, so "2.9" or " 7" throws and is reported as SQLException. Null cells and the
    // no-row case both give 0.
    @Override
    public long getLong(int columnIndex) throws SQLException {
        try {
            Object obj = getObject(columnIndex);
            if (obj == null) return 0L;
            if (obj instanceof Number) {
                return ((Number) obj).longValue();
            } else if (obj instanceof String) {
                return Long.parseLong((String) obj);
            } else {
                return Long.parseLong(obj.toString());
            }
        } catch (Exception ex) {
            throw new SQLException(CommonUtils.resourceText("screen.Invalid.object") + ": " + CommonUtils.describeException(ex));
        }
    }

    @Override
    public long getLong(String columnName) throws SQLException {
        return getLong(findColumn(columnName));
    }

    // Created once, wrapping this result set, and reused until setStatement clears it.
    @Override
    public ResultSetMetaData getMetaData() {
        if (metaData == null) {
            metaData = new SelimResultSetMetaData(this);
        }
        return metaData;
    }

    // These N-type readers, along with getRowId and getSQLXML below, return null without reading
    // the row or checking the column.
    @Override
    public java.io.Reader getNCharacterStream(int columnIndex) {
        return null;
    }

    @Override
    public java.io.Reader getNCharacterStream(String columnName) {
        return null;
    }

    @Override
    public NClob getNClob(int columnIndex) {
        return null;
    }

    @Override
    public NClob getNClob(String columnName) {
        return null;
    }

    @Override
    public String getNString(int columnIndex) {
        return null;
    }

    @Override
    public String getNString(String columnName) {
        return null;
    }

    // Converts the 1-based index to 0-based and records it for wasNull before reading; with no row
    // loaded it returns null before any index check, so an out-of-range index throws only once a
    // row is loaded.
    @Override
    public Object getObject(int columnIndex) throws SQLException {
        if (currentRow == null) return null;
        if (columnIndex <= 0 || columnIndex > currentRow.length) {
            throw new SQLException("Invalid column order!");
        }
        columnIndex--;
        this.columnIndex = columnIndex;
        Object res;
        res = currentRow[columnIndex];
        // A stream descriptor is replaced by a tracked stream bound to this row and column
        if (res != null && res instanceof DbfInStrmDTO) {
            DbfInStrmDTO paramColumnValueDTO = (DbfInStrmDTO) res;
            DbFileInputStream cell = new DbFileInputStream(paramColumnValueDTO);
            trackStream(cell);
            // Only a stream that is not already fully buffered gets connection, cursor and
            // position data, and the column is passed back as 1-based since the index was made
            // 0-based above.
            if (!cell.isFullyBuffered()) {
                populateCell(cell, columnIndex + 1);
            }
            res = cell;
            // Storing the stream in place of the descriptor means later reads of this cell return
            // the same stream without creating, tracking or populating another one.
            currentRow[columnIndex] = res;
        }
        return res;
    }

    @Override
    public Object getObject(int columnIndex, Map map)
            throws SQLException {
        throw new SQLException("Does not support getObject.");
    }

    @Override
    public Object getObject(String columnName) throws SQLException {
        return getObject(findColumn(columnName));
    }

    @Override
    public Object getObject(String columnName, Map map)
            throws SQLException {
        throw new SQLException("Does not support getObject.");
    }

    @Override
    public Ref getRef(int i) throws SQLException {
        throw new SQLException("getRef is not supported!");
    }

    @Override
    public Ref getRef(String colName) throws SQLException {
        return getRef(findColumn(colName));
    }

    // Position kept by the navigation methods; 0 before the first row and rowCount + 1 after
    // afterLast.
    @Override
    public int getRow() {
        return row;
    }

    @Override
    public RowId getRowId(int columnIndex) {
        return null;
    }

    @Override
    public RowId getRowId(String columnLabel) {
        return null;
    }

    @Override
    public SQLXML getSQLXML(int columnIndex) {
        return null;
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) {
        return null;
    }

    // The cast keeps the low 16 bits, so 70000 comes back as 4464.
    @Override
    public short getShort(int columnIndex) throws SQLException {
        return (short) getLong(columnIndex);
    }

    @Override
    public short getShort(String columnName) throws SQLException {
        return getShort(findColumn(columnName));
    }

    @Override
    public Statement getStatement() {
        return statement;
    }

    // Null handling and formatting come from CommonUtils.toText; any exception, including those
    // from getObject, is rewrapped with the invalid-object text.
    @Override
    public String getString(int columnIndex) throws SQLException {
        try {
            return CommonUtils.toText(getObject(columnIndex));
        } catch (Exception ex) {
            throw new SQLException(CommonUtils.resourceText("screen.Invalid.object") + ": " + CommonUtils.describeException(ex));
        }
    }

    @Override
    public String getString(String columnName) throws SQLException {
        return getString(findColumn(columnName));
    }

    // The Time keeps the Timestamp's full millisecond value, date part included; a null timestamp
    // gives null.
    @Override
    public Time getTime(int columnIndex) throws SQLException {
        Timestamp dt = getTimestamp(columnIndex);
        return dt == null ? null : new Time(dt.getTime());
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        throw new SQLException("getTime is not supported!");
    }

    @Override
    public Time getTime(String columnName) throws SQLException {
        return getTime(findColumn(columnName));
    }

    @Override
    public Time getTime(String columnName, Calendar cal) throws SQLException {
        throw new SQLException("getTime is not supported!");
    }

    // Same steps as getDate, but Timestamp values pass through and the truncated pattern is parsed
    // into a Timestamp, so text that runs to the full pattern length keeps its milliseconds.
    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        try {
            Object obj = getObject(columnIndex);
            if (obj == null) return null;
            if (obj instanceof Timestamp) return (Timestamp) obj;
            if (obj instanceof java.util.Date) {
                return CommonUtils.toTimestamp((java.util.Date) obj);
            }
            String txt = obj instanceof String ? (String) obj : obj.toString();
            String pattern = CommonUtils.DATE_COMPACT_FORMAT + "HHmmssSSS";
            pattern = CommonUtils.substringRange(pattern, 0, Math.min(pattern.length(), txt.length()));
            return CommonUtils.parseTimestamp(txt, pattern);
        } catch (Exception ex) {
            throw new SQLException(CommonUtils.resourceText("screen.Invalid.object") + ": " + CommonUtils.describeException(ex));
        }
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        throw new SQLException("getTimestamp is not supported!");
    }

    @Override
    public Timestamp getTimestamp(String columnName) throws SQLException {
        return getTimestamp(findColumn(columnName));
    }

    @Override
    public Timestamp getTimestamp(String columnName, Calendar cal)
            throws SQLException {
        throw new SQLException("getTimestamp is not supported!");
    }

    @Override
    public int getType() throws SQLException {
        throw new SQLException("getType is not supported!");
    }

    @Override
    public URL getURL(int columnIndex) throws SQLException {
        throw new SQLException("getURL is not supported!");
    }

    @Override
    public URL getURL(String columnName) throws SQLException {
        return getURL(findColumn(columnName));
    }

    @Override
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        return getBinaryStream(columnIndex);
    }

    @Override
    public InputStream getUnicodeStream(String columnName) throws SQLException {
        return getUnicodeStream(findColumn(columnName));
    }

    @Override
    public SQLWarning getWarnings() {
        return null;
    }

    @Override
    public void insertRow() throws SQLException {
        throw new SQLException("insertRow is not supported!");
    }

    // True only when the position is past the last row of a non-empty list; since next and
    // relative leave the position unchanged when they fail, this is reached through afterLast or
    // by setRows with a shorter list.
    @Override
    public boolean isAfterLast() {
        int lastRow = rowCount();
        return row > lastRow && lastRow > 0;
    }

    // True at position 0 only when rows exist, so an empty list is never before first.
    @Override
    public boolean isBeforeFirst() {
        return row == 0 && rowCount() > 0;
    }

    // Returns false in every state; close affects only tracked streams.
    @Override
    public boolean isClosed() {
        return false;
    }

    // Checks only the position, not the row count.
    @Override
    public boolean isFirst() {
        return row == 1;
    }

    // Position 0 is excluded first so that an empty list, where rowCount is also 0, is not
    // reported as last.
    @Override
    public boolean isLast() {
        if (row <= 0) {
            return false;
        }
        return row == rowCount();
    }

    // Nothing is unwrapped: this returns false for any class and unwrap returns null.
    @Override
    public boolean isWrapperFor(Class arg0) {
        return false;
    }

    // Same as absolute(-1): loads index rowCount - 1 and sets the position to rowCount, or returns
    // false when empty.
    @Override
    public boolean last() {
        return absolute(-1);
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        throw new SQLException("moveToCurrentRow is not supported!");
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        throw new SQLException("moveToInsertRow is not supported!");
    }

    // The 1-based position equals the 0-based index of the following row, so loading index row
    // moves forward by one: from position 0 it loads index 0 and becomes 1. At the last row
    // loadRow fails, the position stays at rowCount and that row stays loaded.
    @Override
    public boolean next() {
        boolean res = loadRow(row);
        if (res) {
            row++;
        }
        return res;
    }

    // Position row sits on index row - 1, so the previous row is index row - 2: from position 3 it
    // loads index 1 and becomes 2. At position 1 or 0 the index is negative and nothing changes.
    @Override
    public boolean previous() {
        boolean res = loadRow(row - 2);
        if (res) {
            row--;
        }
        return res;
    }

    @Override
    public void refreshRow() throws SQLException {
        throw new SQLException("refreshRow is not supported!");
    }

    // The target index is row + rows - 1: from position 2, relative(3) loads index 4 and moves to
    // position 5, and relative(0) reloads the current row. Out-of-range targets leave the position
    // unchanged.
    @Override
    public boolean relative(int rows) {
        boolean res = loadRow(row + rows - 1);
        if (res) row += rows;
        return res;
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        throw new SQLException("rowDeleted is not supported!");
    }

    @Override
    public boolean rowInserted() throws SQLException {
        throw new SQLException("rowInserted is not supported!");
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        throw new SQLException("rowUpdated is not supported!");
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        throw new SQLException("setFetchDirection is not supported!");
    }

    // Both branches throw; values of zero or below get the range message, and positive values the
    // not-supported message.
    @Override
    public void setFetchSize(int rows) throws SQLException {
        if (rows <= 0)
            throw new SQLException("Condition 0 <= rows <= this.getMaxRows() is not satisfied!");
        throw new SQLException("setFetchSize is not supported!");
    }

    @Override
    public Object unwrap(Class arg0) {
        return null;
    }

    @Override
    public void updateArray(int columnIndex, Array x) throws SQLException {
        throw new SQLException("updateArray is not supported!");
    }

    @Override
    public void updateArray(String columnName, Array x) throws SQLException {
        throw new SQLException("updateArray is not supported!");
    }

    // This overload and the other update methods with empty bodies below, for streams, readers,
    // stream-based Blob and Clob inputs, N-types, RowId and SQLXML, return without touching the
    // row.
    @Override
    public void updateAsciiStream(int columnIndex, InputStream in) {
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream in, int length)
            throws SQLException {
        throw new SQLException("updateAsciiStream is not supported!");
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream in, long length) {
    }

    @Override
    public void updateAsciiStream(String columnName, InputStream in) {
    }

    @Override
    public void updateAsciiStream(String columnName, InputStream in, int length)
            throws SQLException {
        throw new SQLException("updateAsciiStream is not supported!");
    }

    @Override
    public void updateAsciiStream(String columnName, InputStream in, long length) {
    }

    @Override
    public void updateBigDecimal(int columnIndex, java.math.BigDecimal x)
            throws SQLException {
        throw new SQLException("updateBigDecimal is not supported!");
    }

    @Override
    public void updateBigDecimal(String columnName, java.math.BigDecimal x)
            throws SQLException {
        throw new SQLException("updateDecimal is not supported!");
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x) {
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, int length)
            throws SQLException {
        throw new SQLException("updateBinaryStream is not supported!");
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long length) {
    }

    @Override
    public void updateBinaryStream(String columnName, InputStream x) {
    }

    @Override
    public void updateBinaryStream(String columnName, InputStream x, int length)
            throws SQLException {
        throw new SQLException("updateBinaryStream is not supported!");
    }

    @Override
    public void updateBinaryStream(String columnName, InputStream x, long length) {
    }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream) {
    }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream, long length) {
    }

    @Override
    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        throw new SQLException("updateBlob is not supported!");
    }

    @Override
    public void updateBlob(String columnName, InputStream inputStream) {
    }

    @Override
    public void updateBlob(String columnName, InputStream inputStream, long length) {
    }

    @Override
    public void updateBlob(String columnName, Blob x) throws SQLException {
        throw new SQLException("updateBlob is not supported!");
    }

    @Override
    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        throw new SQLException("updateBoolean is not supported!");
    }

    @Override
    public void updateBoolean(String columnName, boolean x) throws SQLException {
        throw new SQLException("updateBoolean is not supported!");
    }

    @Override
    public void updateByte(int columnIndex, byte x) throws SQLException {
        throw new SQLException("updateByte is not supported!");
    }

    @Override
    public void updateByte(String columnName, byte x) throws SQLException {
        throw new SQLException("updateByte is not supported!");
    }

    @Override
    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        throw new SQLException("updateBytes is not supported!");
    }

    @Override
    public void updateBytes(String columnName, byte[] x) throws SQLException {
        throw new SQLException("updateBytes is not supported!");
    }

    @Override
    public void updateCharacterStream(int columnIndex, java.io.Reader x) {
    }

    @Override
    public void updateCharacterStream(int columnIndex, java.io.Reader x, int length)
            throws SQLException {
        throw new SQLException("updateCharacterStream is not supported!");
    }

    @Override
    public void updateCharacterStream(int columnIndex, java.io.Reader x, long length) {
    }

    @Override
    public void updateCharacterStream(String columnName, java.io.Reader x) {
    }

    @Override
    public void updateCharacterStream(String columnName, java.io.Reader x, int length)
            throws SQLException {
        throw new SQLException("updateCharacter is not supported!");
    }

    @Override
    public void updateCharacterStream(String columnName, java.io.Reader x, long length) {
    }

    @Override
    public void updateClob(int columnIndex, java.io.Reader reader) {
    }

    @Override
    public void updateClob(int columnIndex, java.io.Reader reader, long length) {
    }

    @Override
    public void updateClob(int columnIndex, Clob x) throws SQLException {
        throw new SQLException("updateClob is not supported!");
    }

    @Override
    public void updateClob(String columnName, java.io.Reader reader) {
    }

    @Override
    public void updateClob(String columnName, java.io.Reader reader, long length) {
    }

    @Override
    public void updateClob(String columnName, Clob x) throws SQLException {
        throw new SQLException("updateClob is not supported!");
    }

    @Override
    public void updateDate(int columnIndex, Date x) throws SQLException {
        throw new SQLException("updateDate is not supported!");
    }

    @Override
    public void updateDate(String columnName, Date x) throws SQLException {
        throw new SQLException("updateDate is not supported!");
    }

    @Override
    public void updateDouble(int columnIndex, double x) throws SQLException {
        throw new SQLException("updateDouble is not supported!");
    }

    @Override
    public void updateDouble(String columnName, double x) throws SQLException {
        throw new SQLException("updateDouble is not supported!");
    }

    @Override
    public void updateFloat(int columnIndex, float x) throws SQLException {
        throw new SQLException("updateFloat is not supported!");
    }

    @Override
    public void updateFloat(String columnName, float x) throws SQLException {
        throw new SQLException("updateFloat is not supported!");
    }

    @Override
    public void updateInt(int columnIndex, int x) throws SQLException {
        throw new SQLException("updateInt is not supported!");
    }

    // Resolves the name first, so an unknown name throws from findColumn; a known one reaches
    // updateInt(int), which throws.
    @Override
    public void updateInt(String columnName, int x) throws SQLException {
        updateInt(findColumn(columnName), x);
    }

    @Override
    public void updateLong(int columnIndex, long x) throws SQLException {
        throw new SQLException("updateLong is not supported!");
    }

    @Override
    public void updateLong(String columnName, long x) throws SQLException {
        throw new SQLException("updateLong is not supported!");
    }

    @Override
    public void updateNCharacterStream(int columnIndex, java.io.Reader x) {
    }

    @Override
    public void updateNCharacterStream(int columnIndex, java.io.Reader x, long length) {
    }

    @Override
    public void updateNCharacterStream(String columnLabel, java.io.Reader reader) {
    }

    @Override
    public void updateNCharacterStream(String columnLabel, java.io.Reader reader, long length) {
    }

    @Override
    public void updateNClob(int columnIndex, java.io.Reader reader) {
    }

    @Override
    public void updateNClob(int columnIndex, java.io.Reader reader, long length) {
    }

    @Override
    public void updateNClob(int columnIndex, NClob nClob) {
    }

    @Override
    public void updateNClob(String columnLabel, java.io.Reader reader) {
    }

    @Override
    public void updateNClob(String columnLabel, java.io.Reader reader, long length) {
    }

    @Override
    public void updateNClob(String columnLabel, NClob nClob) {
    }

    @Override
    public void updateNString(int columnIndex, String nString) {
    }

    @Override
    public void updateNString(String columnLabel, String nString) {
    }

    @Override
    public void updateNull(int columnIndex) throws SQLException {
        throw new SQLException("updateNull is not supported!");
    }

    @Override
    public void updateNull(String columnName) throws SQLException {
        throw new SQLException("updateNull is not supported!");
    }

    // Writes straight into the loaded array, which is the list element itself, so the value is
    // seen again when the cursor returns to this row; with no row loaded it returns without
    // writing, and an index outside 1 to the row length throws.
    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException {
        if (currentRow == null) return;
        if (columnIndex <= 0 || columnIndex > currentRow.length) {
            throw new SQLException("Invalid column order!");
        }
        columnIndex--;
        this.columnIndex = columnIndex;
        currentRow[columnIndex] = x;
    }

    @Override
    public void updateObject(int columnIndex, Object x, int scaleOrLength)
            throws SQLException {
        throw new SQLException("updateObject is not supported!");
    }

    @Override
    public void updateObject(String columnName, Object x) throws SQLException {
        updateObject(findColumn(columnName), x);
    }

    @Override
    public void updateObject(String columnName, Object x, int scaleOrLength)
            throws SQLException {
        throw new SQLException("updateObject is not supported!");
    }

    @Override
    public void updateRef(int columnIndex, Ref x) throws SQLException {
        throw new SQLException("updateRef is not supported!");
    }

    @Override
    public void updateRef(String columnName, Ref x) throws SQLException {
        throw new SQLException("updateRef is not supported!");
    }

    @Override
    public void updateRow() throws SQLException {
        throw new SQLException("updateRow is not supported!");
    }

    @Override
    public void updateRowId(int columnIndex, RowId x) {
    }

    @Override
    public void updateRowId(String columnLabel, RowId x) {
    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML xmlObject) {
    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML xmlObject) {
    }

    @Override
    public void updateShort(int columnIndex, short x) throws SQLException {
        throw new SQLException("updateShort is not supported!");
    }

    @Override
    public void updateShort(String columnName, short x) throws SQLException {
        throw new SQLException("updateShort is not supported!");
    }

    @Override
    public void updateString(int columnIndex, String x) throws SQLException {
        throw new SQLException("updateString is not supported!");
    }

    @Override
    public void updateString(String columnName, String x) throws SQLException {
        throw new SQLException("updateString is not supported!");
    }

    @Override
    public void updateTime(int columnIndex, Time x) throws SQLException {
        throw new SQLException("updateTime is not supported!");
    }

    @Override
    public void updateTime(String columnName, Time x) throws SQLException {
        throw new SQLException("updateTime is not supported!");
    }

    @Override
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        throw new SQLException("updateTimestamp is not supported!");
    }

    @Override
    public void updateTimestamp(String columnName, Timestamp x) throws SQLException {
        throw new SQLException("updateTimestamp is not supported!");
    }

    // Reads the cell of the last column touched again rather than keeping a flag, so a getter that
    // returned 0 or false for a null cell is matched by true here. Before any column is read the
    // recorded index is -1, so this calls getObject(0), which throws when a row is loaded and
    // returns null, giving true, when none is.
    @Override
    public boolean wasNull() throws SQLException {
        return getObject(columnIndex + 1) == null;
    }

    // Typed reads by class are not offered in either overload; callers read with getObject and
    // convert the value themselves.
    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        throw new SQLException("getObject(type) is not supported!");
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        throw new SQLException("getObject(type) is not supported!");
    }
}
