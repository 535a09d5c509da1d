/*
 * Runs one SQL text against either a remote server or the in-process engine, whichever the
 * connection's metadata reports. Typed setters store values by 1-based index in a ParamMetaData.
 * executeQuery and executeUpdate take that parameter map and either send it with the SQL, row
 * limit and server connection id as a socket request, converting Timestamp values first, or hand
 * it to a SqlParser that DbOldEngine executes locally. A query leaves its rows in a
 * CachedResultSet held in resultSet, an update leaves its row count in updateCount, and execute()
 * picks one of the two from the first SQL word. Many optional JDBC features throw SQLException
 * instead of acting.
 */
package midavia.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import midavia.column.DbMetadata;
import midavia.column.RowMetadata;
import midavia.common.CommonUtils;
import midavia.datafile.DbOldEngine;
import midavia.dto.TimeMsnDTO;
import midavia.function.SqlFunctions;
import midavia.function.TokenList;
import midavia.parse.SqlParser;
import midavia.parse.SqlStatementExecutor;

/**
 * Each instance is bound to one connection, which it leaves on close. The no-argument execute
 * methods run the SQL given at construction, while the String overloads run their argument with
 * the same stored parameters.
 */
public class SelimPreparedStatement implements PreparedStatement {

    private final SelimConnection connection;
    /**
     * Fixed at construction and read only by the no-argument execute, executeQuery and
     * executeUpdate.
     */
    private final String sql;
    /**
     * Sent with every execution, remote or local, and also the upper bound checked by
     * setFetchSize.
     */
    private int maxRows;
    private int maxFieldSize;
    private int queryTimeout;
    private int fetchSize;
    /**
     * Result of the last successful query. execute() and getMoreResults reset it to null, and
     * close closes it.
     */
    private CachedResultSet resultSet;
    /**
     * -1 means there is no update count, the JDBC value after a query or before any run.
     */
    private int updateCount;
    /**
     * Filled by the setters, keyed by parameter index, and also returned as this statement's
     * ParameterMetaData.
     */
    private final ParamMetaData parameters;

    public SelimPreparedStatement(SelimConnection parConnection, String parSql) {
        connection = parConnection;
        sql = parSql;
        // Defaults are 500000 rows per execution and 4096 rows per fetch. The zero field-size and
        // timeout limits are stored and returned but not read by the execution paths here.
        maxRows = 500000;
        maxFieldSize = 0;
        queryTimeout = 0;
        fetchSize = 4096;
        resultSet = null;
        updateCount = -1;
        parameters = new ParamMetaData();
    }
    
    // Replaces Timestamp parameters with TimeMsnDTO values for transfer to the server
    private int convertTimestamps(HashMap parRequest) {
        // Map keys are parameter indexes, so the scan probes 1, 2, 3 and so on, counting hits, and
        // stops at the first missing index once every entry has been seen. For keys {1, 2, 5} and
        // size 3, indexes 3 and 4 are missing while only two were found, so the scan goes on,
        // finds 5 and stops at 6. Keys that are not Integers, or that are above Short.MAX_VALUE,
        // are never visited.
        int foundCount = 0;
        int totalSize = parRequest == null ? 0 : parRequest.size();
        int count = 0;
        for (int i=1; i<=Short.MAX_VALUE; i++) {
            Integer intCol = i;
            if (parRequest.containsKey(intCol)) {
                Object objValue = parRequest.get(intCol);
                if (objValue instanceof Timestamp) {
                    Timestamp timestamp = (Timestamp) objValue;
                    // Only the millisecond value from getTime is carried, so any nanoseconds finer
                    // than a millisecond are not part of the value passed to TimeMsnDTO.
                    long timeValue = timestamp.getTime();
                    TimeMsnDTO timeMsnDTO = new TimeMsnDTO(timeValue);
                    // The converted value replaces the entry in the same map under the same index.
                    parRequest.put(intCol, timeMsnDTO);
                    count++;
                }
                // Every present index is counted, Timestamp or not, so the stop test compares
                // against all entries.
                foundCount++;
            }
            else if (foundCount >= totalSize) break;
        }
        // The number of Timestamps replaced; the callers here ignore it.
        return count;
    }
    
