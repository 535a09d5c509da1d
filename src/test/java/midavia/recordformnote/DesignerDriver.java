package midavia.recordformnote;

import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Drives the designer screens as a user does: list pickers, input dialogs, touches. */
final class DesignerDriver {

  private DesignerDriver() {
  }

  /** The first view under root whose own text (or, for a row, first child's text) is text. */
  static View find(View root, String text) {
    if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
      return root;
    }
    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int i = 0; i < group.getChildCount(); i++) {
        View found = find(group.getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Whether the latest dialog shows text. */
  static boolean shows(String text) {
    return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null;
  }

  /** Taps the entry of the open list picker whose first cell shows text. */
  static void pick(String text) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    View cell = find(dialog.getWindow().getDecorView(), text);
    assertNotNull("no entry " + text, cell);
    ((View) cell.getParent()).performClick();
  }

  static AlertDialog alert() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  static String message() {
    return String.valueOf(Shadows.shadowOf(alert()).getMessage());
  }

  /** Types text into the open input dialog (single or multi-line) and presses its OK button. */
  static void type(String text) {
    AlertDialog dialog = alert();
    EditText input = (EditText) dialog.findViewById(R.id.editText);
    if (input == null) {
      input = (EditText) dialog.findViewById(R.id.editTextMulti);
    }
    input.setText(text);
    press(AlertDialog.BUTTON_POSITIVE);
  }

  static void press(int button) {
    alert().getButton(button).performClick();
    Shadows.shadowOf(Looper.getMainLooper()).idle();
  }

  /** A finger put down at fromX, lifted at toX after heldMs (x in the view's own pixels). */
  static void touch(View view, float fromX, float toX, long heldMs) {
    long down = SystemClock.uptimeMillis();
    view.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 5, 0));
    view.onTouchEvent(MotionEvent.obtain(down, down + heldMs, MotionEvent.ACTION_UP, toX, 5, 0));
  }
}
