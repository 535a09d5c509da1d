/*
 * Tests TableAdminActivity's database tree and the menus opened from each item's icon. A row click
 * on a database, followed by a login, expands it into tables, and a table expands into its forms.
 * A menu pick either starts another screen for a result or changes the database in place. The
 * started helper consumes the next launched intent and checks its target, request code and dbName.
 * openShop starts the screen with Shop expanded. Tests start the screen with request 1001 or 1002.
 */
package midavia.recordformnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import app.db.RecordNoteUtil;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import midavia.rfnutil.FileUtil;
import midavia.rfnutil.GeneralUtil;
import midavia.rfnutil.IniSettings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** TableAdminActivity as the main screen starts it: the database tree and its menus. */
@RunWith(RobolectricTestRunner.class)
public class TableAdminActivityTest extends TablesScreens {

  private static String label(String key) {
    return GeneralUtil.localizedOrKey(key);
  }

  private static int iconId(View tree, String name) {
    // The resource the icon drawable was made from shows whether the item is drawn as a database,
    // a table or a form.
    return shadowOf(icon(tree, name).getDrawable()).getCreatedFromResId();
  }

  /** Opens the menu of the tree item name and picks the item of key. */
  private static void menu(View tree, String name, String key) {
    icon(tree, name).performClick();
    pick(label(key));
  }

  private static IntentForResult started(Activity screen, Class<?> target, int requestId) {
    // Each call removes one started intent from the shadow's queue, so calls must follow the order
    // of the menu picks.
    IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(target.getName(), started.intent.getComponent().getClassName());
    assertEquals(requestId, started.requestCode);
    assertEquals("Shop", started.intent.getStringExtra("dbName"));
    return started;
  }

  /** The screen in the given mode, with database Shop opened through the credentials dialog. */
  private static View openShop(int requestId) {
    TableAdminActivity screen = start(TableAdminActivity.class, requestId);
    View tree = screen.findViewById(R.id.linearLayoutTable);
    row(tree, "Shop").performClick();
    // Expanding a database asks for credentials first. Without login() its tables would not
    // appear.
    login();
    return tree;
  }

  private static TableAdminActivity screenOf(View tree) {
    // The tree view's context is the activity itself, which the cast relies on.
    return (TableAdminActivity) tree.getContext();
  }

  @Test
  public void theTreeShowsDatabasesThenTheirTablesThenTheTablesForms() throws Exception {
    // A saved form file naming Member gives the table a form to show once it is expanded.
    RecordNoteUtil.saveFileIfMatch("Shop", "MemberCard", "<tableName>Member</tableName>");
    TableAdminActivity screen = start(TableAdminActivity.class, 1002);
    View tree = screen.findViewById(R.id.linearLayoutTable);
    assertTrue(labels(tree).containsAll(Arrays.asList("RecFormNote", "Shop")));
    // Before Shop is expanded the tree shows databases only.
    assertFalse(labels(tree).contains("Member"));
    assertEquals(R.drawable.db48, iconId(tree, "Shop"));

    row(tree, "Shop").performClick();
    login();
    assertEquals(R.drawable.table48, iconId(tree, "Member"));
    row(tree, "Member").performClick();
    assertEquals(R.drawable.form48b, iconId(tree, "MemberCard"));
    // A second click on an expanded database collapses it and hides its tables again.
    row(tree, "Shop").performClick();
    assertFalse(labels(tree).contains("Member"));
  }

  @Test
  public void theDatabaseMenuRunsACommandOpensTheDesignerAndDropsTheDatabase() throws Exception {
    View tree = openShop(1001);
    icon(tree, "Shop").performClick();
    assertTrue(choices().containsAll(Arrays.asList(label("NewTable"), label("AlterDbPassword"),
        label("DbOperationCommand"), label("DropDatabase"))));
    pick(label("DbOperationCommand"));
    // The command goes in the multi-line field. The reply reports one affected row, which rowCount
    // confirms.
    answer(R.id.editTextMulti, "Insert into Member values('C1', 'Ann')");
    assertTrue(message(), message().contains(GeneralUtil.formatLocalized("Affected.row.count", "1")));
    assertEquals(1, rowCount("Member"));

    menu(tree, "Shop", "NewTable");
    started(screenOf(tree), TableStructureActivity.class, 1101);

    // Dropping Shop removes it both from the tree and from the list of all databases.
    menu(tree, "Shop", "DropDatabase");
    assertFalse(labels(tree).contains("Shop"));
    assertFalse(RecordNoteUtil.containsIgnoreCase(RecordNoteUtil.getDbNamesAll(), "Shop"));
  }

