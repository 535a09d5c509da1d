package midavia.recordformnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import app.db.RecordNoteUtil;
import java.util.ArrayList;
import java.util.Arrays;
import midavia.rfnutil.GeneralUtil;
import midavia.rfnutil.IniSettings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The dialog chains of issue 17: sector tables, password change, synchronising with the server. */
@RunWith(RobolectricTestRunner.class)
public class SyncScreensTest extends TablesScreens {

  private static void okList() {
    ((View) find(dialog().getWindow().getDecorView(), GeneralUtil.localizedOrKey("OK"))).performClick();
    idle();
  }

  @Test
  public void sectorTablesAreBuiltWithTheirSampleFormsInANewDatabase() throws Exception {
    TableAdminActivity screen = start(TableAdminActivity.class, 1001);
    screen.findViewById(R.id.imgBtnOptions).performClick();
    pick(GeneralUtil.localizedOrKey("SectorDataTables"));
    pick("Trade");
    assertTrue(choices().containsAll(Arrays.asList("Customer", "Product")));
    okList();
    pick(RecordNoteUtil.getNewCommandLabel());
    answer(R.id.editText, "Depot");
    assertEquals("Depot", RecordNoteUtil.getSelectedDbName());
    assertEquals(Arrays.asList("Customer", "Product"), RecordNoteUtil.getTableNames(screen));
    assertEquals("CustomerKey", RecordNoteUtil.getTableIndexes("Customer").get(0).getIndexName());
    assertTrue(message(), message().contains("Copied forms: 2"));
    assertTrue(GeneralUtil.isYesValue(IniSettings.get("RFN_SectorDbTabes")));

    RecordNoteUtil.countRowsDefault("insert into Product values('P1', 'Pen', 1.5, 10)");
    RecordNoteUtil.startQueryEditActivity(screen, 1213, "Depot", "Product", "Product", null, null, null);
    Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
    RunFormActivity run = Robolectric.buildActivity(RunFormActivity.class, intent).setup().get();
    String shown = "";
    for (TextView view : texts(run.findViewById(R.id.linearLayoutEdit), new ArrayList<TextView>())) {
      shown += view.getText() + ";";
    }
    assertEquals("Product;Code:;P1;Name:;Pen;Price:;1.5;Stock:;10;", shown);
  }

  /** Types user and password into the latest user/password dialog and presses OK. */
  private static void userPass(String user, String password) {
    ((EditText) alert().findViewById(R.id.editUserText)).setText(user);
    ((EditText) alert().findViewById(R.id.editPasswordText)).setText(password);
    ok();
  }

  @Test
  public void theDatabasePasswordIsChangedAfterItIsEnteredTwiceAndConfirmed() throws Exception {
    TableAdminActivity screen = start(TableAdminActivity.class, 1001);
    View tree = screen.findViewById(R.id.linearLayoutTable);
    ((View) find(tree, "Shop").getParent()).performClick();
    login();
    ((ViewGroup) find(tree, "Shop").getParent()).getChildAt(0).performClick();
    pick(GeneralUtil.localizedOrKey("AlterDbPassword"));
    login();
    userPass("admin", "Secret");
    userPass("admin", "Other");
    assertEquals(GeneralUtil.substringBetweenKeys("X.data.must.be.same", "Password"), message());

    ((ViewGroup) find(tree, "Shop").getParent()).getChildAt(0).performClick();
    pick(GeneralUtil.localizedOrKey("AlterDbPassword"));
    login();
    userPass("admin", "Secret");
    userPass("admin", "Secret");
    ok();
    assertEquals(GeneralUtil.localizedOrKey("Operation.is.successful"), message());
    assertNull(RecordNoteUtil.connectToFileDb(screen, null, "Shop", "admin", ""));
    RecordNoteUtil.connectToFileDb(screen, null, "Shop", "admin", "Secret").close();
  }
}
