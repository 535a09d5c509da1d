/*
 * Walks the user administration screens end to end: the user list, a user's authority list and the
 * editor of one row, each reached with next and answered with back in the order they start one
 * another. Saving authority rows has side effects that the tests check through the database layer.
 * An active row asks for a password and creates the database user in RecFormNote and in any
 * database it names; deleting the last such row asks to drop those users. The last test restarts
 * the launcher and logs in as the new user to check which menu items and tables that user's rows
 * allow.
 */
package midavia.recordformnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.db.RecordNoteUtil;
import java.util.Arrays;
import midavia.rfnutil.IniSettings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The users of RecFormNote, their authority rows and the editor of one row, started as the main menu
 * starts them; the database users that a saved row builds and drops; and what a user then sees after logging in.
 */
@RunWith(RobolectricTestRunner.class)
public class UsersScreensTest extends TablesScreens {

  /** The user list as the main menu's User authorities item opens it, its query run with no filter. */
  private UserListActivity userList() {
    // firstStart leaves Shop connected, and the User table is in RecFormNote, so the connection is
    // switched first.
    RecordNoteUtil.connectFileDbWithCreds(activity, null, "RecFormNote", "admin", "");
    UserListActivity list = start(UserListActivity.class, 1205, "dbName", "RecFormNote", "tableName", "User",
        "formName", RecordNoteUtil.getTempFormName("User"));
    pick("OK");
    return list;
  }

  /** Taps the row of the list showing text in a cell, and picks action. */
  private static void rowAction(Activity list, String text, String action) {
    ((ViewGroup) find(grid(list), text).getParent()).performClick();
    // Tapping the row (the label's parent) opens the action dialog in which the action is picked.
    pick(action);
  }

  private static String value(Activity row, String column) {
    return field(row, column).getText().toString();
  }

  private static void save(Activity row) {
    row.findViewById(R.id.imgBtnSave).performClick();
    // Idling lets the save's work and any dialog it raises appear before the caller goes on.
    idle();
  }

  /** Adds user code through the user list's form. */
  private static void addUser(UserListActivity list, String code) {
    list.findViewById(R.id.imgBtnAdd).performClick();
    // The form runner takes each value through an input dialog: tapping the object opens it, and
    // answer types the value and confirms.
    RunFormActivity run = next(list, RunFormActivity.class, 1217);
    for (String[] value : new String[][] {{"Code", code}, {"Name", "Ali"}, {"Surname", "Kaya"}, {"Status", "1"}}) {
      object(run, value[0]).performClick();
      answer(R.id.editText, value[1]);
    }
    run.findViewById(R.id.imgBtnSave).performClick();
    // Save, then Return finishes the runner, and back delivers its result so the list shows the
    // new row.
    run.findViewById(R.id.imgBtnReturn).performClick();
    back(list, run);
  }

  /**
   * A new authority row of the listed user: its type picked, then its value (the picks in turn, "login" answering the
   * credentials dialog of a database as admin), and saved.
   */
  private static UserAuthorityRowActivity addRow(UserAuthorityListActivity rows, String type, String... values) {
    rows.findViewById(R.id.imgBtnAdd).performClick();
    // The add button starts the editor with request code 1301; show, update and delete below use
    // 1302, 1303 and 1304.
    UserAuthorityRowActivity row = next(rows, UserAuthorityRowActivity.class, 1301);
    field(row, "AuthorityType").performClick();
    pick(type);
    for (String value : values) {
      if (value.equals("login")) {
        login();
      } else {
        field(row, "AuthorityValue").performClick();
        pick(value);
      }
    }
    // The row is saved but not handed back, so callers can answer the password prompts that saving
    // raises before calling back.
    save(row);
    return row;
  }

  /** The first line of the latest input dialog's header. */
  private static String header() {
    // split on "\n" gives the whole text when it has no newline.
    return String.valueOf(((TextView) alert().findViewById(R.id.tvHeader)).getText()).split("\n")[0];
  }

  private static boolean canLogIn(String db, String user, String password) {
    // Opens a new connection with the given credentials and no activity; a null result counts as
    // refused.
    return RecordNoteUtil.connectToFileDb(null, null, db, user, password) != null;
  }

