/*
 * Checks the merged manifest: the application class, the launcher activity, and a FileProvider
 * authority that maps files under both the shared external storage root and the app's own external
 * files folder.
 */
package midavia.recordformnote;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest starts the app from its launcher, and its FileProvider shares files under either storage root. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
  @Test
  public void manifestDeclaresAppLauncherAndFileProvider() throws Exception {
    // Clears the provider's cached roots so they are read again from this test's context.
    FreshInstall.reset();
    Context context = RuntimeEnvironment.getApplication();
    assertEquals(RecordNoteApp.class.getName(), context.getApplicationInfo().className);
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    assertEquals("midavia.recordformnote.RecordNoteActivity", launch.getComponent().getClassName());
    // getUriForFile throws IllegalArgumentException for a file under no configured root, so each
    // root must be declared.
    for (File root : new File[] {Environment.getExternalStorageDirectory(), context.getExternalFilesDir(null)}) {
      Uri uri = FileProvider.getUriForFile(context, "midavia.recordformnote.provider", new File(root, "x/a.txt"));
      assertEquals("midavia.recordformnote.provider", uri.getAuthority());
    }
  }
}
