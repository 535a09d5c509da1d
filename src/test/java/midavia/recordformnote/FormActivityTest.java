/*
 * Works the form designer (FormActivity) and its object editor (FormViewTypeActivity) through
 * their own views and dialogs. open starts the designer with the extras and session keys it reads.
 * row, rowCount, objects and viewOf find rows and the object views, each tagged with its
 * FormField, and xOf turns millimetres into touch positions. A touch on a row asks for the editor;
 * editor builds it from the intent the designer started for a result, and close presses a button
 * and returns the result. describe flattens a design into text so that a saved form can be
 * compared once it is reopened.
 */
package midavia.recordformnote;

import static midavia.recordformnote.DesignerDriver.touch;
import static midavia.recordformnote.DesignerDriver.type;
import static midavia.recordformnote.TablesScreens.back;
import static midavia.recordformnote.TablesScreens.choices;
import static midavia.recordformnote.TablesScreens.message;
import static midavia.recordformnote.TablesScreens.pick;
import static midavia.recordformnote.TablesScreens.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import app.db.FormField;
import app.db.RecordNoteUtil;
import java.io.File;
import java.util.ArrayList;
import midavia.rfnutil.FileUtil;
import midavia.rfnutil.GeneralUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The form designer and its object editor, started as TableAdminActivity starts them. */
@RunWith(RobolectricTestRunner.class)
public class FormActivityTest {

  /**
   * All tests design against this database and table; the two names also make up the session keys
   * and the form file path.
   */
  static final String DB = "Store";
  static final String TABLE = "Customer";

  @Before
  public void noFormsYet() throws Exception {
    FreshInstall.reset();
  }

  /**
   * With null the designer starts a new, empty design; with a name it opens the saved form of that
   * name.
   */
  static FormActivity open(String formName) {
    return open(DB, TABLE, formName);
  }

