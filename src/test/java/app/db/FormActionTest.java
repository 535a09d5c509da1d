/*
 * Checks that form action steps keep every part through a write and a read. A field is built with
 * nested onSet steps and renders them as XML through getOnSetXml. parseSteps then reads that XML
 * back into FormAction objects, whose nested onSuccess lists return as XML through joinOnSuccess.
 * Finally, describeAll over the parsed list must reproduce the field's text exactly.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.junit.Test;

public class FormActionTest {

  @Test
  public void stepsWrittenByTheFieldParseBackWithTheirSubSteps() {
    // The innermost steps come from literal XML, so the deepest onSuccess level has a known text
    // to compare against at the end.
    ArrayList<FormAction> inner = FormAction.parseSteps(
        "<onSuccess><command>ShowToast</command><valueExpression>'inner'</valueExpression></onSuccess>",
        "f1", "onSuccess");
    FormAction nested = new FormAction("onSuccess", "f1", null, "Save", null, inner, null);
    ArrayList<FormAction> onSuccess = new ArrayList<FormAction>();
    onSuccess.add(nested);
    FormAction step = new FormAction("onSet", "f1", "x > 1", "Update", "'Test'", onSuccess, null);
    step.setTargetId("f2");
    ArrayList<FormAction> onSet = new ArrayList<FormAction>();
    onSet.add(step);
    onSet.add(new FormAction("onSet", "f1", null, "Return", null, null, null));
    FormField field = new FormField("db", "table", null, "TextBox", "f1", "v", "Left", 18, 0d, 30d,
        null, null, onSet, null, null);

    ArrayList<FormAction> read = FormAction.parseSteps(field.getOnSetXml(), "f1", "onSet");

    assertEquals(2, read.size());
    FormAction first = read.get(0);
    assertEquals("x > 1", first.getRunCondition());
    assertEquals("Update", first.getCommand());
    assertEquals("f2", first.getTargetId());
    assertEquals("'Test'", first.getValueExpression());
    // The step was given no onFail list, so its joined text stays null rather than becoming an
    // empty tag.
    assertNull(first.joinOnFail());
    ArrayList<FormAction> sub = FormAction.parseSteps(first.joinOnSuccess(), "f1", "onSuccess");
    assertEquals(1, sub.size());
    assertEquals("Save", sub.get(0).getCommand());
    // Two levels down, the joined onSuccess text must equal what the inner step describes, so
    // nesting survives more than one level.
    assertEquals(inner.get(0).describe(), sub.get(0).joinOnSuccess());
    assertEquals("Return", read.get(1).getCommand());
    // Writing the parsed steps again must give identical text, so parseSteps drops nothing that
    // the field wrote.
    assertEquals(field.getOnSetXml(), FormAction.describeAll(read));
  }
}
