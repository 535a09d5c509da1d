/*
 * Runs SQL through the engine's JDBC driver to check indexes. Each test creates a new database
 * holding table T with 300 rows inserted in shuffled order, while the rows map tracks what the
 * table should hold after every statement. WHERE results are compared with and without indexes and
 * against answers computed from rows. Unique indexes must refuse duplicate keys from INSERT,
 * UPDATE and CREATE, and the engine's checkIndexFile command must report each index as consistent
 * with the live row count. Every change made through SQL must be applied to rows in the same step,
 * or the expected lists drift from the table.
 */
package midavia.datafile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Indexes through SQL: CREATE/DROP INDEX, their use in WHERE and unique keys refused twice. */
public class IndexSqlTest {

    /**
     * Counts the databases made in this JVM so each test gets a name of its own.
     */
    private static int dbCount;

    private String dbName;

    private Connection con;

    // the table as it should be: ID -> GRP
    private final TreeMap<Integer, Integer> rows = new TreeMap<>();

    @BeforeClass
    public static void appStorageOffDevice() throws Exception {
        if (System.getProperty("appStorageRootDir") == null) {
            System.setProperty("appStorageRootDir", Files.createTempDirectory("engine").toString());
        }
        // Loads the driver class before any connection is asked for, so DriverManager can resolve
        // jdbc:midavia URLs.
        Class.forName("midavia.jdbc.DbDriver");
    }

    @After
    public void closeConnection() throws Exception {
        if (con != null) {
            con.close();
        }
    }

