package midavia.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import midavia.common.CommonUtils;

/** A local database through DriverManager and jdbc:midavia: URLs, as a caller uses it. */
public class LocalDatabaseTest {

    private static int count;

    private String db;

    private Connection con;

    @BeforeClass
    public static void appStorageOffDevice() throws Exception {
        Class.forName("midavia.jdbc.DbDriver");
        if (System.getProperty("appStorageRootDir") == null) {
            System.setProperty("appStorageRootDir", java.nio.file.Files.createTempDirectory("engine").toString());
        }
    }

    static Properties login(String password) {
        Properties info = new Properties();
        info.put("user", "admin");
        info.put("password", password);
        return info;
    }

    /** A new database with the tables given, connected as admin. */
    private Statement newDatabase(String... tables) throws Exception {
        db = "db" + (++count);
        con = DriverManager.getConnection("jdbc:midavia:fileNewDatabase:" + db, login("pw"));
        Statement st = con.createStatement();
        for (String table : tables) {
            assertEquals(0, st.executeUpdate("CREATE TABLE " + table));
        }
        return st;
    }

    static List<String> rows(ResultSet rs) throws SQLException {
        List<String> rows = new ArrayList<>();
        while (rs.next()) {
            StringBuilder row = new StringBuilder();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                row.append(i > 1 ? "|" : "").append(rs.getObject(i));
            }
            rows.add(row.toString());
        }
        return rows;
    }

    private List<String> query(String sql) throws SQLException {
        return rows(con.createStatement().executeQuery(sql));
    }

    static void refused(Statement st, String sql, String message) {
        try {
            st.executeUpdate(sql);
            fail(sql);
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @After
    public void dropDatabase() throws Exception {
        if (con != null) {
            con.close();
        }
        DriverManager.getConnection("jdbc:midavia:fileDropDatabase:" + db, login("pw")).close();
    }

    @Test
    public void databaseIsCreatedOpenedAndDropped() throws Exception {
        newDatabase();
        File dir = new File(CommonUtils.appFolderPath(), db);
        assertTrue(new File(dir, db + "Adm.sdb").exists());
        assertEquals(db, con.getCatalog());
        con.close();

        con = DriverManager.getConnection("jdbc:midavia:file:" + db, login("pw"));
        assertFalse(con.isClosed());
        try {
            DriverManager.getConnection("jdbc:midavia:file:" + db, login("other"));
            fail("wrong password");
        } catch (SQLException e) {
            assertTrue(e.getMessage().contains("password"));
        }
        try {
            DriverManager.getConnection("jdbc:midavia:fileDropDatabase:" + db, login("other"));
            fail("dropped with a wrong password");
        } catch (SQLException e) {
            assertTrue(dir.exists());
        }
        try {
            DriverManager.getConnection("jdbc:midavia:fileNewDatabase:" + db, login("pw"));
            fail("created twice");
        } catch (SQLException e) {
            assertTrue(e.getMessage().contains("exists"));
        }
        con.close();
        con = null;

        DriverManager.getConnection("jdbc:midavia:fileDropDatabase:" + db, login("pw")).close();
        assertFalse(dir.exists());
        try {
            DriverManager.getConnection("jdbc:midavia:file:" + db, login("pw"));
            fail("opened a dropped database");
        } catch (SQLException e) {
            DriverManager.getConnection("jdbc:midavia:fileNewDatabase:" + db, login("pw")).close();
        }
    }

    @Test
    public void tablesAreCreatedRenamedAndDropped() throws Exception {
        Statement st = newDatabase("Item (Name VARCHAR(10) NOT NULL, Qty INTEGER)", "Other(Id INTEGER)");
        st.executeUpdate("INSERT INTO Item VALUES ('nut', 4)");
        refused(st, "CREATE TABLE item (X INTEGER)", "exists");

        st.executeUpdate("RENAME TABLE Item TO Stock");
        assertEquals(Arrays.asList("nut|4"), query("SELECT * FROM Stock"));
        refused(st, "RENAME Stock TO Other", "exists");
        st.executeUpdate("RENAME Stock TO Goods");

        st.executeUpdate("DROP TABLE Goods");
        for (String table : new String[] {"Item", "Stock", "Goods"}) {
            try {
                query("SELECT * FROM " + table);
                fail(table);
            } catch (SQLException e) {
                assertTrue(e.getMessage().contains("unknown"));
            }
        }
        refused(st, "DROP TABLE Goods", "unknown");
        assertEquals(0, query("SELECT * FROM Other").size());
    }

    @Test
    public void rowsAreInsertedSelectedUpdatedAndDeleted() throws Exception {
        Statement st = newDatabase("Item (Name VARCHAR(10) NOT NULL, Qty INTEGER, Price DECIMAL(8,2), Made DATE, Seen TIMESTAMP)");
        assertEquals(1, st.executeUpdate("INSERT INTO Item VALUES ('pear', 7, 2.75, DATEFROMSTR('2024-02-01','yyyy-MM-dd'), NULL)"));
        assertEquals(1, st.executeUpdate("INSERT INTO Item (Qty, Name) VALUES (3, 'apple')"));
        assertEquals(1, st.executeUpdate("INSERT INTO Item (Name, Qty, Price) VALUES ('fig', 1, 9.99)"));

        assertEquals(Arrays.asList("pear|7|2.75|2024-02-01|null", "apple|3|null|null|null"),
                query("SELECT * FROM Item WHERE Qty > 1 ORDER BY Name DESC"));
        assertEquals(Arrays.asList("fig|1", "apple|3", "pear|7"), query("SELECT Name, Qty FROM Item ORDER BY Qty"));

        assertEquals(2, st.executeUpdate("UPDATE Item SET Qty = Qty + 10 WHERE Qty < 5"));
        assertEquals(0, st.executeUpdate("UPDATE Item SET Qty = 0 WHERE Name = 'plum'"));
        assertEquals(2, st.executeUpdate("DELETE FROM Item WHERE Name = 'fig' OR Name = 'pear'"));
        assertEquals(1, st.executeUpdate("INSERT INTO Item (Name, Qty) VALUES ('kiwi', 5)"));
        assertEquals(Arrays.asList("apple|13", "kiwi|5"), query("SELECT Name, Qty FROM Item ORDER BY 1"));

        // what a statement committed is on disk for the next connection
        con.close();
        con = DriverManager.getConnection("jdbc:midavia:file:" + db, login("pw"));
        assertEquals(Arrays.asList("apple|13", "kiwi|5"), query("SELECT Name, Qty FROM Item ORDER BY Name"));
        assertEquals(2, con.createStatement().executeUpdate("DELETE FROM Item"));
        assertEquals(0, query("SELECT * FROM Item").size());
    }

    @Test
    public void selectGroupsJoinsAndComputes() throws Exception {
        Statement st = newDatabase("Dept (Id INTEGER NOT NULL, Name VARCHAR(10))",
                "Emp (Id INTEGER NOT NULL, Dept INTEGER, Name VARCHAR(10), Pay DECIMAL(8,2))");
        st.executeUpdate("INSERT INTO Dept VALUES (1, 'Sales')");
        st.executeUpdate("INSERT INTO Dept VALUES (2, 'Dev')");
        for (int i = 1; i <= 4; i++) {
            st.executeUpdate("INSERT INTO Emp VALUES (" + i + ", " + (i % 2 + 1) + ", 'e" + i + "', " + i * 100 + ")");
        }
        st.executeUpdate("INSERT INTO Emp (Id, Name) VALUES (5, 'solo')");

        assertEquals(Arrays.asList("1|2|600|e2|400", "2|2|400|e1|300"),
                query("SELECT Dept, COUNT(*) AS N, SUM(Pay) S, MIN(Name), MAX(Pay) FROM Emp WHERE Dept > 0 GROUP BY Dept"));
        assertEquals(Arrays.asList("e3|Dev", "e4|Sales"),
                query("SELECT e.Name, d.Name FROM Emp e, Dept d WHERE e.Dept = d.Id AND e.Pay >= 300 ORDER BY e.Name"));
        assertEquals(Arrays.asList("e2", "e4"), query("SELECT e.Name FROM Emp e INNER JOIN Dept d ON e.Dept = d.Id WHERE d.Name LIKE 'S%'"));
        assertEquals(Arrays.asList("e4", "solo"), query("SELECT Name FROM Emp WHERE Dept IS NULL OR Pay > 350"));
        assertEquals(Arrays.asList("e1"), query("SELECT e.Name FROM Emp e INNER JOIN Dept d ON e.Dept = d.Id WHERE e.Id = 1 OR e.Id = 5"));
        assertEquals(Arrays.asList("8"), query("SELECT COUNT(*) FROM Dept a CROSS JOIN Dept b, Dept c"));
        assertEquals(Arrays.asList("solo"), query("SELECT Name FROM Emp WHERE Name LIKE '%o'"));
        assertEquals(Arrays.asList("E1|2|200|33.3"), query("SELECT UPPER(Name), STRLEN(Name), Pay * 2, ROUND(Pay / 3, 1) FROM Emp WHERE Id = 1"));

        assertEquals(2, st.executeUpdate("INSERT INTO Emp (Id, Name) SELECT Id + 10, Name FROM Dept"));
        assertEquals(Arrays.asList("11|Sales", "12|Dev"), query("SELECT Id, Name FROM Emp WHERE Id > 10 ORDER BY Id"));
    }

    @Test
    public void preparedStatementsTakeParameters() throws Exception {
        newDatabase("Visit (Name VARCHAR(10), Day DATE, At TIMESTAMP, Cost DECIMAL(6,2))");
        PreparedStatement insert = con.prepareStatement("INSERT INTO Visit VALUES (?, ?, ?, ?)");
        Timestamp at = Timestamp.valueOf("2024-03-04 10:20:30");
        for (int i = 1; i <= 3; i++) {
            insert.setString(1, "v" + i);
            insert.setDate(2, Date.valueOf("2024-03-0" + i));
            insert.setTimestamp(3, at);
            insert.setBigDecimal(4, new BigDecimal(i + ".25"));
            assertEquals(1, insert.executeUpdate());
        }
        PreparedStatement update = con.prepareStatement("UPDATE Visit SET Cost = ? WHERE Day >= ?");
        update.setBigDecimal(1, new BigDecimal("9.50"));
        update.setDate(2, Date.valueOf("2024-03-02"));
        assertEquals(2, update.executeUpdate());
        PreparedStatement select = con.prepareStatement("SELECT Name, Day, At FROM Visit WHERE Cost = ? ORDER BY Name");
        select.setBigDecimal(1, new BigDecimal("9.50"));
        assertEquals(Arrays.asList("v2|2024-03-02|2024-03-04 10:20:30.0", "v3|2024-03-03|2024-03-04 10:20:30.0"), rows(select.executeQuery()));
        // a week on from Friday 1 March is a Friday
        assertEquals(Arrays.asList("5", "6", "7"), query("SELECT WEEKDAY(Day, 1) FROM Visit ORDER BY Name"));
        PreparedStatement delete = con.prepareStatement("DELETE FROM Visit WHERE Name = ?");
        delete.setString(1, "v2");
        assertEquals(1, delete.executeUpdate());
        assertEquals(Arrays.asList("v1|1.25", "v3|9.50"), query("SELECT Name, Cost FROM Visit ORDER BY Name"));
    }

    @Test
    public void columnRulesRefuseRows() throws Exception {
        Statement st = newDatabase("Person (Name VARCHAR(5) NOT NULL, Age SMALLINT)");
        st.executeUpdate("INSERT INTO Person VALUES ('Ann', 30)");
        refused(st, "INSERT INTO Person VALUES ('Annabel', 31)", "maximum:5");
        refused(st, "INSERT INTO Person (Age) VALUES (32)", "NULL");
        refused(st, "UPDATE Person SET Name = NULL", "NULL");
        refused(st, "UPDATE Person SET Name = 'Joanna'", "maximum:5");
        refused(st, "INSERT INTO Person VALUES ('Bob', 'old')", "does not match");
        assertEquals(Arrays.asList("Ann|30"), query("SELECT * FROM Person"));
    }
}
