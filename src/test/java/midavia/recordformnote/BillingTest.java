package midavia.recordformnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.db.RecordNoteUtil;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Purchase, query and consume from the screens, through the billing stand-in: the app stays unpaid. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

  /** A new user who has paid nothing. */
  @Before
  public void newUser() throws Exception {
    FreshInstall.reset();
  }

  @After
  public void restore() {
    BillingClient.setOwnedPurchasesForTest();
  }

  private static void idle(long ms) {
    ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
  }

  /** Starts the launcher as the host does; the user grants its permissions; admin is logged in. */
  private static RecordNoteActivity launch() {
    Application app = RuntimeEnvironment.getApplication();
    Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    RecordNoteActivity activity = (RecordNoteActivity) Robolectric.buildActivity(RecordNoteActivity.class, main).setup().get();
    idle(3000);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    if (request != null) {
      shadowOf(app).grantPermissions(request.requestedPermissions);
      activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
          new int[request.requestedPermissions.length]);
    }
    idle(1500);
    assertEquals("admin", RecordNoteUtil.getCurrentUser());
    return activity;
  }

  private static String texts(View view) {
    if (view instanceof TextView) {
      return ((TextView) view).getText() + "\n";
    }
    String all = "";
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      all += texts(((ViewGroup) view).getChildAt(i));
    }
    return all;
  }

  private static String dialogTexts() {
    return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
  }

  private static void press(int button) {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    idle(0);
  }

  /** Settings -> "Support for the application" -> the upgrade dialog's "Upgrade now". */
  private static void purchaseFromSupportMenu(RecordNoteActivity activity) {
    activity.findViewById(R.id.imgBtnSettings).performClick();
    idle(0);
    View rows = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    View support = null;
    for (int i = 0; rows.findViewWithTag(i) != null; i++) {
      support = texts(rows.findViewWithTag(i)).startsWith("Support for the application") ? rows.findViewWithTag(i) : support;
    }
    support.performClick();
    idle(0);
    assertTrue(dialogTexts(), dialogTexts().contains("Upgrade to use the application without limits."));
    press(DialogInterface.BUTTON_POSITIVE);
  }

  /** The service menu's entry (App. Commands: 1 query, 2 consume), as its list's click runs it. */
  private static void serviceMenu(RecordNoteActivity activity, int index) throws Exception {
    Method click = RecordNoteActivity.class.getDeclaredMethod("onServerMenuClick", int.class);
    click.setAccessible(true);
    click.invoke(activity, index);
    idle(0);
  }

  /** Unpaid: ads placeholder shown, limits on, and the flag stays so after any delayed step. */
  private static void assertUnpaid(RecordNoteActivity activity) {
    idle(3000);
    RecordNoteUtil.checkPaidAndUpdateAds();
    assertTrue(RecordNoteUtil.adsEnabled && RecordNoteUtil.exportLimitsEnabled);
    assertTrue(((LinearLayout) activity.findViewById(R.id.adLayout)).getChildCount() > 0);
  }

  @Test
  public void thePurchaseFromTheSupportMenuEndsWithoutAPurchase() {
    RecordNoteActivity activity = launch();
    purchaseFromSupportMenu(activity);
    assertEquals("GPBilling USER_CANCELED.", ShadowToast.getTextOfLatestToast());
    assertUnpaid(activity);
  }

  @Test
  public void theConsumeFindsNothingToConsume() throws Exception {
    RecordNoteActivity activity = launch();
    serviceMenu(activity, 2);
    assertTrue(dialogTexts(), dialogTexts().contains("Consume Purchased Item?\nrfn_advanced_v2\n"));
    press(DialogInterface.BUTTON_POSITIVE);
    assertTrue(dialogTexts(), dialogTexts().contains("skuId: rfn_advanced_v2"));
    assertTrue(dialogTexts(), dialogTexts().contains("> purchaseConsumeFOUND: false"));
    assertUnpaid(activity);
  }

  @Test
  public void aReportedPurchaseWhoseSignatureDoesNotVerifyLeavesTheAppUnpaid() throws Exception {
    BillingClient.setOwnedPurchasesForTest(new Purchase(
        "{\"productId\":\"rfn_advanced_v2\",\"purchaseToken\":\"token-1\",\"purchaseState\":1,\"acknowledged\":true}",
        "c2lnbmVkIGJ5IG5vYm9keQ=="));
    RecordNoteActivity activity = launch();
    purchaseFromSupportMenu(activity);
    assertEquals("Invalid signature on purchase:rfn_advanced_v2. Check to make sure your public key is correct.",
        ShadowToast.getTextOfLatestToast());
    assertUnpaid(activity);

    serviceMenu(activity, 1);
    assertTrue(dialogTexts(), dialogTexts().contains("purchaseSignatureValid:false"));
    assertFalse(dialogTexts(), dialogTexts().contains("purchaseAcknowledged"));
    assertUnpaid(activity);
  }
}