    private DbMetaData getDbMetaData() {
        // The cast gives access to the DbMetadata that decides between the remote and local paths.
        return (DbMetaData) connection.getMetaData();
    }
    
    /**
     * Both execute paths call this first, so a connection whose metadata or DbMetadata is null
     * fails with a localized lost-connection message before any SQL is parsed or sent.
     */
    protected DbMetadata getLiveConnection() throws SQLException {
        DbMetaData dbMetaData = getDbMetaData();
        DbMetadata dbMetadata = dbMetaData == null ? null : dbMetaData.getDbMetadata();
        if (dbMetadata == null) {
            throw new SQLException(CommonUtils.resourceText("Db.connection.has.been.lost.Later.try.again"));
        }
        return dbMetadata;
    }

    @Override
    public void addBatch() throws SQLException {
        throw new SQLException("addBatch is not supported!");
    }

    @Override
    public void addBatch(String parSql) throws SQLException {
        throw new SQLException("addBatch is not supported!");
    }

    @Override
    public void cancel() throws SQLException {
        throw new SQLException("cancel is not supported!");
    }

    @Override
    public void clearBatch() throws SQLException {
        throw new SQLException("clearBatch is not supported!");
    }

    @Override
    public void clearParameters() throws SQLException {
        throw new SQLException("clearParameters is not supported!");
    }

    @Override
    public void clearWarnings() {
        
    }

    @Override
    public void close() {
        // The statement unregisters from its connection before releasing its cached rows.
        Connection connection = this.connection;
        if (connection != null) {
            SelimConnection selimConnection = (SelimConnection) connection;
            selimConnection.removeStatement(this);
        }
        if (resultSet != null) {
            resultSet.close();
            // Cleared after closing so a second close does not close the same result set again.
            resultSet = null;
        }
    }

    @Override
    public boolean execute() throws SQLException {
        String useSql = sql;
        return execute(useSql);
    }

    @Override
    public boolean execute(String parSql) throws SQLException {
        String useSql = parSql;
        // Both outputs are cleared first, so a failed run leaves no earlier result visible through
        // getResultSet or getUpdateCount.
        resultSet = null;
        updateCount = -1;
        TokenList tokens = SqlFunctions.tokenizeWords(useSql);
        String firstWord1 = tokens != null ? tokens.first() : null;
        // Only the first word decides. A SELECT runs as a query and returns true; anything else
        // goes to executeUpdate, whose local path accepts only UPDATE, INSERT INTO and DELETE.
        if (SqlFunctions.isSelect(firstWord1)) {
            executeQuery(useSql);
            return true;
        } else {
            executeUpdate(useSql);
            return false;
        }
    }

    @Override
    public boolean execute(String parSql, int parAutoGeneratedKeys) throws SQLException {
        throw new SQLException("execute is not supported!");
    }

    @Override
    public boolean execute(String parSql, int[] parColumnIndexes) throws SQLException {
        throw new SQLException("execute is not supported!");
    }

    @Override
    public boolean execute(String parSql, String[] parColumnNames) throws SQLException {
        throw new SQLException("execute is not supported!");
    }

    @Override
    public int[] executeBatch() throws SQLException {
        throw new SQLException("executeBatch is not supported!");
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        String useSql = sql;
        return executeQuery(useSql);
    }

