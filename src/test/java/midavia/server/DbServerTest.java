package midavia.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import midavia.common.CommonUtils;
import midavia.rfnutil.GeneralUtil;

/** The driver's remote mode, through the stand-in server on 127.0.0.1 and a free port. */
public class DbServerTest {
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();
  private static DbServer server;
  private static File serverFolder;

  @BeforeClass
  public static void startServer() throws Exception {
    if (System.getProperty("appStorageRootDir") == null)
      System.setProperty("appStorageRootDir", folder.newFolder("client").getPath());
    serverFolder = folder.newFolder("server");
    server = new DbServer(0, serverFolder);
    Thread thread = new Thread(server);
    thread.setDaemon(true);
    thread.start();
    Class.forName("midavia.jdbc.DbDriver");
    connect("fileNewDatabase:shop", "secret").close();
  }

  @AfterClass
  public static void stopServer() throws Exception {
    server.close();
  }

  private static Connection connect(String db, String password) throws SQLException {
    Properties info = new Properties();
    info.put("user", "admin");
    info.put("password", password);
    return DriverManager.getConnection("jdbc:midavia://127.0.0.1:" + server.getPort() + "/" + db, info);
  }

  private static ResultSet query(Connection con, String sql) throws SQLException {
    ResultSet rs = con.createStatement().executeQuery(sql);
    assertTrue(rs.next());
    return rs;
  }

  @Test
  public void rowsAreWrittenAndReadOnTheServer() throws Exception {
    try (Connection con = connect("shop", "secret")) {
      Statement st = con.createStatement();
      st.executeUpdate("CREATE TABLE Customer (ID INTEGER, Name VARCHAR(20), Seen TIMESTAMP)");
      assertEquals(1, st.executeUpdate("INSERT INTO Customer (ID, Name) VALUES (1, 'Ada')"));
      assertEquals(1, st.executeUpdate("INSERT INTO Customer (ID, Name) VALUES (2, 'Bob')"));
      assertEquals(1, st.executeUpdate("UPDATE Customer SET Name = 'Eve' WHERE ID = 2"));
      ResultSet rs = query(con, "SELECT Name FROM Customer WHERE ID = 2");
      assertEquals("Eve", rs.getString(1));
      assertEquals(1, st.executeUpdate("DELETE FROM Customer WHERE ID = 1"));
      rs = query(con, "SELECT COUNT(*) FROM Customer");
      assertEquals(1, rs.getInt(1));

      Timestamp seen = Timestamp.valueOf("2024-05-06 07:08:09");
      PreparedStatement ps = con.prepareStatement("UPDATE Customer SET Seen = ? WHERE ID = ?");
      ps.setTimestamp(1, seen);
      ps.setInt(2, 2);
      assertEquals(1, ps.executeUpdate());
      ps = con.prepareStatement("SELECT Name FROM Customer WHERE Seen = ?");
      ps.setTimestamp(1, seen);
      rs = ps.executeQuery();
      assertTrue(rs.next());
      assertEquals("Eve", rs.getString(1));
      assertEquals(seen, query(con, "SELECT Seen FROM Customer").getTimestamp(1));
    }
    // The files are in the server's folder, not in the caller's.
    assertTrue(new File(serverFolder, "shop").isDirectory());
    assertFalse(new File(CommonUtils.appFolderPath(), "shop").exists());
  }

  @Test
  public void blobOver64KbIsFetchedInChunks() throws Exception {
    byte[] data = new byte[200 * 1024];
    new Random(7).nextBytes(data);
    try (Connection con = connect("shop", "secret")) {
      con.createStatement().executeUpdate("CREATE TABLE Picture (ID INTEGER, Data BLOB)");
      PreparedStatement ps = con.prepareStatement("INSERT INTO Picture (ID, Data) VALUES (?, ?)");
      ps.setInt(1, 1);
      ps.setBytes(2, data);
      assertEquals(1, ps.executeUpdate());
      assertArrayEquals(data, query(con, "SELECT Data FROM Picture").getBytes(1));
      assertArrayEquals(data, query(con, "SELECT Data FROM Picture").getBlob(1).getBytes(1, data.length));
    }
  }

  @Test
  public void tablesAndIndexesAreListedFromTheServersMetadata() throws Exception {
    try (Connection con = connect("shop", "secret")) {
      con.createStatement().executeUpdate("CREATE TABLE Product (Code VARCHAR(10), Name VARCHAR(20))");
      con.createStatement().executeUpdate("CREATE UNIQUE INDEX ProductUIdx ON Product (Code)");
      ResultSet rs = con.getMetaData().getTables(null, null, "Prod%", null);
      assertTrue(rs.next());
      assertEquals("Product", rs.getString("TABLE_NAME"));
      assertFalse(rs.next());
      rs = con.getMetaData().getIndexInfo(null, null, "Product", true, false);
      assertTrue(rs.next());
      assertEquals("ProductUIdx Code false", rs.getString("INDEX_NAME") + " " + rs.getString("COLUMN_NAME") + " " + rs.getBoolean("NON_UNIQUE"));
      assertEquals("admin", con.getMetaData().getUserName());
    }
  }

  @Test
  public void wrongPasswordIsRefusedAndTheDatabasesAreListed() throws Exception {
    try {
      connect("shop", "wrong").close();
      fail("wrong password accepted");
    } catch (SQLException expected) {
    }
    Object names = GeneralUtil.sendRequest("127.0.0.1", server.getPort(),
        CommonUtils.newRequest("server.listDatabases"));
    assertEquals(new ArrayList<>(java.util.List.of("shop")), names);
  }

  @Test
  public void anAnswerOfAClassThatNoAnswerHoldsIsRefused() throws Exception {
    try (ServerSocket other = new ServerSocket(0)) {
      new Thread(() -> {
        try (Socket s = other.accept()) {
          new ObjectInputStream(s.getInputStream()).readObject();
          ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
          out.writeObject(new File("answer"));
          out.flush();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }).start();
      try {
        CommonUtils.sendSocketRequest("127.0.0.1", other.getLocalPort(), CommonUtils.newRequest("server.listDatabases"));
        fail("a File was read as an answer");
      } catch (SQLException expected) {
        assertTrue(expected.getMessage(), expected.getMessage().contains("java.io.File"));
      }
    }
  }
}
