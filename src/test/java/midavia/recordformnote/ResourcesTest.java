package midavia.recordformnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The layouts hold the views the code looks up, of the classes it casts to; the manifest starts the app. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
  private static final int T = R.id.tvTitle, RET = R.id.imgBtnReturn, HELP = R.id.imgBtnHelp, AD = R.id.adLayout;

  // {layout, view class, ids of that class, view class, ids, ...}
  private static final Object[][] LAYOUTS = {
    {R.layout.main_entrance, TextView.class, new int[] {T, R.id.tvServer, R.id.tvDataForm, R.id.tvDataTable,
        R.id.tvReport, R.id.tvUserAuthority, R.id.tvSettings},
      ImageButton.class, new int[] {R.id.imgBtnServer, R.id.imgBtnDataForm, R.id.imgBtnDataTable,
        R.id.imgBtnReport, R.id.imgBtnUserAuthority, R.id.imgBtnSettings},
      LinearLayout.class, new int[] {R.id.linearLayoutServer, AD}},
    {R.layout.tables, TextView.class, new int[] {T}, ImageButton.class, new int[] {RET, HELP, R.id.imgBtnOptions},
      LinearLayout.class, new int[] {R.id.linearLayoutTable, AD}},
    {R.layout.edittable, TextView.class, new int[] {T}, TableLayout.class, new int[] {R.id.tableLayoutEditTable},
      ImageButton.class, new int[] {RET, HELP, R.id.imgBtnAdd, R.id.imgBtnQuery, R.id.imgBtnExport,
        R.id.imgBtnPgDn, R.id.imgBtnPgUp}, LinearLayout.class, new int[] {AD}},
    {R.layout.editrow, TextView.class, new int[] {T}, LinearLayout.class, new int[] {R.id.linearLayoutMain},
      ImageButton.class, new int[] {RET, HELP, R.id.imgBtnSave}},
    {R.layout.forms, TextView.class, new int[] {T}, LinearLayout.class, new int[] {R.id.linearLayoutMain, AD},
      ImageButton.class, new int[] {RET, HELP, R.id.imgBtnOperations, R.id.imgBtnLoad, R.id.imgBtnSave}},
    {R.layout.viewtype, TextView.class, new int[] {T}, TableLayout.class, new int[] {R.id.tableLayoutMain},
      Button.class, new int[] {R.id.btnOk, R.id.btnCancel}},
    {R.layout.replistdesign, TextView.class, new int[] {T}, TableLayout.class,
      new int[] {R.id.tableLayoutMain, R.id.tableLayoutBottom}, ImageButton.class,
      new int[] {RET, HELP, R.id.imgBtnLoad, R.id.imgBtnSave, R.id.imgBtnRun}, LinearLayout.class, new int[] {AD}},
    {R.layout.tablestructure, TextView.class, new int[] {T, R.id.tvDbName, R.id.tvTableName},
      TableLayout.class, new int[] {R.id.tbLayoutColumns, R.id.tbLayoutIndexes},
      ImageButton.class, new int[] {RET, HELP, R.id.imgBtnSave}, Spinner.class, new int[] {R.id.spinnerDbName},
      EditText.class, new int[] {R.id.etTableName}},
    {R.layout.dialogtext, TextView.class, new int[] {R.id.tvHeader}, EditText.class, new int[] {R.id.editText}},
    {R.layout.dialogtextmulti, TextView.class, new int[] {R.id.tvHeaderMulti},
      EditText.class, new int[] {R.id.editTextMulti}},
    {R.layout.dialoguserpass, TextView.class, new int[] {R.id.tvUserPassHeader, R.id.tvUserHeader, R.id.tvPassHeader},
      EditText.class, new int[] {R.id.editUserText, R.id.editPasswordText}},
    {R.layout.dialogserveripuserpass, TextView.class, new int[] {R.id.tvUserPassHeader, R.id.tvServerIpHeader,
        R.id.tvUserHeader, R.id.tvPassHeader},
      EditText.class, new int[] {R.id.editServerIpText, R.id.editUserText, R.id.editPasswordText}},
  };

  @Test
  public void layoutsInflateWithTheViewsTheCodeCasts() {
    LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
    for (Object[] layout : LAYOUTS) {
      View root = inflater.inflate((Integer) layout[0], null);
      for (int i = 1; i < layout.length; i += 2) {
        for (int id : (int[]) layout[i + 1]) {
          View view = root.findViewById(id);
          String where = RuntimeEnvironment.getApplication().getResources().getResourceName(id);
          assertTrue(where, ((Class<?>) layout[i]).isInstance(view));
        }
      }
    }
  }

  @Test
  public void manifestDeclaresAppLauncherAndFileProvider() throws Exception {
    FreshInstall.reset();
    Context context = RuntimeEnvironment.getApplication();
    assertEquals(RecordNoteApp.class.getName(), context.getApplicationInfo().className);
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    assertEquals("midavia.recordformnote.RecordNoteActivity", launch.getComponent().getClassName());
    for (File root : new File[] {Environment.getExternalStorageDirectory(), context.getExternalFilesDir(null)}) {
      Uri uri = FileProvider.getUriForFile(context, "midavia.recordformnote.provider", new File(root, "x/a.txt"));
      assertEquals("midavia.recordformnote.provider", uri.getAuthority());
    }
  }
}
