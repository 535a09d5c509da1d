/*
 * Tests TableStructureActivity, the screen that edits a table's name, its column grid and its
 * index grid. It runs for new tables (request 1101) and for altered ones (1102), with dbName and
 * tableName extras. Row 0 of each TableLayout is its header, whose first cell adds a row. A column
 * row holds the name in cell 1, the type picker in cell 2 and a checkbox in cell 4. An index row
 * holds its columns in cell 1 and its name in cell 3. Save validates the input, writes the
 * structure, and leads to follow-up dialogs; the results are read back through RecordNoteUtil.
 */
package midavia.recordformnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import app.db.FieldDefinition;
import app.db.IndexInfo;
import app.db.RecordNoteUtil;
import java.util.ArrayList;
import java.util.Arrays;
import midavia.rfnutil.GeneralUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TableStructureActivity as the database tree starts it: new tables (1101) and altered ones (1102). */
@RunWith(RobolectricTestRunner.class)
public class TableStructureActivityTest extends TablesScreens {

  private static TableLayout columns(Activity screen) {
    return (TableLayout) screen.findViewById(R.id.tbLayoutColumns);
  }

  private static TableLayout indexes(Activity screen) {
    return (TableLayout) screen.findViewById(R.id.tbLayoutIndexes);
  }

  /** Child cell of data row (1 = first row below the header). */
  private static View cell(TableLayout layout, int row, int cell) {
    // Both grids keep one TableRow per child, so row 0 is the header and data starts at 1.
    return ((TableRow) layout.getChildAt(row)).getChildAt(cell);
  }

  /** Adds a column row with the [+] of the grid header and names it. */
  private static void addColumn(Activity screen, String name) {
    // The new row is appended last, so its name cell is read at getChildCount() - 1.
    cell(columns(screen), 0, 0).performClick();
    ((EditText) cell(columns(screen), columns(screen).getChildCount() - 1, 1)).setText(name);
  }

  private static void chooseType(Activity screen, int row, String typeCode) {
    cell(columns(screen), row, 2).performClick();
    // The type list shows localised labels, so the code is localised before it is picked.
    pick(GeneralUtil.localizedOrKey(typeCode));
  }

  private static void setName(Activity screen, String name) {
    ((EditText) screen.findViewById(R.id.etTableName)).setText(name);
  }

  private static void save(Activity screen) {
    screen.findViewById(R.id.imgBtnSave).performClick();
    // idle runs the work that Save posts before any check reads the database.
    idle();
  }

  private static ArrayList<String> names(ArrayList<FieldDefinition> columns) {
    ArrayList<String> names = new ArrayList<>();
    for (FieldDefinition column : columns) {
      // Each entry is joined as "name type" so a whole structure compares as one list.
      names.add(column.getName() + " " + column.getDataType());
    }
    return names;
  }

