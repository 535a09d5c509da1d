/*
 * Keeps the app's global state in static fields and offers helpers around it. The connection, the
 * selected database and the metadata cache change together: makeCurrent closes the old connection
 * through clearDbState before installing a new one. The query helpers reach the connection through
 * current(), which throws when none is open. Login flows pass credentials through a shared HashMap
 * that askCredentials fills before running the caller's task, and successful connects remember
 * them per server and database. Authority checks read the UserAuthority rows that
 * loadUserAuthority loads, while ads and export limits follow the paid flag read by
 * checkPaidAndUpdateAds.
 */
package app.db;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import app.format.ExpressionEvaluator;
import app.format.FormatTemplates;
import midavia.common.CommonUtils;
import midavia.jdbc.SelimConnection;
import midavia.recordformnote.EditRowActivity;
import midavia.recordformnote.R;
import midavia.recordformnote.RunFormActivity;
import midavia.rfnutil.BuildConfig;
import midavia.rfnutil.DbConstants;
import midavia.rfnutil.FileUtil;
import midavia.rfnutil.GeneralUtil;
import midavia.rfnutil.IniSettings;
import midavia.rfnutil.InputDialogs;

/**
 * The app's state and shared helpers: the current connection and its database, the server IP,
 * saved credentials, the current user and authorities, the session map, the active form, the
 * paid state, labels, form object types, geometry, pictures, form/report/export files and the
 * asset templates. Every member is static.
 *
 * Asset templates: assets/tables/&lt;Table&gt;.sql holds one SQL statement a line; the first line
 * is "create table &lt;Table&gt;(&lt;column script&gt;)", written as buildColumnDefinitions writes
 * the live table, the others its indexes and rows. Example forms of a table lie in
 * assets/forms/&lt;Table&gt;/.
 */
public class RecordNoteUtil {

    /**
     * The application database's name, looked for by hasFormAccessRecNote and
     * isRecFormNoteAccessible.
     */
    private static final String APP_DB = "RecFormNote";
    /**
     * Tables that loadFormDefinition builds from asset templates, in this order, so User exists
     * before UserAuthority.
     */
    private static final String[] APP_TABLES = {"User", "UserAuthority"};
    private static final String FORM_EXT = ".frm";
    private static final String REPORT_EXT = ".rpt";
    private static final String PAID_KEY = "RecordNotePaid";
    private static final String INSTALL_DATE_KEY = "RFN_Install_YearMonthDay";
    /**
     * Form files with a lower version count as old (isOldVersion), and a higher version is refused
     * by checkVersionSupported.
     */
    private static final double CURRENT_FORM_VERSION = 1.4;
    /**
     * With a limit of 5 and a lock of 5 minutes, a fifth failed login in a row blocks further
     * attempts for 300000 ms.
     */
    private static final int LOGIN_FAIL_LIMIT = 5;
    private static final int LOGIN_LOCK_MINUTES = 5;
    /**
     * The raw type keys as written in form files. The get*Label methods pick them by index, so
     * reordering this array changes every type check.
     */
    private static final String[] FORM_TYPES = {"LABEL", "TEXTBOX", "DATEBOX", "PICTURE", "POPUP",
        "CHECKBOX", "CALCFIELD", "LINK", "BUTTON", "TABLELIST"};

    /** True while the app is unpaid (free mode); only checkPaidAndUpdateAds changes it. */
    public static boolean adsEnabled = true;
    /**
     * Switched together with adsEnabled by checkPaidAndUpdateAds.
     */
    public static boolean exportLimitsEnabled = true;
    /**
     * Height in px of the banner that loadAdsInto placed, or 0 when none is shown.
     */
    public static int adHeightCache = 0;

    /**
     * The single current connection; makeCurrent is what installs a new one, and clearDbState
     * drops it.
     */
    private static Connection connection;
    private static String selectedDbName;
    /**
     * Survives clearDbState, so the last chosen database is still known after a disconnect;
     * resetConnection clears it too.
     */
    private static String lastSelectedDbName;
    private static String serverIp;
    private static String currentUser;
    /**
     * The current user's active authority rows, read by hasRow. A null value, for no user or a
     * failed query, lets only the admin user pass the checks.
     */
    private static DataTable userAuthorities;
    private static FormField activeForm;
    /**
     * Built once on first use, so labels built in one language are kept if the language changes
     * afterwards.
     */
    private static ArrayList<Object> operationLabels;
    private static String pictureDirectory;
    /**
     * The result of the last connectivity check and the time it was made, used by
     * isCachedNetworkOn.
     */
    private static Boolean networkOn;
    private static long networkCheckedAt;
    /**
     * The number of consecutive failed logins, and the time in ms until which logins are refused.
     */
    private static int loginFailCount;
    private static long loginLockedUntil;
    /**
     * Maps "ip/db" to {user, password}; a blank ip gives the key "/db".
     */
    private static final HashMap<String, String[]> credentials = new HashMap<>();
    /**
     * Values shared between screens, such as the column lists that startEditRowActivity hands to
     * the row editor.
     */
    private static final HashMap<String, Object> sessionMap = new HashMap<>();
    /**
     * Keys are "columns:", "query:" or "indexes:" followed by db.table. The whole cache is cleared
     * on every connection change, because its entries describe one database.
     */
    private static final HashMap<String, Object> metadataCache = new HashMap<>();

    // ---------------------------------------------------------------- labels and texts

    public static String getOkLabel() { return GeneralUtil.localizedOrKey("OK"); }

    public static String getCancelLabel() { return GeneralUtil.localizedOrKey("Cancel"); }

    public static String getYesLabel() { return GeneralUtil.localizedOrKey("Yes"); }

    public static String getNoLabel() { return GeneralUtil.localizedOrKey("No"); }

    public static String getErrorLabel() { return GeneralUtil.localizedOrKey("Error"); }

    public static String getInfoLabel() { return GeneralUtil.localizedOrKey("Info"); }

    public static String getWarningLabel() { return GeneralUtil.localizedOrKey("Warning"); }

    public static String getLaterLabel() { return GeneralUtil.localizedOrKey("Later"); }

    public static String getOptionsLabel() { return GeneralUtil.localizedOrKey("Options"); }

    public static String getOperationsLabel() { return GeneralUtil.localizedOrKey("Operations"); }

    public static String getDatabaseLabel() { return GeneralUtil.localizedOrKey("Database"); }

    public static String getDbTableLabel() { return GeneralUtil.localizedOrKey("Table"); }

    public static String getTableLabel() { return getDbTableLabel(); }

    public static String getFormLabelText() { return GeneralUtil.localizedOrKey("Form"); }

    public static String getFormLabel() { return getFormLabelText(); }

    public static String getNoAuthorityText() { return GeneralUtil.localizedOrKey("You.have.no.authority"); }

    public static String getUnauthorizedLabel() { return GeneralUtil.localizedOrKey("Unauthorized"); }

    public static String getPasswordRuleLabel() { return GeneralUtil.localizedOrKey("Password.rule"); }

    /** A list entry meaning "none": the brackets keep it apart from any name. */
    public static String getEmptyCommandLabel() { return "[" + GeneralUtil.localizedOrKey("Empty") + "]"; }

    public static String getSeparatorKey() { return "---"; }

    /**
     * Uses the same bracket form as getEmptyCommandLabel, so it cannot clash with a database name;
     * getDbListForMenu appends it last.
     */
    public static String getNewCommandLabel() { return "[" + GeneralUtil.localizedOrKey("New.Database") + "]"; }

    public static String getNewDatabaseLabel() { return getNewCommandLabel(); }

    public static String getLocalLabel() { return GeneralUtil.localizedOrKey("Local"); }

    public static String getConnectIfReadyLabel() { return GeneralUtil.localizedOrKey("ConnectIfServerReady"); }

    public static String getConnectLocalLabel() { return GeneralUtil.localizedOrKey("ConnectToLocalDatabase"); }

    public static String getSetupInfoLabel() { return GeneralUtil.localizedOrKey("SetupInfoForServer"); }

    public static String getSyncServerLabel() { return GeneralUtil.localizedOrKey("SynchronizeTheServerDatabase"); }

    public static String getSyncLocalLabel() { return GeneralUtil.localizedOrKey("SynchronizeTheLocalDatabase"); }

    public static String getServerConnectionLabel() { return GeneralUtil.localizedOrKey("ServerConnection"); }

    public static String getConnectServerLabel() { return GeneralUtil.localizedOrKey("Connect.To.Database.Server"); }

    public static String getConnectServerDbLabel() { return GeneralUtil.localizedOrKey("Connect.To.Server.Database"); }

    public static String getServerIpLabel() { return GeneralUtil.localizedOrKey("Database.Server.Ip"); }

    /**
     * Shows "Server" followed by the ip while a server ip is set, otherwise the local label.
     */
    public static String getDbTypeLabel() {
        return hasServerIp() ? GeneralUtil.localizedOrKey("Server") + " " + serverIp : getLocalLabel();
    }

    public static String getAppName() { return GeneralUtil.localizedOrKey("RecordFormNote"); }

    public static String getConnectingMessage(String host) {
        return GeneralUtil.formatLocalized("Connecting.to.serverX.Please.wait", host);
    }

    /** A picker item: the raw command first (stored and compared), its text second. */
    public static Object getCommandLabel(String command) {
        return new Object[] {command, GeneralUtil.localizedOrKey(command)};
    }

    /** The column types of the table designer, in FormatTemplates.TYPE_CODES order. */
    public static ArrayList<Object> getOperationLabels() {
        // Filled lazily and shared, so a caller that changes the returned list changes it for
        // every later caller.
        if (operationLabels == null) {
            ArrayList<Object> labels = new ArrayList<>();
            for (String code : FormatTemplates.TYPE_CODES) {
                labels.add(GeneralUtil.localizedOrKey(code));
            }
            operationLabels = labels;
        }
        return operationLabels;
    }

    public static Object getBackRow() {
        // The ".." entry that leads back up a list, in the same {key, text} form as
        // getCommandLabel.
        return new Object[] {"..", GeneralUtil.localizedOrKey("Back")};
    }

    public static boolean isParentEntry(String key) {
        // A key is a parent entry when it equals the text of getBackRow's first element.
        return GeneralUtil.equalsNullSafe(key, GeneralUtil.firstValueText(getBackRow()));
    }

    /**
     * toDisplayName and formatTableItem both go through this same translateKey call.
     */
    public static String quoteIdentifierIfNeeded(String name) { return GeneralUtil.translateKey(name); }

    public static String toDisplayName(String name) { return quoteIdentifierIfNeeded(name); }

    public static String formatTableItem(String table) { return quoteIdentifierIfNeeded(table); }