    @Override
    public ResultSet executeQuery(String parSql) throws SQLException {
        // The parameter map is taken once and used by whichever branch runs. The parSql argument,
        // not the stored sql field, is what executes.
        DbMetadata dbMetadata = getLiveConnection();
        int maxRows = getMaxRows();
        HashMap mapPreparedParam = parameters.getParameters();
        String sql = parSql;
        // Remote path: the request names the operation and carries the server-side connection id,
        // row limit, SQL and parameters. The reply is either an SQLException or a map holding
        // column list, rows and cursor id.
        if (dbMetadata.isServerConnection()) {
            HashMap mapRequest = CommonUtils.newRequest("preparedStatement.executeQuery");
            mapRequest.put("conServerId", dbMetadata.getConServerId());
            mapRequest.put("maxRows", maxRows);
            mapRequest.put("sql", sql);
            convertTimestamps(mapPreparedParam);
            mapRequest.put("mapPreparedParam", mapPreparedParam);
            String serverHost = dbMetadata.getServerHost();
            int port = dbMetadata.getServerPort();
            Object objResult = CommonUtils.sendSocketRequest(serverHost, port, mapRequest);
            if (objResult instanceof SQLException) {
                // An exception returned as the reply is thrown as it is, without wrapping.
                throw (SQLException) objResult;
            }
            HashMap mapResponse = (HashMap) objResult;
            Long cursorId = (Long) mapResponse.get("resultSetServerId");
            // Columns and rows are loaded before the cursor id is checked. A null id throws before
            // resultSet is assigned, so the statement keeps whatever result set it held before.
            CachedResultSet rs = new CachedResultSet(this);
            ArrayList listColumn = (ArrayList) mapResponse.get("rowMetaListColumnDTO");
            rs.setColumns(new RowMetadata(listColumn));
            ArrayList rows = (ArrayList) mapResponse.get("listRowObjectArray");
            rs.setRows(rows);
            if (cursorId == null) {
                throw new SQLException("No resultSet established!");
            }
            rs.setCursorId(cursorId);
            resultSet = rs;
            return rs;
        }
        else {
            // Local path: the parser receives the SQL and parameters, DbOldEngine runs it under
            // the row limit, and the executor's column metadata and rows are copied into a new
            // CachedResultSet.
            try {
                SqlParser sqlParser = new SqlParser(this);
                sqlParser.setSql(sql);
                sqlParser.setParams(mapPreparedParam);
                DbOldEngine engine = DbOldEngine.getInstance();
                SqlStatementExecutor sqlStatementExecutor = engine.executeQuery(dbMetadata, sqlParser, maxRows);
                CachedResultSet rs = new CachedResultSet(this);
                rs.setColumns(sqlStatementExecutor.getResultSet());
                rs.setRows(sqlStatementExecutor.getRows());
                resultSet = rs;
                return rs;
            }
            catch (OutOfMemoryError e) {
                // Running out of memory, for example on a large result, becomes an SQLException
                // tagged ExecPrepQuery, so callers get a JDBC error and not a raw Error.
                String errMsg = CommonUtils.resourceText("OutOfMemoryError") + "(ExecPrepQuery):" + CommonUtils.nullToEmpty(e.getMessage());
                Exception e1 = new SQLException(errMsg);
                throw CommonUtils.wrapSqlException(null, e1, false);
            }
            catch (Exception e) {
                // Any other exception, including SQLExceptions thrown by the parser or engine,
                // passes through wrapSqlException with the ExecPrepQuery tag.
                throw CommonUtils.wrapSqlException("ExecPrepQuery", e, true);
            }
        }
    }

    @Override
    public int executeUpdate() throws SQLException {
        String useSql = sql;
        return executeUpdate(useSql);
    }