    /** A new database with T(ID, GRP, NAME) of 300 rows inserted in random order: ID = 3i, GRP = i % 7. */
    private Statement newTable() throws Exception {
        // The counter plus part of the nanosecond clock keeps names apart across runs that reuse
        // the storage folder.
        dbName = "idxdb" + (++dbCount) + System.nanoTime() % 100000;
        // The fileNewDatabase form of the URL creates the database; reopening later uses the plain
        // file form.
        con = DriverManager.getConnection("jdbc:midavia:fileNewDatabase:" + dbName, "admin", "admin");
        Statement st = con.createStatement();
        st.executeUpdate("CREATE TABLE T (ID INTEGER NOT NULL, GRP INTEGER, NAME VARCHAR(20))");
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < 300; i++) {
            order.add(i);
        }
        // A fixed seed gives the same shuffle every run, so indexes are built over rows out of key
        // order and any failure repeats.
        Collections.shuffle(order, new Random(5));
        for (int i : order) {
            // For i = 100 this inserts the row (300, 2, 'n100').
            st.executeUpdate("INSERT INTO T VALUES(" + 3 * i + ", " + i % 7 + ", 'n" + i + "')");
            rows.put(3 * i, i % 7);
        }
        return st;
    }

    private List<Integer> ids(Statement st, String where) throws SQLException {
        List<Integer> found = new ArrayList<>();
        try (ResultSet rs = st.executeQuery("SELECT ID FROM T WHERE " + where)) {
            while (rs.next()) {
                found.add(rs.getInt(1));
            }
        }
        // Sorted so results compare equal whatever order the scan or index returns them in.
        Collections.sort(found);
        return found;
    }

    /**
     * The predicate receives an ID; the tests look up its GRP in rows when they need it. TreeMap
     * order makes the list ascending, like ids.
     */
    private List<Integer> expected(Predicate<Integer> idGrp) {
        List<Integer> found = new ArrayList<>();
        rows.forEach((id, grp) -> {
            if (idGrp.test(id)) {
                found.add(id);
            }
        });
        return found;
    }

    private String checkIndexFile(Statement st, String index) throws SQLException {
        // checkIndexFile is an engine command whose result row carries the check's report in
        // column 12.
        try (ResultSet rs = st.executeQuery("X checkIndexFile " + index)) {
            assertTrue(rs.next());
            return rs.getString(12);
        }
    }

    private void assertRefused(Statement st, String sql) {
        try {
            st.executeUpdate(sql);
            fail(sql + " was not refused");
        } catch (SQLException ex) {
            // Only a duplicate-key refusal passes; any other SQL error fails the test with its
            // message.
            assertTrue(ex.getMessage(), ex.getMessage().contains("Duplicate key is refused"));
        }
    }

    /**
     * The cases cover equality on a present key and an absent one (301 is not a multiple of 3),
     * strict and inclusive bounds, a reversed comparison, combined conditions, OR, and a group
     * with no rows (GRP = 9).
     */
    private static final String[] WHERES = {"ID = 300", "ID = 301", "ID < 30", "ID > 870", "ID <= 30", "ID >= 870",
        "ID > 100 AND ID <= 200", "300 > ID", "ID >= 100 AND ID < 200 AND GRP = 3", "GRP = 3", "GRP > 4",
        "GRP < 2 AND ID > 500", "ID = 3 OR ID = 600", "GRP = 9"};

    @Test
    public void whereFindsTheSameRowsWithIndexesBuiltOnFilledTable() throws Exception {
        Statement st = newTable();
        List<List<Integer>> without = new ArrayList<>();
        for (String where : WHERES) {
            without.add(ids(st, where));
        }
        // Confirms that the scan without indexes is right for one range, so the lists can serve as
        // the reference once indexes exist.
        assertEquals(expected(id -> id > 100 && id <= 200), without.get(6));
        st.executeUpdate("CREATE UNIQUE INDEX TID ON T(ID)");
        // BUILD INDEX is accepted too and creates TGRP on GRP and NAME, which is checked below.
        st.executeUpdate("BUILD INDEX TGRP ON T (GRP, NAME)");
        for (int i = 0; i < WHERES.length; i++) {
            assertEquals(WHERES[i], without.get(i), ids(st, WHERES[i]));
        }
        // the inner table of a join is bounded by the outer row
        try (ResultSet rs = st.executeQuery("SELECT a.ID, b.ID FROM T a, T b WHERE b.ID = a.ID AND a.GRP = 2")) {
            int count = 0;
            for (; rs.next(); count++) {
                // Each outer row with GRP 2 must find exactly its own ID; i % 7 == 2 holds for 43
                // of the 300 rows.
                assertEquals(rs.getInt(1), rs.getInt(2));
            }
            assertEquals(expected(id -> rows.get(id) == 2).size(), count);
        }
        // The report shows no error and counts all 300 rows.
        assertEquals("+NO ERROR+ [TotalValidRow:300]", checkIndexFile(st, "TID"));
        assertEquals("+NO ERROR+ [TotalValidRow:300]", checkIndexFile(st, "TGRP"));
    }

    @Test
    public void uniqueIndexRefusesDuplicateKeysAlsoThroughUpdate() throws Exception {
        Statement st = newTable();
        st.executeUpdate("CREATE UNIQUE INDEX TID ON T(ID)");
        // ID 300 exists already, from i = 100.
        assertRefused(st, "INSERT INTO T VALUES(300, 1, 'again')");
        assertRefused(st, "UPDATE T SET ID = 3 WHERE ID = 6");
        // Many rows have GRP 1, so setting them all to the free key 7 would make them duplicates
        // of one another.
        assertRefused(st, "UPDATE T SET ID = 7 WHERE GRP = 1");
        // the refused statements left the table and its index as they were
        assertEquals(expected(id -> true), ids(st, "ID >= 0"));
        assertEquals(expected(id -> id == 6 || id == 3), ids(st, "ID <= 6 AND ID > 0"));
        // Moving a single row to the free key 7 succeeds and reports one row.
        assertEquals(1, st.executeUpdate("UPDATE T SET ID = 7 WHERE ID = 6"));
        assertEquals(List.of(7), ids(st, "ID = 7"));
        assertEquals("+NO ERROR+ [TotalValidRow:300]", checkIndexFile(st, "TID"));
        // a unique index is refused on a column that holds duplicates
        try {
            st.executeUpdate("CREATE UNIQUE INDEX TGRP ON T(GRP)");
            fail();
        } catch (SQLException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("Duplicate key is refused"));
        }
        // The failed CREATE left no unique index on GRP, so a new row with GRP 1 is accepted.
        st.executeUpdate("INSERT INTO T VALUES(2000, 1, 'x')");
        assertEquals(List.of(2000), ids(st, "ID > 1000"));
    }

    @Test
    public void deletedAndUpdatedRowsMoveInTheIndex() throws Exception {
        Statement st = newTable();
        st.executeUpdate("CREATE UNIQUE INDEX TID ON T(ID)");
        st.executeUpdate("CREATE INDEX TGRP ON T(GRP)");
        // IDs below 60 are 0, 3, ..., 57, which makes 20 rows.
        assertEquals(20, st.executeUpdate("DELETE FROM T WHERE ID < 60"));
        rows.headMap(60).clear();
        // the scan through TID meets the keys it moved and skips them
        assertEquals(10, st.executeUpdate("UPDATE T SET ID = ID + 1000 WHERE ID >= 870"));
        for (int id = 870; id < 900; id += 3) {
            rows.put(id + 1000, rows.remove(id));
        }
        // IDs 402 to 429 in steps of 3 get GRP 9, a value no row held before.
        st.executeUpdate("UPDATE T SET GRP = 9 WHERE ID > 400 AND ID < 430");
        rows.replaceAll((id, grp) -> id > 400 && id < 430 ? 9 : grp);
        // Deleting by GRP after the updates checks that both indexes drop the same rows; rows
        // mirrors the delete.
        st.executeUpdate("DELETE FROM T WHERE GRP = 4");
        rows.values().removeIf(grp -> grp == 4);
        assertEquals(expected(id -> true), ids(st, "ID >= 0"));
        assertEquals(expected(id -> id >= 870), ids(st, "ID >= 870"));
        assertEquals(expected(id -> id < 90), ids(st, "ID < 90"));
        assertEquals(expected(id -> rows.get(id) == 9), ids(st, "GRP = 9"));
        // GRP = 4 must come back empty, since rows now holds none.
        assertEquals(expected(id -> rows.get(id) == 4), ids(st, "GRP = 4"));
        // Both index files must count exactly the rows left.
        assertEquals("+NO ERROR+ [TotalValidRow:" + rows.size() + "]", checkIndexFile(st, "TID"));
        assertEquals("+NO ERROR+ [TotalValidRow:" + rows.size() + "]", checkIndexFile(st, "TGRP"));
    }

    @Test
    public void dropIndex() throws Exception {
        Statement st = newTable();
        st.executeUpdate("CREATE UNIQUE INDEX TID ON T(ID)");
        st.executeUpdate("DROP INDEX TID");
        // Without the unique index, a second row with ID 300 is accepted.
        st.executeUpdate("INSERT INTO T VALUES(300, 1, 'again')");
        assertEquals(List.of(300, 300), ids(st, "ID = 300"));
        try {
            // Dropping a name that no longer exists fails.
            st.executeUpdate("DROP INDEX TID");
            fail();
        } catch (SQLException expected) {
        }
        // the name is free again
        st.executeUpdate("CREATE INDEX TID ON T(ID)");
        assertEquals(List.of(300, 300), ids(st, "ID = 300"));
    }

    @Test
    public void indexSurvivesClosingAndReopening() throws Exception {
        Statement st = newTable();
        st.executeUpdate("CREATE UNIQUE INDEX TID ON T(ID)");
        // Keeps the connection's metadata so table T can be read again from its file after
        // closing.
        midavia.column.DbMetadata db = ((midavia.jdbc.SelimConnection) con).getConnInfo();
        con.close();
        // the database's metadata is read again from its file, as by a new process
        DbOldEngine.getInstance().refreshTableMeta(db, "T");
        con = DriverManager.getConnection("jdbc:midavia:file:" + dbName, "admin", "admin");
        st = con.createStatement();
        // 42 exists (i = 14) and is still refused, so the unique index was read back from its
        // file.
        assertRefused(st, "INSERT INTO T VALUES(42, 1, 'again')");
        assertEquals(expected(id -> id > 100 && id <= 200), ids(st, "ID > 100 AND ID <= 200"));
    }
}
