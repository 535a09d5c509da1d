/*
 * Int resource ids grouped into nested final classes by kind: attr, color, drawable, id, integer,
 * layout, string, style, styleable and xml. Each is a static final int set from a literal, so it
 * is a compile-time constant and can appear in switch case labels and annotation arguments. Every
 * holder class has a private constructor and is used only through its static fields. The styleable
 * group links back to attr: each int array lists attr values, and its companion int constants are
 * positions in that array.
 */
package midavia.recordformnote;

/**
 * Code reaches every member statically, for example R2.id.btnOk or R2.layout.runform; the class
 * and its holders carry no state.
 */
public final class R2 {

  /**
   * The empty private constructor means nothing outside this class can create an R2; each nested
   * holder repeats the same pattern.
   */
  private R2() {}

  /**
   * Custom attribute ids. Three groups of these values are copied as literals into the styleable
   * arrays, so a change here has to be repeated there by hand.
   */
  public static final class attr {
    private attr() {}

    /**
     * adSize, adSizes and adUnitId are, in that order, the entries of styleable.AdsAttrs.
     */
    public static final int adSize = 0x7f010000;

    public static final int adSizes = 0x7f010001;

    public static final int adUnitId = 0x7f010002;

    /**
     * buttonSize, colorScheme and scopeUris form styleable.SignInButton; circleCrop,
     * imageAspectRatio and imageAspectRatioAdjust form styleable.LoadingImageView.
     */
    public static final int buttonSize = 0x7f010003;

    public static final int circleCrop = 0x7f010004;

    public static final int colorScheme = 0x7f010005;

    public static final int imageAspectRatio = 0x7f010006;

    public static final int imageAspectRatioAdjust = 0x7f010007;

    public static final int scopeUris = 0x7f010008;
  }

  /**
   * Color ids. The declaration order does not follow the values, so look them up by name, never by
   * position or arithmetic. Example: TRANSPARENT is declared first yet has a higher value than
   * BLACK, which is declared later.
   */
  public static final class color {
    private color() {}

    public static final int TRANSPARENT = 0x7f02000e;
    public static final int BLUE = 0x7f020001;
    public static final int CYAN = 0x7f020004;
    public static final int DKGRAY = 0x7f020005;
    public static final int GRAY = 0x7f020006;
    public static final int GREEN = 0x7f020007;
    public static final int LTGRAY = 0x7f020009;
    public static final int MAGENTA = 0x7f02000a;
    public static final int RED = 0x7f02000b;
    public static final int YELLOW = 0x7f02000f;
    public static final int BLACK = 0x7f020000;
    public static final int BLUEDARK = 0x7f020002;
    public static final int BLUELIGHT = 0x7f020003;
    public static final int GREENDARK = 0x7f020008;
    /**
     * The sign-in button text colors come as a dark set and a light set, each with a base entry
     * plus default, disabled, focused and pressed.
     */
    public static final int common_google_signin_btn_text_dark = 0x7f020010;
    public static final int common_google_signin_btn_text_dark_default = 0x7f020011;
    public static final int common_google_signin_btn_text_dark_disabled = 0x7f020012;
    public static final int common_google_signin_btn_text_dark_focused = 0x7f020013;
    public static final int common_google_signin_btn_text_dark_pressed = 0x7f020014;
    public static final int common_google_signin_btn_text_light = 0x7f020015;
    public static final int common_google_signin_btn_text_light_default = 0x7f020016;
    public static final int common_google_signin_btn_text_light_disabled = 0x7f020017;
    public static final int common_google_signin_btn_text_light_focused = 0x7f020018;
    public static final int common_google_signin_btn_text_light_pressed = 0x7f020019;
    public static final int TITLEBACK = 0x7f02000c;
    public static final int TITLEFRONT = 0x7f02000d;
  }

  /**
   * Drawable ids rise by one in declaration order from add48 to user. Names such as
   * common_google_signin_btn_text_dark also appear under color with a different value, and the
   * holder class decides which one is meant.
   */
  public static final class drawable {
    private drawable() {}

    public static final int add48 = 0x7f030000;

    public static final int common_full_open_on_phone = 0x7f030001;

    public static final int common_google_signin_btn_icon_dark = 0x7f030002;

    public static final int common_google_signin_btn_icon_dark_disabled = 0x7f030003;

    public static final int common_google_signin_btn_icon_dark_focused = 0x7f030004;

    public static final int common_google_signin_btn_icon_dark_normal = 0x7f030005;