  private static void insertAli() throws Exception {
    // Inserts straight into User, so the user exists without going through the list's form.
    RecordNoteUtil.connectFileDbWithCreds(null, null, "RecFormNote", "admin", "");
    RecordNoteUtil.countRowsDefault("insert into User(Code, Name, Surname, Status) values('ali', 'Ali', 'Kaya', 1)");
  }

  private UserAuthorityListActivity authorities(String user) {
    UserListActivity list = userList();
    rowAction(list, user, "User authorities");
    return next(list, UserAuthorityListActivity.class, 1207);
  }

  @Test
  public void theUserListAddsShowsUpdatesAndDeletesUsersAndOpensAUsersAuthorities() throws Exception {
    UserListActivity list = userList();
    // A fresh install lists admin, with name Admin and surname User.
    assertTrue(labels(grid(list)).containsAll(Arrays.asList("admin", "Admin", "User")));
    addUser(list, "ali");
    assertTrue(labels(grid(list)).containsAll(Arrays.asList("ali", "Ali", "Kaya")));

    ((ViewGroup) find(grid(list), "ali").getParent()).performClick();
    // choices() holds two labels ahead of the actions, hence the slice from index 2.
    assertEquals(Arrays.asList("Show record", "Delete record", "Update record", "User authorities"), choices().subList(2, 6));
    pick("Show record");
    // Show and update reuse the form runner with the same request code as add.
    RunFormActivity show = next(list, RunFormActivity.class, 1217);
    assertEquals("Kaya", text(show, "Surname"));
    rowAction(list, "ali", "Update record");
    RunFormActivity update = next(list, RunFormActivity.class, 1217);
    object(update, "Surname").performClick();
    answer(R.id.editText, "Demir");
    update.findViewById(R.id.imgBtnSave).performClick();
    update.findViewById(R.id.imgBtnReturn).performClick();
    back(list, update);
    assertTrue(labels(grid(list)).contains("Demir"));

    rowAction(list, "ali", "User authorities");
    UserAuthorityListActivity rows = next(list, UserAuthorityListActivity.class, 1207);
    assertEquals("ali", rows.getIntent().getStringExtra("user"));
    // The authority list is given the user and a where clause quoting the code, so it lists only
    // that user's rows.
    assertEquals("UserCode = 'ali'", rows.getIntent().getStringExtra("initQueryWhereClause"));

    rowAction(list, "ali", "Delete record");
    // Delete goes through the row editor and not the form runner; saving it confirms the delete,
    // which leaves only admin's row.
    EditRowActivity delete = next(list, EditRowActivity.class, 1304);
    save(delete);
    back(list, delete);
    assertFalse(labels(grid(list)).contains("ali"));
    assertEquals(1, rowCount("User"));
  }

  @Test
  public void aUsersAuthorityRowsAreAddedShownUpdatedAndDeleted() throws Exception {
    UserAuthorityListActivity rows = authorities("admin");
    UserAuthorityRowActivity add = addRow(rows, "MainMenu", "DataForm");
    // The new row takes the listed user's code without a pick.
    assertEquals("admin", value(add, "UserCode"));
    back(rows, add);
    // The saved row's Status shows 1.
    assertTrue(labels(grid(rows)).containsAll(Arrays.asList("admin", "MainMenu", "DataForm", "1")));

    rowAction(rows, "DataForm", "Show record");
    UserAuthorityRowActivity show = next(rows, UserAuthorityRowActivity.class, 1302);
    assertEquals("DataForm", value(show, "AuthorityValue"));
    // In show mode the fields are disabled.
    assertFalse(field(show, "AuthorityValue").isEnabled());

    rowAction(rows, "DataForm", "Update record");
    UserAuthorityRowActivity update = next(rows, UserAuthorityRowActivity.class, 1303);
    field(update, "AuthorityValue").performClick();
    pick("ReportExport");
    save(update);
    back(rows, update);
    assertTrue(labels(grid(rows)).contains("ReportExport"));
    // Update replaces the value instead of adding a row, so DataForm is gone.
    assertFalse(labels(grid(rows)).contains("DataForm"));

    rowAction(rows, "ReportExport", "Delete record");
    UserAuthorityRowActivity delete = next(rows, UserAuthorityRowActivity.class, 1304);
    save(delete);
    back(rows, delete);
    // The only row added was deleted, so the table ends empty.
    assertEquals(0, rowCount("UserAuthority"));
  }