  @Test
  public void theTableMenuOpensTheTableScreensAndDropsTheTable() throws Exception {
    // Two session values are keyed by database and name. Only the one for Member should go when
    // the designer returns.
    RecordNoteUtil.putSessionValue("Shop.Member.formSaved", "x");
    RecordNoteUtil.putSessionValue("Shop.MemberCard.formSaved", "y");
    View tree = openShop(1001);
    TableAdminActivity screen = screenOf(tree);
    icon(tree, "Member").performClick();
    assertTrue(choices().containsAll(Arrays.asList(label("EditRecords"), label("NewForm"),
        label("TableColumnsAndIndexes"), label("ImportData"), label("DropTable"), label("NewTable"))));
    pick(label("EditRecords"));
    assertEquals("Member", started(screen, EditTableActivity.class, 1201).intent.getStringExtra("tableName"));

    menu(tree, "Member", "TableColumnsAndIndexes");
    IntentForResult designer = started(screen, TableStructureActivity.class, 1102);
    assertEquals("Member", designer.intent.getStringExtra("tableName"));
    // back from the designer, the cached state of that table (and of no other) is dropped
    shadowOf(screen).receiveResult(designer.intent, Activity.RESULT_OK, null);
    assertNull(RecordNoteUtil.getSessionValue("Shop.Member.formSaved"));
    assertEquals("y", RecordNoteUtil.getSessionValue("Shop.MemberCard.formSaved"));
    // Shop is expanded again, with a login, before the next menu is used.
    row(tree, "Shop").performClick();
    login();

    menu(tree, "Member", "NewForm");
    IntentForResult form = started(screen, FormActivity.class, 1211);
    assertEquals("Member", form.intent.getStringExtra("tableName"));
    // A new form is started with the table name but no form name.
    assertNull(form.intent.getStringExtra("formName"));

    menu(tree, "Member", "DropTable");
    // Dropping a table needs a confirmation and then a login before Member disappears.
    ok();
    login();
    assertFalse(labels(tree).contains("Member"));
    assertFalse(RecordNoteUtil.getTableNames(screen).contains("Member"));
  }

  @Test
  public void importReadsACsvFileInBatches() throws Exception {
    File csv = new File(RecordNoteUtil.getPublicDownloadDir(), "Member.csv");
    csv.getParentFile().mkdirs();
    // The file has one header line and 120 data rows, C1 to C120, in the public download folder
    // that the import offers.
    try (FileWriter out = new FileWriter(csv)) {
      out.write("Code,Name\n");
      for (int i = 1; i <= 120; i++) {
        out.write("C" + i + ",Name " + i + "\n");
      }
    }
    View tree = openShop(1001);
    menu(tree, "Member", "ImportData");
    ok();
    // After the first OK the dialog suggests the CSV path in its text field.
    assertEquals(csv.getPath(), String.valueOf(((EditText) alert().findViewById(R.id.editText)).getText()));
    ok();
    answer(R.id.editText, "1");
    answer(R.id.editText, "1000");
    wait(3);
    // 50 rows after three seconds and 120 later show that rows are written in steps while the
    // import runs, not all at the end.
    assertEquals(50, rowCount("Member"));
    wait(10);
    assertEquals(120, rowCount("Member"));
    assertEquals(GeneralUtil.formatLocalized("X.record.has.been.imported.successfully", "120"), message());
  }

  @Test
  public void theFormMenuRunsUpdatesAndDeletesAForm() throws Exception {
    String path = RecordNoteUtil.saveFileIfMatch("Shop", "MemberCard", "<tableName>Member</tableName>");
    View tree = openShop(1002);
    TableAdminActivity screen = screenOf(tree);
    row(tree, "Member").performClick();
    icon(tree, "MemberCard").performClick();
    assertTrue(choices().containsAll(Arrays.asList(label("RunForm"), label("UpdateForm"), label("DeleteForm"),
        label("NewForm"))));
    pick(label("RunForm"));
    // Run Form is started with getNextStartedActivity, unlike the other menu launches that are
    // checked as started for a result.
    Intent run = shadowOf(screen).getNextStartedActivity();
    assertEquals("midavia.recordformnote.RunFormActivity", run.getComponent().getClassName());

    menu(tree, "MemberCard", "UpdateForm");
    assertEquals("MemberCard", started(screen, FormActivity.class, 1211).intent.getStringExtra("formName"));

    menu(tree, "MemberCard", "DeleteForm");
    // Deleting asks for confirmation, then removes both the form file and its tree item.
    ok();
    assertFalse(FileUtil.fileExists(path));
    assertFalse(labels(tree).contains("MemberCard"));
  }

  @Test
  public void aDatabaseTheAppMadeKeepsAnEmptyTableOfATemplatesNameWhereAnOldOneIsUpgraded() throws Exception {
    // The table named Customer is built with other columns than the sector template has.
    RecordNoteUtil.countRowsDefault("Build Table Customer(Id INTEGER, Label VARCHAR(20))");
    openShop(1001);
    assertEquals("Id", RecordNoteUtil.getTableColumns("Customer").get(0).getName());
    // At the current upgrade version, opening keeps the existing Customer and copies no forms.
    assertTrue(RecordNoteUtil.getFormNamesFor("Shop").isEmpty());

    // Setting an older version makes the next open upgrade Shop: Customer now starts with Code,
    // forms are added, and the version becomes 1.2.
    IniSettings.set("Shop_DbUpgradeVersion", "1.1");
    openShop(1001);
    assertEquals("Code", RecordNoteUtil.getTableColumns("Customer").get(0).getName());
    assertFalse(RecordNoteUtil.getFormNamesFor("Shop").isEmpty());
    assertEquals("1.2", IniSettings.get("Shop_DbUpgradeVersion"));
  }

  @Test
  public void theOptionsOfferANewTableHelpShowsAndReturnCancels() {
    TableAdminActivity screen = start(TableAdminActivity.class, 1001);
    View options = screen.findViewById(R.id.imgBtnOptions);
    assertEquals(View.VISIBLE, options.getVisibility());
    options.performClick();
    pick(label("NewTable"));
    // The options menu also starts the designer for a new table with request 1101.
    started(screen, TableStructureActivity.class, 1101);

    screen.findViewById(R.id.imgBtnHelp).performClick();
    assertEquals(label("advise.table.admin"), message());
    screen.findViewById(R.id.imgBtnReturn).performClick();
    // Return finishes the screen with RESULT_CANCELED.
    assertTrue(screen.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
  }
}
