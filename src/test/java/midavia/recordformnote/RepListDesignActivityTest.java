/*
 * Exercises the list-report designer by starting it with an intent like the one from the table
 * screen, over four columns of table Customer whose metadata waits in the session map under the
 * key the intent names. Helpers read and tap the cells of each designer row, and run() presses Run
 * and returns the result intent carrying the built SQL, the where clause and the summary columns.
 * Tests cover the SQL and summaries produced, the checks made before a run, and saving,
 * overwriting and loading report files.
 */
package midavia.recordformnote;

import static midavia.recordformnote.DesignerDriver.type;
import static midavia.recordformnote.TablesScreens.message;
import static midavia.recordformnote.TablesScreens.pick;
import static midavia.recordformnote.TablesScreens.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import app.db.FieldDefinition;
import app.db.RecordNoteUtil;
import java.util.ArrayList;
import midavia.rfnutil.FileUtil;
import midavia.rfnutil.GeneralUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The list-report designer, started as EditTableActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class RepListDesignActivityTest {

  /**
   * Child positions of the views in each column row of the main table: name, chosen check box,
   * sort position, direction and summary.
   */
  static final int NAME = 0;
  static final int CHOOSE = 1;
  static final int ORDER = 2;
  static final int DIRECTION = 3;
  static final int SUMMARY = 4;

  @Before
  public void noReportsYet() throws Exception {
    FreshInstall.reset();
  }

  static RepListDesignActivity open(String where) {
    ArrayList<FieldDefinition> columns = new ArrayList<FieldDefinition>();
    String[][] defs = {{"Id", "INTEGER"}, {"Name", "VARCHAR"}, {"City", "VARCHAR"}, {"Balance", "DECIMAL"}};
    for (String[] def : defs) {
      FieldDefinition column = new FieldDefinition();
      column.setName(def[0]);
      column.setDataType(def[1]);
      columns.add(column);
    }
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), RepListDesignActivity.class);
    intent.putExtra("requestId", 1401);
    intent.putExtra("dbName", FormActivityTest.DB);
    intent.putExtra("tableName", "Customer");
    intent.putExtra("keyListTableColumnMetadata", "Customer+ListTableColumnMetadata");
    // The intent carries only this key; the designer takes the column list from the session map.
    RecordNoteUtil.putSessionValue("Customer+ListTableColumnMetadata", columns);
    intent.putExtra("sqlWhere", where);
    return Robolectric.buildActivity(RepListDesignActivity.class, intent).setup().get();
  }

  /** The cell of the row showing column (a row's controls move with its column). */
  static TextView cell(Activity report, String column, int cell) {
    TableLayout table = (TableLayout) report.findViewById(R.id.tableLayoutMain);
    // Child 0 of the main table is not a column row, so the rows start at 1.
    for (int i = 1; i < table.getChildCount(); i++) {
      TableRow row = (TableRow) table.getChildAt(i);
      if (GeneralUtil.unwrapSection(((TextView) row.getChildAt(NAME)).getText().toString()).equals(column)) {
        return (TextView) row.getChildAt(cell);
      }
    }
    // Rows move when columns are reordered, so lookup goes by the name cell rather than by
    // position.
    throw new AssertionError("no row " + column);
  }

  static String columns(Activity report) {
    TableLayout table = (TableLayout) report.findViewById(R.id.tableLayoutMain);
    StringBuilder sb = new StringBuilder();
    for (int i = 1; i < table.getChildCount(); i++) {
      TableRow row = (TableRow) table.getChildAt(i);
      for (int c = 0; c < 5; c++) {
        TextView view = (TextView) row.getChildAt(c);
        // The chosen cell is a CheckBox, written as true or false; the other cells are written as
        // their unwrapped text.
        sb.append(c == CHOOSE ? ((CheckBox) view).isChecked() : GeneralUtil.unwrapSection(view.getText().toString()));
        sb.append(c < SUMMARY ? "|" : "\n");
      }
    }
    return sb.toString();
  }

  static CheckBox option(Activity report, int index) {
    // The options sit in the first row of the bottom table; the tests use index 1 for the row
    // order column and index 4 for sub totals.
    return (CheckBox) ((TableRow) ((TableLayout) report.findViewById(R.id.tableLayoutBottom)).getChildAt(0)).getChildAt(index);
  }

  /** Name and City sorted (City first, descending), Id left out, Balance summed and Name counted. */
  static void design(Activity report) {
    cell(report, "Id", CHOOSE).performClick();
    cell(report, "Balance", ORDER).performClick();
    cell(report, "Name", ORDER).performClick();
    cell(report, "Name", ORDER).performClick();
    cell(report, "City", DIRECTION).performClick();
    // One tap on a summary cell gives SUM and three taps give COUNT, as the expected rows in the
    // first test show.
    cell(report, "Balance", SUMMARY).performClick();
    cell(report, "Name", SUMMARY).performClick();
    cell(report, "Name", SUMMARY).performClick();
    cell(report, "Name", SUMMARY).performClick();
  }

  static Intent run(Activity report) {
    report.findViewById(R.id.imgBtnRun).performClick();
    // Asserts that Run finished with RESULT_OK before the result intent is read.
    assertEquals(Activity.RESULT_OK, shadowOf(report).getResultCode());
    return shadowOf(report).getResultIntent();
  }

  @Test
  public void theChosenColumnsSortsAndSumsRunAsSqlWithTheirSummaryColumns() {
    RepListDesignActivity report = open("City <> 'Paris'");
    assertEquals("Id|true|1|[+]|\nName|true|2|[+]|\nCity|true|3|[+]|\nBalance|true|4|[+]|\n", columns(report));
    design(report);
    assertEquals("Name|true|2|[+]|COUNT\nCity|true|1|[-]|\nBalance|true|||SUM\nId|false|||\n", columns(report));
    assertTrue(option(report, 1).isChecked() && option(report, 4).isChecked());
    Intent result = run(report);
    // Row order adds the constant RowOrder column; Id drops out and City desc leads the Order By.
    assertEquals("Select 0 as RowOrder, Name, City, Balance From Customer Where City <> 'Paris' Order By City desc, Name",
        result.getStringExtra("sql"));
    assertEquals("City <> 'Paris'", result.getStringExtra("sqlWhere"));
    assertEquals("Name=COUNT;Balance=SUM", result.getStringExtra("summaryColumns"));

    // The run design comes back on the next opening; without row order and sub totals no
    // summary columns go back.
    RepListDesignActivity again = open(null);
    assertEquals(columns(report), columns(again));
    // Clearing row order and sub totals drops RowOrder from the SQL and sends no summary columns.
    option(again, 1).performClick();
    option(again, 4).performClick();
    result = run(again);
    assertEquals("Select Name, City, Balance From Customer Order By City desc, Name", result.getStringExtra("sql"));
    assertEquals(null, result.getStringExtra("summaryColumns"));
  }

  @Test
  public void aReportNeedsAColumnAndSubTotalsNeedASummary() {
    RepListDesignActivity report = open(null);
    // Sub totals without any summary column stop the run with a message.
    option(report, 4).performClick();
    report.findViewById(R.id.imgBtnRun).performClick();
    assertTrue(message().contains(GeneralUtil.localizedOrKey(
        "At.least.one.summary.column.must.be.choosen.for.showing.the.sub.totals")));
    // Unchoosing all four columns is refused too, and the designer stays open.
    for (String column : new String[] {"Id", "Name", "City", "Balance"}) {
      cell(report, column, CHOOSE).performClick();
    }
    report.findViewById(R.id.imgBtnRun).performClick();
    assertTrue(message().contains(GeneralUtil.localizedOrKey("At.least.one.column.must.be.choosen.for.report")));
    assertFalse(report.isFinishing());
  }

  @Test
  public void aSavedReportLoadsBackAndAnotherFileIsOverwrittenOnlyOnYes() throws Exception {
    RepListDesignActivity report = open(null);
    design(report);
    String designed = columns(report);
    report.findViewById(R.id.imgBtnSave).performClick();
    // A name longer than thirty characters is refused before any file is written.
    type("A report name longer than thirty chars");
    assertTrue(message().contains(GeneralUtil.localizedOrKey("Report.file.name.is.too.long")));
    report.findViewById(R.id.imgBtnSave).performClick();
    type("Top");
    String saved = FileUtil.readFileText(RecordNoteUtil.getFormPathFromDb(FormActivityTest.DB, "Top")).toString();
    assertTrue(saved, saved.contains("<OrderBy>City desc, Name</OrderBy>") && saved.contains("<subTotalsSelected>"));

    String other = RecordNoteUtil.getFormPathFromDb(FormActivityTest.DB, "Other");
    // Another report file is already on disk under the name about to be used.
    FileUtil.writeTextFile(other, "<REPORT><tableName>Customer</tableName></REPORT>");
    report.findViewById(R.id.imgBtnSave).performClick();
    type("Other");
    // No keeps the existing file; only Yes replaces it with the current design.
    press(AlertDialog.BUTTON_NEGATIVE);
    assertFalse(FileUtil.readFileText(other).toString().contains("City desc"));
    report.findViewById(R.id.imgBtnSave).performClick();
    type("Other");
    press(AlertDialog.BUTTON_POSITIVE);
    assertTrue(FileUtil.readFileText(other).toString().contains("City desc"));

    // Clearing the session map means the loaded design can only come from Top.rpt.
    RecordNoteUtil.resetSessionMap();
    RepListDesignActivity fresh = open(null);
    fresh.findViewById(R.id.imgBtnLoad).performClick();
    pick("Top.rpt");
    assertEquals(designed, columns(fresh));
    assertEquals("Select 0 as RowOrder, Name, City, Balance From Customer Order By City desc, Name",
        run(fresh).getStringExtra("sql"));
  }
}