  @Test
  public void theRowEditorsPickersOfferUsersTypesMenuItemsAndDrillDownToATableOrAForm() throws Exception {
    insertAli();
    // Makes a form MemberCard naming table Member available in Shop, so the Form picker has an
    // entry under Member.
    RecordNoteUtil.saveFileIfMatch("Shop", "MemberCard", "<tableName>Member</tableName>");
    UserAuthorityListActivity rows = authorities("admin");
    rows.findViewById(R.id.imgBtnAdd).performClick();
    UserAuthorityRowActivity row = next(rows, UserAuthorityRowActivity.class, 1301);
    field(row, "UserCode").performClick();
    // The user picker lists each code followed by the full name.
    assertTrue(choices().containsAll(Arrays.asList("admin", "Admin User", "ali", "Ali Kaya")));
    pick("ali");
    field(row, "AuthorityType").performClick();
    assertEquals(Arrays.asList("MainMenu", "Main menu", "MainDataPopupMenu", "Data menu", "Database"), choices().subList(2, 7));
    pick("MainDataPopupMenu");
    field(row, "AuthorityValue").performClick();
    assertEquals(Arrays.asList("SectorDataTables", "Sample tables", "NewTable", "New table", "*", "All"),
        choices().subList(2, 8));
    pick("NewTable");
    assertEquals("NewTable", value(row, "AuthorityValue"));

    field(row, "AuthorityType").performClick();
    pick("Form");
    // Changing the type clears the value picked for the previous type.
    assertEquals("", value(row, "AuthorityValue"));
    field(row, "AuthorityValue").performClick();
    assertTrue(choices().containsAll(Arrays.asList("RecFormNote", "Shop")));
    pick("Shop");
    // Listing Shop's tables needs a login to Shop.
    login();
    assertTrue(choices().contains("Member"));
    pick("Member");
    // Inside a table the picker offers its forms, * for all, and .. to go back up to the tables.
    assertEquals(Arrays.asList("MemberCard", "*", "All", "..", "Back"), choices().subList(2, 7));
    pick("..");
    pick("Member");
    pick("MemberCard");
    // A form value joins database, table and form with dots.
    assertEquals("Shop.Member.MemberCard", value(row, "AuthorityValue"));

    field(row, "AuthorityType").performClick();
    pick("Table");
    field(row, "AuthorityValue").performClick();
    pick("Shop");
    login();
    pick("Member");
    // For type Table the pick stops at the table.
    assertEquals("Shop.Member", value(row, "AuthorityValue"));
    field(row, "Status").performClick();
    pick("Passive");
    // Passive is stored as 0.
    assertEquals("0", value(row, "Status"));
    save(row);
    back(rows, row);
    // The pickers logged into Shop, yet after saving the selected database is RecFormNote again.
    assertEquals("RecFormNote", RecordNoteUtil.getSelectedDbName());
    Object[] saved = RecordNoteUtil.queryAllRows("Select UserCode, AuthorityType, Status from UserAuthority").getRows().get(0);
    // Only one row was saved, and it holds the last picks.
    assertEquals("[ali, Table, 0]", Arrays.toString(saved));
  }

