/*
 * Runs the table and row screens of database Shop end to end: EditTableActivity lists table Item
 * in pages, a tap on a row starts EditRowActivity, and its saved result is handed back to the list
 * by hand, as the system would. The inherited TablesScreens fixture supplies the launcher
 * activity, the database and the view helpers grid, field, find, answer, pick and press. Rows are
 * written and read back with plain SQL through RecordNoteUtil, so each test checks both the screen
 * and the stored data. Report export goes through the designer's result intent rather than the
 * designer itself.
 */
package midavia.recordformnote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import app.db.RecordNoteUtil;
import app.db.TableQueryDialog;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import midavia.rfnutil.FileUtil;
import midavia.rfnutil.GeneralUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The row screens as a user meets them: a table of database Shop opened from the table list, rows edited and exported. */
@RunWith(RobolectricTestRunner.class)
public class RowsScreensTest extends TablesScreens {

  /** Besides Member, database Shop holds table Item (unique on Id). */
  @Before
  public void itemTable() throws Exception {
    // Id is NOT NULL, and the other types give the row screen a date, a timestamp and a BLOB field
    // to edit.
    sql("create table Item(Id INTEGER NOT NULL, Name VARCHAR(30), Made DATE, Stamp TIMESTAMP, Photo BLOB)");
    // Row actions need a unique index; they find a row by this key, as the where text Id = 2
    // shows.
    sql("create unique index ItemKey on Item(Id)");
  }

  private static void sql(String sql, Object... params) throws Exception {
    // Statements without parameters go straight to executeSql.
    if (params.length == 0) {
      RecordNoteUtil.executeSql(sql);
    } else {
      // Arrays.asList is fixed size, so the parameters are copied into a new ArrayList for the
      // call.
      RecordNoteUtil.executeUpdateWithParams(sql, new ArrayList<Object>(Arrays.asList(params)));
    }
  }

  private static void items(int count) throws Exception {
    for (int i = 1; i <= count; i++) {
      // Ids run from 1 and names are Item 1, Item 2 and so on; the other columns stay null.
      sql("insert into Item(Id, Name) values(?, ?)", i, "Item " + i);
    }
  }

  private static ArrayList<Object[]> rows(String sql) throws Exception {
    return RecordNoteUtil.queryAllRows(sql).getRows();
  }

  // ------------------------------------------------------------------ screen helpers

  private EditTableActivity openTable(String table) {
    // Request code 1201 opens the table for browsing; the report path below uses 1003.
    Intent intent = RecordNoteUtil.newFormIntent(activity, EditTableActivity.class, 1201, "Shop", table, null);
    return Robolectric.buildActivity(EditTableActivity.class, intent).setup().get();
  }

  /** Opens the table and runs its query dialog with no filter. */
  private EditTableActivity browse(String table) {
    EditTableActivity screen = openTable(table);
    // Opening a table first shows its query dialog; OK with empty fields runs it without a filter.
    assertTrue(dialog() instanceof TableQueryDialog);
    pick("OK");
    return screen;
  }

  private static String cell(Activity screen, int row, int column) {
    // Row 0 of the grid is not a data row: 100 rows make 101 children.
    ViewGroup tableRow = (ViewGroup) grid(screen).getChildAt(row);
    return String.valueOf(((TextView) tableRow.getChildAt(column)).getText());
  }

  /** Taps a row of the list, picks action, and returns the row screen it starts, built from that intent. */
  private EditRowActivity rowAction(EditTableActivity screen, int row, String action) {
    // Tapping a row opens its action list; the chosen action starts the row screen, which is built
    // here from the started intent.
    grid(screen).getChildAt(row).performClick();
    pick(action);
    Intent started = shadowOf(screen).getNextStartedActivity();
    assertEquals(EditRowActivity.class.getName(), started.getComponent().getClassName());
    return Robolectric.buildActivity(EditRowActivity.class, started).setup().get();
  }

  /** Saves the row screen and hands its result back to the list, as the system does. */
  private static void saveAndReturn(EditTableActivity screen, EditRowActivity row) {
    row.findViewById(R.id.imgBtnSave).performClick();
    assertTrue(row.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(row).getResultCode());
    // The list receives RESULT_OK for the intent it started, so it refreshes its rows.
    shadowOf(screen).receiveResult(row.getIntent(), Activity.RESULT_OK, null);
  }

  // ------------------------------------------------------------------ browse

