/*
 * Acts on the designer the way a user does: it types into the open input dialog and confirms it,
 * or sends a down and up touch pair straight to a view's onTouchEvent.
 */
package midavia.recordformnote;

import static midavia.recordformnote.TablesScreens.alert;
import static midavia.recordformnote.TablesScreens.press;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/** Drives the designer screens as a user does: input dialogs and touches (list pickers and buttons: TablesScreens). */
final class DesignerDriver {

  private DesignerDriver() {
  }

  /** Types text into the open input dialog (single or multi-line) and presses its OK button. */
  static void type(String text) {
    AlertDialog dialog = alert();
    EditText input = (EditText) dialog.findViewById(R.id.editText);
    // Single-line dialogs carry editText and multi-line ones carry editTextMulti; if neither is
    // found, setText fails on null.
    if (input == null) {
      input = (EditText) dialog.findViewById(R.id.editTextMulti);
    }
    input.setText(text);
    press(AlertDialog.BUTTON_POSITIVE);
  }

  /** A finger put down at fromX, lifted at toX after heldMs (x in the view's own pixels). */
  static void touch(View view, float fromX, float toX, long heldMs) {
    long down = SystemClock.uptimeMillis();
    view.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 5, 0));
    // The up event keeps the down time and sets its event time heldMs later, so the view sees the
    // length of the hold without the test waiting. The tests use 50 ms for a tap and 1200 ms for a
    // long hold; y is always 5.
    view.onTouchEvent(MotionEvent.obtain(down, down + heldMs, MotionEvent.ACTION_UP, toX, 5, 0));
  }
}
