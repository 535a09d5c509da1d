/*
 * Runs the app's start screen: it sets up permissions and storage, connects to a local or remote
 * database, and draws a main menu gated by the user's table authority. On create, storage
 * permission leads to onStoragePermissionGranted, and checkAndLaunch then picks one of three
 * paths: open the entry dialog for a saved server IP, generate the local database, or reuse the
 * one that exists. Every login attempt ends in buildMainMenu, which redraws the buttons for
 * whatever authority was loaded. The list dialogs share the inherited records field, and their
 * click handlers match items by label text, so whichever dialog assigned records last defines what
 * an index means. The settings list and its listener are cached until login or ad state changes
 * clear them.
 */
package midavia.recordformnote;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.db.BillingActions;
import app.db.DbSynchronizer;
import app.db.ListPickerDialog;
import app.db.RecordNoteUtil;
import app.db.UserCodeHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import midavia.rfnutil.BuildConfig;
import midavia.rfnutil.GeneralUtil;
import midavia.rfnutil.IniSettings;
import midavia.rfnutil.InputDialogs;
import midavia.rfnutil.RfnLogger;

public class RecordNoteActivity extends BaseActivity
{
  private TextView serverText;
  private LinearLayout menuLayout;
  private TextView dataTableText;
  /**
   * codeA, codeB and codeC are not read anywhere in this class.
   */
  private final String codeA = "99";
  private final String codeB = "66";
  private final String codeC = "33";
  /**
   * User text equal to this is not treated as a code; validateActivationCode instead shows the
   * current daily and hourly check values.
   */
  private final String masterKey = "3366996633";
  /**
   * Inserted after the daily check value in the text that the master-key branch displays.
   */
  private final String keySuffix = "p11";
  /**
   * Passed to requestPermissions and matched by the case label in onRequestPermissionsResult; the
   * two must stay equal or the grant result is ignored.
   */
  private final int permissionRequestCode = 3001;
  /**
   * Settings menu labels built by getSettingsMenuItems; null means rebuild, and canGoBack and
   * refreshServerStatus set it to null because session, ad and environment state change the
   * labels.
   */
  private ArrayList<Object> cachedMenuItems;
  /**
   * Created once on first use and reused so every settings dialog routes clicks to
   * onMainMenuItemClick.
   */
  private DialogInterface.OnClickListener menuClickListener;

  private boolean openDesktopServerPage()
  {
    // The link is built by RecordNoteUtil; the result is whatever openUrl reports.
    return RecordNoteUtil.openUrl(this, RecordNoteUtil.getStorageDownloadDir());
  }

  public RecordNoteActivity()
  {
    super();
    if (BuildConfig.isDev)
    {
      RfnLogger.debug(this, "construct");
    }
    cachedMenuItems = null;
    menuClickListener = null;
    // Login and database state are cleared when the activity is constructed, before onCreate, so a
    // new instance never reuses a previous session.
    RecordNoteUtil.resetLoginCache();
    RecordNoteUtil.clearDbState(this);
  }

