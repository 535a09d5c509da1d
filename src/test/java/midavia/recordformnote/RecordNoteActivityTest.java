/*
 * Drives the launcher activity through Robolectric, from a fresh install each time. The first
 * start asks for storage permission, builds the app database and logs admin in, and later starts
 * show the login dialog. The main menu, settings list, server menu, Back and the ad strip are then
 * tapped. Screens are opened and dialogs read and answered through the TablesScreens helpers, and
 * the activity's shadow tells which activity or intent each tap started.
 */
package midavia.recordformnote;

import static midavia.recordformnote.TablesScreens.dialog;
import static midavia.recordformnote.TablesScreens.dialogTexts;
import static midavia.recordformnote.TablesScreens.launch;
import static midavia.recordformnote.TablesScreens.logIn;
import static midavia.recordformnote.TablesScreens.loginDialog;
import static midavia.recordformnote.TablesScreens.menu;
import static midavia.recordformnote.TablesScreens.pick;
import static midavia.recordformnote.TablesScreens.press;
import static midavia.recordformnote.TablesScreens.startServer;
import static midavia.recordformnote.TablesScreens.textLines;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.db.RecordNoteUtil;
import java.io.File;
import midavia.rfnutil.GeneralUtil;
import midavia.server.DbServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher as the host starts it: first start, login, main menu, settings, server menu, Back, ads. */
@RunWith(RobolectricTestRunner.class)
public class RecordNoteActivityTest {