    @Override
    public int executeUpdate(String parSql) throws SQLException {
        // Same setup as executeQuery: the connection is checked first, then the row limit and
        // parameter map are read.
        DbMetadata dbMetadata = getLiveConnection();
        int maxRows = getMaxRows();
        HashMap mapPreparedParam = parameters.getParameters();
        String sql = parSql;
        // Remote path mirrors executeQuery, but a reply that is not an SQLException is converted
        // with toIntOrZero and stored as the update count.
        if (dbMetadata.isServerConnection()) {
            HashMap mapRequest = CommonUtils.newRequest("preparedStatement.executeUpdate");
            mapRequest.put("conServerId", dbMetadata.getConServerId());
            mapRequest.put("maxRows", maxRows);
            mapRequest.put("sql", sql);
            convertTimestamps(mapPreparedParam);
            mapRequest.put("mapPreparedParam", mapPreparedParam);
            String serverHost = dbMetadata.getServerHost();
            int port = dbMetadata.getServerPort();
            Object objResult = CommonUtils.sendSocketRequest(serverHost, port, mapRequest);
            if (objResult instanceof SQLException) {
                throw (SQLException) objResult;
            }
            int updateCount = CommonUtils.toIntOrZero(objResult);
            this.updateCount = updateCount;
            return updateCount;
        }
        else {
            try {
                SqlParser sqlParser = new SqlParser(this);
                sqlParser.setSql(sql);
                sqlParser.setParams(mapPreparedParam);
                // Validation tokenizes the text returned by the parser after its parameters are
                // set, not parSql directly.
                String sqlTrim = sqlParser.getSql();
                // At basic log level the text about to be validated is printed.
                if (CommonUtils.isBasicLevel()) CommonUtils.printLine("executeUpdate-sqlTrim:" + CommonUtils.LINE_SEPARATOR + sqlTrim);
                TokenList tokens = SqlFunctions.tokenizeWords(sqlTrim);
                int tokenCount = tokens == null ? 0 : tokens.size();
                // Text with no tokens fails here. This SQLException, like the others thrown in
                // this block, is caught below and wrapped with the ExecPrepUpdate tag.
                if (tokenCount <= 0) {
                    throw new SQLException(CommonUtils.resourceText("screen.Invalid.expression"));
                }
                // firstWord2 holds the second token and secondWord2 the third.
                String firstWord1 = tokens.first();
                String firstWord2 = tokens.second();
                String secondWord2 = tokens.third();
                if (SqlFunctions.isUpdate(firstWord1)) {
                    // UPDATE needs at least four tokens with SET third. If the tokenizer yields
                    // Update, T, Set, X for Update T Set X = 1, it passes; with X third instead of
                    // Set, it throws.
                    if (tokenCount < 4 || !SqlFunctions.isSet(secondWord2)) {
                        throw new SQLException(firstWord1 + ", table name and column definitions must be entered correctly!"
                                + CommonUtils.LINE_SEPARATOR + "Example: Update Table Set X = 1, Y = 'Test' [Where Z <= 100]");
                    }
                    // The engine receives the tokens already computed here along with the parser.
                    int execRowCount = DbOldEngine.getInstance().executeUpdate(dbMetadata, sqlParser, tokens, maxRows);
                    // The engine's row count is stored before returning so getUpdateCount reports
                    // it afterwards; the INSERT and DELETE branches do the same.
                    this.updateCount = execRowCount;
                    return execRowCount;
                }
                else if (SqlFunctions.isInsert(firstWord1) && SqlFunctions.isInto(firstWord2)) {
                    // INSERT reaches this branch only with INTO as the second token and must have
                    // at least four tokens in all.
                    if (tokenCount < 4) {
                        throw new SQLException(firstWord1 + " " + firstWord2 + ", table name and column definitions must be entered correctly!"
                                + CommonUtils.LINE_SEPARATOR + "Example: Insert into Table(X,Y,Z) values(1,'Test',3.5)");
                    }
                    int execRowCount = DbOldEngine.getInstance().executeInsert(dbMetadata, sqlParser, tokens, maxRows);
                    this.updateCount = execRowCount;
                    return execRowCount;
                }
                else if (SqlFunctions.isDelete(firstWord1)) {
                	// DELETE needs FROM as the second token and at least three tokens, so Delete
                	// from T passes and Delete T throws.
                	if (tokenCount < 3 || !SqlFunctions.isFrom(firstWord2)) {
                        throw new SQLException(firstWord1 + ", table name and column definitions must be entered correctly!"
                                + CommonUtils.LINE_SEPARATOR + "Example: Delete from Table [where ID = 33]");
                	}
                    int execRowCount = DbOldEngine.getInstance().executeDelete(dbMetadata, sqlParser, tokens, maxRows);
                    this.updateCount = execRowCount;
                	return execRowCount;
                }
                else {
                    // Any other statement ends here, including INSERT without INTO.
                    throw new SQLException(firstWord1 + " " + firstWord2 + " operation invalid or unsupported!");
                }
            }
            catch (OutOfMemoryError e) {
                // Memory exhaustion is reported the same way as in executeQuery, with the
                // ExecPrepUpdate tag.
                String errMsg = CommonUtils.resourceText("OutOfMemoryError") + "(ExecPrepUpdate):" + CommonUtils.nullToEmpty(e.getMessage());
                Exception e1 = new SQLException(errMsg);
                throw CommonUtils.wrapSqlException(null, e1, false);
            }
            catch (Exception e) {
                throw CommonUtils.wrapSqlException("ExecPrepUpdate", e, true);
            }
        }
    }

