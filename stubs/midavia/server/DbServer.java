/*
 * Stand-in for the database server program, which cannot be had: the desktop server that the app
 * reaches with jdbc:midavia://host:9933/db. It is a separate program, not part of the app. It
 * answers each socket request of the driver (CommonUtils.sendSocketRequest: one request map in,
 * one object out) by handing it to the project's own engine through a local jdbc:midavia:file:
 * connection per session, whose databases live in the server's folder. Errors go back as the
 * SQLException that the client rethrows.
 *
 * Start: java -cp target/classes midavia.server.DbServer [port (9933)] [folder (serverdb)]
 */
package midavia.server;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import midavia.column.DbFileInputStream;
import midavia.column.DbMetadata;
import midavia.common.CommonUtils;
import midavia.dto.DbfInStrmDTO;
import midavia.dto.TimeMsnDTO;
import midavia.jdbc.CachedResultSet;
import midavia.jdbc.DbDriver;
import midavia.jdbc.SelimConnection;
import midavia.rfnutil.GeneralUtil;

public class DbServer implements Runnable {
  private final ServerSocket serverSocket;
  private final File folder;
  private final AtomicLong lastId = new AtomicLong();
  private final Map<Long, Session> sessions = new ConcurrentHashMap<>();

  /** One client connection: the local connection and its last 100 result sets by id. */
  private static class Session {
    final SelimConnection connection;
    final LinkedHashMap<Long, Cursor> cursors = new LinkedHashMap<Long, Cursor>() {
      @Override
      protected boolean removeEldestEntry(Map.Entry<Long, Cursor> eldest) {
        return size() > 100;
      }
    };

    Session(SelimConnection connection) {
      this.connection = connection;
    }
  }

  /** The rows of a result set, and the long-data streams that a client is reading from them. */
  private static class Cursor {
    final ArrayList rows;
    final HashMap<String, DbFileInputStream> streams = new HashMap<>();

    Cursor(ArrayList rows) {
      this.rows = rows;
    }
  }

  public DbServer(int port, File folder) throws IOException {
    this.folder = folder.getAbsoluteFile();
    this.folder.mkdirs();
    serverSocket = new ServerSocket(port);
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 9933;
    File folder = new File(args.length > 1 ? args[1] : "serverdb");
    // The engine's own files (log, settings) go to the server's folder too, not to Android storage.
    if (System.getProperty("appStorageRootDir") == null)
      System.setProperty("appStorageRootDir", folder.getAbsolutePath());
    DbServer server = new DbServer(port, folder);
    System.out.println("Database server on port " + server.getPort() + ", databases in " + server.folder);
    server.run();
  }

  public int getPort() {
    return serverSocket.getLocalPort();
  }

  /** Stops accepting requests; run() then returns. */
  public void close() throws IOException {
    serverSocket.close();
  }

  @Override
  public void run() {
    while (!serverSocket.isClosed()) {
      try {
        Socket socket = serverSocket.accept();
        new Thread(() -> answer(socket)).start();
      } catch (IOException e) {
        if (!serverSocket.isClosed())
          e.printStackTrace();
      }
    }
  }