  @Test
  public void aPassiveRowGivesNothingANewActiveOneBuildsItsDatabaseUserAndRemovingTheLastOneDropsIt() throws Exception {
    insertAli();
    UserAuthorityListActivity rows = authorities("ali");
    rows.findViewById(R.id.imgBtnAdd).performClick();
    UserAuthorityRowActivity passive = next(rows, UserAuthorityRowActivity.class, 1301);
    field(passive, "AuthorityType").performClick();
    pick("Database");
    field(passive, "AuthorityValue").performClick();
    pick("Shop");
    field(passive, "Status").performClick();
    pick("Passive");
    save(passive);
    back(rows, passive);
    // A passive row saves without any password prompt and gives ali no login.
    assertEquals(Activity.RESULT_OK, shadowOf(passive).getResultCode());
    assertFalse(canLogIn("RecFormNote", "ali", "pass1"));

    UserAuthorityRowActivity active = addRow(rows, "Table", "Shop", "login", "Member");
    // The first active row first asks for a password in RecFormNote.
    assertEquals("Enter a new password for database \"RecFormNote\", user \"ali\".", header());
    // "ab" is refused with a toast and the prompt stays, so it is answered again.
    answer(R.id.editText, "ab");
    assertEquals("The password must have 4 to 20 letters or digits.", ShadowToast.getTextOfLatestToast());
    answer(R.id.editText, "pass1");
    assertEquals("User ali has been created for database RecFormNote.", ShadowToast.getTextOfLatestToast());
    // The Shop user needs a login to Shop, followed by its own password prompt.
    login();
    assertEquals("Enter a new password for database \"Shop\", user \"ali\".", header());
    answer(R.id.editText, "pass2");
    back(rows, active);
    assertEquals(Activity.RESULT_OK, shadowOf(active).getResultCode());
    assertTrue(canLogIn("RecFormNote", "ali", "pass1"));
    assertTrue(canLogIn("Shop", "ali", "pass2"));
    assertEquals("RecFormNote", RecordNoteUtil.getSelectedDbName());
    assertTrue(labels(grid(rows)).contains("Shop.Member"));

    rowAction(rows, "Shop.Member", "Delete record");
    UserAuthorityRowActivity delete = next(rows, UserAuthorityRowActivity.class, 1304);
    save(delete);
    // Deleting the only active row asks to drop ali in each database, and Shop again needs a login
    // first.
    assertEquals("Do you want to drop user ali from database RecFormNote?", message());
    press(DialogInterface.BUTTON_POSITIVE);
    login();
    assertEquals("Do you want to drop user ali from database Shop?", message());
    press(DialogInterface.BUTTON_POSITIVE);
    back(rows, delete);
    assertFalse(canLogIn("RecFormNote", "ali", "pass1"));
    assertFalse(canLogIn("Shop", "ali", "pass2"));
    // The passive Database row remains.
    assertEquals(1, rowCount("UserAuthority"));
  }

  @Test
  public void aUserGivenTheTablesMenuAndOneTableSeesOnlyThatAfterLoggingIn() throws Exception {
    // A second table in Shop for which ali gets no row.
    RecordNoteUtil.countRowsDefault("Build Table Supplier(Code VARCHAR(10) NOT NULL)");
    // the app as installed before (its version in the settings), started again: nobody logged in yet
    IniSettings.getInstance().put("RecordNoteVersion", "1.2");
    RecordNoteUtil.resetAll(activity);
    RecordNoteActivity launcher = launch();
    logIn("Local", "admin", "");
    // admin sees all five items.
    assertEquals("Forms\nTables\nReports and export\nUser authorities\nSettings\n", menu(launcher));
    launcher.findViewById(R.id.tvUserAuthority).performClick();
    UserListActivity list = next(launcher, UserListActivity.class, 1205);
    pick("OK");
    addUser(list, "ali");
    rowAction(list, "ali", "User authorities");
    UserAuthorityListActivity rows = next(list, UserAuthorityListActivity.class, 1207);
    // This is ali's first active row, so saving it asks for the RecFormNote password.
    UserAuthorityRowActivity tables = addRow(rows, "MainMenu", "DataTable");
    answer(R.id.editText, "pass1");
    back(rows, tables);
    UserAuthorityRowActivity member = addRow(rows, "Table", "Shop", "login", "Member");
    // The RecFormNote user already exists, so only the Shop login and Shop password are asked.
    login();
    answer(R.id.editText, "pass1");
    back(rows, member);

    launcher = launch();
    logIn("Local", "ali", "pass1");
    assertEquals("ali", RecordNoteUtil.getCurrentUser());
    // ali's rows give only Tables; Settings is also shown.
    assertEquals("Tables\nSettings\n", menu(launcher));
    launcher.findViewById(R.id.tvDataTable).performClick();
    TableAdminActivity admin = next(launcher, TableAdminActivity.class, 1001);
    View tree = admin.findViewById(R.id.linearLayoutTable);
    // Shop is the only database in which ali holds a table row.
    assertEquals(Arrays.asList("Shop"), labels(tree));
    row(tree, "Shop").performClick();
    userPass("ali", "pass1");
    // Opening Shop asks for ali's own credentials and lists Member but not Supplier.
    assertEquals(Arrays.asList("Shop", "Member"), labels(tree));
    icon(tree, "Member").performClick();
    // Member is listed, yet tapping its icon is refused with a toast.
    assertEquals("Table: Member, You have no authority for this.", ShadowToast.getTextOfLatestToast());
  }
}