  @Test
  public void browsingShowsPagesOfHundredRowsAndTheQueryDialogFilters() throws Exception {
    items(120);
    EditTableActivity screen = browse("Item");
    // 15..140 rows in the free version: the support dialog first, "Later" shows them
    pick("Later");
    // 101 children are the header plus the first page of 100 rows, and Page Up is hidden on the
    // first page.
    assertEquals(101, grid(screen).getChildCount());
    assertEquals("Row: 1 - 100 / 120", ShadowToast.getTextOfLatestToast());
    assertEquals("Item 1", cell(screen, 1, 2));
    assertEquals(View.GONE, screen.findViewById(R.id.imgBtnPgUp).getVisibility());
    screen.findViewById(R.id.imgBtnPgDn).performClick();
    // The second page holds rows 101 to 120, 21 children with the header, and numbers them from
    // 101.
    assertEquals(21, grid(screen).getChildCount());
    assertEquals("Row: 101 - 120 / 120", ShadowToast.getTextOfLatestToast());
    assertEquals("101.", cell(screen, 1, 0));
    assertEquals(View.GONE, screen.findViewById(R.id.imgBtnPgDn).getVisibility());
    screen.findViewById(R.id.imgBtnPgUp).performClick();
    assertEquals(101, grid(screen).getChildCount());

    screen.findViewById(R.id.imgBtnQuery).performClick();
    // In the query dialog each column row holds the name, an operator field and a value field.
    ViewGroup idRow = (ViewGroup) find(dialog().getWindow().getDecorView(), "Id").getParent();
    ((EditText) idRow.getChildAt(1)).setText("<=");
    ((EditText) idRow.getChildAt(2)).setText("3");
    pick("OK");
    // Id <= 3 leaves three rows, four children with the header.
    assertEquals(4, grid(screen).getChildCount());
    assertEquals("Row count: 3", ShadowToast.getTextOfLatestToast());
  }

  // ------------------------------------------------------------------ row actions

  @Test
  public void rowsAreAddedShownUpdatedAndDeletedThroughTheUniqueKey() throws Exception {
    items(3);
    EditTableActivity screen = browse("Item");

    EditRowActivity show = rowAction(screen, 2, "Show record");
    // 1302 marks show, and 1301 marks add below.
    assertEquals(1302, show.getIntent().getIntExtra("requestId", 0));
    assertEquals("Id = 2", show.getIntent().getStringExtra("whereCommentForSingleRecord"));
    assertEquals("Item 2", field(show, "Name").getText().toString());
    // Show hides Save and disables the fields.
    assertEquals(View.GONE, show.findViewById(R.id.imgBtnSave).getVisibility());
    assertFalse(field(show, "Name").isEnabled());

    EditRowActivity update = rowAction(screen, 2, "Update record");
    field(update, "Name").setText("Second");
    saveAndReturn(screen, update);
    assertEquals("Second", rows("Select Name from Item where Id = 2").get(0)[0]);
    // The list shows the new name at once after the result is handed back.
    assertEquals("Second", cell(screen, 2, 2));

    EditRowActivity delete = rowAction(screen, 1, "Delete record");
    saveAndReturn(screen, delete);
    assertEquals(2, rows("Select * from Item").size());
    // Deleting Id 1 leaves two rows, three children with the header.
    assertEquals(3, grid(screen).getChildCount());

    screen.findViewById(R.id.imgBtnAdd).performClick();
    Intent started = shadowOf(screen).getNextStartedActivity();
    assertEquals(1301, started.getIntExtra("requestId", 0));
    EditRowActivity add = Robolectric.buildActivity(EditRowActivity.class, started).setup().get();
    field(add, "Id").setText("9");
    field(add, "Name").setText("Ninth");
    saveAndReturn(screen, add);
    assertEquals("Ninth", rows("Select Name from Item where Id = 9").get(0)[0]);
    assertEquals(4, grid(screen).getChildCount());
    // The added Id 9 is listed after Id 2 and Id 3, in the third data row.
    assertEquals("Ninth", cell(screen, 3, 2));
  }