    public static final int common_google_signin_btn_icon_dark_pressed = 0x7f030006;

    public static final int common_google_signin_btn_icon_light = 0x7f030007;

    public static final int common_google_signin_btn_icon_light_disabled = 0x7f030008;

    public static final int common_google_signin_btn_icon_light_focused = 0x7f030009;

    public static final int common_google_signin_btn_icon_light_normal = 0x7f03000a;

    public static final int common_google_signin_btn_icon_light_pressed = 0x7f03000b;

    public static final int common_google_signin_btn_text_dark = 0x7f03000c;

    public static final int common_google_signin_btn_text_dark_disabled = 0x7f03000d;

    public static final int common_google_signin_btn_text_dark_focused = 0x7f03000e;

    public static final int common_google_signin_btn_text_dark_normal = 0x7f03000f;

    public static final int common_google_signin_btn_text_dark_pressed = 0x7f030010;

    public static final int common_google_signin_btn_text_light = 0x7f030011;

    public static final int common_google_signin_btn_text_light_disabled = 0x7f030012;

    public static final int common_google_signin_btn_text_light_focused = 0x7f030013;

    public static final int common_google_signin_btn_text_light_normal = 0x7f030014;

    public static final int common_google_signin_btn_text_light_pressed = 0x7f030015;

    public static final int db48 = 0x7f030016;

    public static final int delete48 = 0x7f030017;

    public static final int export48 = 0x7f030018;

    public static final int form48 = 0x7f030019;

    public static final int form48b = 0x7f03001a;

    public static final int formmenu = 0x7f03001b;

    public static final int help48 = 0x7f03001c;

    public static final int ic_launcher = 0x7f03001d;

    public static final int load48 = 0x7f03001e;

    public static final int options48v = 0x7f03001f;

    public static final int pgdn48 = 0x7f030020;

    public static final int pgup48 = 0x7f030021;

    public static final int query48 = 0x7f030022;

    public static final int reports = 0x7f030023;

    public static final int run48 = 0x7f030024;

    public static final int save48 = 0x7f030025;

    public static final int settings = 0x7f030026;

    public static final int table48 = 0x7f030027;

    public static final int tablemenu = 0x7f030028;

    public static final int undo48 = 0x7f030029;

    public static final int user = 0x7f03002a;
  }

  /**
   * View ids rise by one in declaration order. They are plain ints, so findViewById with an id
   * from another layout still compiles and simply returns null at run time.
   */
  public static final class id {
    private id() {}

    public static final int adLayout = 0x7f040000;

    public static final int adjust_height = 0x7f040001;

    public static final int adjust_width = 0x7f040002;

    public static final int auto = 0x7f040003;

    /**
     * btnCancel and btnOk are distinct ids, so both buttons can live in one layout and be told
     * apart in a click handler.
     */
    public static final int btnCancel = 0x7f040004;

    public static final int btnOk = 0x7f040005;

    public static final int dark = 0x7f040006;

    public static final int editPasswordText = 0x7f040007;

    public static final int editServerIpText = 0x7f040008;

    public static final int editText = 0x7f040009;

    public static final int editTextMulti = 0x7f04000a;

    public static final int editUserText = 0x7f04000b;

    public static final int etInfo = 0x7f04000c;

    public static final int etMaxRow = 0x7f04000d;

    public static final int etTableName = 0x7f04000e;

    public static final int icon_only = 0x7f04000f;

    public static final int imgBtnAdd = 0x7f040010;

    public static final int imgBtnDataForm = 0x7f040011;

    public static final int imgBtnDataTable = 0x7f040012;

    public static final int imgBtnDelete = 0x7f040013;

    public static final int imgBtnExport = 0x7f040014;

    public static final int imgBtnHelp = 0x7f040015;

    public static final int imgBtnLoad = 0x7f040016;

    public static final int imgBtnNext = 0x7f040017;

    public static final int imgBtnOperations = 0x7f040018;

    public static final int imgBtnOptions = 0x7f040019;

    public static final int imgBtnPgDn = 0x7f04001a;

    public static final int imgBtnPgUp = 0x7f04001b;

    public static final int imgBtnPrevious = 0x7f04001c;

    public static final int imgBtnQuery = 0x7f04001d;

    public static final int imgBtnReport = 0x7f04001e;

    public static final int imgBtnReturn = 0x7f04001f;

    public static final int imgBtnRun = 0x7f040020;

    public static final int imgBtnSave = 0x7f040021;

    public static final int imgBtnServer = 0x7f040022;

    public static final int imgBtnSettings = 0x7f040023;