  @Test
  public void aNewTableOfFiveColumnsAndAUniqueIndexIsBuiltAndItsStructureOfferedByMail() throws Exception {
    TableStructureActivity screen = start(TableStructureActivity.class, 1101, "dbName", "Shop");
    // A new table starts with a header and two column rows, RowId and Column2, with a unique index
    // on RowId.
    assertEquals(3, columns(screen).getChildCount());
    assertEquals("RowId", String.valueOf(((EditText) cell(indexes(screen), 1, 1)).getText()));
    setName(screen, "Orders");
    addColumn(screen, "Item");
    addColumn(screen, "Qty");
    // Row 4 is Qty: 1 is RowId, 2 is Column2, 3 is Item, 4 is Qty and 5 is Day.
    chooseType(screen, 4, "INTEGER");
    addColumn(screen, "Day");
    chooseType(screen, 5, "DATE");
    ((CheckBox) cell(columns(screen), 5, 4)).setChecked(false);
    save(screen);

    assertEquals(Arrays.asList("RowId INTEGER", "Column2 VARCHAR", "Item VARCHAR", "Qty INTEGER", "Day DATE"),
        names(RecordNoteUtil.getTableColumns("Orders")));
    IndexInfo index = RecordNoteUtil.getTableIndexes("Orders").get(0);
    // The default index is named after the table plus UIdx and is unique on RowId.
    assertEquals("OrdersUIdx RowId true", index.getIndexName() + " " + index.getExpression() + " " + index.getUnique());
    // After the OK, the structure is offered through a chooser that wraps an ACTION_SEND mail
    // naming the table. The screen then finishes with RESULT_OK.
    ok();
    Intent chooser = shadowOf(screen).getNextStartedActivity();
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Orders"));
    assertTrue(screen.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
  }

  @Test
  public void aNewTableGoesIntoAnotherOrANewDatabase() throws Exception {
    TableStructureActivity screen = start(TableStructureActivity.class, 1101, "dbName", "Shop");
    Spinner databases = (Spinner) screen.findViewById(R.id.spinnerDbName);
    assertEquals("Shop", databases.getSelectedItem());
    // The position of RecFormNote is taken from the same menu list the spinner is assumed to show.
    databases.setSelection(Arrays.asList(RecordNoteUtil.getDbListForMenu(screen, true, (byte) 2)).indexOf("RecFormNote"));
    setName(screen, "Notes");
    save(screen);
    // Saving into another database first asks for its credentials.
    login();
    assertEquals("RecFormNote", RecordNoteUtil.getSelectedDbName());
    assertTrue(RecordNoteUtil.getTableNames(screen).contains("Notes"));

    screen = start(TableStructureActivity.class, 1101, "dbName", "Shop");
    databases = (Spinner) screen.findViewById(R.id.spinnerDbName);
    // The spinner's last entry is the new-database label. Saving then asks for the database name.
    databases.setSelection(databases.getCount() - 1);
    assertEquals(RecordNoteUtil.getNewDatabaseLabel(), databases.getSelectedItem());
    setName(screen, "Stock");
    save(screen);
    answer(R.id.editText, "Depot");
    assertEquals("Depot", RecordNoteUtil.getSelectedDbName());
    assertTrue(RecordNoteUtil.getTableNames(screen).contains("Stock"));
  }

  @Test
  public void alteringAddsAColumnKeepingTheRowsAndTheIndexesAndRenames() throws Exception {
    for (int i = 1; i <= 3; i++) {
      RecordNoteUtil.countRowsDefault("Insert into Member values('C" + i + "', 'Name " + i + "')");
    }
    // The second index spans two columns, to check that such an index survives the alteration.
    RecordNoteUtil.countRowsDefault("Build Index MemberName On Member(Name, Code)");
    TableStructureActivity screen = start(TableStructureActivity.class, 1102, "dbName", "Shop", "tableName", "Member");
    assertEquals("Code", String.valueOf(((EditText) cell(columns(screen), 1, 1)).getText()));
    // The unique index is the first index row, and the added two-column one is the second.
    assertEquals("MemberUIdx", String.valueOf(((EditText) cell(indexes(screen), 1, 3)).getText()));
    // a two-column index is shown as the designer writes it, so it passes the name check on save
    assertEquals("Name,Code", String.valueOf(((EditText) cell(indexes(screen), 2, 1)).getText()));
    addColumn(screen, "City");
    ((CheckBox) cell(columns(screen), 3, 4)).setChecked(false);
    // The save message lists the new column. OK and the negative button answer the dialogs that
    // follow.
    save(screen);
    assertTrue(message(), message().contains("City"));
    ok();
    press(DialogInterface.BUTTON_NEGATIVE);
    assertEquals(Arrays.asList("Code VARCHAR", "Name VARCHAR", "City VARCHAR"),
        names(RecordNoteUtil.getTableColumns("Member")));
    // All three rows and both indexes are kept after the column is added.
    assertEquals(3, rowCount("Member"));
    assertEquals("Name 2", GeneralUtil.asText(RecordNoteUtil.queryFirstValueOrThrow(
        "Select Name from Member where Code = 'C2'", 1)));
    assertEquals("Name,Code", RecordNoteUtil.getTableIndexes("Member").get(1).getExpression());
    assertEquals("MemberName", RecordNoteUtil.getTableIndexes("Member").get(1).getIndexName());
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

    // A table named Other exists, so renaming Member to Other must collide.
    RecordNoteUtil.countRowsDefault("Build Table Other(Id INTEGER)");
    screen = start(TableStructureActivity.class, 1102, "dbName", "Shop", "tableName", "Member");
    setName(screen, "Other");
    // a changed name alone is kept on leaving: the screen asks to save it
    screen.onBackPressed();
    assertEquals(GeneralUtil.localizedOrKey("Your.table.has.been.updated"), message());
    ok();
    ok();
    // the name is taken, so the rename fails and the screen stays
    assertFalse(screen.isFinishing());
    // A free name renames the table and keeps its three rows.
    setName(screen, "Client");
    save(screen);
    ok();
    assertFalse(RecordNoteUtil.getTableNames(screen).contains("Member"));
    assertEquals(3, rowCount("Client"));
  }

  @Test
  public void badNamesAFifthIndexColumnAndAFifthIndexAreRefused() throws Exception {
    TableStructureActivity screen = start(TableStructureActivity.class, 1101, "dbName", "Shop");
    setName(screen, "Ord-ers");
    save(screen);
    // The hyphen makes the name invalid, and no table is created.
    assertEquals(GeneralUtil.formatLocalized("X.data.is.invalid", GeneralUtil.localizedOrKey("Table")), message());
    assertFalse(RecordNoteUtil.getTableNames(screen).contains("Ord-ers"));
    // After the refusal the name field reads Orders, without the hyphen.
    assertEquals("Orders", String.valueOf(((EditText) screen.findViewById(R.id.etTableName)).getText()));

    EditText column2 = (EditText) cell(columns(screen), 2, 1);
    // The name is checked when the cell loses focus, so focus is given and then taken away around
    // the edit.
    column2.getOnFocusChangeListener().onFocusChange(column2, true);
    column2.setText("Col 2");
    column2.getOnFocusChangeListener().onFocusChange(column2, false);
    assertEquals(RecordNoteUtil.findInvalidCharInName("Col 2"), message());
    setName(screen, "Orders");
    column2.setText("Col#2");
    // A name with # also blocks Save, so no Orders table is made.
    save(screen);
    assertFalse(RecordNoteUtil.getTableNames(screen).contains("Orders"));

    column2.setText("Column2");
    for (String name : new String[] {"C3", "C4", "C5"}) {
      addColumn(screen, name);
    }
    View indexColumns = cell(indexes(screen), 1, 1);
    for (String name : new String[] {"Column2", "C3", "C4", "C5"}) {
      // Each pick adds a column to the index. The fifth, C5, is refused, which leaves RowId and
      // three others.
      indexColumns.performClick();
      pick(name);
    }
    assertEquals("RowId,Column2,C3,C4", String.valueOf(((EditText) indexColumns).getText()));
    assertEquals(GeneralUtil.formatLocalized("Index.may.contain.max.Xcolumns", "4"), message());

    for (int i = 0; i < 4; i++) {
      // Four more clicks on the header add only three rows. The fourth click is refused, so the
      // grid holds a header and four indexes.
      cell(indexes(screen), 0, 0).performClick();
    }
    assertEquals(5, indexes(screen).getChildCount());
    assertEquals(GeneralUtil.formatLocalized("Table.maximum.index.number.is.limited.toX", "4"), message());
  }
}
