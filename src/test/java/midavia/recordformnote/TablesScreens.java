/*
 * Base class for Robolectric screen tests that rebuilds the same starting state before every test
 * and drives the UI the way a user would. The state is a reset install, the RecFormNote form
 * definition loaded, admin's authority loaded, and a new database Shop connected as admin and
 * given table Member with a unique index on Code. The static helpers find views by the text they
 * show by walking the view tree, tap items in the most recently shown dialog, and run the main
 * looper after each tap so posted work and new dialogs appear. Screens started for a result are
 * rebuilt from the recorded intent with next and answered with back, so a test walks a chain of
 * activities in the order they start one another.
 */
package midavia.recordformnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;
import app.db.FormField;
import app.db.RecordNoteUtil;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import midavia.rfnutil.GeneralUtil;
import midavia.rfnutil.IniSettings;
import midavia.server.DbServer;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the screen tests share: a first start with the application database, the admin logged in, and a
 * database Shop holding table Member; and a user's taps on the launcher, the screens and the dialogs.
 */
abstract class TablesScreens {

  /**
   * Plain activity built in firstStart and used as the context for database and settings calls,
   * not as a screen under test.
   */
  Activity activity;

  /**
   * The calls run in dependency order: reset first, then a context, then the form definition
   * (asserted non-null so a missing one fails here and not later), then admin's authority, and
   * only then Shop is created, connected and given its table. Shop is left as the connected
   * database, so tests that need RecFormNote connect to it again.
   */
  @Before
  public void firstStart() throws Exception {
    FreshInstall.reset();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    IniSettings.getInstance().put("RFN_Install_YearMonthDay", "2000-01-01");
    assertNotNull(RecordNoteUtil.loadFormDefinition(activity, null, "RecFormNote"));
    RecordNoteUtil.loadUserAuthority(activity, "admin");
    RecordNoteUtil.createDatabase(activity, null, "Shop");
    RecordNoteUtil.connectFileDbWithCreds(activity, null, "Shop", "admin", "");
    // Schema statements also go through countRowsDefault, and they run against Shop, the database
    // connected last.
    RecordNoteUtil.countRowsDefault("Build Table Member(Code VARCHAR(10) NOT NULL, Name VARCHAR(30))");
    RecordNoteUtil.countRowsDefault("Build Unique Index MemberUIdx On Member(Code)");
  }

