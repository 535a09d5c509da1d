/*
 * A Connection that works in one of two modes, chosen by the DbMetadata held in connInfo. Local
 * connections go through the DbOldEngine singleton, and server connections send socket requests
 * carrying conServerId. The three-argument constructor parses dir into type, name, extension and
 * directory, then stores four derived file paths in connInfo. The four-argument constructor then
 * creates, drops or opens the database. Statements made here are tracked in a list capped near
 * 100. close ends the session, closes tracked statements and nulls the fields. After that,
 * isClosed is true and commit, rollback and setAutoCommit return early.
 */
package midavia.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import midavia.column.DbMetadata;
import midavia.common.CommonUtils;
import midavia.datafile.DbOldEngine;

public class SelimConnection implements Connection {
	private boolean readOnly;
	private DbMetaData metaData;
	private ArrayList statements;
	private boolean autoCommit;
	private String catalog;

	private DbMetadata connInfo;

	public SelimConnection(String url, String dir, String username) {
		readOnly = false;
		metaData = null;
		statements = null;
		autoCommit = true;
		String fileName, dbName, parent;

		// The text before the first colon is the database type, e.g.
		// "fileNewDatabase:data/shop.db" gives type "fileNewDatabase" and dir "data/shop.db".
		String dbType = CommonUtils.substringBefore(dir, ":");
		dir = CommonUtils.substringAfter(dir, ":");
		String homeDir = CommonUtils.appFolderPath();

		boolean changeDir2Home = false;

		parent = CommonUtils.parentPath(dir);
		int idx;

		fileName = CommonUtils.fileNameOf(dir);
		if (fileName == null)
			idx = -1;
		else
			idx = fileName.lastIndexOf(".");

		// The file name is split at its last dot: "shop.db" gives name "shop" and extension "db",
		// while "shop" gives name "shop" and no extension.
		if (idx < 0) {
			dbName = fileName;
			fileName = null;
		} else {
			dbName = fileName.substring(0, idx);
			fileName = fileName.substring(idx + 1);
		}

		// The extension defaults to "sdb" and is forced to "sdb" for a new database whatever the
		// URL says.
		if (fileName == null || isNewDatabase(dbType))
			fileName = "sdb";

		String fileSeparator = CommonUtils.pathSeparatorOf(dir);

		idx = fileSeparator == null ? -1 : dir.indexOf(fileSeparator);
		// With no separator in dir, the application folder becomes the directory.
		if (idx < 0) {
			fileSeparator = CommonUtils.pathSeparatorOf(homeDir);
			if (fileSeparator == null)
				fileSeparator = CommonUtils.FILE_SEPARATOR;

			dir = homeDir;
			changeDir2Home = true;
		} else if (idx != 0 && (idx > 3 || dir.charAt(idx - 1) != ':'))// c:dir
		{
			String fileSeparator2 = CommonUtils.pathSeparatorOf(homeDir);
			// The home path is rewritten to use the same separator as dir.
			if (CommonUtils.notEqualsNullSafe(fileSeparator, fileSeparator2))
				homeDir = CommonUtils.replaceAll(homeDir, fileSeparator2, fileSeparator);

			dir = homeDir;
			changeDir2Home = true;
		}

		// Rebased directory: home, then the parent returned by parentPath if any, then dbName, all
		// joined by the separator.
		if (changeDir2Home) {
			if (parent != null)
				dir += fileSeparator + parent;

			dir += fileSeparator + dbName;
		}

		// All four files share the prefix dir/dbName and differ by suffix; e.g.
		// "/app/data/shop/shopA.sdb" and "/app/data/shop/shopMnp.sdb".
		parent = dir + fileSeparator + dbName;
		String cacheFile = parent + "A." + fileName, indexFile = parent + "M." + fileName,
				tempRowsFile = parent + "Adm." + fileName, waitingRowsFile = parent + "Mnp." + fileName;

		catalog = null;

		connInfo = new DbMetadata();

		connInfo.setConnectionName(url);
		connInfo.setDbUrl(username);
		connInfo.setConnectionType(dbType);
		connInfo.setDataDirectory(dbName);
		connInfo.setDbPath(homeDir);
		connInfo.setDirPath(dir);
		connInfo.setTableName(fileSeparator);
		connInfo.setIndexFileDir(cacheFile);
		connInfo.setLogPath(indexFile);
		connInfo.setDbName(tempRowsFile);
		connInfo.setUserName(waitingRowsFile);

		metaData = new DbMetaData(this, connInfo);
	}

	/**
	 * Type "file" opens an existing database. "fileNewDatabase" creates it first and then opens
	 * it. "fileDropDatabase" drops it and returns without opening. Any other type throws.
	 */
	public SelimConnection(String url, String dir, String username, String password) throws SQLException {
		this(url, dir, username);
		String dbType = connInfo.getConnectionType();
		if (!CommonUtils.equalsNullSafe(dbType, "file")) {
			if (isNewDatabase(dbType))
				DbOldEngine.getInstance().createDatabase(connInfo, password);
			else if (CommonUtils.equalsNullSafe(dbType, "fileDropDatabase")) {
				DbOldEngine.getInstance().dropDatabase(connInfo, password);
				return;
			} else
				throw new SQLException("dbType:" + dbType + " " + CommonUtils.resourceText("screen.invalid"));
		}
		metaData.openWith(username, password);
	}