    public static final int imgBtnUserAuthority = 0x7f040024;

    public static final int layoutDialogText = 0x7f040025;

    public static final int layoutDialogTextMulti = 0x7f040026;

    public static final int light = 0x7f040027;

    public static final int linearLayoutEdit = 0x7f040028;

    public static final int linearLayoutEditRow = 0x7f040029;

    public static final int linearLayoutEditTable = 0x7f04002a;

    public static final int linearLayoutMain = 0x7f04002b;

    public static final int linearLayoutServer = 0x7f04002c;

    public static final int linearLayoutTable = 0x7f04002d;

    public static final int none = 0x7f04002e;

    public static final int spinnerDbName = 0x7f04002f;

    public static final int standard = 0x7f040030;

    public static final int tableLayoutBottom = 0x7f040031;

    public static final int tableLayoutEditTable = 0x7f040032;

    public static final int tableLayoutMain = 0x7f040033;

    public static final int tbLayoutColumns = 0x7f040034;

    public static final int tbLayoutIndexes = 0x7f040035;

    public static final int tvDataForm = 0x7f040036;

    public static final int tvDataTable = 0x7f040037;

    public static final int tvDbName = 0x7f040038;

    public static final int tvHeader = 0x7f040039;

    public static final int tvHeaderMulti = 0x7f04003a;

    public static final int tvMaxRow = 0x7f04003b;

    public static final int tvPassHeader = 0x7f04003c;

    public static final int tvPercent = 0x7f04003d;

    public static final int tvReport = 0x7f04003e;

    public static final int tvRow = 0x7f04003f;

    public static final int tvServer = 0x7f040040;

    public static final int tvServerIpHeader = 0x7f040041;

    public static final int tvSettings = 0x7f040042;

    public static final int tvTableName = 0x7f040043;

    public static final int tvTitle = 0x7f040044;

    public static final int tvUserAuthority = 0x7f040045;

    public static final int tvUserHeader = 0x7f040046;

    public static final int tvUserPassHeader = 0x7f040047;

    public static final int wide = 0x7f040048;
  }

  /**
   * The only integer resource id in this set.
   */
  public static final class integer {
    private integer() {}

    public static final int google_play_services_version = 0x7f050000;
  }

  /**
   * Layout ids, for setContentView or an inflater. Their values rise by one in name order, from
   * dbserver to viewtype.
   */
  public static final class layout {
    private layout() {}

    public static final int dbserver = 0x7f060000;

    public static final int dialogserveripuserpass = 0x7f060001;

    public static final int dialogtablequery = 0x7f060002;

    public static final int dialogtext = 0x7f060003;

    public static final int dialogtextmulti = 0x7f060004;

    public static final int dialoguserpass = 0x7f060005;

    public static final int editrow = 0x7f060006;

    public static final int edittable = 0x7f060007;

    public static final int forms = 0x7f060008;

    public static final int main_entrance = 0x7f060009;

    public static final int replistdesign = 0x7f06000a;

    public static final int runform = 0x7f06000b;

    public static final int tables = 0x7f06000c;

    public static final int tablestructure = 0x7f06000d;

    public static final int viewtype = 0x7f06000e;
  }

  /**
   * String ids become text only through getString or getText at run time; the constants themselves
   * hold no text. Values rise by one in declaration order from accept to title_activity_user_list.
   */
  public static final class string {
    private string() {}

    public static final int accept = 0x7f070000;

    public static final int app_name = 0x7f070001;

    public static final int common_google_play_services_enable_button = 0x7f070002;

    public static final int common_google_play_services_enable_text = 0x7f070003;

    public static final int common_google_play_services_enable_title = 0x7f070004;

    public static final int common_google_play_services_install_button = 0x7f070005;

    public static final int common_google_play_services_install_text = 0x7f070006;

    public static final int common_google_play_services_install_title = 0x7f070007;

    public static final int common_google_play_services_notification_ticker = 0x7f070008;

    public static final int common_google_play_services_unknown_issue = 0x7f070009;

    public static final int common_google_play_services_unsupported_text = 0x7f07000a;

    public static final int common_google_play_services_update_button = 0x7f07000b;

    public static final int common_google_play_services_update_text = 0x7f07000c;

    public static final int common_google_play_services_update_title = 0x7f07000d;

    public static final int common_google_play_services_updating_text = 0x7f07000e;

    public static final int common_google_play_services_wear_update_text = 0x7f07000f;

    public static final int common_open_on_phone = 0x7f070010;