  static FormActivity open(String db, String table, String formName) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), FormActivity.class);
    intent.putExtra("dbName", db);
    intent.putExtra("tableName", table);
    intent.putExtra("formName", formName);
    // The designer is told the session keys for its row layouts and its saved flag; both values
    // are set to null first, so nothing left from an earlier open is picked up.
    intent.putExtra("formLinearLayoutListKey", db + "." + table + ".formLinearLayoutList");
    RecordNoteUtil.putSessionValue(db + "." + table + ".formLinearLayoutList", null);
    intent.putExtra("formSavedKey", db + "." + table + ".formSaved");
    RecordNoteUtil.putSessionValue(db + "." + table + ".formSaved", null);
    // setup() takes the activity through create, start and resume, so its views exist when it is
    // returned.
    return Robolectric.buildActivity(FormActivity.class, intent).setup().get();
  }

  static LinearLayout row(Activity form, int index) {
    // Rows sit at even child positions of linearLayoutMain, with one other view after each, so row
    // i is child 2i and rowCount halves the count; for example, 10 children are 5 rows.
    return (LinearLayout) ((LinearLayout) form.findViewById(R.id.linearLayoutMain)).getChildAt(2 * index);
  }

  static int rowCount(Activity form) {
    return ((LinearLayout) form.findViewById(R.id.linearLayoutMain)).getChildCount() / 2;
  }

  /** The objects of a row, left to right (gaps and the row number left out). */
  static ArrayList<FormField> objects(LinearLayout row) {
    ArrayList<FormField> list = new ArrayList<FormField>();
    for (int i = 0; i < row.getChildCount(); i++) {
      Object tag = row.getChildAt(i).getTag();
      // A FormField tag with a null view type is also skipped, so only placed objects come back,
      // in child order.
      if (tag instanceof FormField && ((FormField) tag).getViewType() != null) {
        list.add((FormField) tag);
      }
    }
    return list;
  }

  static View viewOf(LinearLayout row, FormField field) {
    for (int i = 0; i < row.getChildCount(); i++) {
      // The match is by identity with the tagged FormField; null is returned when the row has no
      // view for it.
      if (row.getChildAt(i).getTag() == field) {
        return row.getChildAt(i);
      }
    }
    return null;
  }

  /** The x in a row's pixels of a point mm millimetres into its object area. */
  static float xOf(Activity form, double mm) {
    // A row's pixels begin with the row-number cell, taken as the default row height wide; the
    // millimetres follow, plus one pixel. For example, with a 40 px cell and 10 mm at 60 px, x is
    // 101.
    return RecordNoteUtil.getDefaultRowHeightPx(form) + RecordNoteUtil.mmToPx(form, mm) + 1;
  }

  /** Opens the object editor that the designer has just asked for. */
  static FormViewTypeActivity editor(FormActivity form) {
    Intent intent = shadowOf(form).getNextStartedActivityForResult().intent;
    // Fails unless the designer's latest activity started for a result is the editor; the same
    // intent is reused so the editor sees the designer's extras.
    assertEquals(FormViewTypeActivity.class.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(FormViewTypeActivity.class, intent).setup().get();
  }

  /** Presses OK or Cancel in the editor and hands its result back to the designer. */
  static void close(FormActivity form, FormViewTypeActivity editor, int button) {
    editor.findViewById(button).performClick();
    // back returns the editor's result to the designer, which applies the change or drops it.
    back(form, editor);
  }

  /** The editor's field in the property row whose label starts with the text of key. */
  static EditText field(Activity editor, String key) {
    TableLayout table = (TableLayout) editor.findViewById(R.id.tableLayoutMain);
    for (int i = 0; i < table.getChildCount(); i++) {
      TableRow row = (TableRow) table.getChildAt(i);
      // Labels are matched by prefix of their localized text, and the EditText is the row's second
      // cell; if no row matches, null is returned and the caller fails on it.
      if (((TextView) row.getChildAt(0)).getText().toString().startsWith(GeneralUtil.localizedOrKey(key))) {
        return (EditText) row.getChildAt(1);
      }
    }
    return null;
  }

  /** Adds a label by a tap on empty row space at mm, typing its text, x and width in the editor. */
  static FormField addLabel(FormActivity form, int rowIndex, int mm, String text, int widthMm) {
    // The same start and end point with a 50 ms hold is a tap; on empty space it opens the editor
    // in add mode, where the type starts as a label.
    touch(row(form, rowIndex), xOf(form, mm), xOf(form, mm), 50);
    FormViewTypeActivity editor = editor(form);
    field(editor, "Object.Value").setText(text);
    field(editor, "LocationX").setText(Integer.toString(mm));
    field(editor, "Width").setText(Integer.toString(widthMm));
    close(form, editor, R.id.btnOk);
    // The new object is found by its text, so with two equal texts in a row the first one is
    // returned.
    for (FormField f : objects(row(form, rowIndex))) {
      if (text.equals(f.getValue())) {
        return f;
      }
    }
    // Reached when OK placed no object with this text, for example when the editor refused a
    // value.
    throw new AssertionError("not placed: " + text);
  }

  static void save(FormActivity form, String name) {
    form.findViewById(R.id.imgBtnSave).performClick();
    // The save button asks for the name in an input dialog; a refused or existing name brings up a
    // further dialog, which the caller answers.
    type(name);
  }

  @Test
  public void theRowsAndTheRowMenuInsertDeleteSetTheHeightAndMoveUp() {
    FormActivity form = open(null);
    assertTrue(((TextView) form.findViewById(R.id.tvTitle)).getText().toString().contains(TABLE));
    int rows = rowCount(form);
    assertTrue(rows > 3);
    // Child 0 of a row is its number cell, which shows the 1-based row number in brackets; a click
    // on it opens the row menu.
    assertEquals("[2]", ((TextView) row(form, 1).getChildAt(0)).getText().toString());
    FormField total = addLabel(form, 1, 10, "Total", 20);

    row(form, 0).getChildAt(0).performClick();
    // The first row's menu has no move-up entry.
    assertFalse(choices().contains(GeneralUtil.localizedOrKey("Move.Up.Line")));
    // Insert adds an empty row above the clicked one, so Total moves from row 1 to row 2 and every
    // number cell is renumbered.
    pick(GeneralUtil.localizedOrKey("Insert.Line"));
    assertEquals(rows + 1, rowCount(form));
    assertEquals(total, objects(row(form, 2)).get(0));
    for (int i = 0; i < rowCount(form); i++) {
      assertEquals("[" + (i + 1) + "]", ((TextView) row(form, i).getChildAt(0)).getText().toString());
    }

    row(form, 2).getChildAt(0).performClick();
    // Moving row 2 up swaps it with the empty row 1 above it.
    pick(GeneralUtil.localizedOrKey("Move.Up.Line"));
    assertEquals("Total", objects(row(form, 1)).get(0).getValue());
    assertEquals(0, objects(row(form, 2)).size());

    row(form, 1).getChildAt(0).performClick();
    pick(GeneralUtil.localizedOrKey("Line.Height"));
    type("12");
    assertEquals(RecordNoteUtil.mmToPx(form, 12), row(form, 1).getLayoutParams().height);
    row(form, 1).getChildAt(0).performClick();
    pick(GeneralUtil.localizedOrKey("Line.Height"));
    // A height of 200 mm is refused with a message naming the line height, and the 12 mm set
    // before stays.
    type("200");
    assertTrue(message().contains(GeneralUtil.localizedOrKey("Line.Height")));
    assertEquals(RecordNoteUtil.mmToPx(form, 12), row(form, 1).getLayoutParams().height);

    row(form, 0).getChildAt(0).performClick();
    // Deleting the empty first row moves Total to row 0 and restores the starting row count.
    pick(GeneralUtil.localizedOrKey("Delete.Line"));
    assertEquals(rows, rowCount(form));
    assertEquals("Total", objects(row(form, 0)).get(0).getValue());
    assertEquals("[1]", ((TextView) row(form, 0).getChildAt(0)).getText().toString());

    // Backing out of a changed design asks whether to keep the updates; the negative answer
    // finishes with RESULT_CANCELED.
    form.onBackPressed();
    assertTrue(message().contains(GeneralUtil.localizedOrKey("Your.form.has.been.updated")));
    press(AlertDialog.BUTTON_NEGATIVE);
    assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
    assertTrue(form.isFinishing());
  }

  @Test
  public void anObjectIsAddedByATapEditedByATapMovedByASwipeAndDeletedByALongHold() {
    FormActivity form = open(null);
    FormField label = addLabel(form, 0, 10, "Name", 20);
    // posX is in millimetres, as typed into the editor.
    assertEquals(10, label.getPosX(), 0);
    // 15 mm lies inside the label's 10–30 mm span, so the tap opens the editor in update mode for
    // this label.
    touch(row(form, 0), xOf(form, 15), xOf(form, 15), 50);
    FormViewTypeActivity editor = editor(form);
    assertEquals(GeneralUtil.localizedOrKey("Update"), ((Button) editor.findViewById(R.id.btnOk)).getText().toString());
    assertEquals("Name", field(editor, "Object.Value").getText().toString());
    field(editor, "Object.Value").setText("Full name");
    close(form, editor, R.id.btnOk);
    assertEquals("Full name", ((TextView) viewOf(row(form, 0), objects(row(form, 0)).get(0))).getText().toString());

    // A table list is an input field: it takes the touches itself.
    touch(row(form, 1), xOf(form, 5), xOf(form, 5), 50);
    editor = editor(form);
    field(editor, "Object.Type").performClick();
    pick(RecordNoteUtil.getTableListLabel());
    // The name row keeps the label it was built with ("Value") after the type changes.
    assertEquals("TbList1", field(editor, "Object.Value").getText().toString());
    field(editor, "Options").setText("<tableName>Product</tableName>");
    close(form, editor, R.id.btnOk);
    FormField list = objects(row(form, 1)).get(0);
    View listView = viewOf(row(form, 1), list);
    assertTrue(listView instanceof EditText);
    // These coordinates are in the list view's own pixels: a 30 px swipe moves the list right of
    // its 5 mm start.
    touch(listView, 10, 40, 50);
    assertTrue(list.getPosX() > 5.5);
    double moved = list.getPosX();
    // The view is looked up again after the move, as the row's children may have been rebuilt.
    listView = viewOf(row(form, 1), list);
    // A 2 px move counts as a tap: the editor opens in update mode and the position does not
    // change.
    touch(listView, 10, 12, 50);
    assertEquals(GeneralUtil.localizedOrKey("Update"), ((Button) editor(form).findViewById(R.id.btnOk)).getText().toString());
    assertEquals(moved, list.getPosX(), 0);

    // A 1200 ms hold opens the editor in delete mode, and OK removes the object; Cancel after a
    // hold on the label at 12 mm keeps it.
    touch(listView, 10, 11, 1200);
    editor = editor(form);
    assertEquals(GeneralUtil.localizedOrKey("Delete"), ((Button) editor.findViewById(R.id.btnOk)).getText().toString());
    close(form, editor, R.id.btnOk);
    assertEquals(0, objects(row(form, 1)).size());
    touch(row(form, 0), xOf(form, 12), xOf(form, 12), 1200);
    close(form, editor(form), R.id.btnCancel);
    assertEquals(1, objects(row(form, 0)).size());
  }

  @Test
  public void anOverlappingObjectIsWarnedAboutAndADragDeepIntoAnotherIsRefused() {
    FormActivity form = open(null);
    addLabel(form, 0, 10, "A", 20);
    FormField b = addLabel(form, 0, 40, "B", 10);
    // 34 mm lies in the gap between A (10–30 mm) and B (40–50 mm), so the tap adds a new object;
    // moved to 25 mm, it overlaps A by 5 mm.
    touch(row(form, 0), xOf(form, 34), xOf(form, 34), 50);
    FormViewTypeActivity editor = editor(form);
    field(editor, "Object.Value").setText("C");
    field(editor, "LocationX").setText("25");
    close(form, editor, R.id.btnOk);
    assertTrue(message().contains(GeneralUtil.localizedOrKey("Objects.are.in.conflict")));
    // The overlap only brings a warning: C is still placed next to A and B.
    assertEquals(3, objects(row(form, 0)).size());
    row(form, 0).getChildAt(0).performClick();
    // Inserting above row 0 moves A, B and C down to row 1, where the drags below take place.
    pick(GeneralUtil.localizedOrKey("Insert.Line"));

    // Dragged 28 mm to the left, B would sink 18 mm into A: refused.
    touch(row(form, 1), xOf(form, 45), xOf(form, 45) - 200, 50);
    assertEquals(40, b.getPosX(), 0);
    // Dragged 12 mm, it would overlap A by 2 mm: it stops at A's right edge.
    touch(row(form, 1), xOf(form, 45), xOf(form, 45) - 120, 50);
    assertEquals(30, b.getPosX(), 0);
    assertEquals("A", objects(row(form, 1)).get(0).getValue());
  }

  static String describe(Activity form) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < rowCount(form); i++) {
      // Each line is one row: its height from the row's tag map, then each object's type, id
      // (empty when null), value, position, width and font size. Equal strings mean the same
      // design.
      sb.append(((java.util.HashMap<?, ?>) row(form, i).getTag()).get("rowHeight")).append(':');
      for (FormField f : objects(row(form, i))) {
        sb.append(f.getViewType()).append('|').append(GeneralUtil.valueOrDefault(f.getId(), "")).append('|').append(f.getValue()).append('|')
            .append(f.getPosX()).append('|').append(f.getWidth()).append('|').append(f.getFontSize()).append(';');
      }
      sb.append('\n');
    }
    return sb.toString();
  }

  @Test
  public void aSavedFormReadsBackToTheSameObjectsAndPositionsAndAnotherFileIsOverwrittenOnlyOnYes() throws Exception {
    FormActivity form = open(null);
    addLabel(form, 0, 5, "Customer", 40);
    addLabel(form, 2, 0, "Name:", 25);
    addLabel(form, 2, 30, "Address:", 25);
    row(form, 2).getChildAt(0).performClick();
    pick(GeneralUtil.localizedOrKey("Line.Height"));
    // Row 2 gets a 10 mm height, so the row height is also part of the compared design.
    type("10");
    String designed = describe(form);

    save(form, "Customer_formtemp");
    // This name is refused with a message naming it, and no file is written.
    assertTrue(message().contains("Customer_formtemp"));
    assertFalse(new File(RecordNoteUtil.getFormPath(DB, "Customer_formtemp")).exists());
    save(form, "CustomerCard");
    // A valid name writes the file at getFormPath at once; Return then ends with RESULT_OK.
    assertTrue(new File(RecordNoteUtil.getFormPath(DB, "CustomerCard")).exists());
    form.findViewById(R.id.imgBtnReturn).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

    FormActivity again = open("CustomerCard");
    assertEquals(designed, describe(again));
    addLabel(again, 4, 0, "Phone:", 25);
    String other = RecordNoteUtil.getFormPath(DB, "Other");
    // An existing file of this name makes the save ask before overwriting: No leaves its text
    // without the new label, and Yes writes over it.
    FileUtil.writeTextFile(other, "<FORM><tableName>Customer</tableName></FORM>");
    save(again, "Other");
    assertTrue(message().contains("Other"));
    press(AlertDialog.BUTTON_NEGATIVE);
    assertFalse(FileUtil.readFileText(other).toString().contains("Phone:"));
    save(again, "Other");
    press(AlertDialog.BUTTON_POSITIVE);
    assertTrue(FileUtil.readFileText(other).toString().contains("Phone:"));

    FormActivity third = open(null);
    third.findViewById(R.id.imgBtnLoad).performClick();
    // Saved forms are listed by file name with the .frm extension; the Phone label went to Other,
    // so CustomerCard still matches the first design.
    pick("CustomerCard.frm");
    assertEquals(designed, describe(third));
  }

  @Test
  public void anOlderFormInPixelsIsUpgradedToMillimetresAndKeepsItsTypeface() throws Exception {
    FormActivity form = open(null);
    int px = RecordNoteUtil.mmToPx(form, 20);
    // Version 1.0 stores row height, position and width in pixels; the values are built with
    // mmToPx, so after conversion they read back as 10 and 20 mm within rounding.
    FileUtil.writeTextFile(RecordNoteUtil.getFormPath(DB, "Old"), "<FORM><dbName>Store</dbName><tableName>Customer</tableName>"
        + "<version>1.0</version><row><rowHeight>" + RecordNoteUtil.mmToPx(form, 10) + "</rowHeight><view><type>LABEL</type>"
        + "<value>Name:</value><fontSize>16</fontSize><typeface>BOLD</typeface><posX>" + px + "</posX><width>" + px
        + "</width></view></row></FORM>");
    FileUtil.writeTextFile(RecordNoteUtil.getFormPath(DB, "Future"),
        "<FORM><tableName>Customer</tableName><version>9.0</version></FORM>");
    form.findViewById(R.id.imgBtnLoad).performClick();
    pick("Future.frm");
    // A version newer than the designer knows is reported in a message that names it.
    assertTrue(message().contains("9.0"));
    form.findViewById(R.id.imgBtnLoad).performClick();
    pick("Old.frm");
    FormField name = objects(row(form, 0)).get(0);
    // The stored type LABEL is shown under the label type's display name.
    assertEquals(RecordNoteUtil.getLabelLabel(), name.getViewType());
    assertEquals(20, name.getPosX(), 0.2);
    assertEquals(20, name.getWidth(), 0.2);
    assertEquals(10, (Double) ((java.util.HashMap<?, ?>) row(form, 0).getTag()).get("rowHeight"), 0.2);

    save(form, "Old");
    String saved = FileUtil.readFileText(RecordNoteUtil.getFormPath(DB, "Old")).toString();
    // Saving writes the current version and the millimetre unit, and keeps the typeface from the
    // old file.
    assertTrue(saved.contains("<version>1.4</version>") && saved.contains("<unitWidth>mm</unitWidth>"));
    assertTrue(saved.contains("<typeface>BOLD</typeface>"));
  }

  static boolean shown(Activity editor, String key) {
    // A property row is shown or hidden as a whole, so the field's parent row is checked, not the
    // field itself.
    return ((View) field(editor, key).getParent()).getVisibility() == View.VISIBLE;
  }

  static String text(Activity editor, String key) {
    return field(editor, key).getText().toString();
  }

  @Test
  public void theObjectEditorShowsThePropertyRowsEditsTheStepsAndHandsTheObjectBackOnOkOnly() {
    FormActivity form = open(null);
    touch(row(form, 1), xOf(form, 5), xOf(form, 5), 50);
    FormViewTypeActivity editor = editor(form);
    // A tap on an empty row opens the editor in add mode, with Label as the type.
    assertTrue(((TextView) editor.findViewById(R.id.tvTitle)).getText().toString().contains(GeneralUtil.localizedOrKey("Add")));
    assertEquals(RecordNoteUtil.getLabelLabel(), text(editor, "Object.Type"));
    String[] always = {"Object.Value", "Object.Id", "Visible", "Horz.Align", "Vert.Align", "Font.Size", "LocationX", "Width"};
    for (String key : always) {
      assertTrue(key, shown(editor, key));
    }
    // For a label these rows are hidden; they appear only for types that use them.
    for (String key : new String[] {"Options", "Init.Exp.On.Add", "On.Set", "On.Change", "On.Click", "On.Link.Result.Okay"}) {
      assertFalse(key, shown(editor, key));
    }
    field(editor, "Object.Type").performClick();
    pick(RecordNoteUtil.getButtonLabel());
    // Changing the type renames the default value, here to Btn1, and shows the button's On.Click
    // row while Options and the link result stay hidden.
    assertEquals("Btn1", text(editor, "Object.Value"));
    assertTrue(shown(editor, "On.Click") && !shown(editor, "Options") && !shown(editor, "On.Link.Result.Okay"));
    field(editor, "Horz.Align").performClick();
    pick(GeneralUtil.localizedRight());
    field(editor, "Vert.Align").performClick();
    pick(GeneralUtil.localizedMiddle());
    field(editor, "LocationX").setText("12.5");
    field(editor, "Width").setText("30");

    // The step editor: an example pasted from the help list, then its command, target, value,
    // condition, an inserted step moved up, and the step deleted again.
    field(editor, "On.Click").performClick();
    pick(GeneralUtil.localizedOrKey("Example") + " 1");
    assertTrue(text(editor, "On.Click").startsWith("<onClick>"));
    field(editor, "On.Click").performClick();
    // Each tap on the On.Click field opens a picker; picking a step field then asks for its value,
    // either from a second list or, for expressions, in an input dialog.
    pick("command");
    pick("ShowInfo");
    field(editor, "On.Click").performClick();
    pick("targetId");
    pick("temp.Var2");
    field(editor, "On.Click").performClick();
    pick("valueExpression");
    type("'Hello'");
    field(editor, "On.Click").performClick();
    pick("runCondition");
    type("temp.Var1 > 0");
    field(editor, "On.Click").performClick();
    pick(GeneralUtil.translateKey("Insert"));
    field(editor, "On.Click").performClick();
    pick("onClick2");
    pick(GeneralUtil.translateKey("MoveUp"));
    String steps = text(editor, "On.Click");
    assertTrue(steps, steps.indexOf("'Hello'") < steps.indexOf("'Test'"));
    field(editor, "On.Click").performClick();
    pick("onClick2");
    pick(GeneralUtil.translateKey("Delete"));

    field(editor, "Font.Size").setText("2");
    editor.findViewById(R.id.btnOk).performClick();
    // A font size of 2 is refused: a message names the property and the editor stays open, so
    // nothing reaches the designer.
    assertTrue(message().contains(GeneralUtil.localizedOrKey("Font.Size")));
    assertFalse(editor.isFinishing());
    field(editor, "Font.Size").setText("14");
    close(form, editor, R.id.btnOk);
    FormField button = objects(row(form, 1)).get(0);
    assertEquals(RecordNoteUtil.getButtonLabel(), button.getViewType());
    assertEquals("Btn1", button.getId());
    // The designer receives the fractional position and the other edits only because OK was
    // pressed.
    assertEquals(12.5, button.getPosX(), 0);
    assertEquals(30, button.getWidth(), 0);
    assertEquals(Integer.valueOf(14), button.getFontSize());
    assertEquals(GeneralUtil.localizedRight(), button.getAlign());
    assertEquals(GeneralUtil.localizedMiddle(), button.getVAlign());
    String onClick = button.getOnClickXml();
    assertTrue(onClick, onClick.contains("<command>ShowInfo</command>") && onClick.contains("<targetId>temp.Var2</targetId>")
        && onClick.contains("<runCondition>temp.Var1 > 0</runCondition>") && !onClick.contains("'Test'"));

    // A link's options: the command and the edit mode picked from their lists; Cancel drops it all.
    touch(row(form, 1), xOf(form, 20), xOf(form, 20), 50);
    // 20 mm lies inside the button's 12.5–42.5 mm span, so this opens the editor on the existing
    // button.
    editor = editor(form);
    field(editor, "Object.Type").performClick();
    pick(RecordNoteUtil.getLinkLabel());
    assertTrue(shown(editor, "Options") && shown(editor, "On.Link.Result.Okay"));
    field(editor, "Options").performClick();
    pick(GeneralUtil.localizedOrKey("Example") + " 1");
    field(editor, "Options").performClick();
    pick("command");
    pick("ListRows");
    field(editor, "Options").performClick();
    pick("initEditMode");
    pick("Update");
    String options = text(editor, "Options");
    assertTrue(options, options.contains("<command>ListRows</command>") && options.contains("<initEditMode>Update</initEditMode>"));
    // Cancel drops the type change and the options: the row still holds the button, and no active
    // form is left set.
    close(form, editor, R.id.btnCancel);
    assertNull(RecordNoteUtil.getActiveForm());
    assertEquals(1, objects(row(form, 1)).size());
    assertEquals(RecordNoteUtil.getButtonLabel(), objects(row(form, 1)).get(0).getViewType());
  }

  @Test
  public void aNewTableFormGetsALabelAndAFieldPerColumnAndComesBackAsSaved()
      throws Exception {
    RecordNoteUtil.connectDbAdmin(null, null, DB);
    // The four columns cover integer, text, date and blob, so each field type the generated form
    // uses appears once.
    RecordNoteUtil.executeSql("CREATE TABLE Customer (Id INTEGER, Name VARCHAR(40), Born DATE, Photo BLOB)");
    FormActivity form = open(null);
    form.findViewById(R.id.imgBtnOperations).performClick();
    pick(GeneralUtil.localizedOrKey("New.Table.Form"));
    // The two inputs are the label width and then the field width in millimetres, matching the 25
    // and 35 checked below.
    type("25");
    type("35");
    // Row 0 gets the table name; each column then gets its own row with a right-aligned "name:"
    // label at 0 mm and a field whose id is the column name.
    assertEquals(TABLE, objects(row(form, 0)).get(0).getValue());
    String[][] expected = {{"Id", RecordNoteUtil.getTextboxLabel()}, {"Name", RecordNoteUtil.getTextboxLabel()},
        {"Born", RecordNoteUtil.getDateBoxLabel()}, {"Photo", RecordNoteUtil.getPictureTypeLabel()}};
    for (int i = 0; i < expected.length; i++) {
      ArrayList<FormField> pair = objects(row(form, i + 1));
      assertEquals(expected[i][0] + ":", pair.get(0).getValue());
      assertEquals(GeneralUtil.localizedRight(), pair.get(0).getAlign());
      assertEquals(0, pair.get(0).getPosX(), 0);
      assertEquals(25, pair.get(0).getWidth(), 0);
      assertEquals(expected[i][0], pair.get(1).getId());
      assertEquals(expected[i][1], pair.get(1).getViewType());
      assertEquals(25, pair.get(1).getPosX(), 0);
      assertEquals(35, pair.get(1).getWidth(), 0);
    }

    // The editor offers only the date columns for a date box.
    touch(viewOf(row(form, 3), objects(row(form, 3)).get(1)), 5, 5, 50);
    FormViewTypeActivity editor = editor(form);
    field(editor, "Object.Field").performClick();
    // The field picker of a date box lists the date column Born but not the text column Name.
    assertTrue(choices().contains("Born") && !choices().contains("Name"));
    close(form, editor, R.id.btnCancel);

    String designed = describe(form);
    save(form, "CustomerCard");
    form.findViewById(R.id.imgBtnReturn).performClick();
    // Return after a save finishes the designer, and reopening the saved form gives back the same
    // description.
    assertTrue(form.isFinishing());
    assertEquals(designed, describe(open("CustomerCard")));
  }
}