  private void answer(Socket socket) {
    try (Socket s = socket) {
      HashMap request = (HashMap) new ObjectInputStream(s.getInputStream()).readObject();
      Object reply;
      try {
        reply = handle(request);
      } catch (Exception e) {
        reply = CommonUtils.wrapSqlException((String) request.get("operation"), e);
      }
      ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
      out.writeObject(reply);
      out.flush();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private Object handle(HashMap request) throws Exception {
    String operation = (String) request.get("operation");
    // The server's databases, asked before any login; the reply is an ArrayList of their names.
    if ("server.listDatabases".equals(operation)) {
      ArrayList names = GeneralUtil.listDatabaseNames(folder.getPath());
      return names == null ? new ArrayList() : names;
    }
    if ("connect".equals(operation))
      return connect(request);
    Long conId = (Long) request.get("conServerId");
    Session session = sessions.get(conId);
    if (session == null)
      throw new SQLException(CommonUtils.resourceText("Db.connection.has.been.lost.Later.try.again"));
    synchronized (session) {
      SelimConnection con = session.connection;
      switch (operation) {
      case "close":
        sessions.remove(conId);
        con.close();
        return Boolean.TRUE;
      case "commit":
        con.commit();
        return Boolean.TRUE;
      case "rollback":
        con.rollback();
        return Boolean.TRUE;
      case "setAutoCommit":
        con.setAutoCommit((Boolean) request.get("autoCommit"));
        return Boolean.TRUE;
      case "statement.executeQuery":
      case "preparedStatement.executeQuery":
        return query(session, request);
      case "statement.executeUpdate":
      case "preparedStatement.executeUpdate":
        try (Statement st = statement(con, request)) {
          return st instanceof PreparedStatement ? ((PreparedStatement) st).executeUpdate()
              : st.executeUpdate((String) request.get("sql"));
        }
      case "databaseMetaData.getTables":
        return rows(con.getMetaData().getTables(null, null, (String) request.get("table"), null));
      case "databaseMetaData.getIndexInfo":
        return rows(con.getMetaData().getIndexInfo(null, null, (String) request.get("table"), (Boolean) request.get("unique"), false));
      case "resultSet.getBytes":
        return new DbFileInputStream(cell(session, request)).getAllBytes(Integer.MAX_VALUE);
      case "resultSet.getInputStreamBytes":
        return nextBytes(session, request);
      default:
        throw new SQLException("Unknown operation: " + operation);
      }
    }
  }

  /**
   * dbName may carry the local connection type, as in "fileNewDatabase:shop" or
   * "fileDropDatabase:shop", to create or drop the database in the server's folder.
   */
  private Object connect(HashMap request) throws SQLException {
    String dbName = (String) request.get("dbName");
    String type = CommonUtils.substringBefore(dbName, ":");
    if (type == null)
      type = "file";
    else
      dbName = CommonUtils.substringAfter(dbName, ":");
    Properties info = new Properties();
    for (String key : new String[] { "user", "password" })
      if (request.get(key) != null)
        info.put(key, request.get(key));
    String url = "jdbc:midavia:" + type + ":" + new File(folder, dbName).getPath();
    SelimConnection con = (SelimConnection) new DbDriver().connect(url, info);
    DbMetadata connInfo = con.getConnInfo();
    Long conId = lastId.incrementAndGet();
    sessions.put(conId, new Session(con));

    HashMap reply = new HashMap();
    reply.put("conServerId", conId);
    reply.put("dbModel", connInfo.computeDbType());
    reply.put("dbVersion", connInfo.getLoadFactor());
    reply.put("conIdActive", connInfo.getConnectionIdOrNull());
    return reply;
  }

  /** A prepared statement gets the parameters back, Timestamps restored from TimeMsnDTO. */
  private Statement statement(SelimConnection con, HashMap request) throws SQLException {
    Statement st;
    if (((String) request.get("operation")).startsWith("prepared")) {
      PreparedStatement ps = con.prepareStatement((String) request.get("sql"));
      HashMap params = (HashMap) request.get("mapPreparedParam");
      for (Object key : params.keySet()) {
        Object value = params.get(key);
        ps.setObject((Integer) key, value instanceof TimeMsnDTO ? ((TimeMsnDTO) value).getTimeMsn() : value);
      }
      st = ps;
    } else
      st = con.createStatement();
    st.setMaxRows((Integer) request.get("maxRows"));
    return st;
  }

  /** The rows go out whole; long values over 64 KB stay here, under the result set's id. */
  private Object query(Session session, HashMap request) throws SQLException {
    CachedResultSet rs;
    try (Statement st = statement(session.connection, request)) {
      rs = (CachedResultSet) (st instanceof PreparedStatement ? ((PreparedStatement) st).executeQuery()
          : st.executeQuery((String) request.get("sql")));
    }
    Long id = lastId.incrementAndGet();
    session.cursors.put(id, new Cursor(rs.getRows()));
    HashMap reply = rows(rs);
    reply.put("resultSetServerId", id);
    return reply;
  }

  /** The columns and rows of a result set, as a query's reply holds them. */
  private static HashMap rows(java.sql.ResultSet resultSet) {
    CachedResultSet rs = (CachedResultSet) resultSet;
    HashMap reply = new HashMap();
    reply.put("rowMetaListColumnDTO", rs.getColumns().getColumnNames());
    reply.put("listRowObjectArray", rs.getRows());
    return reply;
  }

  private DbfInStrmDTO cell(Session session, HashMap request) throws SQLException {
    Cursor cursor = session.cursors.get((Long) request.get("resultSetServerId"));
    if (cursor == null)
      throw new SQLException("No resultSet established!");
    Object[] row = (Object[]) cursor.rows.get((Integer) request.get("rowOrder") - 1);
    return (DbfInStrmDTO) row[(Integer) request.get("columnOrder") - 1];
  }

  /**
   * The next chunk of a long value, from offset dataLength - clientAvailable. A client that reads
   * on goes on with the same stream; any other offset opens the value again.
   */
  private Object nextBytes(Session session, HashMap request) throws Exception {
    DbfInStrmDTO value = cell(session, request);
    Cursor cursor = session.cursors.get((Long) request.get("resultSetServerId"));
    String key = request.get("rowOrder") + ":" + request.get("columnOrder");
    int available = (Integer) request.get("clientAvailable");
    DbFileInputStream in = cursor.streams.get(key);
    if (in == null || in.available() != available) {
      in = new DbFileInputStream(value);
      in.skip(value.getDataLength() - available);
      cursor.streams.put(key, in);
    }
    byte[] bytes = new byte[Math.max(0, Math.min(available, (Integer) request.get("clientTempSize")))];
    int read = bytes.length == 0 ? 0 : in.read(bytes);
    if (in.available() <= 0) {
      in.close();
      cursor.streams.remove(key);
    }
    HashMap reply = new HashMap();
    reply.put("resultBytesRead", read);
    reply.put("resultBytes", bytes);
    return reply;
  }
}
