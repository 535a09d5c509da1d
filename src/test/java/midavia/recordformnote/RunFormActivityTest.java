/*
 * Tests RunFormActivity on a form that setup builds through the designer. The @Before creates
 * table Item with two rows, places a calculated field, four buttons and a sub-form link on the
 * FormActivity canvas through addObject, and saves the form as ItemCard. Each test then starts the
 * runner with the same call TableAdminActivity uses (runFromTableAdmin). It drives the runner by
 * toolbar taps, object clicks and entry dialogs, then checks the shown values, the rows in Item,
 * toasts and info messages. The pick, answer, object, text, message and idle helpers come from
 * TablesScreens; enter and tap wrap the two interactions that recur.
 */
package midavia.recordformnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.LinearLayout;
import app.db.RecordNoteUtil;
import midavia.rfnutil.FileUtil;
import midavia.rfnutil.GeneralUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The form runner on a form that the designer generated for table Item and saved as ItemCard, with a
 * calculated field and buttons whose steps the object editor took; started as its callers start it.
 */
@RunWith(RobolectricTestRunner.class)
public class RunFormActivityTest extends TablesScreens {

  /**
   * The value expression joins a literal with the Name field, so on row A1 the info step shows
   * "Hello Apple". Its onSuccess then runs a ShowToast step, which the button test reads as the
   * latest toast.
   */
  private static final String HELLO = "<onClick><command>ShowInfo</command><valueExpression>'Hello ' + Name</valueExpression>"
      + "<onSuccess><command>ShowToast</command><valueExpression>'greeted'</valueExpression></onSuccess></onClick>";
  /**
   * The runCondition is false on A1, whose Qty is 4, so the first click opens nothing. Once Qty is
   * entered as 200 the step runs and shows "Many 200".
   */
  private static final String MANY = "<onClick><runCondition>Qty > 100</runCondition><command>ShowInfo</command>"
      + "<valueExpression>'Many ' + Qty</valueExpression></onClick>";

  /**
   * The link opens this same ItemCard form in Add mode, and its init expression sets Qty to 3 + 4.
   * The sub form therefore starts with an empty Code and a Qty of 7.
   */
  private static final String LINK = "<command>SubForm</command><tableName>Item</tableName><formName>ItemCard</formName>"
      + "<initEditMode>Add</initEditMode><initExpressionsOnAdd><Qty>3 + 4</Qty></initExpressionsOnAdd>";
  /**
   * The steps run only when the sub form comes back with an OK result: a Query step, then a toast
   * that the sub-form test checks for.
   */
  private static final String LINK_OKAY = "<onLinkResultOkay><command>Query</command><onSuccess><command>ShowToast</command>"
      + "<valueExpression>'read again'</valueExpression></onSuccess></onLinkResultOkay>";

  /** Besides Member, database Shop holds table Item (unique on Code) of two rows, and Item's form designed and saved. */
  @Before
  public void itemForm() throws Exception {
    RecordNoteUtil.countRowsDefault("create table Item(Code VARCHAR(10) NOT NULL, Name VARCHAR(30), Price DECIMAL(10,2), Qty INTEGER)");
    // The update and delete test relies on this unique Code key: B2 is changed while A1 keeps its
    // name.
    RecordNoteUtil.countRowsDefault("create unique index ItemKey on Item(Code)");
    // A1's Price of 2.50 and Qty of 4 make the calculated Total start at 10.
    RecordNoteUtil.countRowsDefault("insert into Item values('A1', 'Apple', 2.50, 4)");
    RecordNoteUtil.countRowsDefault("insert into Item values('B2', 'Bread', 1.20, 10)");
    // The designer is opened for Item with no form name, so the operations menu offers a new form
    // built from the table.
    FormActivity form = FormActivityTest.open("Shop", "Item", null);
    form.findViewById(R.id.imgBtnOperations).performClick();
    pick(GeneralUtil.localizedOrKey("New.Table.Form"));
    // The runner test later expects the Name field to be 35 mm wide, which matches the second
    // value typed here.
    DesignerDriver.type("25");
    DesignerDriver.type("35");
    // The calculated field has no event, so null is passed for both the event and its steps.
    addObject(form, 5, 25, RecordNoteUtil.getCalcFieldLabel(), "Total", "<valueExpression>Price * Qty</valueExpression>", null, null);
    // All four buttons sit at 65 mm in rows 1 to 4. The first runner test checks Hello's left edge
    // against that offset.
    addObject(form, 1, 65, RecordNoteUtil.getButtonLabel(), "Hello", null, "On.Click", HELLO);
    addObject(form, 2, 65, RecordNoteUtil.getButtonLabel(), "Many", null, "On.Click", MANY);
    addObject(form, 3, 65, RecordNoteUtil.getButtonLabel(), "Out", null, "On.Click", "<onClick><command>ExportHtml</command></onClick>");
    addObject(form, 4, 65, RecordNoteUtil.getButtonLabel(), "Back", null, "On.Click", "<onClick><command>Return</command></onClick>");
    addObject(form, 5, 65, RecordNoteUtil.getLinkLabel(), "More", LINK, "On.Link.Result.Okay", LINK_OKAY);
    // After Save the designer asks for a name. ItemCard is the name that runFromTableAdmin opens.
    form.findViewById(R.id.imgBtnSave).performClick();
    DesignerDriver.type("ItemCard");
  }

