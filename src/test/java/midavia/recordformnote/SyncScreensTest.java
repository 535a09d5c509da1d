/*
 * Tests three dialog chains that start from the app's screens. One builds the Trade sector tables
 * with their sample forms in a new or an existing database, from TableAdminActivity's options.
 * Another changes Shop's password from the tree's database menu. The last synchronises Member
 * between local Shop and a DbServer on loopback, first outward and then back. Each chain is
 * followed step by step with the pick, answer, login and userPass helpers. The results are then
 * checked through RecordNoteUtil, an activity built from the started intent, or a JDBC connection
 * to the server.
 */
package midavia.recordformnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import app.db.RecordNoteUtil;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.Arrays;
import midavia.rfnutil.GeneralUtil;
import midavia.rfnutil.IniSettings;
import midavia.server.DbServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The dialog chains of sector tables, password change, synchronising with the server. */
@RunWith(RobolectricTestRunner.class)
public class SyncScreensTest extends TablesScreens {

  @Test
  public void sectorTablesAreBuiltWithTheirSampleFormsInANewOrAnExistingDatabase() throws Exception {
    TableAdminActivity screen = start(TableAdminActivity.class, 1001);
    screen.findViewById(R.id.imgBtnOptions).performClick();
    pick(GeneralUtil.localizedOrKey("SectorDataTables"));
    // Picking the Trade sector lists its tables, Customer and Product, before OK confirms them.
    pick("Trade");
    assertTrue(choices().containsAll(Arrays.asList("Customer", "Product")));
    pick(GeneralUtil.localizedOrKey("OK"));
    // The new-database command is followed by a prompt for the name, which makes Depot the
    // selected database.
    pick(RecordNoteUtil.getNewCommandLabel());
    answer(R.id.editText, "Depot");
    assertEquals("Depot", RecordNoteUtil.getSelectedDbName());
    assertEquals(Arrays.asList("Customer", "Product"), RecordNoteUtil.getTableNames(screen));
    assertEquals("CustomerKey", RecordNoteUtil.getTableIndexes("Customer").get(0).getIndexName());
    // One sample form is copied for each of the two tables.
    assertTrue(message(), message().contains("Copied forms: 2"));
    assertTrue(GeneralUtil.isYesValue(IniSettings.get("RFN_SectorDbTabes")));

    RecordNoteUtil.countRowsDefault("insert into Product values('P1', 'Pen', 1.5, 10)");
    RecordNoteUtil.startQueryEditActivity(screen, 1213, "Depot", "Product", "Product", null, null, null);
    Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
    // The runner is built directly from the captured intent, which shows the Product form on the
    // inserted row.
    RunFormActivity run = Robolectric.buildActivity(RunFormActivity.class, intent).setup().get();
    String shown = "";
    // The labels and values are joined in view order, so the assertion also fixes their sequence
    // on the sample form.
    for (TextView view : texts(run.findViewById(R.id.linearLayoutEdit), new ArrayList<TextView>())) {
      shown += view.getText() + ";";
    }
    assertEquals("Product;Code:;P1;Name:;Pen;Price:;1.5;Stock:;10;", shown);

    screen.findViewById(R.id.imgBtnOptions).performClick();
    pick(GeneralUtil.localizedOrKey("SectorDataTables"));
    pick("Trade");
    pick(GeneralUtil.localizedOrKey("OK"));
    // This time the existing Shop is picked, so the sector tables are added beside Member and
    // listed by name.
    pick("Shop");
    assertEquals("Shop", RecordNoteUtil.getSelectedDbName());
    assertEquals(Arrays.asList("Customer", "Member", "Product"), RecordNoteUtil.getTableNames(screen));
  }

  @Test
  public void theDatabasePasswordIsChangedAfterItIsEnteredTwiceAndConfirmed() throws Exception {
    TableAdminActivity screen = start(TableAdminActivity.class, 1001);
    View tree = screen.findViewById(R.id.linearLayoutTable);
    row(tree, "Shop").performClick();
    // Each menu action on the database is preceded by a login in the credentials dialog.
    login();
    icon(tree, "Shop").performClick();
    pick(GeneralUtil.localizedOrKey("AlterDbPassword"));
    login();
    // The first pair differs, so the change is refused with the "must be same" message.
    userPass("admin", "Secret");
    userPass("admin", "Other");
    assertEquals(GeneralUtil.formatLocalized("X.data.must.be.same", "Password"), message());

    icon(tree, "Shop").performClick();
    pick(GeneralUtil.localizedOrKey("AlterDbPassword"));
    login();
    userPass("admin", "Secret");
    userPass("admin", "Secret");
    // The matching pair still needs a confirmation before the password is changed.
    ok();
    assertEquals(GeneralUtil.localizedOrKey("Operation.is.successful"), message());
    // After the change an empty password gives no connection and only Secret opens the database.
    assertNull(RecordNoteUtil.connectToFileDb(screen, null, "Shop", "admin", ""));
    RecordNoteUtil.connectToFileDb(screen, null, "Shop", "admin", "Secret").close();
  }