    public static final int common_signin_button_text = 0x7f070011;

    public static final int common_signin_button_text_long = 0x7f070012;

    public static final int create_calendar_message = 0x7f070013;

    public static final int create_calendar_title = 0x7f070014;

    public static final int debug_menu_ad_information = 0x7f070015;

    public static final int debug_menu_creative_preview = 0x7f070016;

    public static final int debug_menu_title = 0x7f070017;

    public static final int debug_menu_troubleshooting = 0x7f070018;

    public static final int decline = 0x7f070019;

    public static final int default_web_client_id = 0x7f07001a;

    public static final int firebase_database_url = 0x7f07001b;

    public static final int gcm_defaultSenderId = 0x7f07001c;

    public static final int google_api_key = 0x7f07001d;

    public static final int google_app_id = 0x7f07001e;

    public static final int google_crash_reporting_api_key = 0x7f07001f;

    public static final int google_storage_bucket = 0x7f070020;

    public static final int project_id = 0x7f070021;

    public static final int store_picture_message = 0x7f070022;

    public static final int store_picture_title = 0x7f070023;

    public static final int title_activity_edit_row = 0x7f070024;

    public static final int title_activity_edit_table = 0x7f070025;

    public static final int title_activity_export = 0x7f070026;

    public static final int title_activity_form = 0x7f070027;

    public static final int title_activity_form_view_type = 0x7f070028;

    public static final int title_activity_report_list_design = 0x7f070029;

    public static final int title_activity_run_form = 0x7f07002a;

    public static final int title_activity_table_admin = 0x7f07002b;

    public static final int title_activity_table_structure = 0x7f07002c;

    public static final int title_activity_user_authority_list = 0x7f07002d;

    public static final int title_activity_user_authority_row = 0x7f07002e;

    public static final int title_activity_user_list = 0x7f07002f;
  }

  /**
   * Style ids, for places that expect a theme or style resource, such as setTheme or a view's
   * default style argument.
   */
  public static final class style {
    private style() {}

    public static final int AppTheme = 0x7f080000;

    public static final int Theme_IAPTheme = 0x7f080001;

    public static final int text = 0x7f080002;

    public static final int topPanel = 0x7f080003;

    public static final int yellowLight = 0x7f080004;
  }

  /**
   * Each int array lists attr values in ascending order for obtainStyledAttributes, and each
   * Array_attr constant is the index of that attribute in the returned TypedArray. Example:
   * AdsAttrs_adUnitId is 2, and AdsAttrs[2] equals attr.adUnitId.
   */
  public static final class styleable {
    private styleable() {}

    /**
     * These are copies of attr.adSize, attr.adSizes and attr.adUnitId as literals, so they do not
     * follow a change made in attr.
     */
    public static final int[] AdsAttrs = {
      0x7f010000, 0x7f010001, 0x7f010002
    };

    /**
     * Indexes 0 to 2 line up with the three array entries. Reordering the array without updating
     * these constants would read the wrong attribute from the TypedArray.
     */
    public static final int AdsAttrs_adSize = 0;

    public static final int AdsAttrs_adSizes = 1;

    public static final int AdsAttrs_adUnitId = 2;

    /**
     * circleCrop, imageAspectRatio and imageAspectRatioAdjust, in ascending value order.
     */
    public static final int[] LoadingImageView = {
      0x7f010004, 0x7f010006, 0x7f010007
    };

    /**
     * Example: LoadingImageView_imageAspectRatio is 1, so reading index 1 of the TypedArray gives
     * imageAspectRatio, whose attr value 0x7f010006 is LoadingImageView[1].
     */
    public static final int LoadingImageView_circleCrop = 0;

    public static final int LoadingImageView_imageAspectRatio = 1;

    public static final int LoadingImageView_imageAspectRatioAdjust = 2;

    /**
     * The values of buttonSize, colorScheme and scopeUris, sorted by value; here that also matches
     * their order in attr.
     */
    public static final int[] SignInButton = {
      0x7f010003, 0x7f010005, 0x7f010008
    };

    /**
     * SignInButton_scopeUris is 2, the last slot, so a TypedArray obtained with this array has
     * exactly three entries.
     */
    public static final int SignInButton_buttonSize = 0;

    public static final int SignInButton_colorScheme = 1;

    public static final int SignInButton_scopeUris = 2;
  }

  /**
   * Ids of XML resources; provider_paths is the only entry.
   */
  public static final class xml {
    private xml() {}

    public static final int provider_paths = 0x7f0a0000;
  }
}
