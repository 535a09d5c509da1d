package midavia.rfnutil;

public class BuildConfig {

    public static final double VERSION = 1.2;

    private static final int PROD_INDEX = 0;
    private static final int DEV_INDEX = 2;
    private static final int MAX_INDEX = DEV_INDEX;
    public static final boolean FEATURE_ENABLED = true;

    private static final int BUILD_YEAR = 2022;
    private static final String BUILD_DATE = GeneralUtil.dateString(8, 1, BUILD_YEAR);
    private static final String[] ENV_NAMES = { "PROD", "TEST", "DEV" };
    private static int envIndex = PROD_INDEX;
    public static String currentEnv;
    public static boolean isProd;
    public static boolean isDev;
    public static String versionInfo;
    public static int devRowLimit;

    public static final String PREFERENCE_KEY = "rfn_advanced_v2";

    protected static final String LOG_TAG = "RFN";

    private static final int INIT_ENV_INDEX = PROD_INDEX;

    public static void setEnvironment(int index) {
        envIndex = index;
        currentEnv = ENV_NAMES[index];
        isProd = (index == PROD_INDEX);
        isDev = (envIndex == DEV_INDEX);
        versionInfo = (BuildConfig.VERSION +
                ", " + BuildConfig.BUILD_DATE +
                (BuildConfig.isProd ? "" : ", !" + BuildConfig.currentEnv + "_d1")
           );
        devRowLimit = (isDev ? 300 : 0);
    }

    static {
        setEnvironment(INIT_ENV_INDEX);
    }

}