	private boolean isNewDatabase(String destDbType) {
		return CommonUtils.equalsNullSafe(destDbType, "fileNewDatabase");
	}

	/**
	 * When the list grows past 100, the oldest entry (index 0) is closed; the list itself is not
	 * trimmed here.
	 */
	private boolean registerStatement(Statement statement) {
		if (statements == null)
			statements = new ArrayList();

		boolean b = statements.add(statement);
		if (b && CommonUtils.sizeOf(statements) > 100)
			closeStatement((Statement) statements.get(0));

		return b;
	}

	protected boolean removeStatement(Statement stmt) {
		// Returns false when nothing was ever registered or the statement is not in the list.
		return statements == null || !statements.contains(stmt) ? false : statements.remove(stmt);
	}

	private boolean closeStatement(Statement statement) {
		// Errors are swallowed and reported as false so that callers looping over statements keep
		// going.
		try {
			statement.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean isWrapperFor(Class iface) {
		return false;
	}

	@Override
	public Object unwrap(Class iface) {
		return null;
	}

	@Override
	public void clearWarnings() {
	}

	@Override
	public void close() throws SQLException {
		// A second call finds the fields nulled and does nothing.
		if (metaData == null || connInfo == null)
			return;

		if (connInfo.isServerConnection()) {
			HashMap params = CommonUtils.newRequest("close");
			params.put("conServerId", connInfo.getConServerId());

			Object resultObj = CommonUtils.sendSocketRequest(connInfo.getServerHost(), connInfo.getServerPort(),
					params);
			if (resultObj instanceof SQLException)
				throw (SQLException) resultObj;
		} else {
			DbOldEngine oe = DbOldEngine.getInstance();
			// The engine session is closed only when checkConnectionSafe returns a non-negative
			// result.
			if (oe.checkConnectionSafe(connInfo) >= 0)
				oe.closeActiveConnectionWithState(connInfo);
		}

		int size = CommonUtils.sizeOf(statements);
		if (size > 0) {
			// Walks from the last index down, so an entry leaving the list during the loop does
			// not make the loop skip remaining ones.
			for (int i = size - 1; i >= 0; i--)
				closeStatement((Statement) statements.get(i));
		}

		statements = null;
		metaData = null;
		connInfo = null;
	}

	@Override
	public void commit() throws SQLException {
		// Ignored after close and for fixed-type connections.
		if (connInfo == null || connInfo.isFixedType())
			return;

		if (connInfo.isServerConnection()) {
			HashMap params = CommonUtils.newRequest("commit");
			params.put("conServerId", connInfo.getConServerId());

			Object resultObj = CommonUtils.sendSocketRequest(connInfo.getServerHost(), connInfo.getServerPort(),
					params);
			if (resultObj instanceof SQLException)
				throw (SQLException) resultObj;
		} else {
			DbOldEngine oe = DbOldEngine.getInstance();

			oe.checkUpdateConTime(connInfo);
			oe.commitWaitingTempRows2(connInfo);
		}
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) {
		return null;
	}

	@Override
	public Blob createBlob() {
		return null;
	}

	@Override
	public Clob createClob() {
		return null;
	}

	@Override
	public NClob createNClob() {
		return null;
	}

	@Override
	public SQLXML createSQLXML() {
		return null;
	}

	@Override
	public Statement createStatement() throws SQLException {
		DbOldEngine.getInstance().checkUpdateConTime(connInfo);

		Statement stmt = new SelimStatement(this);
		registerStatement(stmt);

		return stmt;
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		throw new SQLException("createStatement by concurrency is not supported!");
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		throw new SQLException("createStatement by concurrency and holdability is not supported!");
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) {
		return null;
	}

	@Override
	public boolean getAutoCommit() {
		return autoCommit;
	}

	@Override
	public String getCatalog() throws SQLException {
		// A cached or set catalog is returned without a query. Otherwise the first column of the
		// last row from getCatalogs is kept, and if there are no rows the value stays null and the
		// next call queries again.
		if (catalog != null)
			return catalog;

		ResultSet rs = null;
		try {
			rs = getMetaData().getCatalogs();
			while (rs != null && rs.next())
				catalog = rs.getString(1);
		} finally {
			rs.close();
		}
		return catalog;
	}

	@Override
	public String getClientInfo(String name) {
		// Only the name "conId" is answered, with the connection id as a decimal string; other
		// names, a missing id or a closed connection give null.
		Short id = CommonUtils.equalsNullSafe(name, "conId")
				? (connInfo == null ? null : connInfo.getConnectionIdOrNull()) : null;

		return id == null ? null : id.toString();
	}

	@Override
	public Properties getClientInfo() {
		return null;
	}

	@Override
	public int getHoldability() throws SQLException {
		throw new SQLException("getHoldability is not supported!");
	}

	@Override
	public DatabaseMetaData getMetaData() {
		return metaData;
	}

	@Override
	public int getTransactionIsolation() {
		return Connection.TRANSACTION_NONE;
	}

	@Override
	public Map getTypeMap() throws SQLException {
		throw new SQLException("getTypeMap is not supported!");
	}

	@Override
	public SQLWarning getWarnings() {
		return null;
	}

	@Override
	public boolean isClosed() {
		// Closed state is defined by metaData alone, which close sets to null.
		return metaData == null;
	}

	@Override
	public boolean isReadOnly() {
		return readOnly;
	}

	@Override
	public boolean isValid(int timeout) {
		return false;
	}

	@Override
	public String nativeSQL(String sql) {
		return sql;
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		throw new SQLException("prepareCall by sql is not supported!");
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		throw new SQLException("prepareCall by sql/resultSetType is not supported!");
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		throw new SQLException("prepareCall by sql/resultSetType/resultSetConcurrency is not supported!");
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		DbOldEngine.getInstance().checkUpdateConTime(connInfo);

		PreparedStatement pstmt = new SelimPreparedStatement(this, sql);
		registerStatement(pstmt);

		return pstmt;
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		throw new SQLException("prepareStatement by autoGeneratedKeys is not supported!");
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		throw new SQLException("prepareStatement by resultSetType is not supported!");
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		throw new SQLException("prepareStatement by resultSetType/resultSetConcurrency is not supported!");
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		throw new SQLException("prepareStatement by columnIndexes is not supported!");
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		throw new SQLException("prepareStatement by columnNames is not supported!");
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		throw new SQLException("releaseSavepoint is not supported!");
	}

	@Override
	public void rollback() throws SQLException {
		if (connInfo == null || connInfo.isFixedType())
			return;

		if (connInfo.isServerConnection()) {
			HashMap params = CommonUtils.newRequest("rollback");
			params.put("conServerId", connInfo.getConServerId());

			Object resultObj = CommonUtils.sendSocketRequest(connInfo.getServerHost(), connInfo.getServerPort(),
					params);
			if (resultObj instanceof SQLException)
				throw (SQLException) resultObj;
		} else {
			DbOldEngine oe = DbOldEngine.getInstance();

			oe.checkUpdateConTime(connInfo);
			oe.rollbackWaitingTempRows2(connInfo);
		}
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		throw new SQLException("Rollback by savepoint is not supported!");
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		if (connInfo == null)
			return;

		// Turning auto-commit off is refused for fixed-type connections; turning it on is allowed.
		if (!autoCommit && connInfo.isFixedType())
			throw new SQLException(
					"AutoCommit:false is not supported for old db version:" + connInfo.getLoadFactor());

		// An unchanged value returns before any request. Local connections skip the server step.
		if (this.autoCommit == autoCommit)
			return;
		else if (connInfo.isServerConnection()) {
			HashMap params = CommonUtils.newRequest("setAutoCommit");
			params.put("conServerId", connInfo.getConServerId());
			params.put("autoCommit", autoCommit);

			Object resultObj = CommonUtils.sendSocketRequest(connInfo.getServerHost(), connInfo.getServerPort(),
					params);
			// On a server error the local flag keeps its old value, because it is only assigned
			// after the request succeeds.
			if (resultObj instanceof SQLException)
				throw (SQLException) resultObj;
		}

		DbOldEngine.getInstance().checkUpdateConTime(connInfo);
		this.autoCommit = autoCommit;
	}

	@Override
	public void setCatalog(String catalog) {
		// The value set here is what getCatalog returns afterwards without querying.
		this.catalog = catalog;
	}

	@Override
	public void setClientInfo(String name, String value) {
	}

	@Override
	public void setClientInfo(Properties properties) {
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		throw new SQLException("setHoldability is not supported!");
	}

	@Override
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		throw new SQLException("setSavepoint is not supported!");
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		throw new SQLException("setSavepoint by name is not supported!");
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		throw new SQLException("setTransactionIsolation is not supported!");
	}

	@Override
	public void setTypeMap(Map map) {
	}

	/**
	 * @return the connInfo
	 */
	public DbMetadata getConnInfo() {
		// Null after close; DbDriver casts the new connection to reach this object and fill in
		// server details.
		return connInfo;
	}

	@Override
	public void setSchema(String schema) {
		// No schemas: the request is ignored, as the interface allows.
	}

	@Override
	public String getSchema() {
		return null;
	}

	@Override
	public void abort(java.util.concurrent.Executor executor) throws SQLException {
		throw new SQLException("abort is not supported!");
	}

	@Override
	public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException {
		throw new SQLException("setNetworkTimeout is not supported!");
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		throw new SQLException("getNetworkTimeout is not supported!");
	}
}
