/*
 * Opens connections for URLs that carry the driver prefix, either to a remote server or to local
 * database files. connect strips the prefix and inspects the rest. A "//host:port/name" form goes
 * through connectInternal, which sends a "connect" request over a socket and copies the server's
 * reply into a SelimConnection built without opening local files. Any other form becomes a
 * file-backed SelimConnection, which receives the password and opens, creates or drops the
 * database itself.
 */
package midavia.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

import midavia.column.DbMetadata;
import midavia.common.CommonUtils;

/**
 * JDBC driver for URLs that begin with "jdbc:midavia:". The static block registers one instance
 * with DriverManager when the class is loaded.
 */
public class DbDriver implements Driver {
	private final String urlPrefix;

	public DbDriver() {
		urlPrefix = "jdbc:midavia:";
	}

	@Override
	public boolean acceptsURL(String url) {
		// A null URL yields false rather than an exception; connect relies on this check before it
		// parses anything.
		return url != null && url.startsWith(urlPrefix);
	}

	/**
	 * The reply is used as a SQLException to rethrow or as a map whose "conServerId" must be
	 * present; the three-argument SelimConnection constructor is used so no local database is
	 * opened.
	 */
	private Connection connectInternal(String url, String host, String port, String dir, String dbName, String user,
			String password) throws SQLException {

		HashMap params = CommonUtils.newRequest("connect");
		params.put("dbName", dbName);
		params.put("user", user);
		// The user name is sent under both "user" and "username".
		params.put("username", user);
		params.put("password", password);

		int portNo = CommonUtils.toIntOrZero(port);
		Object resultObj = CommonUtils.sendSocketRequest(host, portNo, params);
		if (resultObj instanceof SQLException) {
			throw (SQLException) resultObj;
		}

		params = (HashMap) resultObj;
		Long conId = (Long) params.get("conServerId");
		if (conId == null) {
			throw new SQLException(CommonUtils.resourceText("No.connection.established"));
		}

		Byte dbType = (Byte) params.get("dbModel");
		Double dbVersion = (Double) params.get("dbVersion");
		Short connId = (Short) params.get("conIdActive");

		Connection conn = new SelimConnection(url, dir, user);
		DbMetadata connInfo = ((SelimConnection) conn).getConnInfo();

		connInfo.setConServerId(conId);
		connInfo.setDbType(dbType);
		connInfo.setLoadFactor(dbVersion);
		connInfo.setConnectionId(connId);

		// Overrides the connection type that the constructor derived from dir.
		connInfo.setConnectionType("//");

		// Clears the file paths the constructor computed from dir, since the database is reached
		// through host and port instead.
		connInfo.setDbPath(null);
		connInfo.setDirPath(null);
		connInfo.setIndexFileDir(null);
		connInfo.setLogPath(null);
		connInfo.setDbName(null);
		connInfo.setUserName(null);

		connInfo.setServerName(host);
		connInfo.setServerPort(portNo);
		connInfo.setConnectionName(url);

		return conn;
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			throw new SQLException("Invalid url!");
		}
		String dir = CommonUtils.substringFrom(url, urlPrefix.length());

		String user = info.getProperty("user");
		if (user == null) {
			user = info.getProperty("username");
		}

		String password = info.getProperty("password");

		if (dir.startsWith("//")) {
			// The search starts at index 3 so the leading "//" is not matched; for
			// "//db1:9000/sales" i is 10, giving host "db1", port "9000" and database name
			// "sales". With no later slash, i is -1 and the URL falls through to the file path.
			int i = dir.indexOf("/", 3);
			if (i > 2) {
				String s = dir.substring(2, i);
				String host = CommonUtils.substringBefore(s, ":");
				String port = CommonUtils.substringAfter(s, ":");

				s = CommonUtils.substringFrom(dir, i + 1);

				return connectInternal(url, host, port, dir, s, user, password);
			}
		}
		// Every exception here, a SQLException included, is passed through wrapSqlException with
		// the label "Connect".
		try {
			return new SelimConnection(url, dir, user, password);
		} catch (Exception e) {
			throw CommonUtils.wrapSqlException("Connect", e);
		}
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		// No connection properties are described to tools; the array is empty rather than null.
		return new DriverPropertyInfo[0];
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	// == static part

	static {
		try {
			// A registration failure is printed and swallowed so that loading the class does not
			// fail.
			DriverManager.registerDriver(new DbDriver());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
		throw new java.sql.SQLFeatureNotSupportedException("getParentLogger is not supported!");
	}
}