    public static Object toDisplayItem(String name) {
        // A name with a resource text becomes a {name, text} pair like getCommandLabel's; without
        // one, the bare name is returned.
        String text = GeneralUtil.lookupResourceOrNull(name);
        return text == null ? name : new Object[] {name, text};
    }

    /** "[column]label" when table.column has a text, else column; unwrapSection gives column back. */
    public static String quoteIdentifierPair(String table, String column) {
        String text = GeneralUtil.lookupResourceOrNull(table + "." + column);
        // For table Person and column Age whose resource text is Years, the result is
        // "[Age]Years".
        return text == null ? column : "[" + column + "]" + text;
    }

    public static String resolveNameOrLabel(String table, String column) {
        String text = GeneralUtil.lookupResourceOrNull(table + "." + column);
        return text == null ? column : text;
    }

    public static String appendServerIp(String title) {
        // With a server set, a title T becomes T followed by the ip in square brackets; without
        // one, T is returned unchanged.
        return hasServerIp() ? title + " [" + serverIp + "]" : title;
    }

    // ---------------------------------------------------------------- form object types

    public static String getLabelLabel() { return GeneralUtil.localizedOrKey(FORM_TYPES[0]); }

    /**
     * Each type label is the localized text of its raw key, and the is*Type checks compare against
     * that localized text, so a type must be in its localized form when it is checked.
     */
    public static String getTextboxLabel() { return GeneralUtil.localizedOrKey(FORM_TYPES[1]); }

    public static String getDateBoxLabel() { return GeneralUtil.localizedOrKey(FORM_TYPES[2]); }

    public static String getPictureTypeLabel() { return GeneralUtil.localizedOrKey(FORM_TYPES[3]); }

    public static String getPopupTypeLabel() { return GeneralUtil.localizedOrKey(FORM_TYPES[4]); }

    public static String getCheckboxLabel() { return GeneralUtil.localizedOrKey(FORM_TYPES[5]); }

    public static String getCalcFieldLabel() { return GeneralUtil.localizedOrKey(FORM_TYPES[6]); }

    public static String getLinkLabel() { return GeneralUtil.localizedOrKey(FORM_TYPES[7]); }

    public static String getButtonLabel() { return GeneralUtil.localizedOrKey(FORM_TYPES[8]); }

    public static String getTableListLabel() { return GeneralUtil.localizedOrKey(FORM_TYPES[9]); }

    public static boolean isLabelType(String type) { return GeneralUtil.equalsNullSafe(type, getLabelLabel()); }

    public static boolean isTextboxType(String type) { return GeneralUtil.equalsNullSafe(type, getTextboxLabel()); }

    public static boolean isDateBoxType(String type) { return GeneralUtil.equalsNullSafe(type, getDateBoxLabel()); }

    public static boolean isPictureType(String type) { return GeneralUtil.equalsNullSafe(type, getPictureTypeLabel()); }

    public static boolean isPopupType(String type) { return GeneralUtil.equalsNullSafe(type, getPopupTypeLabel()); }

    public static boolean isCheckboxType(String type) { return GeneralUtil.equalsNullSafe(type, getCheckboxLabel()); }

    public static boolean isCalcFieldType(String type) { return GeneralUtil.equalsNullSafe(type, getCalcFieldLabel()); }

    public static boolean isLinkType(String type) { return GeneralUtil.equalsNullSafe(type, getLinkLabel()); }

    public static boolean isButtonType(String type) { return GeneralUtil.equalsNullSafe(type, getButtonLabel()); }

    public static boolean isTableListType(String type) { return GeneralUtil.equalsNullSafe(type, getTableListLabel()); }

    /** The raw type key written into a form file for a shown (localized) type. */
    public static String getFieldTypeLabel(String localizedType) {
        // Compares with each localized type in turn. An unknown text is returned unchanged, so a
        // raw key passes through as itself.
        for (String raw : FORM_TYPES) {
            if (GeneralUtil.equalsNullSafe(localizedType, GeneralUtil.localizedOrKey(raw))) {
                return raw;
            }
        }
        return localizedType;
    }

    // ---------------------------------------------------------------- input types

    public static int getIntTypeCode() { return InputType.TYPE_CLASS_TEXT; }

    /**
     * Plain text input, the same value that getIntTypeCode gives and that getInputCodeForColumn
     * falls back to.
     */
    public static int getTextTypeCode() { return getIntTypeCode(); }

    public static int getBooleanTypeCode() { return InputType.TYPE_CLASS_NUMBER; }

    public static int getIntegerTypeCode() { return getBooleanTypeCode(); }