  /** The screen as its caller starts it: requestId, then name/value pairs of string extras. */
  static <T extends Activity> T start(Class<T> screen, int requestId, String... extras) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("requestId", requestId);
    // Extras are read in pairs, and a trailing key with no value is dropped because the loop needs
    // i + 1 in range; ("dbName", "Shop", "x") puts only dbName=Shop.
    for (int i = 0; i + 1 < extras.length; i += 2) {
      intent.putExtra(extras[i], extras[i + 1]);
    }
    // setup runs create, start and resume, so the returned screen is ready for taps.
    return Robolectric.buildActivity(screen, intent).setup().get();
  }

  /**
   * Fetches every row of the connected database's table only to count them; the table name is
   * pasted into the SQL as given.
   */
  static int rowCount(String table) throws Exception {
    return RecordNoteUtil.queryAllRows("Select * from " + table).getRows().size();
  }

  /**
   * Runs every task already queued on the paused main looper without moving the clock, so work
   * posted by a click, such as a dialog it opens, takes effect.
   */
  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Moves the main looper's clock forward and runs what falls due, for work posted with a delay
   * that idle alone leaves pending.
   */
  static void wait(int seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  /**
   * Every dialog helper below acts on whatever was shown last, so a test must open the dialog it
   * means before calling them.
   */
  static Dialog dialog() {
    return ShadowDialog.getLatestDialog();
  }

  /**
   * This can differ from dialog() when a plain Dialog was shown after the last AlertDialog.
   */
  static AlertDialog alert() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static String message() {
    // String.valueOf turns a null message into the text "null" instead of throwing.
    return String.valueOf(shadowOf(alert()).getMessage());
  }

  /** Presses a button of the latest alert dialog (DialogInterface.BUTTON_POSITIVE, ...). */
  static void press(int button) {
    alert().getButton(button).performClick();
    // Idling after the click lets the button's handler finish and any dialog it opens appear
    // before the test continues.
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

  /** Types user and password into the latest user/password dialog and presses OK. */
  static void userPass(String user, String password) {
    ((EditText) alert().findViewById(R.id.editUserText)).setText(user);
    ((EditText) alert().findViewById(R.id.editPasswordText)).setText(password);
    ok();
  }

  /** Logs in through the credentials dialog as admin, who has no password. */
  static void login() {
    userPass("admin", "");
  }

  /**
   * Pre-order depth-first walk: each view is added before its children, so results follow tree
   * order. The list is filled in place and returned, so callers pass a fresh one. The loop
   * condition rechecks instanceof, so a leaf runs no iterations.
   */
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
      // EditText is a TextView subclass and is skipped, so typed values are left out. Button is
      // not skipped, so button captions appear among the labels.
      if (!(view instanceof EditText)) {
        labels.add(String.valueOf(view.getText()));
      }
    }
    return labels;
  }

  /** The first view under root that shows text, or text as its first line (a file with its size below). */
  static TextView find(View root, String text) {
    for (TextView view : texts(root, new ArrayList<TextView>())) {
      String shown = String.valueOf(view.getText());
      // A view matches on its whole text or its first line: with text "a" a view showing "a" +
      // LINE_SEPARATOR + "2 KB" matches, while "ab" does not, since the separator must follow
      // directly.
      if (shown.equals(text) || shown.startsWith(text + GeneralUtil.LINE_SEPARATOR)) {
        return view;
      }
    }
    // The failure lists every label under root, showing what was there instead.
    throw new AssertionError(text + " not in " + labels(root));
  }

  /** Taps what shows text in the dialog shown last: the view itself or the nearest parent that takes taps (a list row). */
  static void pick(String text) {
    View view = find(dialog().getWindow().getDecorView(), text);
    // Climbs from the matched label to the first ancestor with a click listener, so tapping a
    // row's caption reaches the row's handler.
    while (!view.hasOnClickListeners()) {
      view = (View) view.getParent();
    }
    view.performClick();
    idle();
  }

  static ArrayList<String> choices() {
    // The list is in tree order. Tests compare fixed slices of it, so any label added ahead of the
    // items shifts those slices.
    return labels(dialog().getWindow().getDecorView());
  }

  /** Every text under root (input fields too), one a line. */
  static String textLines(View root) {
    // Concatenates each text with a trailing newline, empty ones included; an empty tree gives the
    // empty string.
    String all = "";
    for (TextView view : texts(root, new ArrayList<TextView>())) {
      all += view.getText() + "\n";
    }
    return all;
  }

  static String dialogTexts() {
    return textLines(dialog().getWindow().getDecorView());
  }

  /** Starts the launcher from the manifest as the host does; the user grants the permissions it asks for. */
  static RecordNoteActivity launch() {
    Application app = RuntimeEnvironment.getApplication();
    Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    RecordNoteActivity launcher = (RecordNoteActivity) Robolectric.buildActivity(RecordNoteActivity.class, main).setup().get();
    // Three seconds of looper time let the launcher's delayed start-up work run before its
    // permission request is read.
    wait(3);
    ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
    if (request != null) {
      // The grant is recorded on the application shadow and fed back by hand; the new int array is
      // all zeros, and zero is PackageManager.PERMISSION_GRANTED.
      shadowOf(app).grantPermissions(request.requestedPermissions);
      launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
          new int[request.requestedPermissions.length]);
    }
    // Gives work posted after the permission result time to run.
    wait(2);
    return launcher;
  }

  /** The launcher's login dialog (the one with a server field) shown last; on the install day a hint lies over it. */
  static AlertDialog loginDialog() {
    AlertDialog found = null;
    // Scans every dialog shown so far, not only the latest, and keeps the last one with a server
    // field, so a hint shown over it does not hide it. Returns null when none was shown.
    for (Dialog shown : ShadowDialog.getShownDialogs()) {
      found = shown.findViewById(R.id.editServerIpText) != null ? (AlertDialog) shown : found;
    }
    return found;
  }

  static void logIn(String server, String user, String password) {
    AlertDialog login = loginDialog();
    ((EditText) login.findViewById(R.id.editServerIpText)).setText(server);
    ((EditText) login.findViewById(R.id.editUserText)).setText(user);
    ((EditText) login.findViewById(R.id.editPasswordText)).setText(password);
    login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Waits three seconds of looper time so work posted by the login, including the menu update,
    // has run before the test reads the launcher.
    wait(3);
  }

  /** The main menu's items that the launcher shows, one a line. */
  static String menu(RecordNoteActivity launcher) {
    String shown = "";
    // Items are checked in this fixed order and only VISIBLE ones add a line; a user allowed only
    // Tables gets "Tables\nSettings\n" in the tests.
    for (int id : new int[] {R.id.tvDataForm, R.id.tvDataTable, R.id.tvReport, R.id.tvUserAuthority, R.id.tvSettings}) {
      TextView item = (TextView) launcher.findViewById(id);
      shown += item.getVisibility() == View.VISIBLE ? item.getText() + "\n" : "";
    }
    return shown;
  }

  /** The replacement server of stubs/ on a free port of 127.0.0.1, its databases in the test's storage. */
  static DbServer startServer() throws Exception {
    DbServer server = new DbServer(0, new File(GeneralUtil.baseDataDir(), "server"));
    Thread thread = new Thread(server);
    // A daemon thread does not keep the JVM alive when the tests end.
    thread.setDaemon(true);
    thread.start();
    return server;
  }

  /** The screen that from started last (with request code requestId), built from that intent. */
  static <T extends Activity> T next(Activity from, Class<T> screen, int requestId) {
    // Taking the next started activity removes it from the queue, so each started screen is taken
    // once and in start order. The asserts fail at once when the class or request code differs.
    ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
    assertEquals(screen.getName(), started.intent.getComponent().getClassName());
    assertEquals(requestId, started.requestCode);
    return Robolectric.buildActivity(screen, started.intent).setup().get();
  }

  /** Hands the finished screen's result back to the one that started it, as the system does. */
  static void back(Activity to, Activity from) {
    assertTrue(from.isFinishing());
    // Passing the screen's own start intent lets the shadow match it to the startActivityForResult
    // call it answers, so the right request code reaches onActivityResult. The result data is
    // null.
    shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), null);
    idle();
  }

  /** The object of the form runner whose id is id. */
  static View object(Activity run, String id) {
    // Searches the form's rows and their direct children only, matching each child's FormField tag
    // by id; deeper views are not searched.
    ViewGroup rows = (ViewGroup) run.findViewById(R.id.linearLayoutEdit);
    for (int r = 0; r < rows.getChildCount(); r++) {
      ViewGroup row = (ViewGroup) rows.getChildAt(r);
      for (int i = 0; i < row.getChildCount(); i++) {
        Object tag = row.getChildAt(i).getTag();
        if (tag instanceof FormField && id.equals(((FormField) tag).getId())) {
          return row.getChildAt(i);
        }
      }
    }
    throw new AssertionError("no object " + id);
  }

  static String text(Activity run, String id) {
    return String.valueOf(((TextView) object(run, id)).getText());
  }

  /** The row of the database tree (TableAdminActivity) that shows name; a tap on it opens or closes the item. */
  static View row(View tree, String name) {
    // Takes the matching label's parent as the row; icon reads that row's first child.
    return (View) find(tree, name).getParent();
  }

  /** The icon of that row; a tap on it opens the item's menu. */
  static ImageButton icon(View tree, String name) {
    return (ImageButton) ((ViewGroup) row(tree, name)).getChildAt(0);
  }

  /** The rows of a row browser (EditTableActivity and its user lists), the header first. */
  static TableLayout grid(Activity list) {
    return (TableLayout) list.findViewById(R.id.tableLayoutEditTable);
  }

  /** The field of column in the row editor: the EditText after the label naming it. */
  static EditText field(Activity row, String column) {
    // Each line is a label followed by its input. Lines with one child are skipped. Because the
    // label is matched by prefix, field(row, "Authority") returns whichever of AuthorityType and
    // AuthorityValue comes first.
    ViewGroup main = (ViewGroup) row.findViewById(R.id.linearLayoutMain);
    for (int i = 0; i < main.getChildCount(); i++) {
      ViewGroup line = (ViewGroup) main.getChildAt(i);
      if (line.getChildCount() > 1 && String.valueOf(((TextView) line.getChildAt(0)).getText()).startsWith(column)) {
        return (EditText) line.getChildAt(1);
      }
    }
    throw new AssertionError(column);
  }
}