    @Override
    public int executeUpdate(String parSql, int parAutoGeneratedKeys) throws SQLException {
        throw new SQLException("executeUpdate is not supported!");
    }

    @Override
    public int executeUpdate(String parSql, int[] parColumnIndexes) throws SQLException {
        throw new SQLException("executeUpdate is not supported!");
    }

    @Override
    public int executeUpdate(String parSql, String[] parColumnNames) throws SQLException {
        throw new SQLException("executeUpdate is not supported!");
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public int getFetchDirection() throws SQLException {
        throw new SQLException("getFetchDirection is not supported!");
    }

    @Override
    public int getFetchSize() {
        return fetchSize;
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        throw new SQLException("getGeneratedKeys is not supported!");
    }

    @Override
    public int getMaxFieldSize() {
        return maxFieldSize;
    }

    @Override
    public int getMaxRows() {
        return maxRows;
    }

    @Override
    public ResultSetMetaData getMetaData() {
        // Null until a query in this statement has produced a result set, and again after
        // execute() or getMoreResults clears it.
        return resultSet == null ? null : resultSet.getMetaData();
    }

    @Override
    public boolean getMoreResults() {
        // There is only one result per run: the current result set is closed, no update count
        // remains, and false is returned.
        if (resultSet != null) {
            resultSet.close();
            resultSet = null;
        }
        updateCount = -1;
        return false;
    }

    @Override
    public boolean getMoreResults(int parCurrent) throws SQLException {
        throw new SQLException("getMoreResults is not supported!");
    }

    @Override
    public ParameterMetaData getParameterMetaData() {
        // The same object the setters fill, so it reflects the values set so far.
        return parameters;
    }

    @Override
    public int getQueryTimeout() {
        return queryTimeout;
    }

    @Override
    public ResultSet getResultSet() {
        return resultSet;
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        throw new SQLException("getResultSetConcurrency is not supported!");
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        throw new SQLException("getResultSetHoldability is not supported!");
    }

    @Override
    public int getResultSetType() throws SQLException {
        throw new SQLException("getResultSetType is not supported!");
    }

    @Override
    public int getUpdateCount() {
        return updateCount;
    }

    @Override
    public SQLWarning getWarnings() {
        return null;
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public boolean isPoolable() throws SQLException {
        throw new SQLException("isPoolable is not supported!");
    }

    @Override
    public boolean isWrapperFor(Class parClass) {
        return false;
    }

    @Override
    public void setArray(int parParameterIndex, Array parX) throws SQLException {
        throw new SQLException("setArray is not supported!");
    }

    @Override
    public void setAsciiStream(int parParameterIndex, InputStream parX) throws SQLException {
        throw new SQLException("setAsciiStream is not supported!");
    }

    @Override
    public void setAsciiStream(int parParameterIndex, InputStream parX, int parLength) throws SQLException {
        throw new SQLException("setAsciiStream is not supported!");
    }

    @Override
    public void setAsciiStream(int parParameterIndex, InputStream parX, long parLength) throws SQLException {
        throw new SQLException("setAsciiStream is not supported!");
    }

    @Override
    public void setBigDecimal(int parParameterIndex, BigDecimal parX) {
        setObject(parParameterIndex, parX);
    }

    @Override
    public void setBinaryStream(int parParameterIndex, InputStream parX) {
        // The stream object itself is stored as the value; it is not read here.
        setObject(parParameterIndex, parX);
    }

    @Override
    public void setBinaryStream(int parParameterIndex, InputStream parX, int parLength) throws SQLException {
        throw new SQLException("setBinaryStream is not supported!");
    }

    @Override
    public void setBinaryStream(int parParameterIndex, InputStream parX, long parLength) throws SQLException {
        throw new SQLException("setBinaryStream is not supported!");
    }

    @Override
    public void setBlob(int parParameterIndex, InputStream parInputStream) {
        setObject(parParameterIndex, parInputStream);
    }

    @Override
    public void setBlob(int parParameterIndex, InputStream parInputStream, long parLength) throws SQLException {
        throw new SQLException("setBlob is not supported!");
    }

    @Override
    public void setBlob(int parParameterIndex, Blob parX) throws SQLException {
        // The Blob's stream is stored, as setBlob(int, InputStream) stores its stream.
        setObject(parParameterIndex, parX == null ? null : parX.getBinaryStream());
    }

    @Override
    public void setBoolean(int parParameterIndex, boolean parX) {
        setObject(parParameterIndex, parX);
    }

    @Override
    public void setByte(int parParameterIndex, byte parX) {
        setObject(parParameterIndex, parX);
    }

    @Override
    public void setBytes(int parParameterIndex, byte[] parX) {
        setObject(parParameterIndex, parX);
    }

    @Override
    public void setCharacterStream(int parParameterIndex, Reader parReader) throws SQLException {
        throw new SQLException("setCharacterStream is not supported!");
    }

    @Override
    public void setCharacterStream(int parParameterIndex, Reader parReader, int parLength) throws SQLException {
        throw new SQLException("setCharacterStream is not supported!");
    }

    @Override
    public void setCharacterStream(int parParameterIndex, Reader parReader, long parLength) throws SQLException {
        throw new SQLException("setCharacterStream is not supported!");
    }

    @Override
    public void setClob(int parParameterIndex, Reader parReader) throws SQLException {
        throw new SQLException("setClob is not supported!");
    }

    @Override
    public void setClob(int parParameterIndex, Reader parReader, long parLength) throws SQLException {
        throw new SQLException("setClob is not supported!");
    }

    @Override
    public void setClob(int parParameterIndex, Clob parX) throws SQLException {
        throw new SQLException("setClob is not supported!");
    }

    @Override
    public void setCursorName(String parName) throws SQLException {
        throw new SQLException("setCursorName is not supported!");
    }

    @Override
    public void setDate(int parParameterIndex, Date parX) {
        setObject(parParameterIndex, parX);
    }

    @Override
    public void setDate(int parParameterIndex, Date parX, Calendar parCal) throws SQLException {
        throw new SQLException("setDate is not supported!");
    }

    @Override
    public void setDouble(int parParameterIndex, double parX) {
        setObject(parParameterIndex, parX);
    }

    @Override
    public void setEscapeProcessing(boolean parEnable) throws SQLException {
        throw new SQLException("setEscapeProcessing is not supported!");
    }

    @Override
    public void setFetchDirection(int parDirection) throws SQLException {
        throw new SQLException("setFetchDirection is not supported!");
    }

    @Override
    public void setFetchSize(int parRows) throws SQLException {
        // Accepts only 1 through getMaxRows() - 1. With the default 500000 rows, 4096 and 499999
        // pass, while 0 and 500000 throw.
        if (parRows <= 0 || parRows >= getMaxRows()) throw new SQLException("Condition 0 <= rows <= this.getMaxRows() is not satisfied");
        fetchSize =  parRows;
    }

    @Override
    public void setFloat(int parParameterIndex, float parX) {
        setObject(parParameterIndex, parX);
    }

    @Override
    public void setInt(int parParameterIndex, int parX) {
        setObject(parParameterIndex, parX);
    }

    @Override
    public void setLong(int parParameterIndex, long parX) {
        setObject(parParameterIndex, parX);
    }

    @Override
    public void setMaxFieldSize(int parMax) {
        maxFieldSize = parMax;
    }

    @Override
    public void setMaxRows(int parMax) {
        // Not checked against fetchSize. The new limit applies from the next execution.
        maxRows = parMax;
    }

    @Override
    public void setNCharacterStream(int parParameterIndex, Reader parReader) throws SQLException {
        throw new SQLException("setNCharacterStream is not supported!");
    }

    @Override
    public void setNCharacterStream(int parParameterIndex, Reader parReader, long parLength) throws SQLException {
        throw new SQLException("setNCharacterStream is not supported!");
    }

    @Override
    public void setNClob(int parParameterIndex, Reader parReader) throws SQLException {
        throw new SQLException("setNClob is not supported!");
    }

    @Override
    public void setNClob(int parParameterIndex, Reader parReader, long parLength) throws SQLException {
        throw new SQLException("setNClob is not supported!");
    }

    @Override
    public void setNClob(int parParameterIndex, NClob parValue) {
        
    }

    @Override
    public void setNString(int parParameterIndex, String parValue) throws SQLException {
        throw new SQLException("setNString is not supported!");
    }

    @Override
    public void setNull(int parParameterIndex, int parSqlType) {
        // The SQL type is ignored; only a null value is stored under the index.
        setObject(parParameterIndex, null);
    }

    @Override
    public void setNull(int parParameterIndex, int parSqlType, String parTypeName) throws SQLException {
        throw new SQLException("setNull is not supported!");
    }

    @Override
    public void setObject(int parParameterIndex, Object parX) {
        // The supported typed setters all end here, so the stored value keeps its Java type. For
        // example, setInt stores an autoboxed Integer, and setTimestamp stores a Timestamp that a
        // remote run later converts.
        parameters.setValue(parParameterIndex, parX);
    }

    @Override
    public void setObject(int parParameterIndex, Object parX, int parTargetSqlType) throws SQLException {
        throw new SQLException("setObject is not supported!");
    }

    @Override
    public void setObject(int parParameterIndex, Object parX, int parTargetSqlType, int parScaleOrLength) throws SQLException {
        throw new SQLException("setObject is not supported!");
    }

    @Override
    public void setPoolable(boolean parPoolable) throws SQLException {
        throw new SQLException("setPoolable is not supported!");
    }

    @Override
    public void setQueryTimeout(int parSeconds) {
        queryTimeout = parSeconds;
    }

    @Override
    public void setRef(int parI, Ref parX) throws SQLException {
        throw new SQLException("setRef is not supported!");
    }

    @Override
    public void setRowId(int parParameterIndex, RowId parX) {
        
    }

    @Override
    public void setSQLXML(int parParameterIndex, SQLXML parXmlObject) {
        
    }

    @Override
    public void setShort(int parParameterIndex, short parX) {
        setObject(parParameterIndex, parX);
    }

    @Override
    public void setString(int parParameterIndex, String parX) {
        setObject(parParameterIndex, parX);
    }

    @Override
    public void setTime(int parParameterIndex, Time parX) {
        setObject(parParameterIndex, parX);
    }

    @Override
    public void setTime(int parParameterIndex, Time parX, Calendar parCal) throws SQLException {
        throw new SQLException("this method is not supported!");
    }

    @Override
    public void setTimestamp(int parParameterIndex, Timestamp parX) {
        setObject(parParameterIndex, parX);
    }

    @Override
    public void setTimestamp(int parParameterIndex, Timestamp parX, Calendar parCal) throws SQLException {
        throw new SQLException("this method is not supported!");
    }

    @Override
    public void setURL(int parParameterIndex, URL parX) throws SQLException {
        throw new SQLException("setURL is not supported!");
    }

    @Override
    public void setUnicodeStream(int parParameterIndex, InputStream parX, int parLength) throws SQLException {
        throw new SQLException("setUnicodeStream is not supported!");
    }

    @Override
    public Object unwrap(Class parClass) {
        return null;
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        throw new SQLException("closeOnCompletion is not supported!");
    }

    @Override
    public boolean isCloseOnCompletion() {
        return false;
    }
}