    /**
     * Allows signed decimals, such as -3.5.
     */
    public static int getNumberTypeCode() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
    }

    public static int getIdTypeCode() { return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS; }

    public static int getNameTypeCode() { return getIdTypeCode(); }

    public static int getMultiLineTypeCode() { return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE; }

    /**
     * Returns the same value as getMultiLineTypeCode.
     */
    public static int getAlignFlags() { return getMultiLineTypeCode(); }

    public static int getEmailTypeCode() { return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS; }

    public static int getPasswordTypeCode() { return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD; }

    public static int getInputCodeForColumn(FieldDefinition column) {
        // A null column has a null type and falls through to plain text. The checks run in order,
        // so a type that counts as both integral and numeric gets integer input, without a decimal
        // point.
        String type = column == null ? null : column.getDataType();
        if (ExpressionEvaluator.isIntegralType(type)) {
            return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
        }
        if (ExpressionEvaluator.isNumericType(type)) {
            return getNumberTypeCode();
        }
        // Date columns get the date variation of the datetime class, while timestamps get the
        // plain datetime class.
        if (ExpressionEvaluator.isDateType(type)) {
            return InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE;
        }
        if (ExpressionEvaluator.isTimestampType(type)) {
            return InputType.TYPE_CLASS_DATETIME;
        }
        return getIntTypeCode();
    }

    // ---------------------------------------------------------------- form designer

    public static FormField getActiveForm() { return activeForm; }

    public static void setActiveForm(FormField form) { activeForm = form; }

    /**
     * The designer keeps the FormField as the view's tag. Any other tag, or a null view, gives
     * null.
     */
    public static FormField getFormOfView(View view) {
        Object tag = view == null ? null : view.getTag();
        return tag instanceof FormField ? (FormField) tag : null;
    }

    /** The x position of the field in mm, or def without a field or position. */
    public static double getNumberOrDefault(FormField form, double def) {
        return form == null ? def : GeneralUtil.toDoubleOr(form.getPosX(), def);
    }

    public static double getNumberOrZero(FormField form) { return getNumberOrDefault(form, 0); }

    /** The width of the field in mm, 0 without a field. */
    public static double getWidthFactor(BaseForm form) {
        return form instanceof FormField ? GeneralUtil.toDoubleOr(((FormField) form).getWidth(), 0) : 0;
    }

    public static TableDef getFormSettings(BaseForm form) {
        // Returns the value options parsed when the field was built, or null for a BaseForm that
        // is not a FormField.
        return form instanceof FormField ? ((FormField) form).getValueOptions() : null;
    }

    /** Row height and row-label width in mm. */
    public static double getDefaultDimension() { return 8; }

    /**
     * 8 mm converted to px at this screen's density.
     */
    public static int getDefaultRowHeightPx(Context c) { return mmToPx(c, getDefaultDimension()); }

    public static int getPriorityOfHorizontalAlignment(String alignName) {
        // Centre is checked before right; any other name, or null, gives left.
        if (GeneralUtil.isCenterValue(alignName)) {
            return Gravity.CENTER_HORIZONTAL;
        }
        return GeneralUtil.isRightValue(alignName) ? Gravity.RIGHT : Gravity.LEFT;
    }

    public static int getVerticalAlignCode(String localizedVAlign) {
        // The localized name is first mapped back to its raw name. Anything that is not top or
        // bottom, null included, centres vertically.
        String name = GeneralUtil.verticalAlignmentNameOf(localizedVAlign);
        if (GeneralUtil.equalsNullSafe(name, GeneralUtil.VALIGN_TOP)) {
            return Gravity.TOP;
        }
        return GeneralUtil.equalsNullSafe(name, GeneralUtil.VALIGN_BOTTOM) ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL;
    }

    /** The expression of a value that holds one (as calculated fields do), else null. */
    public static String getExpressionOf(String content) {
        return GeneralUtil.extractParam(content, "valueExpression");
    }

    public static ArrayList<FormAction> parseSteps(String text, String ownerId, String kind) {
        return FormAction.parseSteps(text, ownerId, kind);
    }

    public static double getFormVersion(String content) {
        // The number comes from the form text's version tag.
        return GeneralUtil.toDoubleFromText(GeneralUtil.extractParam(content, "version"));
    }

    public static boolean isOldVersion(double version) { return version < CURRENT_FORM_VERSION; }

    public static void checkVersionSupported(double version) throws Exception {
        // Only newer versions fail; older ones are let through so they can be converted.
        if (version > CURRENT_FORM_VERSION) {
            throw new Exception(GeneralUtil.formatLocalized("Form.versionX.is.not.supported", Double.toString(version)));
        }
    }

    /** Older form files hold the same tags; the caller converts their pixel units. */
    public static String upgradeFormVersion(Activity a, String db, String form, String content) throws Exception {
        return content;
    }

    // ---------------------------------------------------------------- screen metrics

    private static DisplayMetrics metrics(Context c) { return c.getResources().getDisplayMetrics(); }

    public static int getScreenWidthPx(Context c) { return metrics(c).widthPixels; }

    public static int getScreenWidth(Context c) { return getScreenWidthPx(c); }

    public static int getScreenHeight(Context c) { return metrics(c).heightPixels; }

    public static int getDensityDpi(Context c) { return metrics(c).densityDpi; }

    public static int mmToPx(Context c, double mm) {
        // applyDimension turns mm into px using the screen's xdpi, and rounding gives whole
        // pixels. For example, 25.4 mm at an xdpi of 160 is 160 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, (float) mm, metrics(c)));
    }

    /**
     * The inverse of mmToPx, without rounding; 160 px at an xdpi of 160 gives 25.4 mm. The
     * division is in floating point because xdpi is a float.
     */
    public static double pxToMm(Context c, int px) { return px / metrics(c).xdpi * 25.4; }

    /**
     * Pictures are shrunk into a box of 30 x 20 mm.
     */
    public static int getFingerImageWidth(Context c) { return mmToPx(c, 30); }

    public static int getFingerImageHeight(Context c) { return mmToPx(c, 20); }

    // ---------------------------------------------------------------- bitmaps and pictures

    private static BitmapFactory.Options boundsOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decoding only fills in outWidth and outHeight and allocates
        // no bitmap.
        options.inJustDecodeBounds = true;
        return options;
    }

    public static BitmapFactory.Options readBoundsFromFile(String path) {
        BitmapFactory.Options options = boundsOptions();
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /** The stream is reset afterwards when it supports marks, so it can be decoded again. */
    public static BitmapFactory.Options readBoundsFromStream(InputStream in) throws Exception {
        if (in == null) {
            return null;
        }
        BitmapFactory.Options options = boundsOptions();
        boolean marked = in.markSupported();
        if (marked) {
            // The mark limit is as large as possible, so the stream can be rewound however much
            // the decoder reads.
            in.mark(Integer.MAX_VALUE);
        }
        BitmapFactory.decodeStream(in, null, options);
        if (marked) {
            in.reset();
        }
        return options;
    }

    public static BitmapFactory.Options readBoundsFromBytes(byte[] bytes) {
        // Null or empty bytes give null rather than empty options.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        BitmapFactory.Options options = boundsOptions();
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        return options;
    }

    /** The power of two that shrinks a width x height image into the finger-image box. */
    public static int calcSampleSize(Context c, int width, int height) {
        int boxWidth = getFingerImageWidth(c), boxHeight = getFingerImageHeight(c);
        int sample = 1;
        // The sample doubles until both sides fit the box. For a 1000 x 600 image and a 189 x 126
        // px box, samples 1, 2 and 4 leave the width too large; at 8 the image is 125 x 75, which
        // fits, so the result is 8.
        while (width / sample > boxWidth || height / sample > boxHeight) {
            sample *= 2;
        }
        return sample;
    }

    public static BitmapFactory.Options sampleOptions(int sample) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // An inSampleSize of n keeps every n-th pixel in each direction, so 8 keeps 1/64 of the
        // pixels.
        options.inSampleSize = sample;
        return options;
    }

    public static Bitmap decodeScaledBitmap(String path, int sample) {
        return BitmapFactory.decodeFile(path, sampleOptions(sample));
    }

    public static Bitmap decodeStreamBitmap(InputStream in, BitmapFactory.Options options) {
        return BitmapFactory.decodeStream(in, null, options);
    }

    public static Bitmap decodeByteBitmap(byte[] bytes, BitmapFactory.Options options) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    public static ImageView makeScaledImageView(Context c, Bitmap bitmap) {
        ImageView view = new ImageView(c);
        // adjustViewBounds together with FIT_CENTER keeps the picture's aspect ratio inside the
        // view.
        view.setAdjustViewBounds(true);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImageBitmap(bitmap);
        return view;
    }

    private static String folder(String parent, String name) {
        // Missing folders are created on every call, so callers can write into the returned path
        // at once; folder(base, "Photos") gives base, a separator, then Photos.
        String path = parent + GeneralUtil.pathSeparator(parent) + name;
        new File(path).mkdirs();
        return path;
    }

    /** The camera's folder. */
    public static String getPictureFolder() { return folder(GeneralUtil.baseDataDir(), "Photos"); }

    public static String getPictureDirectory() {
        // Returns the folder last recorded by resetAndCheckAccess, or the photo folder when none
        // has been recorded.
        return pictureDirectory == null ? getPictureFolder() : pictureDirectory;
    }

    /** Remembers the folder a file was last picked in, where the next browse starts. */
    public static void resetAndCheckAccess(Context c, String dir) { pictureDirectory = dir; }

    // ---------------------------------------------------------------- connection and login

    public static Connection getConnection() { return connection; }

    public static String getSelectedDbName() { return selectedDbName; }

    public static String getLastSelectedDbName() { return lastSelectedDbName; }

    public static String getServerIp() { return serverIp; }

    public static void setServerIp(String ip) { serverIp = ip; }

    public static boolean hasServerIp() { return GeneralUtil.isNotBlank(serverIp); }

    public static String getServerIpEntry() { return IniSettings.get("RecordNoteServerIp"); }

    public static void saveServerIp(Context c, String ip) { saveSetting(c, "RecordNoteServerIp", ip); }

    public static String getLastServerIp() { return IniSettings.get("RecordNoteServerIpLast"); }

    public static void saveServerIpLast(Context c, String host) { saveSetting(c, "RecordNoteServerIpLast", host); }

    public static String getDbEntryUser() { return IniSettings.get("RecordNoteServerUser"); }

    public static void saveServerUser(Context c, String user) { saveSetting(c, "RecordNoteServerUser", user); }

    private static void saveSetting(Context c, String key, String value) {
        IniSettings ini = IniSettings.getInstance();
        // A null value is stored as an empty string. runHelper then writes the settings out and
        // shows an error on failure when c is given.
        ini.put(key, value == null ? "" : value);
        runHelper(c, ini);
    }

    /** The host typed in the login dialog, or null for the local environment. */
    public static String nonLocalServerOrNull(String typed) {
        String host = GeneralUtil.trimText(typed);
        // Blank text and the localized Local label, in any case, both mean local.
        if (GeneralUtil.isBlank(host) || GeneralUtil.equalsIgnoreCaseNullSafe(host, getLocalLabel())) {
            return null;
        }
        return host;
    }

    private static String credentialKey(String ip, String db) {
        // An ip of " host " and db Shop give "host/Shop"; a local connection gives "/Shop".
        return (GeneralUtil.isBlank(ip) ? "" : ip.trim()) + "/" + db;
    }

    public static void saveSessionCredentials(String ip, String db, String user, String pass) {
        // A later save for the same ip and database replaces the earlier pair.
        credentials.put(credentialKey(ip, db), new String[] {user, pass});
    }

    public static String getSavedUser(String ip, String db) {
        String[] saved = credentials.get(credentialKey(ip, db));
        return saved == null ? null : saved[0];
    }

    public static String getSavedPassword(String ip, String db) {
        String[] saved = credentials.get(credentialKey(ip, db));
        return saved == null ? null : saved[1];
    }

    public static void clearSavedPassword(String ip, String db) {
        String[] saved = credentials.get(credentialKey(ip, db));
        if (saved != null) {
            // Only the password is dropped, so getSavedUser still prefills the login dialog while
            // connectWithTaskFromMap will ask again.
            saved[1] = null;
        }
    }

    public static void resetLoginCache() { credentials.clear(); }

    private static void closeQuietly(Connection con) {
        try {
            if (con != null) {
                con.close();
            }
        } catch (Exception e) {
            // the connection is given up either way
        }
    }

    /** Forgets the current connection and database; credentials, user and session stay. */
    public static void clearDbState(Context c) {
        // The old connection is closed before the field is nulled, so it is released even if no
        // new connection follows. The metadata cache goes too, because its entries describe the
        // old database.
        closeQuietly(connection);
        connection = null;
        selectedDbName = null;
        metadataCache.clear();
    }

    public static void resetConnection(Context c) {
        clearDbState(c);
        lastSelectedDbName = null;
    }

    public static void resetAll(Activity a) {
        // Returns the app to its logged-out start: no connection, session, saved credentials,
        // user, authorities or active form. The paid state and stored settings stay as they are.
        resetConnection(a);
        resetSessionMap();
        resetLoginCache();
        currentUser = null;
        userAuthorities = null;
        activeForm = null;
    }

    public static boolean closeConnection(Context c, Connection con) {
        try {
            // A failure to close is shown to the user and gives false.
            con.close();
            return true;
        } catch (Exception e) {
            showSqlError(c, e, null);
            return false;
        }
    }

    /** jdbc:midavia:&lt;scheme&gt;:&lt;db&gt; locally, jdbc:midavia://host[:9933]/[&lt;scheme&gt;:]&lt;db&gt; on a server. */
    private static String buildUrl(String ip, String scheme, String db) {
        if (GeneralUtil.isBlank(ip)) {
            return DbConstants.URL_PREFIX + scheme + ":" + db;
        }
        // A host without a colon gets the default port, and one that has a port keeps it. The file
        // scheme is left out of a server URL, so host srv and db Shop give the prefix, the
        // slashes, srv, a colon and the port, then "/Shop".
        String host = ip.trim() + (ip.indexOf(':') < 0 ? ":" + DbConstants.DEFAULT_PORT : "");
        String target = DbConstants.FILE_SCHEME.equals(scheme) ? db : scheme + ":" + db;
        return DbConstants.URL_PREFIX + DbConstants.URL_SLASHES + host + "/" + target;
    }

    private static Connection open(String ip, String scheme, String db, String user, String pass) throws Exception {
        // Loading the driver class registers it with DriverManager before the URL is resolved.
        Class.forName(DbConstants.DRIVER_CLASS);
        Properties info = new Properties();
        // A null user or password leaves its property out rather than sending an empty one.
        if (user != null) {
            info.put("user", user);
        }
        if (pass != null) {
            info.put("password", pass);
        }
        return DriverManager.getConnection(buildUrl(ip, scheme, db), info);
    }

    private static void makeCurrent(Connection con, String db) {
        // The old connection is closed and the caches cleared before the new connection is
        // installed, so no metadata from the previous database survives.
        clearDbState(null);
        connection = con;
        selectedDbName = db;
        lastSelectedDbName = db;
    }

    public static boolean connectFileDbWithCreds(Activity a, String ip, String db, String user, String pass) {
        Connection con = connectToFileDb(a, ip, db, user, pass);
        if (con == null) {
            return false;
        }
        // On success the connection becomes current and the credentials are remembered for the
        // next login dialog; any error was already shown by connectToFileDb.
        makeCurrent(con, db);
        saveSessionCredentials(ip, db, user, pass);
        return true;
    }

    public static Connection connectToFileDb(Context c, String ip, String db, String user, String pass) {
        try {
            return open(ip, DbConstants.FILE_SCHEME, db, user, pass);
        } catch (Exception e) {
            // Errors are shown and give null, leaving the current connection as it was.
            showSqlError(c, e, null);
            return null;
        }
    }

    /**
     * The application login: after LOGIN_FAIL_LIMIT failures in a row every attempt is refused for
     * LOGIN_LOCK_MINUTES.
     */
    public static boolean connectWithLoginFailLimit(Activity a, String ip, String db, String user, String pass) {
        // now is taken before the attempt, so a lock runs from when the failing attempt began.
        // During a lock, no connection is tried and the count is not touched. After four failures,
        // a fifth brings the count to 5; it is reset to 0 and logins are refused until now +
        // 300000 ms, so after the lock it takes five more failures to lock again.
        long now = System.currentTimeMillis();
        if (now < loginLockedUntil) {
            InputDialogs.showDefaultMessage(a, GeneralUtil.formatLocalized(
                "Too.many.failed.logins.Try.again.in.X.minutes", Integer.toString(LOGIN_LOCK_MINUTES)));
            return false;
        }
        boolean ok = connectFileDbWithCreds(a, ip, db, user, pass);
        if (ok) {
            // Any success resets the run of failures.
            loginFailCount = 0;
        } else if (++loginFailCount >= LOGIN_FAIL_LIMIT) {
            loginFailCount = 0;
            loginLockedUntil = now + LOGIN_LOCK_MINUTES * 60000L;
        }
        return ok;
    }

    /** Creates db (admin, no password) and returns a connection to it that is not made current. */
    public static Connection connectAsAdmin(Activity a, String ip, String db) {
        try {
            return openNewDb(a, ip, db);
        } catch (Exception e) {
            showSqlError(a, e, null);
            return null;
        }
    }

    /** Creates db (admin, no password) and makes it current. */
    public static boolean connectDbAdmin(Activity a, String ip, String db) throws Exception {
        // Errors from opening propagate here. The admin password is remembered as null, so
        // connectWithTaskFromMap will still ask for it.
        makeCurrent(openNewDb(a, ip, db), db);
        saveSessionCredentials(ip, db, DbConstants.ADMIN_USER, null);
        return true;
    }

    /** Creates db (admin, no password), recorded as upgraded so that TableAdminActivity.upgradeDb leaves it alone. */
    private static Connection openNewDb(Context c, String ip, String db) throws Exception {
        // The database is created by opening it with the new-database command as its scheme. Its
        // upgrade version is then recorded and the settings are saved.
        Connection con = open(ip, DbConstants.NEW_DB_COMMAND, db, DbConstants.ADMIN_USER, null);
        IniSettings.set(db + "_DbUpgradeVersion", Double.toString(1.2));
        runHelper(c, IniSettings.getInstance());
        return con;
    }

    public static boolean createDatabase(Activity a, String ip, String db) throws Exception {
        return connectDbAdmin(a, ip, db);
    }

    /** Drops db with the given credentials. */
    public static boolean connectWithFileSource(Activity a, String ip, String db, String user, String pass) throws Exception {
        // The current database is forgotten first when it is the one being dropped, with names
        // compared ignoring case.
        if (GeneralUtil.equalsIgnoreCaseNullSafe(db, selectedDbName)) {
            clearDbState(a);
        }
        // The drop is done by opening a connection with the drop command as its scheme, and that
        // connection is closed at once. Open errors propagate to the caller.
        closeQuietly(open(ip, DbConstants.DROP_DB_COMMAND, db, user, pass));
        return true;
    }

    /**
     * Asks for the user and password of db; OK puts "serverIpConnect", "dbName", "user" and
     * "password" into state and runs task.
     */
    private static boolean askCredentials(Activity a, final HashMap<String, Object> state, final String ip,
            final String db, final Runnable task, final Runnable onCancel) {
        // The listener runs only when OK is pressed, so state is filled then and task sees the
        // values typed at that moment.
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                state.put("serverIpConnect", ip);
                state.put("dbName", db);
                state.put("user", InputDialogs.getEnteredUser());
                state.put("password", InputDialogs.getEnteredPassword());
                task.run();
            }
        };
        // Without onCancel, no cancel listener is passed to the dialog.
        DialogInterface.OnClickListener cancelListener = onCancel == null ? null : new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onCancel.run();
            }
        };
        // The saved user, if any, prefills the dialog; the password is never prefilled.
        String user = getSavedUser(ip, db);
        String title = appendServerIp(getDatabaseLabel() + ": " + toDisplayName(db));
        InputDialogs.showTitledConfirmDialog(a, title, null, user, okListener, cancelListener);
        // Always true, because the dialog's outcome arrives later through the listeners.
        return true;
    }

    public static boolean askDbCredentials(Activity a, HashMap<String, Object> state, String db, Runnable task, Runnable onCancel) {
        return askCredentials(a, state, serverIp, db, task, onCancel);
    }

    public static boolean connectWithTask(Activity a, HashMap<String, Object> state, String db, Runnable task, Runnable onCancel) {
        return askDbCredentials(a, state, db, task, onCancel);
    }

    /** Runs params' taskAfter at once with saved credentials, else after asking for them. */
    public static boolean connectWithTaskFromMap(Activity a, HashMap<String, Object> params) {
        String ip = (String) params.get("serverIpConnect");
        String db = (String) params.get("dbName");
        Runnable task = (Runnable) params.get("taskAfter");
        String user = getSavedUser(ip, db), pass = getSavedPassword(ip, db);
        // A saved user with a null password still leads to the dialog, as after clearSavedPassword
        // or for an admin database. An empty password string counts as saved.
        if (GeneralUtil.isBlank(user) || pass == null) {
            return askCredentials(a, params, ip, db, task, null);
        }
        params.put("user", user);
        params.put("password", pass);
        // With saved credentials the task runs synchronously, before this method returns.
        task.run();
        return true;
    }

    public static boolean connectFromSession(Activity a, HashMap<String, Object> map) {
        // Reads the four keys that askCredentials writes.
        return connectFileDbWithCreds(a, (String) map.get("serverIpConnect"), (String) map.get("dbName"),
            (String) map.get("user"), (String) map.get("password"));
    }

    public static boolean connectFromMapCredentials(Activity a, HashMap<String, Object> map) {
        return connectFromSession(a, map);
    }

    public static boolean loginFromMap(Activity a, HashMap<String, Object> map) {
        return connectFromSession(a, map);
    }

    public static String getServerUserName(Connection con) {
        try {
            return con.getMetaData().getUserName();
        } catch (Exception e) {
            return null;
        }
    }

    /** The current database has the old (fixed) format, which has no long types. */
    public static boolean isOldDbVersion() {
        // False whenever the connection is not this driver's own class, and also when there is no
        // connection.
        return connection instanceof SelimConnection && ((SelimConnection) connection).getConnInfo().isFixedType();
    }

    public static void changeUserPassword(Activity a, String user, String db, String newUserCode, String pass) {
        try {
            // For the same user only the password changes. For another user code, that user is
            // created and granted everything. Both run on the current connection.
            if (GeneralUtil.equalsIgnoreCaseNullSafe(user, newUserCode)) {
                countRowsDefault("ALTER USER " + newUserCode + " BY PASSWORD " + pass);
            } else {
                countRowsDefault("BUILD USER " + newUserCode + " BY PASSWORD " + pass);
                countRowsDefault("GRANT ALL TO " + newUserCode);
            }
            // The new user code and password replace the saved credentials for the current server
            // and db.
            saveSessionCredentials(serverIp, db, newUserCode, pass);
            InputDialogs.showDefaultDialog(a, GeneralUtil.localizedOrKey("Operation.is.successful"));
        } catch (Exception e) {
            showSqlError(a, e, null);
        }
    }

    /** Asks the server (host or host:port) for its database names. */
    public static ArrayList<String> listServerDatabases(String host) throws Exception {
        String name = host.trim();
        int port = DbConstants.DEFAULT_PORT;
        // For "host:9000" the name is host and the port 9000; a port that is not a number becomes
        // 0. A colon at index 0 is not split off.
        if (name.indexOf(':') > 0) {
            port = GeneralUtil.toIntOrZero(name.substring(name.indexOf(':') + 1));
            name = name.substring(0, name.indexOf(':'));
        }
        // The server's reply is taken as the list of database names.
        return (ArrayList<String>) GeneralUtil.sendRequest(name, port, CommonUtils.newRequest("server.listDatabases"));
    }

    public static ArrayList<String> listDbNamesSafe(Context c, String ip) {
        try {
            return listServerDatabases(ip);
        } catch (Exception e) {
            showSqlError(c, e, null);
            return null;
        }
    }

    /** The local databases, in the folder where the driver keeps them. */
    public static ArrayList<String> getDbNamesAll() {
        return GeneralUtil.listDatabaseNames(CommonUtils.appFolderPath());
    }

    public static ArrayList<String> getDbNames(Context c) {
        // With an ip set, the server's names are listed (null on error); otherwise the names in
        // the local folder.
        return hasServerIp() ? listDbNamesSafe(c, serverIp) : getDbNamesAll();
    }

    public static String[] getDbListForMenu(Context c, boolean addNew, byte mode) {
        ArrayList<String> names = getDbNames(c);
        // A failed listing gives a menu with nothing but the optional new-database entry. The
        // names are copied, so that entry is never added to the source list.
        ArrayList<String> list = names == null ? new ArrayList<String>() : new ArrayList<String>(names);
        if (addNew) {
            list.add(getNewCommandLabel());
        }
        return list.toArray(new String[0]);
    }

    public static boolean containsIgnoreCase(ArrayList<String> list, String text) {
        return GeneralUtil.indexOfIgnoreCase(list, text) >= 0;
    }

    /** Creates the application database with its tables and forms from the assets; null on failure. */
    public static String loadFormDefinition(Activity a, String ip, String db) {
        try {
            // connectDbAdmin creates the database and makes it current, so the template statements
            // below run against it.
            connectDbAdmin(a, ip, db);
            for (String table : APP_TABLES) {
                // A failing template statement aborts the whole creation, while a failing form
                // copy is only shown inside loadExtraForms.
                loadFormsFromAsset(a, db, table);
                loadExtraForms(a, db, table);
            }
            return db;
        } catch (Exception e) {
            showSqlError(a, e, null);
            return null;
        }
    }

    public static boolean hasFormAccessRecNote(Activity a, String ip) {
        return containsIgnoreCase(GeneralUtil.isBlank(ip) ? getDbNamesAll() : listDbNamesSafe(a, ip), APP_DB);
    }

    public static boolean checkDbAccess(Context c, String db) {
        // Needs an open connection and a selected database equal to db, ignoring case.
        boolean ready = connection != null && GeneralUtil.equalsIgnoreCaseNullSafe(selectedDbName, db);
        if (!ready) {
            InputDialogs.showDefaultMessage(c, GeneralUtil.formatLocalized("DatabaseX.is.not.connected", db));
        }
        return ready;
    }

    public static boolean isRecFormNoteAccessible(Context c) { return checkDbAccess(c, APP_DB); }

    // ---------------------------------------------------------------- session map

    public static void putSessionValue(String key, Object value) { sessionMap.put(key, value); }

    public static Object getSessionValue(String key) { return sessionMap.get(key); }

    public static String getSessionValueString(String key) { return GeneralUtil.asText(getSessionValue(key)); }

    public static void resetSessionMap() { sessionMap.clear(); }

    /** Drops the session entries and cached metadata of table b of database a. */
    public static void clearSessionPrefix(String a, String b) {
        // For a = Shop and b = Item, this removes session keys starting "Shop.Item." and cache
        // keys ending ":Shop.Item", such as "columns:Shop.Item". The trailing dot stops
        // "Shop.Items.x" from matching.
        String prefix = a + "." + b;
        sessionMap.keySet().removeIf(key -> key.startsWith(prefix + "."));
        metadataCache.keySet().removeIf(key -> key.endsWith(":" + prefix));
    }

    // ---------------------------------------------------------------- queries and updates

    private static Connection current() throws SQLException {
        // Every helper without a Connection argument comes through here, so a missing connection
        // becomes an SQLException with a localized text.
        if (connection == null) {
            throw new SQLException(GeneralUtil.localizedOrKey("No.database.connection"));
        }
        return connection;
    }

    /** A plain statement without params (DDL must be one), else a prepared one; maxRows 0 = no limit. */
    private static int update(Connection con, String sql, ArrayList params, int maxRows) throws Exception {
        // With null params, the SQL is handed over at execute time. With params, it is prepared
        // and each value is bound in order, starting at parameter 1.
        Statement st = params == null ? con.createStatement() : con.prepareStatement(sql);
        try {
            st.setMaxRows(maxRows);
            if (params == null) {
                // A negative update count is raised to 0.
                return Math.max(st.executeUpdate(sql), 0);
            }
            for (int i = 0; i < params.size(); i++) {
                ((PreparedStatement) st).setObject(i + 1, params.get(i));
            }
            return ((PreparedStatement) st).executeUpdate();
        } finally {
            // Reached even when execution fails, so the statement is always closed.
            st.close();
        }
    }

    public static int countRowsDefault(String sql) throws Exception { return update(current(), sql, null, 0); }

    public static int executeSql(String sql) throws Exception { return countRowsDefault(sql); }

    /**
     * -1 signals failure, which keeps it apart from 0 rows.
     */
    public static int countRowsOf(Context c, String sql) {
        try {
            return countRowsDefault(sql);
        } catch (Exception e) {
            showSqlError(c, e, sql);
            return -1;
        }
    }

    public static int executeUpdateWithParams(String sql, ArrayList params) throws Exception {
        return update(current(), sql, params, 0);
    }

    public static int executeUpdate(Connection con, String sql, ArrayList params, int maxRows) throws Exception {
        return update(con, sql, params, maxRows);
    }

    public static int executeUpdateLimit(Connection con, String sql, int maxRows) throws Exception {
        return update(con, sql, null, maxRows);
    }

    public static int executeUpdateOrZero(Connection con, String sql) throws Exception {
        return update(con, sql, null, 0);
    }

    public static int executeUpdateSafe(Activity a, Connection con, String sql) {
        try {
            return executeUpdateOrZero(con, sql);
        } catch (Exception e) {
            showSqlError(a, e, sql);
            return -1;
        }
    }

    private static ArrayList<FieldDefinition> readColumns(ResultSetMetaData md) throws SQLException {
        ArrayList<FieldDefinition> columns = new ArrayList<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            FieldDefinition column = new FieldDefinition();
            String type = md.getColumnTypeName(i);
            column.setName(md.getColumnName(i));
            column.setDataType(type);
            // Only string types get a length, taken from the column's precision; other types keep
            // null.
            column.setLength(ExpressionEvaluator.isStringType(type) ? Integer.valueOf(md.getPrecision(i)) : null);
            // A nullability of unknown counts as nullable; only columnNoNulls sets not-null.
            column.setNotNull(md.isNullable(i) == ResultSetMetaData.columnNoNulls);
            columns.add(column);
        }
        return columns;
    }

    /** The rows and columns of rs; binary values come as InputStreams. */
    private static DataTable readRows(ResultSet rs) throws SQLException {
        ArrayList<FieldDefinition> columns = readColumns(rs.getMetaData());
        ArrayList<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[columns.size()];
            for (int i = 0; i < row.length; i++) {
                // Binary columns are read as streams, which stay readable only while their
                // statement is open.
                row[i] = ExpressionEvaluator.isBinaryType(columns.get(i).getDataType()) ? rs.getBinaryStream(i + 1) : rs.getObject(i + 1);
            }
            rows.add(row);
        }
        return new DataTable(columns, rows);
    }

    /**
     * All rows (maxRows 0) or the first maxRows, with their columns. A statement with binary
     * columns stays open for their streams (the connection closes it later).
     */
    public static DataTable queryLimited(Connection con, String sql, int maxRows) throws Exception {
        Statement st = con.createStatement();
        // A maxRows of 0 means no row limit in JDBC.
        st.setMaxRows(maxRows);
        DataTable table = readRows(st.executeQuery(sql));
        // When any column is binary, the statement is returned open, because the streams in the
        // rows depend on it.
        for (FieldDefinition column : table.getColumns()) {
            if (ExpressionEvaluator.isBinaryType(column.getDataType())) {
                return table;
            }
        }
        st.close();
        return table;
    }

    public static DataTable queryAll(Connection con, String sql) throws Exception { return queryLimited(con, sql, 0); }

    public static DataTable queryWithErrorHandling(Activity a, Connection con, String sql, int maxRows) {
        try {
            return queryLimited(con, sql, maxRows);
        } catch (Exception e) {
            showSqlError(a, e, sql);
            // On error the table is built from the error's text, so callers still get a non-null
            // result.
            return new DataTable(GeneralUtil.describeException(e));
        }
    }

    public static DataTable queryRows(String sql, int maxRows) throws Exception { return queryLimited(current(), sql, maxRows); }

    public static DataTable queryAllRows(String sql) throws Exception { return queryRows(sql, 0); }

    public static DataTable queryDefault(String sql) throws Exception { return queryAllRows(sql); }

    public static DataTable queryDbRows(Activity a, String sql) {
        try {
            return queryAllRows(sql);
        } catch (Exception e) {
            showSqlError(a, e, sql);
            return null;
        }
    }

    public static Object queryFirstValueOrThrow(String sql, int maxRows) throws Exception {
        ArrayList<Object[]> rows = queryRows(sql, maxRows).getRows();
        // Returns the first column of the first row, or null when there are no rows.
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    /** One Object[] per row. */
    public static ArrayList<Object> queryColumnValues(Activity a, String sql, int maxRows) throws Exception {
        return new ArrayList<Object>(queryRows(sql, maxRows).getRows());
    }

    public static void showSqlError(Context c, Exception e, String sql) {
        // A null context means the error is neither shown nor logged.
        if (c == null) {
            return;
        }
        String text = GeneralUtil.describeException(e);
        if (sql != null) {
            // The failing SQL follows the error text after a blank line.
            text += GeneralUtil.newlines(2) + GeneralUtil.localizedOrKey("ExecutedSql") + ": " + sql;
        }
        InputDialogs.showNotice(c, text);
    }

    public static String buildSelectAll(String table) { return "Select * from " + table; }

    /** The SQL literal of a key value. */
    public static String sqlLiteralOf(Object value) {
        // Numbers go in as written, so 42 gives 42. Timestamp is tested before Date because it is
        // a subclass of Date; anything else is formatted as VARCHAR.
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return value.toString();
        }
        String type = value instanceof java.sql.Timestamp ? "TIMESTAMP" : value instanceof java.util.Date ? "DATE" : "VARCHAR";
        return ExpressionEvaluator.formatLiteral(GeneralUtil.valueText(value), type);
    }

    private static ArrayList<String> tableNames(Connection con) throws Exception {
        ArrayList<String> names = new ArrayList<>();
        // A null catalog and schema with the pattern "%" list every table the driver reports.
        ResultSet rs = con.getMetaData().getTables(null, null, "%", null);
        while (rs.next()) {
            names.add(rs.getString("TABLE_NAME"));
        }
        rs.close();
        return names;
    }

    public static ArrayList<String> getTableNames(Context c) {
        try {
            return tableNames(current());
        } catch (Exception e) {
            showSqlError(c, e, null);
            return null;
        }
    }

    /**
     * Returns the table names, the same list getTableNames gives.
     */
    public static ArrayList<String> getIndexNames(Context c) { return getTableNames(c); }

    public static ArrayList<String> listTableNames(Context c) { return getTableNames(c); }

    public static ArrayList<String> listTablesSafe(Activity a, String db, Connection con) {
        try {
            return tableNames(con);
        } catch (Exception e) {
            showSqlError(a, e, null);
            return null;
        }
    }

    public static ArrayList<FieldDefinition> listColumnsOf(String db, String table, Connection con) throws Exception {
        Statement st = con.createStatement();
        try {
            // Only the result set's metadata is used, so at most one row is requested from the
            // select on the table.
            st.setMaxRows(1);
            return readColumns(st.executeQuery(buildSelectAll(table)).getMetaData());
        } finally {
            st.close();
        }
    }

    public static ArrayList<FieldDefinition> listColumnsSafe(Activity a, String db, String table, Connection con) {
        try {
            return listColumnsOf(db, table, con);
        } catch (Exception e) {
            showSqlError(a, e, null);
            return null;
        }
    }

    public static ArrayList<FieldDefinition> getTableColumns(String table) throws Exception {
        return listColumnsOf(selectedDbName, table, current());
    }

    public static ArrayList<FieldDefinition> listTableColumns(String table) throws Exception { return getTableColumns(table); }

    public static ArrayList<FieldDefinition> getColumnMetadata(Context c, String table) {
        try {
            return getTableColumns(table);
        } catch (Exception e) {
            showSqlError(c, e, null);
            return null;
        }
    }

    public static ArrayList<FieldDefinition> getCachedColumns(Context c, String db, String table) {
        // Only successful lookups are cached, so a failure is tried again on the next call.
        String key = "columns:" + db + "." + table;
        ArrayList<FieldDefinition> columns = (ArrayList<FieldDefinition>) metadataCache.get(key);
        if (columns == null) {
            columns = getColumnMetadata(c, table);
            if (columns != null) {
                metadataCache.put(key, columns);
            }
        }
        return columns;
    }

    public static ArrayList<FieldDefinition> getCachedQueryColumns(String db, String table) {
        // Filled only by putQueryColumnMetadata, and null until then.
        return (ArrayList<FieldDefinition>) metadataCache.get("query:" + db + "." + table);
    }

    public static void putQueryColumnMetadata(String db, String table, ArrayList<FieldDefinition> columns) {
        metadataCache.put("query:" + db + "." + table, columns);
    }

    /** Labels the columns for the query dialog, with no filter yet. */
    public static void assignColumnDefaults(String table, ArrayList<FieldDefinition> columns) {
        for (FieldDefinition column : columns) {
            column.setLabel(resolveNameOrLabel(table, column.getName()));
            // The columns are changed in place, so the caller's list itself gets the labels.
            column.setAlias(null);
            column.setComment(null);
        }
    }

    /** Completes result-set columns with type, length and not-null from the table. */
    public static void fillColumnTypes(Context c, String table, ArrayList<FieldDefinition> columns) {
        ArrayList<FieldDefinition> definitions = getColumnMetadata(c, table);
        for (int i = 0; i < GeneralUtil.sizeOf(columns); i++) {
            // Columns are matched by name, ignoring case; a column with no same-named table column
            // keeps its values.
            FieldDefinition definition = findColumnByName(definitions, columns.get(i).getName());
            if (definition != null) {
                columns.get(i).setDataType(definition.getDataType());
                columns.get(i).setLength(definition.getLength());
                columns.get(i).setNotNull(definition.getNotNull());
            }
        }
    }

    /** One IndexInfo per index column, in index and column order. */
    public static ArrayList<IndexInfo> listIndexInfo(String db, String table, Connection con) throws Exception {
        ArrayList<IndexInfo> infos = new ArrayList<>();
        // unique=false asks for every index, not only unique ones, and approximate=false asks for
        // exact values.
        ResultSet rs = con.getMetaData().getIndexInfo(null, null, table, false, false);
        while (rs.next()) {
            IndexInfo info = new IndexInfo(rs.getString("INDEX_NAME"), rs.getString("COLUMN_NAME"),
                !rs.getBoolean("NON_UNIQUE"), null);
            // ORDINAL_POSITION is the column's place within its index, starting at 1.
            info.setOrder(rs.getInt("ORDINAL_POSITION"));
            infos.add(info);
        }
        rs.close();
        return infos;
    }

    /** The names of the unique indexes. */
    public static ArrayList<String> listUniqueColumnNames(ArrayList indexInfos) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < GeneralUtil.sizeOf(indexInfos); i++) {
            IndexInfo info = (IndexInfo) indexInfos.get(i);
            // The metadata has one row per column, but each unique index name is added once, in
            // the order first seen.
            if (info.isUnique() && !names.contains(info.getIndexName())) {
                names.add(info.getIndexName());
            }
        }
        return names;
    }

    private static String indexColumns(ArrayList indexInfos, String indexName) {
        String columns = null;
        for (int i = 0; i < GeneralUtil.sizeOf(indexInfos); i++) {
            IndexInfo info = (IndexInfo) indexInfos.get(i);
            if (GeneralUtil.equalsNullSafe(info.getIndexName(), indexName)) {
                // Rows (ix, A) and (ix, B) give "A,B".
                columns = GeneralUtil.joinNonBlank(columns, ",", info.getColName());
            }
        }
        return columns;
    }

    /** The text after "create " of the index. */
    public static String buildCreateIndexSql(ArrayList indexInfos, String table, String indexName) {
        boolean unique = listUniqueColumnNames(indexInfos).contains(indexName);
        // A unique index ix on Person over A and B gives "unique index ix on Person(A,B)".
        return (unique ? "unique " : "") + "index " + indexName + " on " + table + "(" + indexColumns(indexInfos, indexName) + ")";
    }

    /** One IndexInfo per index, its columns as a comma list in the expression. */
    public static ArrayList<IndexInfo> getTableIndexes(String table) throws Exception {
        ArrayList<IndexInfo> columns = listIndexInfo(selectedDbName, table, current());
        ArrayList<IndexInfo> indexes = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        for (IndexInfo column : columns) {
            // Only the first row of each index name makes an entry, carrying all of that index's
            // columns joined by commas.
            if (!names.contains(column.getIndexName())) {
                names.add(column.getIndexName());
                indexes.add(new IndexInfo(column.getIndexName(), column.getUnique(), indexColumns(columns, column.getIndexName())));
            }
        }
        return indexes;
    }

    /** The columns of the first unique index. */
    private static ArrayList<IndexInfo> firstUniqueIndex(ArrayList<IndexInfo> infos) {
        ArrayList<String> names = listUniqueColumnNames(infos);
        ArrayList<IndexInfo> columns = new ArrayList<>();
        for (IndexInfo info : infos) {
            // The first unique index is the first one met in metadata order; a table with no
            // unique index gives an empty list.
            if (!names.isEmpty() && GeneralUtil.equalsNullSafe(info.getIndexName(), names.get(0))) {
                columns.add(info);
            }
        }
        return columns;
    }

    public static short[] getIndexColumnPositions(String db, String table, Connection con, ArrayList<FieldDefinition> fields) {
        try {
            ArrayList<IndexInfo> columns = firstUniqueIndex(listIndexInfo(db, table, con));
            short[] positions = new short[columns.size()];
            for (int i = 0; i < positions.length; i++) {
                // Each position is taken from fields, ignoring case. A key column missing from
                // fields makes the whole result null, and so does any error.
                positions[i] = (short) indexOfColumn(fields, columns.get(i).getColName());
                if (positions[i] < 0) {
                    return null;
                }
            }
            return positions;
        } catch (Exception e) {
            return null;
        }
    }

    /** The unique-key columns of table in the current database; the same instances each call. */
    public static ArrayList<IndexInfo> listTableIndexesCached(String table) {
        // Keyed by the current database. A failure is not cached and gives null.
        String key = "indexes:" + selectedDbName + "." + table;
        ArrayList<IndexInfo> columns = (ArrayList<IndexInfo>) metadataCache.get(key);
        if (columns == null) {
            try {
                columns = firstUniqueIndex(listIndexInfo(selectedDbName, table, current()));
                metadataCache.put(key, columns);
            } catch (Exception e) {
                return null;
            }
        }
        return columns;
    }

    public static String buildColumnDefinitions(ArrayList<FieldDefinition> columns) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < GeneralUtil.sizeOf(columns); i++) {
            // Two columns give their definitions joined by a comma and a space.
            sb.append(i == 0 ? "" : ", ").append(columns.get(i).getDefinition());
        }
        return sb.toString();
    }

    /** The table's columns and indexes as plain text. */
    public static String describeTable(String table) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (FieldDefinition column : getTableColumns(table)) {
            sb.append(column.getDefinition()).append(GeneralUtil.LINE_SEPARATOR);
        }
        for (IndexInfo index : getTableIndexes(table)) {
            // The first index line follows a blank line after the columns; each further index
            // starts on a new line.
            sb.append(GeneralUtil.LINE_SEPARATOR).append(index.isUnique() ? "unique " : "").append("index ")
                .append(index.getIndexName()).append("(").append(index.getExpression()).append(")");
        }
        return sb.toString();
    }

    /** Points the form and report files of oldTable at newTable. */
    public static void renameTableColumns(String db, String oldTable, String newTable) throws Exception {
        // Every file in the db's folder is checked, reports included, since forms and reports
        // share that folder; an unreadable file throws and stops the loop.
        String dir = getFormsFolder(db);
        ArrayList files = FileUtil.listFileNames(dir, null);
        for (int i = 0; i < GeneralUtil.sizeOf(files); i++) {
            String path = dir + GeneralUtil.pathSeparator(dir) + files.get(i);
            String content = FileUtil.readFileText(path).toString();
            // A file whose tableName matches oldTable, ignoring case, has every copy of that exact
            // tableName tag replaced with newTable.
            if (GeneralUtil.equalsIgnoreCaseNullSafe(GeneralUtil.extractParam(content, "tableName"), oldTable)) {
                content = content.replace("<tableName>" + GeneralUtil.extractParam(content, "tableName") + "</tableName>",
                    "<tableName>" + newTable + "</tableName>");
                FileUtil.writeTextFile(path, content);
            }
        }
    }

    /** Forgets what was cached and kept in the session under the old table name. */
    public static void renameTableColumnsOther(String db, String oldTable, String newTable) {
        // Only session and cache entries are dropped; nothing is set up under newTable.
        clearSessionPrefix(db, oldTable);
    }

    /** The row cap of the record editor's query. */
    public static long getMaxRowCount(String db, String table) {
        // A positive devRowLimit in the build config wins; otherwise the fixed page limit applies,
        // whatever db and table are.
        return BuildConfig.devRowLimit > 0 ? BuildConfig.devRowLimit : DbConstants.PAGE_LIMIT;
    }

    public static int indexOfColumn(ArrayList<FieldDefinition> columns, String name) {
        for (int i = 0; i < GeneralUtil.sizeOf(columns); i++) {
            // Case is ignored, and the first match wins.
            if (GeneralUtil.equalsIgnoreCaseNullSafe(columns.get(i).getName(), name)) {
                return i;
            }
        }
        return -1;
    }

    public static FieldDefinition findColumnByName(ArrayList<FieldDefinition> columns, String name) {
        int i = indexOfColumn(columns, name);
        return i < 0 ? null : columns.get(i);
    }

    public static String findInvalidCharInName(String name) {
        // The offending character is quoted into the message; a name with no such character gives
        // null.
        Character ch = GeneralUtil.firstNonLetterChar(name);
        return ch == null ? null : GeneralUtil.formatLocalized("Invalid.characterX.in.name", GeneralUtil.quoteSingle(ch.toString()));
    }

    public static String buildInvalidDataMessage(String value, String labelKey) {
        // The value is valid when converting it to an ASCII name leaves it unchanged. labelKey
        // names the field in the message.
        if (GeneralUtil.equalsNullSafe(value, GeneralUtil.toAsciiName(value))) {
            return null;
        }
        return GeneralUtil.formatLocalized("X.data.is.invalid", GeneralUtil.localizedOrKey(labelKey));
    }

    // ---------------------------------------------------------------- forms, reports, exports, assets

    public static String getFormsFolder(String db) {
        // The path is Forms/<db> under the base data folder, created on demand; reports share it
        // and differ only by extension.
        return folder(folder(GeneralUtil.baseDataDir(), "Forms"), db);
    }

    public static String getReportsFolder(String db) { return getFormsFolder(db); }

    private static String fileIn(String db, String name, String ext) {
        String dir = getFormsFolder(db);
        // The extension is added only when missing, so "Main" and "Main.frm" give the same path.
        return dir + GeneralUtil.pathSeparator(dir) + name + (GeneralUtil.endsWithExtension(name, ext) ? "" : ext);
    }

    public static String getFormFilePath(String db, String name) { return fileIn(db, name, FORM_EXT); }

    public static String getFormPath(String db, String name) { return getFormFilePath(db, name); }

    public static String getFormPathFromDb(String db, String reportName) { return fileIn(db, reportName, REPORT_EXT); }

    /** The files of db with the extension whose tableName is table (any table when null). */
    private static ArrayList<String> filesOf(String db, String table, String ext) {
        ArrayList<String> names = new ArrayList<>();
        ArrayList files = FileUtil.listFileNames(getFormsFolder(db), ext);
        for (int i = 0; i < GeneralUtil.sizeOf(files); i++) {
            String name = (String) files.get(i);
            try {
                String content = FileUtil.readFileText(fileIn(db, name, ext)).toString();
                // Each file's text is read to compare its tableName tag, ignoring case; the names
                // are returned with their extension.
                if (table == null || GeneralUtil.equalsIgnoreCaseNullSafe(GeneralUtil.extractParam(content, "tableName"), table)) {
                    names.add(name);
                }
            } catch (Exception e) {
                // an unreadable file is left out
            }
        }
        return names;
    }

    public static ArrayList listFormFiles(String db, String table) { return filesOf(db, table, FORM_EXT); }

    public static ArrayList<String> getFormFileNames(HashMap<String, Object> cache, String db, String table) {
        // The first result for each db.table is kept in the caller's map, so new form files show
        // up only with a fresh map.
        String key = db + "." + table + ".formFileNames";
        ArrayList<String> names = (ArrayList<String>) cache.get(key);
        if (names == null) {
            names = filesOf(db, table, FORM_EXT);
            cache.put(key, names);
        }
        return names;
    }

    public static ArrayList<String> getCachedTableForms(HashMap<String, Object> cache, String db, String table) {
        return getFormFileNames(cache, db, table);
    }

    /** The form names of linkTable in the current database, without extension. */
    public static ArrayList<String> listFormNames(String currentTable, String linkTable) {
        ArrayList<String> names = new ArrayList<>();
        for (String file : filesOf(selectedDbName, linkTable, FORM_EXT)) {
            // Extensions are stripped, so "Main.frm" gives "Main".
            names.add(GeneralUtil.withoutExtension(file));
        }
        return names;
    }

    public static ArrayList<String> getFormNamesFor(String db) { return filesOf(db, null, FORM_EXT); }

    public static ArrayList<String> listDbItems(String db, String table) { return filesOf(db, table, REPORT_EXT); }

    private static String readIfExists(String path) throws Exception {
        // A missing file gives null rather than an error.
        return FileUtil.fileExists(path) ? FileUtil.readFileText(path).toString() : null;
    }

    public static String readFormText(Activity a, String db, String fileName) throws Exception {
        return readIfExists(getFormFilePath(db, fileName));
    }

    public static String readDbFileContent(String db, String fileName) throws Exception {
        return readIfExists(getFormPathFromDb(db, fileName));
    }

    /** Writes the form file unless its content names another database; the path, or null. */
    public static String saveFileIfMatch(String db, String formName, String content) throws Exception {
        String contentDb = GeneralUtil.extractParam(content, "dbName");
        // A file without a dbName tag is always written; one naming a different database, ignoring
        // case, is not.
        if (contentDb != null && !GeneralUtil.equalsIgnoreCaseNullSafe(contentDb, db)) {
            return null;
        }
        String path = getFormFilePath(db, formName);
        return FileUtil.writeTextFile(path, content) ? path : null;
    }

    public static String writeFormFile(String db, String reportName, String content) throws Exception {
        String path = getFormPathFromDb(db, reportName);
        return FileUtil.writeTextFile(path, content) ? path : null;
    }

    public static String getTempFormName(String table) { return table + "_FormTemp"; }

    /**
     * The path is relative to the assets root and does not depend on db.
     */
    public static String getTemplatePath(String db, String table) { return "tables/" + table + ".sql"; }

    private static ArrayList<String> readAssetLines(Context c, String asset) throws Exception {
        try {
            // A missing asset gives null; other read errors propagate.
            return FileUtil.readLines(FileUtil.newReader(c.getAssets().open(asset)));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /** The column script of the template's create table line; null without the asset. */
    public static String readBuildVersionFromAsset(Context c, String asset) throws Exception {
        ArrayList<String> lines = readAssetLines(c, asset);
        if (GeneralUtil.sizeOf(lines) == 0) {
            return null;
        }
        String create = lines.get(0);
        // Returns the text between the first "(" and the last ")", so "create table T(a int, b
        // int)" gives "a int, b int".
        return create.substring(create.indexOf('(') + 1, create.lastIndexOf(')'));
    }

    public static String upgradeFormVersionScript(ArrayList<FieldDefinition> columns) { return buildColumnDefinitions(columns); }

    /** Copies the example forms of table from the assets into db's forms folder; their count. */
    public static int loadExtraForms(Activity a, String db, String table) {
        int count = 0;
        try {
            String dir = "forms/" + table;
            // Every file under forms/<table> in the assets is copied, replacing forms of the same
            // name; the first error stops the rest and is shown.
            for (String name : a.getAssets().list(dir)) {
                // A file name without the form extension gets it added by getFormFilePath.
                if (FileUtil.copyToFile(a.getAssets().open(dir + "/" + name), getFormFilePath(db, name))) {
                    count++;
                }
            }
        } catch (Exception e) {
            showSqlError(a, e, null);
        }
        return count;
    }

    /** Builds table from its template on the current connection; the statements run. */
    public static int loadFormsFromAsset(Activity a, String db, String table) throws Exception {
        ArrayList<String> lines = readAssetLines(a, getTemplatePath(db, table));
        int count = 0;
        for (int i = 0; i < GeneralUtil.sizeOf(lines); i++) {
            // Blank lines are skipped and not counted. Every other line runs as one statement on
            // the current connection, and the first failure propagates.
            if (GeneralUtil.isNotBlank(lines.get(i))) {
                countRowsDefault(lines.get(i));
                count++;
            }
        }
        return count;
    }

    /** True when the form file already has the current format. */
    public static boolean hasFormInDb(Activity a, String db, String formFile) {
        try {
            // Any exception, for example while reading, gives false.
            return !isOldVersion(getFormVersion(readFormText(a, db, formFile)));
        } catch (Exception e) {
            return false;
        }
    }

    public static String getExportFolder() { return folder(GeneralUtil.baseDataDir(), "Export"); }

    public static String getExportFilePath(String name) {
        String dir = getExportFolder();
        return dir + GeneralUtil.pathSeparator(dir) + name;
    }

    /** Writes a String, byte[] or InputStream into the export folder; its path, or null. */
    public static String writeExportFile(String name, Object content) throws Exception {
        String path = getExportFilePath(name);
        boolean written;
        // Strings and byte arrays each have their own writer, and any other object is handed to
        // copyToFile.
        if (content instanceof String) {
            written = FileUtil.writeTextFile(path, (String) content);
        } else if (content instanceof byte[]) {
            written = FileUtil.writeBytesToFile((byte[]) content, path);
        } else {
            written = FileUtil.copyToFile(content, path);
        }
        return written ? path : null;
    }

    public static String getPublicDownloadDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
    }

    // ---------------------------------------------------------------- user authority

    /** Sets the current user (null = none) and keeps that user's active authority rows. */
    public static void loadUserAuthority(Activity a, String user) {
        currentUser = user;
        // Authorities are read through the current connection, which must be the application
        // database. A failed query leaves them null, so then only the admin user passes.
        userAuthorities = user == null ? null : queryUserAuthority(a, user);
    }

    public static String getCurrentUser() { return currentUser; }

    public static boolean isAdminUser(String user) {
        return GeneralUtil.equalsIgnoreCaseNullSafe(user, DbConstants.ADMIN_USER);
    }

    /** The active UserAuthority rows of user, from the current (application) database. */
    public static DataTable queryUserAuthority(Activity a, String user) {
        // The user code is bound as a parameter, and only rows with Status 1 count.
        String sql = "Select * from UserAuthority where UserCode = ? and Status = 1";
        try {
            PreparedStatement st = current().prepareStatement(sql);
            st.setString(1, user);
            DataTable rows = readRows(st.executeQuery());
            st.close();
            return rows;
        } catch (Exception e) {
            showSqlError(a, e, sql);
            return null;
        }
    }

    private static String cell(DataTable table, Object[] row, String column) {
        // Looks the column up by name, ignoring case, on every call.
        return GeneralUtil.asText(row[indexOfColumn(table.getColumns(), column)]);
    }

    /**
     * Whether the current user has an authority row of type whose value is item, "*", or
     * "prefix.*" covering item; with orBelow also a row for something under item ("item.x").
     */
    private static boolean hasRow(String type, String item, boolean orBelow) {
        if (userAuthorities == null) {
            return false;
        }
        for (Object[] row : userAuthorities.getRows()) {
            String value = cell(userAuthorities, row, "AuthorityValue");
            // Rows of another type, or with no value, are skipped, and a null item matches
            // nothing.
            if (!GeneralUtil.equalsNullSafe(cell(userAuthorities, row, "AuthorityType"), type) || value == null || item == null) {
                continue;
            }
            // The comparison ignores case. The value "shop.*" covers the item "Shop.Item" because
            // "shop.item" starts with "shop.". With orBelow, the value "Shop.Item.Main" grants the
            // item "Shop".
            String lower = value.toLowerCase(), itemLower = item.toLowerCase();
            if (value.equals("*") || lower.equals(itemLower)
                || (lower.endsWith(".*") && itemLower.startsWith(lower.substring(0, lower.length() - 1)))
                || (orBelow && lower.startsWith(itemLower + "."))) {
                return true;
            }
        }
        return false;
    }

    /** Menu and screen permission: an active row of type with value item or "*". */
    public static boolean hasAccessToTable(String type, String item) {
        // The admin user passes every check without any authority rows.
        return isAdminUser(currentUser) || hasRow(type, item, false);
    }

    public static boolean hasAccessToDb(String db) {
        // Through orBelow, a Table or Form row anywhere in db also opens the database.
        return isAdminUser(currentUser) || hasRow("Database", db, false) || hasRow("Table", db, true) || hasRow("Form", db, true);
    }

    public static boolean hasAccessToDbOrTable(String db, String table) {
        // A Form row for any form of the table also opens the table.
        return isAdminUser(currentUser) || hasRow("Database", db, false) || hasRow("Table", db + "." + table, false)
            || hasRow("Form", db + "." + table, true);
    }

    public static boolean hasAccessToForm(String db, String table, String form) {
        // Access to a form comes from its database, its table, or that exact form.
        return isAdminUser(currentUser) || hasRow("Database", db, false) || hasRow("Table", db + "." + table, false)
            || hasRow("Form", db + "." + table + "." + form, false);
    }

    /**
     * 1 when rows hold a row of user (whose database, with matchQualifier, is dbQualifier: a
     * "Database" value, or the part before the first dot of a "Table"/"Form" value), else 0.
     */
    public static int countMatchingEntriesFlag(String user, String dbQualifier, DataTable rows, boolean matchQualifier) {
        // Stops at the first match, so the result is 0 or 1 rather than a count; a null rows gives
        // 0.
        for (int i = 0; rows != null && i < GeneralUtil.sizeOf(rows.getRows()); i++) {
            Object[] row = rows.getRows().get(i);
            String type = cell(rows, row, "AuthorityType"), value = cell(rows, row, "AuthorityValue");
            // A Table row "Shop.Item" belongs to database Shop. Rows of other types have no
            // database and match only when matchQualifier is false.
            String db = GeneralUtil.equalsNullSafe(type, "Database") ? value
                : GeneralUtil.equalsNullSafe(type, "Table") || GeneralUtil.equalsNullSafe(type, "Form") ? GeneralUtil.textBefore(value, ".")
                : null;
            if (GeneralUtil.equalsNullSafe(cell(rows, row, "UserCode"), user) && (!matchQualifier || GeneralUtil.equalsNullSafe(db, dbQualifier))) {
                return 1;
            }
        }
        return 0;
    }

    public static int countMatchingEntries(String user, String dbQualifier, DataTable rows) {
        return countMatchingEntriesFlag(user, dbQualifier, rows, true);
    }

    /** Null for 4 to 20 letters or digits, else the rule. */
    public static String validatePassword(String pass) {
        int length = GeneralUtil.lengthOf(pass);
        // "abc" is too short and a 21-character password too long.
        if (length < 4 || length > 20 || GeneralUtil.firstNonLetterChar(pass) != null) {
            return getPasswordRuleLabel();
        }
        return null;
    }

    // ---------------------------------------------------------------- ads, paid state, install date

    /** Sets free mode from the flag saveRecordNotePaid wrote; anything but "yes" is unpaid. */
    public static void checkPaidAndUpdateAds() {
        boolean paid;
        try {
            // A missing or unreadable setting counts as unpaid.
            paid = GeneralUtil.isYesValue(IniSettings.get(PAID_KEY));
        } catch (Exception e) {
            paid = false;
        }
        // Ads and export limits are switched together.
        adsEnabled = !paid;
        exportLimitsEnabled = !paid;
    }

    public static void saveRecordNotePaid(Context c, String yesNo) { saveSetting(c, PAID_KEY, yesNo); }

    /**
     * Stands in for the ad service, which is not part of this program: while the app is unpaid
     * a plain banner takes the ad's place; a paid app shows nothing.
     */
    public static boolean loadAdsInto(Activity a, LinearLayout adLayout) {
        // The cached height is reset first, so it is 0 whenever no banner ends up shown.
        adHeightCache = 0;
        if (adLayout == null) {
            return false;
        }
        // Old views are removed first, so repeated calls never stack banners.
        adLayout.removeAllViews();
        if (!adsEnabled) {
            adLayout.setVisibility(View.GONE);
            return false;
        }
        TextView banner = new TextView(a);
        banner.setText(GeneralUtil.localizedOrKey("Advertisement"));
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(Color.LTGRAY);
        // 50 dp in px, which is 100 at a density of 2.0.
        adHeightCache = Math.round(50 * metrics(a).density);
        adLayout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, adHeightCache));
        adLayout.setVisibility(View.VISIBLE);
        return true;
    }

    public static void createAdView(Activity a) {
        loadAdsInto(a, (LinearLayout) a.findViewById(R.id.adLayout));
    }

    private static String installDate() { return IniSettings.get(INSTALL_DATE_KEY); }

    public static boolean isInstalledToday() {
        // An exact text comparison of the stored date with today's ISO date.
        return GeneralUtil.equalsNullSafe(installDate(), GeneralUtil.nowIsoDate());
    }

    public static boolean isInstalledWithin30Days() {
        try {
            // Day 30 still counts; a blank or unparsable date gives false.
            return GeneralUtil.isNotBlank(installDate()) && GeneralUtil.daysUntilNow(GeneralUtil.parseIsoDate(installDate())) <= 30;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getRecordNoteVersion() { return IniSettings.get("RecordNoteVersion"); }

    /** Saves the pending settings of ini. */
    public static boolean runHelper(Context c, IniSettings ini) {
        try {
            // refresh writes the pending values; a failure is shown when c is given and gives
            // false.
            ini.refresh();
            return true;
        } catch (Exception e) {
            showSqlError(c, e, null);
            return false;
        }
    }

    /** Free mode shows up to this many rows at once. */
    public static int getSize14(Context c) { return 14; }

    /** Free mode shows up to this many rows after the support dialog, more not at all. */
    public static int getSize140(Context c) { return 140; }

    public static boolean isCachedNetworkOn(Context c) {
        long now = System.currentTimeMillis();
        // The result is kept for 60000 ms, and the first call always checks. A missing
        // ConnectivityManager counts as offline.
        if (networkOn == null || now - networkCheckedAt > 60000L) {
            ConnectivityManager manager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            networkOn = info != null && info.isConnected();
            networkCheckedAt = now;
        }
        return networkOn;
    }

    // ---------------------------------------------------------------- export limits

    public static int getFreeExportRowLimit(Context c) { return getSize14(c); }

    public static int getSupportedExportRowLimit(Context c) { return getSize140(c); }

    public static String getSupportForAppMessage() { return GeneralUtil.localizedOrKey("advise.support.for.application"); }

    public static String getExportLimitMessage() {
        // getSize140 returns a fixed 140 whatever its context, so passing null still yields 140.
        return GeneralUtil.formatLocalized("Free.version.exports.at.mostX.rows", Integer.toString(getSupportedExportRowLimit(null)));
    }

    // ---------------------------------------------------------------- browser intents and URLs

    /** An ACTION_VIEW intent for the default browser, null without one. */
    public static Intent getBrowserIntent(Context c) {
        // Resolving a bare http address finds the default handler. When no default is chosen, the
        // system chooser from the "android" package answers, and that also gives null.
        ResolveInfo info = c.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")),
            PackageManager.MATCH_DEFAULT_ONLY);
        String pkg = info == null || info.activityInfo == null ? null : info.activityInfo.packageName;
        return pkg == null || pkg.equals("android") ? null : new Intent(Intent.ACTION_VIEW).setPackage(pkg);
    }

    private static Intent packageIntent(Context c, String pkg) {
        try {
            // getPackageInfo throws when the package is not installed, so a non-null intent means
            // it is there.
            c.getPackageManager().getPackageInfo(pkg, 0);
            return new Intent(Intent.ACTION_VIEW).setPackage(pkg);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static Intent getChromeIntent(Context c) { return packageIntent(c, "com.android.chrome"); }

    public static Intent getFirefoxIntent(Context c) { return packageIntent(c, "org.mozilla.firefox"); }

    public static Intent getYandexIntent(Context c) { return packageIntent(c, "com.yandex.browser"); }

    public static Intent getOperaIntent(Context c) { return packageIntent(c, "com.opera.browser"); }

    public static Intent getOperaMiniIntent(Context c) { return packageIntent(c, "com.opera.mini.native"); }

    public static Intent getUcBrowserIntent(Context c) { return packageIntent(c, "com.UCMobile.intl"); }

    public static boolean openUrl(Activity a, String url) {
        try {
            // When no app can open the URL, a toast is shown and false is returned instead of an
            // exception.
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (ActivityNotFoundException e) {
            InputDialogs.showToastLong(a, GeneralUtil.formatLocalized("No.application.found.to.openX", url));
            return false;
        }
    }

    public static boolean openChromeMarket(Activity a) {
        return openUrl(a, "https://play.google.com/store/apps/details?id=com.android.chrome");
    }

    public static boolean openDeveloperPage(Activity a) { return openUrl(a, GeneralUtil.siteUrl()); }

    /** The download address of the desktop database server. */
    public static String getStorageDownloadDir() { return GeneralUtil.siteUrl() + "/download"; }

    // ---------------------------------------------------------------- UI, threading, activities

    public static void setViewVisible(View view, boolean show) {
        if (view != null) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /** For fields that take no focus: a tap opens a dialog that edits the field. */
    public static View.OnClickListener createFocusListener(final Context c) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                // The tapped view is handed to the edit dialog as an EditText.
                InputDialogs.showEditTextDialog(c, (EditText) v);
            }
        };
    }

    /** Runs r on the main thread after ms milliseconds. */
    public static boolean postDelayed(Runnable r, long ms) {
        // Each call makes a new Handler on the main looper; the result is postDelayed's own
        // success flag.
        return new Handler(Looper.getMainLooper()).postDelayed(r, ms);
    }

    public static boolean postDelayed2(Runnable r, long ms) { return postDelayed(r, ms); }

    public static boolean runDelayed(Runnable r, long ms) { return postDelayed(r, ms); }

    /**
     * True on API level 14 and above.
     */
    public static boolean isSdkAtLeastIcs() { return Build.VERSION.SDK_INT >= 14; }

    private static Intent formIntent(Context c, Class<?> cls, int requestId, String db, String table, String form) {
        Intent intent = new Intent(c, cls);
        // The extras every form screen reads: requestId, dbName, tableName and formName.
        intent.putExtra("requestId", requestId);
        intent.putExtra("dbName", db);
        intent.putExtra("tableName", table);
        intent.putExtra("formName", form);
        return intent;
    }

    public static Intent newFormIntent(Activity a, Class<?> cls, int requestId, String db, String table, String form) {
        return formIntent(a, cls, requestId, db, table, form);
    }

    /** Starts the form runner on form of db.table. */
    public static boolean startQueryEditActivity(Activity a, int requestId, String db, String table, String form,
            String initWhere, String initAddExpressions, String initEditMode) {
        Intent intent = formIntent(a, RunFormActivity.class, requestId, db, table, form);
        intent.putExtra("initQueryWhereClause", initWhere);
        intent.putExtra("initExpressionsOnAdd", initAddExpressions);
        intent.putExtra("initEditMode", initEditMode);
        // requestId serves both as an intent extra and as the request code of the result.
        a.startActivityForResult(intent, requestId);
        return true;
    }

    /** Starts the row editor in mode (1301 add ... 1304 delete); cols travel in the session. */
    public static boolean startEditRowActivity(Activity a, int mode, String table, String keyHeader, String where,
            ArrayList<FieldDefinition> columns) {
        String columnsKey = table + "+ListTableColumnMetadata";
        // The column list goes into the session map and only its key travels in the intent; the
        // next call for the same table replaces it.
        putSessionValue(columnsKey, columns);
        Intent intent = new Intent(a, EditRowActivity.class);
        intent.putExtra("requestId", mode);
        intent.putExtra("tableName", table);
        intent.putExtra("recordOperationKeyHeader", keyHeader);
        intent.putExtra("whereCommentForSingleRecord", where);
        intent.putExtra("keyListTableColumnMetadata", columnsKey);
        a.startActivityForResult(intent, mode);
        return true;
    }

    public static boolean isValidEmail(String address) {
        // The address is trimmed before matching, and null gives false.
        return address != null && Patterns.EMAIL_ADDRESS.matcher(address.trim()).matches();
    }

    public static String extractBracketSuffix(String s) { return GeneralUtil.textAfterBracket(s); }
}