  /** Adds an object by a tap on empty row space, choosing its type and typing its properties in the object editor. */
  private void addObject(FormActivity form, int row, int mm, String type, String name, String options, String event,
      String steps) {
    // The millimetre offset is converted to pixels for this form, and the same x is passed twice
    // to the touch on the chosen row.
    float x = FormActivityTest.xOf(form, mm);
    DesignerDriver.touch(FormActivityTest.row(form, row), x, x, 50);
    // The touch on empty row space opens the object editor, which is fetched here for typing.
    FormViewTypeActivity editor = FormActivityTest.editor(form);
    FormActivityTest.field(editor, "Object.Type").performClick();
    pick(type);
    FormActivityTest.field(editor, "Object.Value").setText(name);
    // Buttons pass null options, and the value is set as it is.
    FormActivityTest.field(editor, "Options").setText(options);
    // The event argument is null only for the calculated field. Otherwise it names the editor
    // field that takes the steps XML.
    if (event != null) {
      FormActivityTest.field(editor, event).setText(steps);
    }
    // LocationX repeats mm so the saved position matches the tap. Every object gets the same 30 mm
    // width.
    FormActivityTest.field(editor, "LocationX").setText(Integer.toString(mm));
    FormActivityTest.field(editor, "Width").setText("30");
    // Closing with OK is what adds the object to the form. Without it the edits are dropped.
    FormActivityTest.close(form, editor, R.id.btnOk);
  }

  /** The form runner as TableAdminActivity's "Run Form" starts it (request 1213, no where clause, no edit mode). */
  private RunFormActivity runFromTableAdmin() {
    // No where clause and no edit mode are passed. next() then builds the RunFormActivity that the
    // test activity started for request 1213.
    RecordNoteUtil.startQueryEditActivity(activity, 1213, "Shop", "Item", "ItemCard", null, null, null);
    return next(activity, RunFormActivity.class, 1213);
  }

  /** Types value into the object's input dialog, as a tap on the object opens it. */
  private static void enter(Activity run, String id, String value) {
    object(run, id).performClick();
    answer(R.id.editText, value);
  }

  private static void tap(Activity run, int button) {
    run.findViewById(button).performClick();
    // idle lets posted work finish, so the following assertions see the new record.
    idle();
  }

  @Test
  public void theFormShowsTheFirstRecordGoesToTheNextAndBackAndAddsOne() throws Exception {
    RunFormActivity run = runFromTableAdmin();
    // The first child of the edit layout shows the table name as its first label.
    assertEquals("Item", labels(((LinearLayout) run.findViewById(R.id.linearLayoutEdit)).getChildAt(0)).get(0));
    // The tolerance of 3 px allows for rounding 65 mm to pixels.
    assertEquals(RecordNoteUtil.mmToPx(run, 65), object(run, "Hello").getLeft(), 3);
    assertEquals(RecordNoteUtil.mmToPx(run, 35), object(run, "Name").getWidth());
    assertEquals("A1", text(run, "Code"));
    assertEquals("Apple", text(run, "Name"));
    tap(run, R.id.imgBtnNext);
    assertEquals("B2", text(run, "Code"));
    assertEquals("10", text(run, "Qty"));
    // Next on the last row stays on B2 rather than wrapping around.
    tap(run, R.id.imgBtnNext);
    assertEquals("B2", text(run, "Code"));
    tap(run, R.id.imgBtnPrevious);
    assertEquals("A1", text(run, "Code"));

    tap(run, R.id.imgBtnAdd);
    // Add clears the fields, so Code shows empty before input.
    assertEquals("", text(run, "Code"));
    enter(run, "Code", "C3");
    // The apostrophe checks that the value reaches the insert intact, as the read-back on the last
    // line confirms.
    enter(run, "Name", "Baker's cake");
    enter(run, "Price", "3.5");
    enter(run, "Qty", "2");
    tap(run, R.id.imgBtnSave);
    assertEquals(GeneralUtil.localizedOrKey("Inserted"), ShadowToast.getTextOfLatestToast());
    assertEquals(3, rowCount("Item"));
    assertEquals("Baker's cake", RecordNoteUtil.queryAllRows("Select Name from Item where Code = 'C3'").getRows().get(0)[0]);
  }