  private static Connection onServer(DbServer server) throws Exception {
    Properties info = new Properties();
    info.put("user", "admin");
    // Only the user property is set, so the server is reached as admin with no password, on its
    // own port and database Shop.
    return DriverManager.getConnection("jdbc:midavia://127.0.0.1:" + server.getPort() + "/Shop", info);
  }

  /** Picks the server menu's sync item, then the source database Shop. */
  private static void synchronize(RecordNoteActivity launcher, String item) {
    launcher.findViewById(R.id.imgBtnServer).performClick();
    // The sync item decides the direction, server or local, and Shop is the source database in
    // both.
    pick(item);
    pick("Shop");
  }

  /**
   * Local Shop's Member (unique on Code, 103 rows: two batches) goes to the server, where Shop and Member are built;
   * a row changed there comes back to the local table, updated, not doubled. The server runs on 127.0.0.1.
   */
  @Test
  public void aTableIsSynchronisedToTheServerAndAChangeThereBack() throws Exception {
    RecordNoteUtil.countRowsDefault("Insert into Member values('C1', 'Ann')");
    RecordNoteUtil.countRowsDefault("Insert into Member values('C2', 'Bob')");
    RecordNoteUtil.countRowsDefault("Insert into Member values('C3', 'Cem')");
    // The 100 K codes sort after the three C codes. The local check near the end uses Code < 'K'
    // to select just those three.
    for (int i = 100; i < 200; i++) {
      RecordNoteUtil.countRowsDefault("Insert into Member values('K" + i + "', 'Kim')");
    }
    DbServer server = startServer();
    try {
      // The version setting is stored before the launcher starts.
      IniSettings.getInstance().put("RecordNoteVersion", "1.2");
      RecordNoteActivity launcher = launch();
      // Logging in stores the server address, which the next assertion reads back.
      logIn("127.0.0.1:" + server.getPort(), "admin", "");
      assertEquals("127.0.0.1:" + server.getPort(), RecordNoteUtil.getServerIp());

      synchronize(launcher, RecordNoteUtil.getSyncServerLabel());
      // The server credentials come first, then the name of the target database to create there.
      userPass("admin", "");
      answer(R.id.editText, "Shop");
      // The waits give the background sync time to finish before its result message is read.
      wait(2);
      pick(GeneralUtil.localizedOrKey("OK"));
      wait(10);
      assertTrue(message(), message().endsWith("Inserted:103, Updated:0, Deleted:0"));
      try (Connection con = onServer(server)) {
        // The server copy has a unique index named MemberUIdx, rebuilt from the local table.
        assertEquals("MemberUIdx", RecordNoteUtil.listIndexInfo("Shop", "Member", con).get(0).getIndexName());
        assertEquals(103, RecordNoteUtil.queryAll(con, "Select * from Member").getRows().size());
        // This change on the server is what the later local sync must bring back as one update.
        con.createStatement().executeUpdate("Update Member set Name = 'Bea' where Code = 'C2'");
      }
      // A fresh tree screen, opened after login, lists Member in the local Shop.
      View tree = start(TableAdminActivity.class, 1001).findViewById(R.id.linearLayoutTable);
      row(tree, "Shop").performClick();
      login();
      assertTrue(labels(tree).toString(), labels(tree).contains("Member"));

      synchronize(launcher, RecordNoteUtil.getSyncLocalLabel());
      // The direction back to local asks no server credentials, only the database name and OK.
      answer(R.id.editText, "Shop");
      pick(GeneralUtil.localizedOrKey("OK"));
      wait(10);
      assertTrue(message(), message().endsWith("Inserted:0, Updated:1, Deleted:0"));
      try (Connection con = RecordNoteUtil.connectToFileDb(launcher, null, "Shop", "admin", "")) {
        ArrayList<Object[]> rows = RecordNoteUtil.queryAll(con, "Select Code, Name from Member where Code < 'K' order by Code").getRows();
        assertEquals("C1 Ann, C2 Bea, C3 Cem", rows.stream().map(row -> row[0] + " " + row[1]).collect(Collectors.joining(", ")));
        // The count is still 103, so the changed row replaced the local one instead of being added
        // again.
        assertEquals(103, RecordNoteUtil.queryAll(con, "Select * from Member").getRows().size());
      }
    } finally {
      // Closing the server in finally frees its port even when an assertion fails.
      server.close();
    }
  }
}