  private boolean showServerSetupDialog()
  {
    // The dialog uses the same label as the server menu item that opens it.
    String title = RecordNoteUtil.getSetupInfoLabel();
    // Replaces the shared records list, so onSettingsItemClick must compare labels against these
    // two entries.
    records = new ArrayList<>();
    records.add(getInstallAndroidServerLabel());
    records.add(getInstallComputerServerLabel());
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        onSettingsItemClick(which);
      }
    };
    ListPickerDialog dialog = new ListPickerDialog(this, title, records, clickListener);
    dialog.show();
    return true;
  }

  private boolean showAndroidServerDownloadDialog()
  {
    String title = RecordNoteUtil.getConnectServerLabel();
    String message = GeneralUtil.localizedOrKey("advise.AndroidSSqlDbAdmin.Download");
    String btnPositive = RecordNoteUtil.getOkLabel();
    String neutralTitle = getApplicationInfoTitle();
    // The positive button only dismisses; the neutral button, labelled with the app-info title,
    // opens the store page for the server app.
    InputDialogs.showChoiceDialog(this, title, message, btnPositive, null,
      neutralTitle, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          openPlayStoreRating();
        }
      });
    return true;
  }

  private boolean showDesktopServerDownloadDialog()
  {
    String title = RecordNoteUtil.getConnectServerLabel();
    String zipDownLink = RecordNoteUtil.getStorageDownloadDir();
    String message = GeneralUtil.formatLocalized("advise.DesktopSSqlDbServer.Download", zipDownLink);
    String neutralTitle = getApplicationInfoTitle();
    String btnNegative = RecordNoteUtil.getOkLabel();
    // In this dialog the positive slot carries the link action and the negative slot only closes.
    InputDialogs.showChoiceDialog(this, title, message, neutralTitle,
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          openDesktopServerPage();
        }
      }, btnNegative, null);
    return true;
  }

  private void showSettingsMenu()
  {
    String title = GeneralUtil.localizedOrKey("SettingsExtras");
    records = getSettingsMenuItems();
    DialogInterface.OnClickListener clickListener = getSettingsClickListener();
    ListPickerDialog dialog = new ListPickerDialog(this, title, records, clickListener);
    dialog.show();
  }

  @Override
  public boolean canGoBack()
  {
    // Besides reloading ads into adLayout, this drops the cached settings labels, because the
    // support entry depends on whether ads are enabled.
    cachedMenuItems = null;
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);
    boolean showing = RecordNoteUtil.loadAdsInto(this, adLayout);
    return showing;
  }

  private boolean openUserListActivity()
  {
    // Stops early when RecordNoteUtil denies access to the RecFormNote database, and no activity
    // is started.
    boolean canAccess = RecordNoteUtil.checkDbAccess(this, "RecFormNote");
    if (!canAccess)
    {
      return false;
    }
    Intent intent = new Intent(this, UserListActivity.class);
    int requestId = 1205;
    String dbName = "RecFormNote";
    String tableName = "User";
    // The form name is derived from the table name, so it always names the temporary form for
    // User.
    String tempFormName = RecordNoteUtil.getTempFormName(tableName);
    intent.putExtra("requestId", requestId);
    intent.putExtra("dbName", dbName);
    intent.putExtra("tableName", tableName);
    intent.putExtra("formName", tempFormName);
    // The same request id is sent in the extras and used as the request code, so the result can be
    // told apart from the table-admin screens (1001 to 1003).
    startActivityForResult(intent, requestId);
    return true;
  }

  private ArrayList<Object> getSettingsMenuItems()
  {
    List<Object> items;
    Object value;
    // Returns the cached list instance itself, so showSettingsMenu assigns that same object to
    // records.
    if (cachedMenuItems != null)
    {
      return cachedMenuItems;
    }
    items = new ArrayList<>();
    value = getApplicationInfoTitle();
    items.add(value);
    // A session exists when getCurrentUser is non-null; only then is the password-update entry
    // offered, and only with MainMenu/SettingsExtras authority.
    boolean session = RecordNoteUtil.getCurrentUser() != null;
    // The environment label embeds the database type, which is why onMainMenuItemClick matches it
    // with startsWith and not with equals.
    items.add(buildEnvironmentLabel());
    if (session && RecordNoteUtil.hasAccessToTable("MainMenu", "SettingsExtras"))
    {
      items.add(getUpdatePasswordLabel());
    }
    items.add(getOtherAppsLabel());
    items.add(getRequestsLabel());
    items.add(getExitLabel());
    // The support entry exists only while ads are enabled; onMainMenuItemClick checks the same
    // flag before acting on it.
    if (RecordNoteUtil.adsEnabled)
    {
      items.add(getSupportLabel());
    }
    cachedMenuItems = (ArrayList<Object>) items;
    return (ArrayList<Object>) items;
  }

  private String buildDateKeyD()
  {
    String year;
    String month;
    String day;
    String line1;
    Calendar cal;
    cal = Calendar.getInstance();
    year = GeneralUtil.yearText(cal);
    year = GeneralUtil.lastChars(year, 2);
    month = GeneralUtil.monthText(cal);
    day = GeneralUtil.dayText(cal);
    line1 = year + month + day;
    return line1;
  }

  private String buildDateKeyH()
  {
    String line1;
    String year;
    String month;
    String day;
    Calendar cal;
    cal = Calendar.getInstance();
    year = GeneralUtil.yearText(cal);
    month = GeneralUtil.monthText(cal);
    day = GeneralUtil.dayText(cal);
    year = GeneralUtil.lastChars(year, 1);
    month = GeneralUtil.lastChars(month, 1);
    day = GeneralUtil.lastChars(day, 1);
    line1 = year + month + day + GeneralUtil.hourText(cal);
    return line1;
  }

  private DialogInterface.OnClickListener getSettingsClickListener()
  {
    // Reused so that repeated settings dialogs share a single listener instance.
    if (menuClickListener != null)
    {
      return menuClickListener;
    }
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        onMainMenuItemClick(which);
      }
    };
    menuClickListener = listener;
    return listener;
  }

  private ArrayList<Object> buildServerMenuItems()
  {
    String table = "ServerConnection";
    // without a logged-in user every item is offered
    boolean noSession = GeneralUtil.isBlank(RecordNoteUtil.getCurrentUser());
    List<Object> items = new ArrayList<>();
    // Each item is checked separately against ServerConnection authority, so the list length
    // varies; onServerItemClick therefore matches by label, not by position.
    boolean canAccess = noSession || RecordNoteUtil.hasAccessToTable(table, "ConnectIfServerReady");
    if (canAccess)
    {
      items.add(RecordNoteUtil.getConnectIfReadyLabel());
    }
    canAccess = noSession || RecordNoteUtil.hasAccessToTable(table, "ConnectToLocalDatabase");
    if (canAccess)
    {
      items.add(RecordNoteUtil.getConnectLocalLabel());
    }
    canAccess = noSession || RecordNoteUtil.hasAccessToTable(table, "SetupInfoForServer");
    if (canAccess)
    {
      items.add(RecordNoteUtil.getSetupInfoLabel());
    }
    // The two sync entries exist only when a server IP is known, since they act between that
    // server and the local database.
    boolean hasServerIp = RecordNoteUtil.hasServerIp();
    if (hasServerIp)
    {
      canAccess = noSession || RecordNoteUtil.hasAccessToTable(table, "SynchronizeTheServerDatabase");
      if (canAccess)
      {
        items.add(RecordNoteUtil.getSyncServerLabel());
      }
      canAccess = noSession || RecordNoteUtil.hasAccessToTable(table, "SynchronizeTheLocalDatabase");
      if (canAccess)
      {
        items.add(RecordNoteUtil.getSyncLocalLabel());
      }
    }
    return (ArrayList<Object>) items;
  }

  private String buildEnvironmentLabel()
  {
    String role = RecordNoteUtil.getDbTypeLabel();
    // Produces text such as "<Database.Environment>: [<type>]"; refreshServerStatus shows the same
    // text in the server view.
    return getDatabaseEnvironmentLabel() + ": [" + role + "]";
  }

  private void exitApplication()
  {
    // Calls the base back handling directly, skipping this class's confirmation dialog, then
    // clears all utility state before finishing.
    super.onBackPressed();
    RecordNoteUtil.resetAll(this);
    finish();
  }

  private void buildMainMenu()
  {
    final String table = "MainMenu";
    int screenH;
    int padTop;
    short first;
    ImageButton imgBtnDataForm, imgBtnDataTable, imgBtnReport, imgBtnUserAuth;
    TextView tvDataForm, tvReport, tvUserAuth;
    boolean hasAccess;
    int count;
    ArrayList<ImageButton> buttons;
    ImageButton button;
    screenH = RecordNoteUtil.getScreenHeight(this);
    // Top padding of 40 is used when screenH is 600 or less; in that case buttons stays null and
    // no padding is rewritten.
    padTop = 40; //defaults
    buttons = null;
    if (screenH > 600)
    {
      // on tall screens the buttons get a larger top padding
      padTop = (screenH - 600) / 8;
      padTop = padTop > 200 ? 200 : padTop;
      buttons = new ArrayList<>();
    }
    hasAccess = RecordNoteUtil.hasAccessToTable(table, "DataForm");
    // first counts the authorised feature buttons; when all four are hidden it stays 0 and the
    // user gets a no-authority message.
    first = 0;    //ItemCount
    imgBtnDataForm = findViewById(R.id.imgBtnDataForm);
    tvDataForm = findViewById(R.id.tvDataForm);
    if (hasAccess)
    {
      first += 1; // count it visible
      View.OnClickListener clickListener = new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          openTableAdminData();
        }
      };
      imgBtnDataForm.setOnClickListener(clickListener);
      if (buttons != null)
      {
        buttons.add(imgBtnDataForm);
      }
      tvDataForm.setText(GeneralUtil.localizedOrKey("DataForm"));
      tvDataForm.setOnClickListener(clickListener);
    }
    // Visibility is set on both branches so a button shown for an earlier user is hidden when the
    // new user lacks access.
    RecordNoteUtil.setViewVisible(imgBtnDataForm, hasAccess);
    RecordNoteUtil.setViewVisible(tvDataForm, hasAccess);
    hasAccess = RecordNoteUtil.hasAccessToTable(table, "DataTable");
    imgBtnDataTable = findViewById(R.id.imgBtnDataTable);
    // Kept in a field because refreshDataTableLabel rewrites its text and long-click listener
    // later, including after the environment switch.
    dataTableText = findViewById(R.id.tvDataTable);
    if (hasAccess)
    {
      first += 1; // count it visible
      View.OnClickListener clickListener = new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          openTableAdminTable();
        }
      };
      imgBtnDataTable.setOnClickListener(clickListener);
      if (buttons != null)
      {
        buttons.add(imgBtnDataTable);
      }
      dataTableText.setOnClickListener(clickListener);
      // Sets the label and the dev-only long-click in one place rather than inline.
      refreshDataTableLabel();
    }
    RecordNoteUtil.setViewVisible(imgBtnDataTable, hasAccess);
    RecordNoteUtil.setViewVisible(dataTableText, hasAccess);
    hasAccess = RecordNoteUtil.hasAccessToTable(table, "ReportExport");
    imgBtnReport = findViewById(R.id.imgBtnReport);
    tvReport = findViewById(R.id.tvReport);
    if (hasAccess)
    {
      first += 1; // count it visible
      View.OnClickListener clickListener = new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          openTableAdminReport();
        }
      };
      imgBtnReport.setOnClickListener(clickListener);
      if (buttons != null)
      {
        buttons.add(imgBtnReport);
      }
      tvReport.setText(GeneralUtil.localizedOrKey("ReportExport"));
      tvReport.setOnClickListener(clickListener);
    }
    RecordNoteUtil.setViewVisible(imgBtnReport, hasAccess);
    RecordNoteUtil.setViewVisible(tvReport, hasAccess);
    hasAccess = RecordNoteUtil.hasAccessToTable(table, "UserAuthority");
    imgBtnUserAuth = findViewById(R.id.imgBtnUserAuthority);
    tvUserAuth = findViewById(R.id.tvUserAuthority);
    if (hasAccess)
    {
      first += 1; // count it visible
      View.OnClickListener clickListener = new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          openUserListActivity();
        }
      };
      imgBtnUserAuth.setOnClickListener(clickListener);
      if (buttons != null)
      {
        buttons.add(imgBtnUserAuth);
      }
      tvUserAuth.setText(GeneralUtil.localizedOrKey("UserAuthority"));
      tvUserAuth.setOnClickListener(clickListener);
    }
    RecordNoteUtil.setViewVisible(imgBtnUserAuth, hasAccess);
    RecordNoteUtil.setViewVisible(tvUserAuth, hasAccess);
    if (first == 0)
    {
      String user = RecordNoteUtil.getCurrentUser();
      // A missing user is shown as "?" inside double quotes in the message.
      user = GeneralUtil.valueOrDefault(user, "?");
      user = GeneralUtil.quoteDouble(GeneralUtil.asText(user));
      String textX = GeneralUtil.formatLocalized("UserX.has.no.authority.on.this.application", user);
      InputDialogs.showDefaultMessage(this, textX);
    }
    // Settings is always shown, whatever the authority, so an unauthorised user can still reach
    // server setup and exit.
    hasAccess = true;
    ImageButton imgBtnSettings = findViewById(R.id.imgBtnSettings);
    TextView tvSettings = findViewById(R.id.tvSettings);
    View.OnClickListener settingsListener = new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        showSettingsMenu();
      }
    };
    imgBtnSettings.setOnClickListener(settingsListener);
    if (buttons != null)
    {
      buttons.add(imgBtnSettings);
    }
    tvSettings.setText(GeneralUtil.localizedOrKey("SettingsExtras"));
    tvSettings.setOnClickListener(settingsListener);
    RecordNoteUtil.setViewVisible(imgBtnSettings, hasAccess);
    RecordNoteUtil.setViewVisible(tvSettings, hasAccess);
    // Only the buttons collected on tall screens get the computed top padding; left, right and
    // bottom padding are kept.
    count = GeneralUtil.sizeOf(buttons);
    for (int index = 0; index < count; index++)
    {
      button = buttons.get(index);
      button.setPadding(button.getPaddingLeft(), padTop, button.getPaddingRight(), button.getPaddingBottom());
    }
    // Runs last so the server label and menu layout match the state loaded by the caller.
    refreshServerStatus();
  }

  private boolean checkProposeSupport()
  {
    // Support is proposed only when ads are enabled and a positive ad height is cached; otherwise
    // nothing is stored or shown.
    if (!RecordNoteUtil.adsEnabled)
    {
      return false;
    }
    int adHeight = GeneralUtil.toShortOrZero(RecordNoteUtil.adHeightCache);
    if (adHeight <= 0)
    {
      return false;
    }
    Date lastDate;
    int days;
    String name = "RecordNoteProposeSupportDate";
    IniSettings info = IniSettings.getInstance();
    String date = info.getValue(name);
    try
    {
      lastDate = GeneralUtil.parseIsoDate(date);
    }
    catch (Exception e)
    {
      date = null;
      lastDate = null;
    }
    if (GeneralUtil.isBlank(date))
    {
      // First run: only the current date is recorded, so no dialog appears on the day the date is
      // first stored.
      info.put(name, GeneralUtil.nowIsoDate());
      RecordNoteUtil.runHelper(this, info);
      return false;
    }
    // propose support again only when the last proposal is more than two days old
    days = GeneralUtil.daysUntilNow(lastDate);
    // Example: a proposal 3 days ago, or a stored date in the future (negative days), stores today
    // and shows the upgrade dialog; after 1 or 2 days nothing happens.
    if (days < 0 || days > 2)
    {
      info.put(name, GeneralUtil.nowIsoDate());
      RecordNoteUtil.runHelper(this, info);
      String title = RecordNoteUtil.getLaterLabel();
      return showUpgradeDialog(title, (DialogInterface.OnClickListener) null);
    }
    return false;
  }

  private String getApplicationInfoTitle()
  {
    String key;
    key = "Application Info";
    // Uses translateKey, not localizedOrKey, but the result is still matched by
    // onMainMenuItemClick through this same method.
    return GeneralUtil.translateKey(key);
  }

  private String getDatabaseEnvironmentLabel()
  {
    String key = "Database.Environment";
    return GeneralUtil.localizedOrKey(key);
  }

  private String getExitLabel()
  {
    String key = "Exit.The.Application";
    return GeneralUtil.localizedOrKey(key);
  }

  private String getInstallAndroidServerLabel()
  {
    String key = "Install.The.Database.Server.To.Another.Android.Device";
    return GeneralUtil.localizedOrKey(key);
  }

  private String getInstallComputerServerLabel()
  {
    String key = "Install.The.Database.Server.To.Another.Computer";
    return GeneralUtil.localizedOrKey(key);
  }

  private String getOtherAppsLabel()
  {
    String key = "Our.Other.Applications";
    return GeneralUtil.localizedOrKey(key);
  }

  private String getSupportLabel()
  {
    String key = "Support.For.Application";
    return GeneralUtil.localizedOrKey(key);
  }

  private String getUpdatePasswordLabel()
  {
    String key = "Update.App.User.Password";
    return GeneralUtil.localizedOrKey(key);
  }

  private String getRequestsLabel()
  {
    String key = "Your.Requests.and.Proposals";
    return GeneralUtil.localizedOrKey(key);
  }

  private boolean requestStoragePermissions()
  {
    // Runtime permission requests need API 23; below it, permissions are granted at install and
    // hasStoragePermission already returns true.
    if (Build.VERSION.SDK_INT < 23)
      return false;
    requestPermissions(new String[] {
      Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      Manifest.permission.INTERNET,
      Manifest.permission.ACCESS_NETWORK_STATE
    }, permissionRequestCode); ///will callback onRequestPermissionsResult
    return true;
  }

  private boolean validateActivationCode(String key, String userText)
  {
    String codeText1, codeText2;
    long cod, cod1, cod2, check1, check2;
    // daily (D) and hourly (H) check codes derived from the current date
    String codA = buildDateKeyD();
    String codB = buildDateKeyH();
    cod1 = GeneralUtil.toLongOrZero(codA);
    cod2 = GeneralUtil.toLongOrZero(codB);
    // check1 is the last 8 digits of the daily key squared and check2 the last 7 digits of the
    // hourly key squared.
    codeText1 = GeneralUtil.lastChars(Long.toString(cod1 * cod1), 8);
    codeText2 = GeneralUtil.lastChars(Long.toString(cod2 * cod2), 7);
    check1 = GeneralUtil.toLongOrZero(codeText1);
    check2 = GeneralUtil.toLongOrZero(codeText2);
    // The master key branch shows the computed values and returns without changing paid state.
    if (GeneralUtil.equalsNullSafe(userText, masterKey))
    {
      InputDialogs.showDefaultDialog(this,
        "K" + cod1 + ".D" + check1 + keySuffix + "./K" + cod2 + ".H" + check2);
      return false;
    }
    // Non-numeric input becomes 0 and falls through to the invalid-code toast unless a check value
    // happens to match.
    cod = GeneralUtil.toLongOrZero(userText);
    // Example: with check1 = 500, entering 501 marks the app paid, 499 marks it unpaid, and 511
    // opens the command list; a +1 match is tested first and wins if the two offsets overlap.
    if (cod == check1 + 1 || cod == check2 + 1)
    {
      return showPaidStatusOkay();
    }
    if (cod == check1 - 1 || cod == check2 - 1)
    {
      return showPaidStatusNotOkay();
    }
    if (cod == (check1 + 11))
    {
      ArrayList<Object> list = new ArrayList<>();
      String option;
      // The entries must stay in this order, because onServerMenuClick dispatches on their index
      // from 0 to 4.
      option = "Transit to " + (RecordNoteUtil.adsEnabled ? "UnLimited" : "Limited");
      list.add(option);
      list.add("Query Purchases");
      list.add("Consume Purchased Item");
      list.add(getSupportLabel());
      option = "MODE_USE: " + (BuildConfig.isProd ? "PROD -> DEV" : "DEV -> PROD");
      list.add(option);
      DialogInterface.OnClickListener clickListener;
      clickListener = new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          onServerMenuClick(which);
        }
      };
      ListPickerDialog dlgOper = new ListPickerDialog(this, "App. Commands", list, clickListener);
      dlgOper.show();
      return true;
    }
    InputDialogs.showToastLong(this, GeneralUtil.localizedOrKey("Entered.code.invalid"));
    return false;
  }

  private boolean loginAndOpen(String serverIp, String databaseName, String userName, String password)
  {
    // The IP is set before connecting so the connection call and later authority loading see the
    // same server; it is saved only on success.
    RecordNoteUtil.setServerIp(serverIp);
    boolean ok = RecordNoteUtil.connectWithLoginFailLimit(this, serverIp, databaseName, userName, password);
    if (ok)
    {
      // Authority is loaded only after a successful login; on failure it is loaded with a null
      // user, so buildMainMenu hides the gated buttons.
      RecordNoteUtil.loadUserAuthority(this, userName);
      RecordNoteUtil.saveServerIp(this, serverIp);
      RecordNoteUtil.saveServerUser(this, userName);
      updateServerStatus();
      // Support is never proposed on the day of installation.
      boolean freshInstall = RecordNoteUtil.isInstalledToday();
      if (!freshInstall)
      {
        checkProposeSupport();
      }
    }
    else
    {
      RecordNoteUtil.loadUserAuthority(this, null);
    }
    // The menu is rebuilt on both outcomes so its buttons match the authority just loaded.
    buildMainMenu();
    return ok;
  }

  private void requestPermissionsWithDelay()
  {
    String text = GeneralUtil.localizedOrKey("Database.read/write.permission.is.required");
    InputDialogs.showToastLong(this, text);
    Runnable callback = new Runnable()
    {
      @Override
      public void run()
      {
        requestStoragePermissions();
      }
    };
    // The request runs 3000 ms later, after the explanatory toast; the result arrives in
    // onRequestPermissionsResult.
    RecordNoteUtil.postDelayed2(callback, 3000L);
  }

  private boolean checkDatabaseExists(String serverIp, String databaseName)
  {
    String formName;
    // A null form name is followed by a second access check on the server; if that also fails the
    // database counts as missing.
    formName = RecordNoteUtil.loadFormDefinition(this, serverIp, databaseName);
    if (formName == null)
    {
      boolean formAccess;
      formAccess = RecordNoteUtil.hasFormAccessRecNote(this, serverIp);
      if (!formAccess)
      {
        return false;
      }
    }
    // Reaching here always writes the install date and version through isInstallDateSet, and the
    // return is the result of that save, not of a separate existence test.
    return isInstallDateSet();
  }

  private boolean connectServer(String host, String databaseName, String userName, String password)
  {
    String fullMessage;
    boolean logged;
    ArrayList<String> dbNames;
    try
    {
      // Listing the databases doubles as the reachability test; any exception ends the attempt
      // with a notice.
      dbNames = RecordNoteUtil.listServerDatabases(host);
    }
    catch (Exception error)
    {
      DialogInterface.OnClickListener clickListener = null;
      fullMessage = GeneralUtil.describeException(error);
      if (host != null && host.indexOf(".") < 1)
      {
        String example = GeneralUtil.quoteDouble("192.168.2.1");
        String reminder = GeneralUtil.formatLocalized("Enter.Sample.Server.IpX", example);
        fullMessage = fullMessage + GeneralUtil.newlines(2) + reminder;
      }
      // With no earlier server recorded, closing the notice opens the server setup dialog instead
      // of just dismissing it.
      if (GeneralUtil.isBlank(RecordNoteUtil.getLastServerIp()))
      {
        clickListener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            showServerSetupDialog();
          }
        };
      }
      InputDialogs.showNoticeDialog(this, fullMessage, clickListener);
      buildMainMenu();
      logged = false;
      return logged;
    }
    // Saved only after the server answered, so a failed host never replaces the last working one.
    RecordNoteUtil.saveServerIpLast(this, host);
    // The database name is matched without regard to case against the server's list.
    logged = RecordNoteUtil.containsIgnoreCase(dbNames, databaseName);
    if (logged)
    {
      logged = loginAndOpen(host, databaseName, userName, password);
      return logged;
    }
    // When the database is absent, an admin user may create it; any other user is reported as
    // unauthorised.
    logged = RecordNoteUtil.isAdminUser(userName);
    if (logged)
    {
      logged = generateDatabase(host);
      return logged;
    }
    fullMessage = GeneralUtil.localizedOrKey("Username");
    fullMessage += ": " + userName + ", ";
    fullMessage += RecordNoteUtil.getUnauthorizedLabel();
    InputDialogs.showDefaultMessage(this, fullMessage);
    buildMainMenu();
    return false;
  }

  private boolean hasSessionRecords()
  {
    // Flushes buffered log records; returning true consumes the long click only when something was
    // written.
    int records = RfnLogger.flushLogBuffer(this);
    return records > 0;
  }

  private boolean onServerMenuClick(int index)
  {
    boolean ok;
    ok = false;
    // Indexes follow the command list built in validateActivationCode.
    if (index == 0)
    {
      // Toggles paid state: with ads on it marks the app paid, otherwise it marks it unpaid.
      if (RecordNoteUtil.adsEnabled)
      {
        ok = showPaidStatusOkay();
      }
      else
      {
        ok = showPaidStatusNotOkay();
      }
    }
    else if (index == 1)
    {
      ok = BillingActions.queryPurchases(this);
    }
    else if (index == 2)
    {
      ok = BillingActions.consumeItem(this);
    }
    else if (index == 3)
    {
      ok = returnWithDefault();
    }
    else if (index == 4)
    {
      // Switches between production and environment 2 when currently production, otherwise to 0,
      // then refreshes the Data Table label that shows dev markers.
      int modeNew = (BuildConfig.isProd ? 2 : 0);
      BuildConfig.setEnvironment(modeNew);
      InputDialogs.showToastLong(this, "updateAppMODE_NEW: " +
        BuildConfig.currentEnv);
      refreshDataTableLabel();
      ok = true;
    }
    return ok;
  }

  private boolean hasStoragePermission()
  {
    if (Build.VERSION.SDK_INT < 23)
    {
      return true;
    }
    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
    {
      return true;
    }
    return false;
  }

  private boolean onServerItemClick(int index)
  {
    boolean result;
    String title;
    // Guards against a stale index if records was replaced by another dialog with fewer entries.
    int size = GeneralUtil.sizeOf(records);
    if (size <= 0 || index >= size)
    {
      return false;
    }
    result = false;
    // Labels are compared because the server list is filtered by authority and server IP, so
    // positions are not fixed.
    title = GeneralUtil.firstValueText(records.get(index));
    if (GeneralUtil.equalsNullSafe(title, RecordNoteUtil.getConnectIfReadyLabel()))
    {
      result = DbSynchronizer.startServerSyncByIp(this);
    }
    else if (GeneralUtil.equalsNullSafe(title, RecordNoteUtil.getSetupInfoLabel()))
    {
      result = showServerSetupDialog();
    }
    else if (GeneralUtil.equalsNullSafe(title, RecordNoteUtil.getConnectLocalLabel()))
    {
      result = DbSynchronizer.startDefaultSync(this);
    }
    else if (GeneralUtil.equalsNullSafe(title, RecordNoteUtil.getSyncServerLabel()))
    {
      result = DbSynchronizer.startServerSync(this);
    }
    else if (GeneralUtil.equalsNullSafe(title, RecordNoteUtil.getSyncLocalLabel()))
    {
      result = DbSynchronizer.startLocalSync(this);
    }
    return result;
  }

  private boolean showPaidStatusNotOkay()
  {
    // Acts only in the opposite state; with ads enabled nothing is saved and false is returned.
    if (RecordNoteUtil.adsEnabled)
    {
      return false;
    }
    RecordNoteUtil.saveRecordNotePaid(this, "no");
    // Paid state is written, the ad flag is recomputed from it, and canGoBack then reloads the ad
    // area and clears cached menu labels.
    RecordNoteUtil.checkPaidAndUpdateAds();
    canGoBack();
    InputDialogs.showDefaultDialog(this, "AppPAID-NOT OKAY");
    return true;
  }

  private boolean onSettingsItemClick(int index)
  {
    int size;
    String title;
    boolean ok;
    ok = false;
    size = GeneralUtil.sizeOf(records);
    if (size <= 0 || index >= size)
    {
      return false;
    }
    title = GeneralUtil.firstValueText(records.get(index));
    if (GeneralUtil.equalsNullSafe(title, getInstallAndroidServerLabel()))
    {
      ok = showAndroidServerDownloadDialog();
    }
    else if (GeneralUtil.equalsNullSafe(title, getInstallComputerServerLabel()))
    {
      ok = showDesktopServerDownloadDialog();
    }
    return ok;
  }

  private boolean showPaidStatusOkay()
  {
    // Only meaningful while ads are enabled; once paid, the call returns false without writing
    // anything.
    if (!RecordNoteUtil.adsEnabled)
    {
      return false;
    }
    RecordNoteUtil.saveRecordNotePaid(this, "yes");
    RecordNoteUtil.checkPaidAndUpdateAds();
    canGoBack();
    InputDialogs.showDefaultDialog(this, "AppPAID+OKAY");
    return true;
  }

  private boolean onMainMenuItemClick(int index)
  {
    int size;
    String title;
    size = GeneralUtil.sizeOf(records);
    if (size <= 0 || index >= size)
    {
      return false;
    }
    title = GeneralUtil.firstValueText(records.get(index));
    if (GeneralUtil.equalsNullSafe(title, getApplicationInfoTitle()))
    {
      return showAppInfo();
    }
    // The environment entry carries the current database type after the label, so a prefix match
    // is used.
    if (title.startsWith(getDatabaseEnvironmentLabel()))
    {
      return showServerMenu();
    }
    if (GeneralUtil.equalsNullSafe(title, getUpdatePasswordLabel()))
    {
      return openAppAdmin();
    }
    if (GeneralUtil.equalsNullSafe(title, getOtherAppsLabel()))
    {
      return RecordNoteUtil.openDeveloperPage(this);
    }
    if (GeneralUtil.equalsNullSafe(title, getRequestsLabel()))
    {
      return sendFeedbackEmail();
    }
    if (GeneralUtil.equalsNullSafe(title, getExitLabel()))
    {
      exitApplication();
      return true;
    }
    // Matches the condition under which getSettingsMenuItems added the support entry.
    if (RecordNoteUtil.adsEnabled &&
      GeneralUtil.equalsNullSafe(title, getSupportLabel()))
    {
      return returnWithDefault();
    }
    return false;
  }

  private boolean isInstallDateSet()
  {
    String value;
    String key = "RFN_Install_YearMonthDay";
    // The stored value, possibly blank, is written back through saveInstallDate, so after this
    // call an install date always exists.
    value = IniSettings.get(key);
    return saveInstallDate(value);
  }

  private boolean startSetupWithUrl(String databaseName)
  {
    // Host, user and password come from the values last entered in the entry dialog; a local host
    // is turned into null so the blank check selects the local path.
    String host = RecordNoteUtil.nonLocalServerOrNull(InputDialogs.getEnteredServerIp());
    String userName;
    userName = InputDialogs.getEnteredUser();
    String password;
    password = InputDialogs.getEnteredPassword();
    // Credentials are stored in the session before connecting, for both local and remote targets.
    RecordNoteUtil.saveSessionCredentials(host, databaseName, userName, password);
    if (GeneralUtil.isBlank(host))
    {
      return loginAndOpen(host, databaseName, userName, password);
    }
    String message = RecordNoteUtil.getConnectingMessage(host);
    InputDialogs.showToastLong(this, message);
    Runnable callback = new Runnable()
    {
      @Override
      public void run()
      {
        String serverIp = host;
        connectServer(serverIp, databaseName, userName, password);
      }
    };
    // For a remote host the connection runs after 1500 ms, and the return value is the scheduling
    // result, not the login result.
    return RecordNoteUtil.postDelayed2(callback, 1500L);
  }

  private void updateAppStorageRootDir()
  {
    String dir = null;
    // Uses the app-specific external files directory from API 28 in dev builds and from API 30
    // otherwise, and publishes it as the appStorageRootDir system property.
    if (Build.VERSION.SDK_INT >= (BuildConfig.isDev ? 28 : 30))
    {
      File dirFile = getExternalFilesDir(null);
      dir = dirFile == null ? null : dirFile.getPath();
      System.setProperty("appStorageRootDir", dir);
    }
    if (BuildConfig.isDev)
    {
      String text;
      text = "updateSystemAppStorageRootDir";
      text += GeneralUtil.LINE_SEPARATOR + "appStorageRootDir: " +
        dir + " then System.setProperty";
      RfnLogger.debug(this, text);
    }
  }

  private boolean openApplicationEntry(String serverIp)
  {
    String host;
    String databaseName;
    String userName;
    String password;
    host = serverIp;
    databaseName = "RecFormNote";
    // The saved user for this host and database wins; the database's default entry user is the
    // fallback.
    userName = RecordNoteUtil.getSavedUser(host, databaseName);
    if (GeneralUtil.isBlank(userName))
    {
      userName = RecordNoteUtil.getDbEntryUser();
    }
    password = RecordNoteUtil.getSavedPassword(host, databaseName);
    // Auto-login is tried only with a non-blank user and a non-null password, which may be empty;
    // a failure falls through to the entry dialog.
    if (GeneralUtil.isNotBlank(userName) && password != null)
    {
      boolean ok;
      ok = loginAndOpen(host, databaseName, userName, password);
      if (ok)
      {
        return ok;
      }
    }

    String title = GeneralUtil.localizedOrKey("Application.Entry");
    String message;
    // The message names the target, showing the local label when no host is set.
    message = GeneralUtil.isBlank(host) ? RecordNoteUtil.getLocalLabel() : host;
    String neutralTitle = userName;

    final String dbName = databaseName;
    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // OK reads what the user entered and starts the login or connection.
        startSetupWithUrl(dbName);
      }
    };
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // Cancel still rebuilds the menu, so the screen reflects whatever authority is currently
        // loaded.
        buildMainMenu();
      }
    };
    InputDialogs.showTitledConfirmDialog(this, title, message, neutralTitle,
      okListener, cancelListener);
    // On the install day the password hint is shown once per session; the loginInfo session value
    // marks that it has been shown.
    if (RecordNoteUtil.isInstalledToday() &&
      RecordNoteUtil.getSessionValue("loginInfo") == null)
    {
      RecordNoteUtil.putSessionValue("loginInfo", 1);
      title = GeneralUtil.localizedOrKey(
        "If.you.did.not.entered.the.password.for.application.pass.by.okay");
      InputDialogs.showDefaultDialog(this, title);
    }
    return true;
  }

  private void refreshDataTableLabel()
  {
    View.OnLongClickListener longListener;
    String label;
    label = GeneralUtil.localizedOrKey("DataTable");
    longListener = null;
    if (BuildConfig.isDev)
    {
      // Dev builds mark the label with "[:]" and attach a long-click that flushes the log buffer;
      // other builds clear any earlier long-click by passing null.
      label += "[:]";
      longListener = new View.OnLongClickListener()
      {
        @Override
        public boolean onLongClick(View v)
        {
          return hasSessionRecords();
        }
      };
    }
    dataTableText.setText(label);
    dataTableText.setOnLongClickListener(longListener);
  }

  private boolean showKeyDialog(final String cod)
  {
    String simpleKey;
    String keyWord;
    String messageText;
    String millis, minute, second;
    Calendar cal;
    // Only "D" and "H" are recognised; anything else shows nothing and returns false.
    if (GeneralUtil.equalsNullSafe(cod, "D"))
    {
      simpleKey = buildDateKeyD();
    }
    else if (GeneralUtil.equalsNullSafe(cod, "H"))
    {
      simpleKey = buildDateKeyH();
    }
    else
    {
      return false;
    }
    cal = Calendar.getInstance();
    millis = GeneralUtil.millisText(cal);
    minute = GeneralUtil.minuteText(cal);
    second = GeneralUtil.secondText(cal);
    // The displayed key puts the date key between the current milliseconds text and the minute and
    // second text.
    keyWord = millis + simpleKey + minute + second;
    messageText = GeneralUtil.localizedOrKey("Operation") +
      cod + ", " + GeneralUtil.localizedOrKey("Key") + ":" + keyWord;
    DialogInterface.OnClickListener okListener;
    okListener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        String userText;
        userText = InputDialogs.getEnteredText();
        // The operation code and the entered text go to validateActivationCode, which recomputes
        // its check values at the moment OK is pressed.
        validateActivationCode(cod, userText);
      }
    };
    InputDialogs.showInputDialog(this, messageText, null,
      RecordNoteUtil.getBooleanTypeCode(), okListener);
    return true;
  }

  private boolean generateDatabase(final String dbPath)
  {
    String message;
    message = GeneralUtil.localizedOrKey("Database.is.being.generated.Please.wait");
    InputDialogs.showToastLong(this, message);
    Runnable callback;
    callback = new Runnable()
    {
      @Override
      public void run()
      {
        String dbName = "RecFormNote";
        String userName = "admin";
        String password = null;
        if (checkDatabaseExists(dbPath, dbName))
        {
          RecordNoteUtil.saveSessionCredentials(dbPath, dbName, userName, password);
          loginAndOpen(dbPath, dbName, userName, password);
          return;
        }
        launchForDatabase(dbPath);
      }
    };
    RecordNoteUtil.postDelayed2(callback, 1500L);
    return true;
  }

  private View.OnLongClickListener createKeyLongClickListener(final String cod)
  {
    // The long click is always consumed, whether or not a key dialog was shown.
    return new View.OnLongClickListener()
    {
      @Override
      public boolean onLongClick(View v)
      {
        showKeyDialog(cod);
        return true;
      }
    };
  }

  private boolean saveInstallDate(String value)
  {
    IniSettings info;
    info = IniSettings.getInstance();
    // Each call also stamps RecordNoteVersion as 1.2; updateServerStatus relies on this, because a
    // version of 1.2 or higher makes it return 0.
    info.put("RecordNoteVersion", Double.toString(1.2));
    String name = "RFN_Install_YearMonthDay";
    if (GeneralUtil.isBlank(value))
    {
      // A blank value is replaced with today's date, so an existing install date is kept and a
      // missing one starts today.
      value = GeneralUtil.nowIsoDate();
    }
    info.put(name, value);
    return RecordNoteUtil.runHelper(this, info);
  }

  @SuppressLint("NewApi")
  private boolean enableStrictMode()
  {
    if (android.os.Build.VERSION.SDK_INT > 9)
    {
      // Allows every operation on the calling thread, so the disk and network calls that this
      // activity makes on the UI thread are not flagged by StrictMode.
      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
      StrictMode.setThreadPolicy(policy);
      return true;
    }
    return false;
  }

  private int updateServerStatus()
  {
    double version = 0;
    boolean firstInstall;
    // Example: stored version "1.1" parses to 1.1, which is below 1.2, so the install date is
    // saved and 1 is returned if the save succeeds; a blank or missing version gives 0 and no
    // write.
    version = GeneralUtil.toDoubleFromText(RecordNoteUtil.getRecordNoteVersion());
    if (version <= 0)
    {
      return 0;
    }
    if (version >= 1.2)
    {
      return 0;
    }
    firstInstall = isInstallDateSet();
    if (firstInstall)
    {
      return 1;
    }
    return 0;
  }

  private boolean checkAndLaunch()
  {
    boolean hasDb;
    String host;
    ArrayList<String> dbNames;
    host = RecordNoteUtil.getServerIpEntry();
    // A non-blank server IP skips the local database check and goes straight to the entry dialog
    // for that server.
    if (GeneralUtil.isNotBlank(host))
    {
      return launchForDatabase(host);
    }
    hasDb = false;
    // Local database names are read only when a version is stored; with none, hasDb stays false
    // and the database is generated.
    if (!GeneralUtil.isBlank(RecordNoteUtil.getRecordNoteVersion()))
    {
      dbNames = RecordNoteUtil.getDbNamesAll();
      hasDb = RecordNoteUtil.containsIgnoreCase(dbNames, "RecFormNote");
    }
    if (!hasDb)
    {
      // host is blank here, so generation and login target the local database.
      return generateDatabase(host);
    }
    return openApplicationEntry(host);
  }

  private boolean openAppAdmin()
  {
    String databaseName;
    databaseName = "RecFormNote";
    UserCodeHandler admin;
    admin = new UserCodeHandler(this);
    // Delegates the password change for the RecFormNote database to UserCodeHandler.
    return admin.startUserChange(databaseName);
  }

  private boolean showAppInfo()
  {
    String title;
    title = RecordNoteUtil.getAppName();
    title += GeneralUtil.newlines(2);
    title += GeneralUtil.localizedOrKey("Version") + ": " + BuildConfig.versionInfo;
    title += GeneralUtil.LINE_SEPARATOR;
    title += GeneralUtil.localizedOrKey("Locale.Current") + ": " +
      GeneralUtil.currentLanguage();
    title += GeneralUtil.newlines(2);
    title += "API " + GeneralUtil.localizedOrKey("Version") + ": " + Build.VERSION.SDK_INT;
    title += GeneralUtil.LINE_SEPARATOR;
    title += "ScreenWidth: " + RecordNoteUtil.getScreenWidthPx(this);
    title += GeneralUtil.LINE_SEPARATOR;
    title += "ScreenHeight: " + RecordNoteUtil.getScreenHeight(this);
    title += GeneralUtil.LINE_SEPARATOR;
    title += "DisplayDensityDpi: " + RecordNoteUtil.getDensityDpi(this);
    title += GeneralUtil.newlines(2);
    title += GeneralUtil.localizedOrKey("Web.Address") + ": " + GeneralUtil.siteUrl();
    InputDialogs.showDefaultDialog(this, title);
    return true;
  }

  private boolean openTableAdminData()
  {
    Intent intent = new Intent(this, TableAdminActivity.class);
    // Request id 1002 tells TableAdminActivity to open in data-form mode; 1001 and 1003 select
    // table and report.
    int requestId = 1002;
    intent.putExtra("requestId", requestId);
    startActivityForResult(intent, requestId);
    return true;
  }

  private boolean openTableAdminTable()
  {
    Intent intent = new Intent(this, TableAdminActivity.class);
    int requestId = 1001;
    intent.putExtra("requestId", requestId);
    startActivityForResult(intent, requestId);
    return true;
  }

  private boolean openTableAdminReport()
  {
    Intent intent = new Intent(this, TableAdminActivity.class);
    int requestId = 1003;
    intent.putExtra("requestId", requestId);
    startActivityForResult(intent, requestId);
    return true;
  }

  private boolean sendFeedbackEmail()
  {
    try
    {
      Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
      emailIntent.setType("plain/text");
      String subject = RecordNoteUtil.getAppName();
      // A "+" after the app name marks messages sent while ads are disabled; spaces are removed
      // from the whole subject afterwards.
      if (!RecordNoteUtil.adsEnabled)
      {
        subject += "+";
      }
      subject += "_" + GeneralUtil.localizedOrKey("RequestProposal");
      subject = GeneralUtil.replaceAll(subject, " ", "");
      emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
      String[] recipients = new String[] { "feedback@mail.example" };
      emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
      // The body starts with the localized prompt and four blank lines, followed by the device
      // details shown in showAppInfo.
      String compact = GeneralUtil.localizedOrKey("Please.write.your.message.here")
        + GeneralUtil.newlines(4);
      String line = "Device System Info" + GeneralUtil.LINE_SEPARATOR;
      compact += line;
      line = "AppVersion:1.2" + GeneralUtil.LINE_SEPARATOR;
      compact += line;
      line = "Manufacturer:" + Build.MANUFACTURER + GeneralUtil.LINE_SEPARATOR;
      compact += line;
      line = "Product:" + Build.PRODUCT + GeneralUtil.LINE_SEPARATOR;
      compact += line;
      line = "Model:" + Build.MODEL + GeneralUtil.LINE_SEPARATOR;
      compact += line;
      line = "Device:" + Build.DEVICE + GeneralUtil.LINE_SEPARATOR;
      compact += line;
      line = "ApiVersion:" + Build.VERSION.SDK_INT + GeneralUtil.LINE_SEPARATOR;
      compact += line;
      line = "ScreenWidth:" + RecordNoteUtil.getScreenWidthPx(this) +
        GeneralUtil.LINE_SEPARATOR;
      compact += line;
      line = "ScreenHeight:" + RecordNoteUtil.getScreenHeight(this) +
        GeneralUtil.LINE_SEPARATOR;
      compact += line;
      line = "DisplayDensityDpi:" + RecordNoteUtil.getDensityDpi(this) +
        GeneralUtil.LINE_SEPARATOR;
      compact += line;
      String text = compact;
      emailIntent.putExtra(Intent.EXTRA_TEXT, text);
      String title = "Send Email";
      title = GeneralUtil.translateKey(title);
      startActivity(Intent.createChooser(emailIntent, title));
      return true;
    }

    catch (Exception error)
    {
      String message = GeneralUtil.describeException(error);
      // Without any app that handles the send intent, a hint to install one is added to the error
      // message.
      if (error instanceof android.content.ActivityNotFoundException)
      {
        message += GeneralUtil.LINE_SEPARATOR +
          GeneralUtil.localizedOrKey("You.must.have.an.application.to.view.this.file.content");
      }
      InputDialogs.showInfoDialog(this, "rnrpr", message);
      return false;
    }
  }

  private boolean showServerMenu()
  {
    String title;
    // Replaces the shared records, so onServerItemClick compares against this filtered list.
    records = buildServerMenuItems();
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        onServerItemClick(which);
      }
    };
    title = RecordNoteUtil.getServerConnectionLabel();
    ListPickerDialog dialog = new ListPickerDialog(this, title, records, clickListener);
    dialog.show();
    return true;
  }

  private boolean openPlayStoreRating()
  {
    String website;
    website = "https://play.google.com/store/apps/details?id=com.example.dbserver";
    return RecordNoteUtil.openUrl(this, website);
  }

  public boolean connectDbIfPossible()
  {
    // Always returns false.
    return false;
  }

  public boolean launchForDatabase(String host)
  {
    String dbName;
    dbName = "RecFormNote";
    // The saved password for this host and RecFormNote is cleared first, so openApplicationEntry
    // starts from that state.
    RecordNoteUtil.clearSavedPassword(host, dbName);
    return openApplicationEntry(host);
  }

  public boolean refreshServerStatus()
  {
    String message;
    // Returns false when called before onCreate has bound the views.
    if (serverText == null || menuLayout == null)
    {
      return false;
    }
    message = buildEnvironmentLabel();
    serverText.setText(message);
    // With a server IP the label is red and bold and the server menu layout is visible; without
    // one it is blue and plain and the layout stays invisible but keeps its space.
    if (RecordNoteUtil.hasServerIp())
    {
      serverText.setTextColor(Color.RED);
      serverText.setTypeface(Typeface.DEFAULT_BOLD);
      menuLayout.setVisibility(View.VISIBLE);
    }
    else
    {
      serverText.setTextColor(Color.BLUE);
      serverText.setTypeface(Typeface.DEFAULT);
      menuLayout.setVisibility(View.INVISIBLE);
    }
    // The settings list shows the same environment label, so it is rebuilt the next time it opens.
    cachedMenuItems = null;
    return true;
  }

  @Override
  public void onBackPressed()
  {
    String title = GeneralUtil.localizedOrKey("Do.you.want.to.exit.the.application");
    DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        exitApplication();
      }
    };
    // Back asks for confirmation; only OK exits, through exitApplication.
    InputDialogs.showAlertDialog(this, title, okClickListener);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    try
    {
      // Thread policy is relaxed before the base onCreate and before any database or network work.
      enableStrictMode();
      super.onCreate(savedInstanceState);
      setContentView(R.layout.main_entrance);
      String title =
        RecordNoteUtil.getAppName() + ", V" + 1.2 + ", " +
          GeneralUtil.localizedOrKey("Date") + ": " + GeneralUtil.currentDateText();
      TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
      tvTitle.setText(title);
      View.OnClickListener titleListener = new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          showAppInfo();
        }
      };
      tvTitle.setOnClickListener(titleListener);

      // Long-pressing the title opens the daily-key dialog.
      View.OnLongClickListener longListener = createKeyLongClickListener("D");
      tvTitle.setOnLongClickListener(longListener);
      menuLayout = findViewById(R.id.linearLayoutServer);
      serverText = findViewById(R.id.tvServer);
      serverText.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          showServerMenu();
        }
      });
      ImageButton imgBtnServer = findViewById(R.id.imgBtnServer);
      View.OnClickListener clickListener = new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          showServerMenu();
        }
      };
      imgBtnServer.setOnClickListener(clickListener);
      // Must run before the database is opened, because it sets the storage root property.
      updateAppStorageRootDir();
      // With permission already granted startup continues at once; otherwise it continues later in
      // onRequestPermissionsResult.
      if (hasStoragePermission())
      {
        onStoragePermissionGranted();
        return;
      }
      requestPermissionsWithDelay();
    }
    catch (Exception err)
    {
      String xmsg = GeneralUtil.describeException(err);
      InputDialogs.showNotice(this, xmsg);
    }
  }

  private void onStoragePermissionGranted()
  {
    try
    {
      if (BuildConfig.isDev)
      {
        RfnLogger.debug(this, "onCreateGranted");
      }
      RecordNoteUtil.checkPaidAndUpdateAds();
      // Ads are refreshed from the paid state before the launch decision.
      canGoBack();
      checkAndLaunch();
    }
    catch (Exception err)
    {
      String xmsg = GeneralUtil.describeException(err);
      InputDialogs.showInfoDialog(this, "rnocg", xmsg);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[]
    permissionsKey, int[] permissionsGranted)
  {
    super.onRequestPermissionsResult(requestCode, permissionsKey, permissionsGranted);
    int permissions = 0;
    switch (requestCode)
    {
    case permissionRequestCode:
    {
      // A null result array counts as zero entries; an empty array passes the loop and continues
      // as if granted.
      permissions = permissionsGranted == null ? 0 : permissionsGranted.length;
      for (int index = 0; index < permissions; index++)
      {
        int granted = permissionsGranted[index];
        if (granted != PackageManager.PERMISSION_GRANTED)
        {
          // any denied permission closes the activity
          finish();
          return;
        }
      }
      if (BuildConfig.isDev)
      {
        String msg = "+PermissionsGRANTED.onCreateGranted";
        RfnLogger.debug(this, msg);
      }
      // Reached only when every returned permission was granted; this is the same continuation
      // onCreate uses.
      onStoragePermissionGranted();
    }
    }
  }
}
