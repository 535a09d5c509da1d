/*
 * Puts the app's process-wide static state back to that of a fresh install, so each Robolectric
 * test starts alike: reset() points the storage root at the test's external files folder, clears
 * the cached paths and settings through reflection, empties the FileProvider root cache and turns
 * the unpaid features back on.
 */
package midavia.recordformnote;

import android.support.v4.content.FileProvider;
import app.db.RecordNoteUtil;
import java.lang.reflect.Field;
import java.util.Map;
import midavia.common.CommonUtils;
import midavia.rfnutil.GeneralUtil;
import midavia.rfnutil.IniSettings;
import org.robolectric.RuntimeEnvironment;

/**
 * The state of a new install, for every Robolectric test to start from (call reset() first in its @Before): the
 * storage root is the test's own empty external files folder, as the launcher sets it from API 30 on; nobody is
 * logged in and the app is unpaid. Robolectric keeps static fields from one test class to the next, so what the app
 * keeps for its process is forgotten here: the storage folders that GeneralUtil and CommonUtils cache, the settings
 * read from the old folder (and any put but not yet saved), the FileProvider's roots, and RecordNoteUtil's state,
 * with its login lock, which outlives a logout on purpose while Robolectric's clock starts again with each test.
 */
public final class FreshInstall {

  private FreshInstall() {
  }

  public static void reset() throws Exception {
    // Set before the caches are cleared, so the next path lookup derives from this folder.
    System.setProperty("appStorageRootDir", RuntimeEnvironment.getApplication().getExternalFilesDir(null).getPath());
    forget(GeneralUtil.class, null, "STORAGE_ROOT_CACHE", "DATA_DIR_CACHE", "CONF_FILE_CACHE");
    forget(CommonUtils.class, null, "baseDir", "appFolderPath", "iniFilePath");
    forget(IniSettings.class, null, "instance");
    // Field.set unwraps the boxed 0 into each primitive counter, so no login lock left by an
    // earlier test survives.
    forget(RecordNoteUtil.class, 0, "loginFailCount", "loginLockedUntil");
    ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
    RecordNoteUtil.resetAll(null);
    RecordNoteUtil.adsEnabled = true;
    RecordNoteUtil.exportLimitsEnabled = true;
  }

  private static Field field(Class<?> type, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  /**
   * An unknown name throws NoSuchFieldException, so a renamed field fails setup instead of leaving
   * old state behind.
   */
  private static void forget(Class<?> type, Object value, String... names) throws Exception {
    for (String name : names) {
      field(type, name).set(null, value);
    }
  }
}
