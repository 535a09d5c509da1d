package midavia.recordformnote;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import app.db.RecordNoteUtil;
import java.time.Duration;
import java.util.ArrayList;
import midavia.rfnutil.IniSettings;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the tests of the table screens share: a first start with the application database, the admin
 * logged in, and a database Shop holding table Member; and a user's taps on the screens and dialogs.
 */
abstract class TablesScreens {

  Activity activity;

  @Before
  public void firstStart() throws Exception {
    FreshInstall.reset();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    IniSettings.getInstance().put("RFN_Install_YearMonthDay", "2000-01-01");
    assertNotNull(RecordNoteUtil.loadFormDefinition(activity, null, "RecFormNote"));
    RecordNoteUtil.loadUserAuthority(activity, "admin");
    RecordNoteUtil.createDatabase(activity, null, "Shop");
    RecordNoteUtil.connectFileDbWithCreds(activity, null, "Shop", "admin", "");
    RecordNoteUtil.countRowsDefault("Build Table Member(Code VARCHAR(10) NOT NULL, Name VARCHAR(30))");
    RecordNoteUtil.countRowsDefault("Build Unique Index MemberUIdx On Member(Code)");
  }

  /** The screen as its caller starts it: requestId, then name/value pairs of string extras. */
  static <T extends Activity> T start(Class<T> screen, int requestId, String... extras) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("requestId", requestId);
    for (int i = 0; i + 1 < extras.length; i += 2) {
      intent.putExtra(extras[i], extras[i + 1]);
    }
    return Robolectric.buildActivity(screen, intent).setup().get();
  }

  static int rowCount(String table) throws Exception {
    return RecordNoteUtil.queryAllRows("Select * from " + table).getRows().size();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void wait(int seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  static Dialog dialog() {
    return ShadowDialog.getLatestDialog();
  }

  static AlertDialog alert() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static String message() {
    return String.valueOf(shadowOf(alert()).getMessage());
  }

  /** Presses a button of the latest alert dialog (DialogInterface.BUTTON_POSITIVE, ...). */
  static void press(int button) {
    alert().getButton(button).performClick();
    idle();
  }

  static void ok() {
    press(DialogInterface.BUTTON_POSITIVE);
  }

  /** Types into the field id of the latest dialog, then presses its positive button. */
  static void answer(int fieldId, String text) {
    ((EditText) alert().findViewById(fieldId)).setText(text);
    ok();
  }

  /** Logs in through the credentials dialog as admin, who has no password. */
  static void login() {
    ((EditText) alert().findViewById(R.id.editUserText)).setText("admin");
    ok();
  }

  static ArrayList<TextView> texts(View root, ArrayList<TextView> found) {
    if (root instanceof TextView) {
      found.add((TextView) root);
    }
    for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
      texts(((ViewGroup) root).getChildAt(i), found);
    }
    return found;
  }

  static ArrayList<String> labels(View root) {
    ArrayList<String> labels = new ArrayList<>();
    for (TextView view : texts(root, new ArrayList<TextView>())) {
      if (!(view instanceof EditText)) {
        labels.add(String.valueOf(view.getText()));
      }
    }
    return labels;
  }

  static TextView find(View root, String text) {
    for (TextView view : texts(root, new ArrayList<TextView>())) {
      if (text.equals(String.valueOf(view.getText()))) {
        return view;
      }
    }
    throw new AssertionError(text + " not in " + labels(root));
  }

  /** Taps the row of the list dialog shown last that holds text. */
  static void pick(String text) {
    ((View) find(dialog().getWindow().getDecorView(), text).getParent()).performClick();
    idle();
  }

  static ArrayList<String> choices() {
    return labels(dialog().getWindow().getDecorView());
  }
}