  @Test
  public void aRecordIsUpdatedAndDeletedThroughTheUniqueKey() throws Exception {
    RunFormActivity run = runFromTableAdmin();
    tap(run, R.id.imgBtnNext);
    enter(run, "Name", "Brown bread");
    tap(run, R.id.imgBtnSave);
    // The current info message is the assertion text, so a failed save shows its reason.
    assertEquals(message(), "Brown bread", RecordNoteUtil.queryAllRows("Select Name from Item where Code = 'B2'").getRows().get(0)[0]);
    assertEquals("Apple", RecordNoteUtil.queryAllRows("Select Name from Item where Code = 'A1'").getRows().get(0)[0]);
    // Delete asks for confirmation. After B2 is removed, the form moves to the remaining row A1.
    tap(run, R.id.imgBtnDelete);
    ok();
    assertEquals(1, rowCount("Item"));
    assertEquals("A1", text(run, "Code"));
  }

  @Test
  public void aButtonRunsItsStepWithItsValueThenItsOnSuccess() {
    RunFormActivity run = runFromTableAdmin();
    object(run, "Hello").performClick();
    idle();
    assertEquals("Hello Apple", message());
    assertEquals("greeted", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aSubFormLinkAddsThroughItsFormAndItsOkResultRunsTheLinksSteps() throws Exception {
    RunFormActivity run = runFromTableAdmin();
    object(run, "More").performClick();
    // The link starts a second runner for request 1217, with Qty already set by its init
    // expression.
    RunFormActivity sub = next(run, RunFormActivity.class, 1217);
    assertEquals("", text(sub, "Code"));
    assertEquals("7", text(sub, "Qty"));
    enter(sub, "Code", "C3");
    tap(sub, R.id.imgBtnSave);
    // Back runs the Return step. back() delivers the sub form's result to run, which fires
    // LINK_OKAY and its toast.
    object(sub, "Back").performClick();
    back(run, sub);
    assertEquals("read again", ShadowToast.getTextOfLatestToast());
    // The Qty stored for C3 is the 7 computed from 3 + 4.
    assertEquals(7, RecordNoteUtil.queryAllRows("Select Qty from Item where Code = 'C3'").getRows().get(0)[0]);
  }

  @Test
  public void aCalculatedFieldShowsTheProductOfTwoNumberFields() {
    RunFormActivity run = runFromTableAdmin();
    // 2.50 × 4 = 10. After Qty becomes 3, 2.5 × 3 = 7.5.
    assertEquals("10", text(run, "Total"));
    enter(run, "Qty", "3");
    assertEquals("7.5", text(run, "Total"));
  }

  @Test
  public void aStepWhoseRunConditionIsFalseDoesNotRun() {
    RunFormActivity run = runFromTableAdmin();
    // The same Dialog instance before and after the click proves the false runCondition opened
    // nothing.
    Dialog before = dialog();
    object(run, "Many").performClick();
    idle();
    assertTrue(dialog() == before);
    enter(run, "Qty", "200");
    object(run, "Many").performClick();
    idle();
    assertEquals("Many 200", message());
  }

  @Test
  public void exportHtmlAndExportTextWriteTheRowIntoTheExportFolderAndOfferItsContent() throws Exception {
    RunFormActivity run = runFromTableAdmin();
    // Out runs ExportHtml, which writes HtmlRow.html into the export folder. Label and value cells
    // for the current row A1 are checked.
    object(run, "Out").performClick();
    idle();
    String html = FileUtil.readFileText(RecordNoteUtil.getExportFilePath("HtmlRow.html")).toString();
    assertTrue(html, html.contains(">Apple</td>") && html.contains(">A1</td>") && html.contains(">Name:</td>") && html.contains(">10</td>"));
    // After the export, the choices offer the file's content.
    assertTrue(choices().contains(GeneralUtil.translateKey("Content")));
    // ExportText is picked from the options menu rather than a button, and it writes TextRow.txt
    // with the same row.
    tap(run, R.id.imgBtnOptions);
    pick("ExportText");
    String text = FileUtil.readFileText(RecordNoteUtil.getExportFilePath("TextRow.txt")).toString();
    assertTrue(text, text.contains("Apple") && text.contains("Code:"));
  }
}