  /**
   * Compared as an array, so both the permissions and their order must match the launcher's
   * request.
   */
  private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE};

  /**
   * Compared with the class name of the component each main-menu tap starts.
   */
  private static final String TABLE_ADMIN = "midavia.recordformnote.TableAdminActivity";

  /** A new user: no settings, no databases, nobody logged in; the storage root is the launcher's. */
  @Before
  public void newUser() throws Exception {
    FreshInstall.reset();
  }

  /** The texts of every dialog shown so far. */
  private static String shownDialogTexts() {
    // Concatenates the text lines of every dialog shown since the test began, so a message can
    // still be found after its dialog closed; with no dialog the result is the empty string.
    String all = "";
    for (Dialog shown : ShadowDialog.getShownDialogs()) {
      all += textLines(shown.getWindow().getDecorView());
    }
    return all;
  }

  /**
   * Throws NullPointerException when the layout has no view with this id.
   */
  private static boolean shown(RecordNoteActivity activity, int id) {
    return activity.findViewById(id).getVisibility() == View.VISIBLE;
  }

  @Test
  public void theFirstStartBuildsTheAppDatabaseAndLogsAdminIn() {
    // The first launch finds no database, so it asks for permissions, creates RecFormNote and logs
    // admin in without a login dialog, which the empty dialog text confirms.
    RecordNoteActivity activity = launch();
    assertTrue(ShadowToast.showedToast("Reading and writing the databases needs the storage permission."));
    assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    assertEquals(PackageManager.PERMISSION_GRANTED, activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    assertEquals("The database is being created, please wait.", ShadowToast.getTextOfLatestToast());
    assertTrue(RecordNoteUtil.containsIgnoreCase(RecordNoteUtil.getDbNamesAll(), "RecFormNote"));
    assertEquals("admin", RecordNoteUtil.getCurrentUser());
    assertEquals("", shownDialogTexts());
    assertEquals("Forms\nTables\nReports and export\nUser authorities\nSettings\n", menu(activity));
    assertTrue(((TextView) activity.findViewById(R.id.tvTitle)).getText().toString().startsWith(RecordNoteUtil.getAppName() + ", V1.2, "));
    assertEquals("Database environment: [Local]", ((TextView) activity.findViewById(R.id.tvServer)).getText().toString());
  }

  @Test
  public void theLoginDialogLogsInLocallyAndRefusesAWrongPassword() throws Exception {
    // The first launch builds the database; only the second one shows the login dialog.
    launch();
    RecordNoteActivity activity = launch();
    assertTrue(dialogTexts(), dialogTexts().contains("If you have not set a password for the application, just press OK."));
    String dialog = textLines(loginDialog().getWindow().getDecorView());
    assertTrue(dialog, dialog.contains("Application entry\nDatabase server IP\nLocal\nUser name\nadmin\nPassword\n"));

    logIn("Local", "admin", "secret1");
    // secret1 is refused, so nobody is logged in and the menu shrinks to Settings alone.
    assertNull(RecordNoteUtil.getCurrentUser());
    assertTrue(shownDialogTexts(), shownDialogTexts().contains("User name or password is invalid!"));
    assertTrue(dialogTexts(), dialogTexts().contains("User \"?\" has no authority on this application."));
    assertEquals("Settings\n", menu(activity));

    activity = launch();
    // An empty password is accepted for admin, who has none on a fresh install.
    logIn("Local", "admin", "");
    assertEquals("admin", RecordNoteUtil.getCurrentUser());
    assertEquals("Forms\nTables\nReports and export\nUser authorities\nSettings\n", menu(activity));
  }

  @Test
  public void theMainMenuOpensTheScreensOfTheUsersAuthorities() {
    RecordNoteActivity activity = launch();
    // Each pair holds a menu view id and the request code that both the started intent and its
    // requestId extra must carry.
    int[][] taps = {{R.id.imgBtnDataForm, 1002}, {R.id.tvDataTable, 1001}, {R.id.imgBtnReport, 1003}};
    for (int[] tap : taps) {
      activity.findViewById(tap[0]).performClick();
      ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
      assertEquals(TABLE_ADMIN, started.intent.getComponent().getClassName());
      assertEquals(tap[1], started.requestCode);
      assertEquals(tap[1], started.intent.getIntExtra("requestId", 0));
    }
    activity.findViewById(R.id.tvUserAuthority).performClick();
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals("midavia.recordformnote.UserListActivity", started.intent.getComponent().getClassName());
    assertEquals(1205, started.requestCode);
    // The user list is opened on table User of the app database RecFormNote.
    assertEquals("RecFormNote.User", started.intent.getStringExtra("dbName") + "." + started.intent.getStringExtra("tableName"));
  }

  @Test
  public void theSettingsListOffersInfoEnvironmentPasswordAppsRequestsAndExit() {
    RecordNoteActivity activity = launch();
    activity.findViewById(R.id.tvSettings).performClick();
    assertEquals("Settings\n[X]\nApplication info\nDatabase environment: [Local]\nChange the application user's password\n"
        + "Our other applications\nYour requests and proposals\nExit the application\nSupport for the application\n", dialogTexts());

    // Each pick closes the settings list, so it is opened again before the next entry.
    pick("Application info");
    assertTrue(dialogTexts(), dialogTexts().contains("Version: "));
    activity.findViewById(R.id.tvSettings).performClick();
    pick("Database environment: [Local]");
    assertTrue(dialogTexts(), dialogTexts().startsWith("Server connection\n"));
    activity.findViewById(R.id.tvSettings).performClick();
    pick("Change the application user's password");
    assertTrue(dialogTexts(), dialogTexts().contains("Password"));
    activity.findViewById(R.id.tvSettings).performClick();
    pick("Our other applications");
    assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    activity.findViewById(R.id.tvSettings).performClick();
    pick("Your requests and proposals");
    // The mail intent arrives wrapped in a chooser, so it is read from EXTRA_INTENT.
    Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    // Ties the mail body to the same version the title shows.
    assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("AppVersion:1.2"));

    activity.findViewById(R.id.tvSettings).performClick();
    pick("Exit the application");
    assertTrue(activity.isFinishing());
    assertNull(RecordNoteUtil.getCurrentUser());
  }

  @Test
  public void theServerMenuLogsInToTheReplacementServer() throws Exception {
    // The server keeps its databases under this folder, where the login must create RecFormNote.
    File serverFolder = new File(GeneralUtil.baseDataDir(), "server");
    DbServer server = startServer();
    try {
      RecordNoteActivity activity = launch();
      activity.findViewById(R.id.imgBtnServer).performClick();
      assertEquals("Server connection\n[X]\nConnect if the server is ready\nConnect to the local database\nServer setup info\n", dialogTexts());
      pick("Connect if the server is ready");
      // Before any server login the IP field holds this preset address.
      assertEquals("192.168.2.1", ((EditText) loginDialog().findViewById(R.id.editServerIpText)).getText().toString());
      // The port is read from the running server rather than fixed.
      logIn("127.0.0.1:" + server.getPort(), "admin", "");
      assertEquals("admin", RecordNoteUtil.getCurrentUser());
      assertTrue(new File(serverFolder, "RecFormNote").isDirectory());
      assertEquals("Database environment: [Server 127.0.0.1:" + server.getPort() + "]",
          ((TextView) activity.findViewById(R.id.tvServer)).getText().toString());
      // The server strip is visible once a server environment is in use.
      assertTrue(shown(activity, R.id.linearLayoutServer));
      activity.findViewById(R.id.imgBtnServer).performClick();
      // Logged in to a server, the menu adds both synchronization entries after setup info.
      assertTrue(dialogTexts(), dialogTexts().endsWith("Server setup info\nSynchronize the server database\nSynchronize the local database\n"));
    } finally {
      // Closed in finally so a failed assertion leaves no server running for the next test.
      server.close();
    }
  }

  @Test
  public void backAsksAndExits() {
    RecordNoteActivity activity = launch();
    // Back only asks first; the activity finishes and logs out after the positive button.
    activity.onBackPressed();
    assertTrue(dialogTexts(), dialogTexts().contains("Do you want to exit the application?"));
    assertFalse(activity.isFinishing());
    press(DialogInterface.BUTTON_POSITIVE);
    assertTrue(activity.isFinishing());
    assertNull(RecordNoteUtil.getCurrentUser());
  }

  @Test
  public void adsShowWhileUnpaidAndAWrongActivationCodeLeavesThemOn() {
    RecordNoteActivity activity = launch();
    LinearLayout ads = activity.findViewById(R.id.adLayout);
    assertTrue(shown(activity, R.id.adLayout));
    assertEquals("Advertisement\n", textLines(ads));

    // A long press on the title opens the activation code dialog.
    activity.findViewById(R.id.tvTitle).performLongClick();
    ((EditText) dialog().findViewById(R.id.editText)).setText("12345678");
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals("The entered code is invalid.", ShadowToast.getTextOfLatestToast());
    // The refused code leaves the unpaid state set by FreshInstall, so the ad strip keeps its
    // text.
    assertTrue(RecordNoteUtil.adsEnabled);
    assertEquals("Advertisement\n", textLines(ads));
  }
}
