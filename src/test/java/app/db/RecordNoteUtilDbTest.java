/*
 * Exercises RecordNoteUtil against a local database inside a Robolectric activity. Before every
 * test the setup resets to a fresh install and loads the RecFormNote form definition, which leaves
 * the application database with its User and UserAuthority tables. The tests then cover login with
 * its failure limit, authority rows deciding which databases, tables, menus and forms a user
 * reaches, and parameterised inserts read back through queryRows, including a BLOB column.
 * RecordNoteUtil keeps the loaded user's authority between calls, so each check reads whatever
 * loadUserAuthority last loaded.
 */
package app.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import midavia.recordformnote.FreshInstall;
import midavia.rfnutil.FileUtil;
import midavia.rfnutil.GeneralUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** RecordNoteUtil on a local database of the project's engine, as the screens call it. */
@RunWith(RobolectricTestRunner.class)
public class RecordNoteUtilDbTest {

  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  /** Each test starts as the first start does: no application database, nobody logged in. */
  @Before
  public void firstStart() throws Exception {
    FreshInstall.reset();
    // A null definition here would mean every later test runs without the application database.
    assertNotNull(RecordNoteUtil.loadFormDefinition(activity, null, "RecFormNote"));
  }

  private static ArrayList<Object> params(Object... values) {
    // Wraps the values in a mutable ArrayList, the type the update methods take.
    return new ArrayList<Object>(Arrays.asList(values));
  }

  @Test
  public void theFirstStartBuildsTheAppDatabaseAndTheLoginLimitHolds() throws Exception {
    assertTrue(RecordNoteUtil.containsIgnoreCase(RecordNoteUtil.getDbNamesAll(), "RecFormNote"));
    assertTrue(RecordNoteUtil.getTableNames(activity).containsAll(Arrays.asList("User", "UserAuthority")));
    // The User table's columns as built must match the column script of its asset template.
    assertEquals(RecordNoteUtil.readBuildVersionFromAsset(activity, RecordNoteUtil.getTemplatePath("RecFormNote", "User")),
        RecordNoteUtil.upgradeFormVersionScript(RecordNoteUtil.getColumnMetadata(activity, "User")));
    // With no password set yet, admin logs in with a null password.
    assertTrue(RecordNoteUtil.connectWithLoginFailLimit(activity, null, "RecFormNote", "admin", null));
    assertTrue(RecordNoteUtil.checkDbAccess(activity, "RecFormNote"));

    // countRowsDefault runs a raw statement here; giving admin a password makes the following
    // wrong attempts count as failures.
    RecordNoteUtil.countRowsDefault("ALTER USER admin BY PASSWORD secret1");
    for (int i = 0; i < 5; i++) {
      assertFalse(RecordNoteUtil.connectWithLoginFailLimit(activity, null, "RecFormNote", "admin", "wrong" + i));
    }
    // After five failures even the right password is refused, so the limit does not depend on the
    // password given.
    assertFalse(RecordNoteUtil.connectWithLoginFailLimit(activity, null, "RecFormNote", "admin", "secret1"));
  }

  @Test
  public void authorityRowsDecideWhatAUserSees() throws Exception {
    String insert = "insert into UserAuthority(UserCode, AuthorityType, AuthorityValue, Order, Status) values(?, ?, ?, ?, ?)";
    // Each insert binds UserCode, AuthorityType, AuthorityValue, Order and Status in that order;
    // ali's Database row for Shop has Status 0.
    RecordNoteUtil.executeUpdateWithParams(insert, params("ali", "Table", "Shop.Customer", 1, 1));
    RecordNoteUtil.executeUpdateWithParams(insert, params("ali", "MainMenu", "*", 2, 1));
    RecordNoteUtil.executeUpdateWithParams(insert, params("ali", "Database", "Shop", 3, 0));
    RecordNoteUtil.executeUpdateWithParams(insert, params("veli", "Table", "*", 1, 1));

    RecordNoteUtil.loadUserAuthority(activity, "ali");
    // Access to Shop holds through the Shop.Customer table row, even though the Database row for
    // Shop has Status 0.
    assertTrue(RecordNoteUtil.hasAccessToDb("Shop"));
    assertTrue(RecordNoteUtil.hasAccessToDbOrTable("Shop", "Customer"));
    assertFalse(RecordNoteUtil.hasAccessToDbOrTable("Shop", "Product"));
    assertFalse(RecordNoteUtil.hasAccessToDb("Stock"));
    // The MainMenu wildcard opens every main menu item, while TablePopupMenu has no row and stays
    // closed.
    assertTrue(RecordNoteUtil.hasAccessToTable("MainMenu", "DataTable"));
    assertFalse(RecordNoteUtil.hasAccessToTable("TablePopupMenu", "DropTable"));
    assertEquals(1, RecordNoteUtil.countMatchingEntries("ali", "Shop", RecordNoteUtil.queryUserAuthority(activity, "ali")));

    RecordNoteUtil.loadUserAuthority(activity, "veli");
    // veli's Table wildcard opens a table in a database no row names.
    assertTrue(RecordNoteUtil.hasAccessToDbOrTable("Stock", "Item"));
    RecordNoteUtil.loadUserAuthority(activity, "admin");
    // admin reaches the form with no authority rows of its own.
    assertTrue(RecordNoteUtil.hasAccessToForm("Stock", "Item", "ItemForm"));
    // With no user loaded, even a main menu item is closed.
    RecordNoteUtil.loadUserAuthority(activity, null);
    assertFalse(RecordNoteUtil.hasAccessToTable("MainMenu", "DataTable"));
  }

  @Test
  public void rowsWrittenWithParamsAreReadBack() throws Exception {
    // The zero and negative bytes check that the BLOB round trip keeps values outside plain text.
    byte[] picture = {1, 2, 3, 0, -1};
    RecordNoteUtil.countRowsDefault("create table Note(Id INTEGER NOT NULL, Text VARCHAR(30), Pic BLOB)");
    assertEquals(1, RecordNoteUtil.executeUpdateWithParams("insert into Note(Id, Text, Pic) values(?, ?, ?)",
        params(7, "it's", picture)));

    DataTable table = RecordNoteUtil.queryRows(RecordNoteUtil.buildSelectAll("Note"), 10);
    assertEquals(1, table.getRows().size());
    // Column lookup ignores case: the table declares Pic, the lookup asks for pic and finds index
    // 2.
    assertEquals(2, RecordNoteUtil.indexOfColumn(table.getColumns(), "pic"));
    Object[] row = table.getRows().get(0);
    // The Id is compared through toIntOrZero, leaving its stored number type open.
    assertEquals(7, GeneralUtil.toIntOrZero(row[0]));
    assertEquals("it's", row[1]);
    // The BLOB cell comes back as a stream, so its bytes are read out before comparing.
    assertArrayEquals(picture, FileUtil.readAllBytes((InputStream) row[2], null));
  }
}