  @Test
  public void aRowDatesComeFromThePickerTimestampsFromALongPressAndBlobsFromAPickedFile() throws Exception {
    items(1);
    EditTableActivity screen = browse("Item");
    EditRowActivity update = rowAction(screen, 1, "Update record");

    field(update, "Made").performClick();
    DatePickerDialog picker = (DatePickerDialog) dialog();
    // DatePicker months count from 0, so month 2 is March and the field shows the date of 15 March
    // 2024.
    picker.updateDate(2024, 2, 15);
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(GeneralUtil.dateString(15, 3, 2024), field(update, "Made").getText().toString());
    // A long press fills the timestamp field with a non-empty value.
    field(update, "Stamp").performLongClick();
    assertFalse(field(update, "Stamp").getText().toString().isEmpty());

    // from the app's picture folder, then opened as a file
    FileUtil.writeTextFile(RecordNoteUtil.getPictureFolder() + "/note.txt", "A plain note kept in a BLOB.");
    // The file picker for Update data lists the app's picture folder, where note.txt has just been
    // written.
    field(update, "Photo").performClick();
    pick("Update data");
    pick("note.txt");
    assertTrue(field(update, "Photo").getText().toString().endsWith("note.txt"));
    field(update, "Photo").performClick();
    pick("Open data");
    Intent open = shadowOf(update).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("text/plain", open.getType());
    // Opening the BLOB writes its bytes to TempBlobData.txt in the export folder and views that
    // file as text/plain.
    assertEquals("A plain note kept in a BLOB.", FileUtil.readFileText(RecordNoteUtil.getExportFilePath("TempBlobData.txt")).toString());

    field(update, "Photo").performClick();
    pick("Take photo");
    Intent capture = shadowOf(update).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
    // The camera gets an output URI from the app's FileProvider.
    assertEquals("midavia.recordformnote.provider", ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());

    byte[] picture = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 1, 0, 0, 0, 1};
    field(update, "Photo").performClick();
    pick("Select image");
    Intent chooser = shadowOf(update).getNextStartedActivity();
    Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    assertEquals("image/*", pick.getType());
    Uri uri = Uri.parse("content://media/external/images/media/7");
    // Robolectric's content resolver returns these bytes for the picked image URI.
    shadowOf(update.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picture));
    // Hands the chooser result back with the image URI, as the system would after a pick.
    shadowOf(update).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    saveAndReturn(screen, update);
    Object[] stored = rows("Select Made, Stamp, Photo from Item where Id = 1").get(0);
    assertNotNull(stored[0]);
    assertNotNull(stored[1]);
    // The BLOB column comes back as an InputStream whose bytes match the picked image exactly.
    assertArrayEquals(picture, FileUtil.readAllBytes((InputStream) stored[2], null));

    EditRowActivity show = rowAction(screen, 1, "Show record");
    field(show, "Photo").performClick();
    // On a show screen a tap on the BLOB opens it at once, with no action list.
    Intent view = shadowOf(show).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("midavia.recordformnote.provider", view.getData().getAuthority());
    assertEquals("image/*", view.getType());
    File opened = new File(RecordNoteUtil.getExportFilePath("TempBlobData.png"));
    // The viewed copy is written to TempBlobData.png in the export folder.
    assertArrayEquals(picture, FileUtil.readAllBytes(new java.io.FileInputStream(opened), null));
  }

  @Test
  public void aTableWithoutUniqueIndexOffersNoRowAction() throws Exception {
    sql("create table Note(Id INTEGER, Text VARCHAR(20))");
    sql("insert into Note(Id, Text) values(?, ?)", 1, "one");
    EditTableActivity screen = browse("Note");
    grid(screen).getChildAt(1).performClick();
    // The message names the table and is followed by the localized request to define a unique
    // index.
    assertNotNull(find(dialog().getWindow().getDecorView(), "There is no unique index for table Note."
        + GeneralUtil.LINE_SEPARATOR + GeneralUtil.localizedOrKey("So,firstly,you.must.define.unique.index.for.update/delete/show.record.operations")));
    // No row screen is started.
    assertNull(shadowOf(screen).getNextStartedActivity());
  }

  @Test
  public void anUpdateWritesOnlyTheChangedColumns() throws Exception {
    items(1);
    EditTableActivity screen = browse("Item");
    EditRowActivity update = rowAction(screen, 1, "Update record");
    // Changes Name behind the open row screen.
    sql("update Item set Name = ? where Id = 1", "changed meanwhile");
    field(update, "Made").performClick();
    // OK keeps the picker's preset date, so only Made changes.
    press(DialogInterface.BUTTON_POSITIVE);
    saveAndReturn(screen, update);
    Object[] stored = rows("Select Name, Made from Item where Id = 1").get(0);
    // Name keeps the value written meanwhile, so the update set only Made.
    assertEquals("changed meanwhile", stored[0]);
    assertNotNull(stored[1]);
  }

  // ------------------------------------------------------------------ report and export

  private File exportThroughReport(EditTableActivity screen, String type, String fileName, String sql, String totals) {
    // Export asks for a type and a file name, then starts the report designer with request code
    // 1401 and the column metadata in the session.
    screen.findViewById(R.id.imgBtnExport).performClick();
    pick(type);
    answer(R.id.editText, fileName);
    Intent designer = shadowOf(screen).getNextStartedActivity();
    assertEquals(RepListDesignActivity.class.getName(), designer.getComponent().getClassName());
    assertEquals(1401, designer.getIntExtra("requestId", 0));
    assertEquals("Shop", designer.getStringExtra("dbName"));
    assertEquals("Item", designer.getStringExtra("tableName"));
    assertNotNull(RecordNoteUtil.getSessionValue(designer.getStringExtra("keyListTableColumnMetadata")));
    // Instead of running the designer, its result is handed back with the given SQL and summary
    // columns, which runs the export.
    shadowOf(screen).receiveResult(designer, Activity.RESULT_OK,
        new Intent().putExtra("sql", sql).putExtra("summaryColumns", totals));
    return new File(RecordNoteUtil.getExportFolder());
  }

  @Test
  public void theReportIsRunTotalledAndExportedToAFileThatIsViewedAndShared() throws Exception {
    items(3);
    EditTableActivity screen = browse("Item");
    // Id=SUM adds the Id column: 1 + 2 + 3 = 6 on the Totals row.
    File folder = exportThroughReport(screen, "HTML", "Items", "Select Name, Id from Item", "Id=SUM");
    String html = FileUtil.readFileText(new File(folder, "Items.html").getPath()).toString();
    // Numeric columns are right aligned in both the header and the cells.
    assertTrue(html, html.contains("<th align='left'>Name</th>" + GeneralUtil.LINE_SEPARATOR + "<th align='right'>Id</th>"));
    assertTrue(html, html.contains("<td>Item 3</td>" + GeneralUtil.LINE_SEPARATOR + "<td align='right'>3</td>"));
    assertTrue(html, html.contains("<td>Totals</td>" + GeneralUtil.LINE_SEPARATOR + "<td align='right'>6</td>"));

    pick("Content"); // no browser installed: no chooser
    Intent view = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("text/html", view.getType());
    assertEquals("midavia.recordformnote.provider", view.getData().getAuthority());

    pick("Share");
    answer(R.id.editText, "me@example.com");
    Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    // The address typed into the dialog becomes the single EXTRA_EMAIL recipient.
    assertArrayEquals(new String[] {"me@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertEquals("midavia.recordformnote.provider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

    // a comma in a text cell stays in its field of a comma CSV
    sql("update Item set Name = ? where Id = 1", "Nut, small");
    exportThroughReport(screen, GeneralUtil.localizedOrKey("export.Excel.CSV.Comma"), "Items", "Select Name, Id from Item", null);
    String csv = FileUtil.readFileText(new File(folder, "Items.csv").getPath()).toString();
    // The text cell is quoted and the number is not.
    assertTrue(csv, csv.contains("\"Nut, small\",1"));

    // from the Report menu (1003) the export starts by itself, once per table in a session
    Intent report = RecordNoteUtil.newFormIntent(activity, EditTableActivity.class, 1003, "Shop", "Item", null);
    Robolectric.buildActivity(EditTableActivity.class, report).setup();
    // The first report launch opens the export types dialog by itself.
    assertNotNull(find(dialog().getWindow().getDecorView(), "Export types"));
    dialog().dismiss();
    // A second launch in the same session shows no new dialog, so dialog() still returns the one
    // dismissed above.
    Robolectric.buildActivity(EditTableActivity.class, report).setup();
    assertFalse(dialog().isShowing());
  }

  // ------------------------------------------------------------------ free version limits

  @Test
  public void theFreeVersionShowsAndExportsNoMoreThanItsLimits() throws Exception {
    // 130 rows bring the support dialog; Later shows them and the second page is opened.
    items(130);
    EditTableActivity screen = browse("Item");
    pick("Later");
    screen.findViewById(R.id.imgBtnPgDn).performClick();
    // Raises the count to 141, one above the upper limit of 140.
    for (int i = 131; i <= 141; i++) {
      sql("insert into Item(Id, Name) values(?, ?)", i, "Item " + i);
    }
    // above the second limit the query run again shows no row, and no page to go to
    screen.findViewById(R.id.imgBtnQuery).performClick();
    pick("OK");
    assertNotNull(find(dialog().getWindow().getDecorView(), "Support for the application"));
    press(DialogInterface.BUTTON_NEGATIVE);
    // Only the header row is left, and paging and export are hidden.
    assertEquals(1, grid(screen).getChildCount());
    assertEquals(View.GONE, screen.findViewById(R.id.imgBtnPgDn).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.imgBtnPgUp).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.imgBtnExport).getVisibility());
    screen.findViewById(R.id.imgBtnPgDn).performClick();
    assertEquals(1, grid(screen).getChildCount());
    // Refusing support leaves the unpaid state as it was.
    assertTrue(RecordNoteUtil.adsEnabled);
  }
}
