/*
 * Runs the billing paths from the launcher screens and checks after each one that the app is still
 * unpaid. The paths are a purchase started from the Settings support entry, the service menu's
 * purchase query and consume, and a purchase that the billing client reports but whose signature
 * fails to verify. Each test launches as admin, works through the dialogs, reads the latest toast
 * or the dialog texts, and ends with assertUnpaid. Owned purchases are set on BillingClient before
 * launch and reset after every test.
 */
package midavia.recordformnote;

import static midavia.recordformnote.TablesScreens.dialogTexts;
import static midavia.recordformnote.TablesScreens.idle;
import static midavia.recordformnote.TablesScreens.launch;
import static midavia.recordformnote.TablesScreens.pick;
import static midavia.recordformnote.TablesScreens.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.LinearLayout;
import app.db.RecordNoteUtil;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import java.lang.reflect.Method;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
    // Called with no purchases, so a purchase set by one test does not carry over into later tests
    // run in the same process.
    BillingClient.setOwnedPurchasesForTest();
  }

  /** Starts the launcher as the host does; the user grants its permissions; admin is logged in. */
  private static RecordNoteActivity launchAsAdmin() {
    RecordNoteActivity activity = launch();
    assertEquals("admin", RecordNoteUtil.getCurrentUser());
    return activity;
  }

  /** Settings -> "Support for the application" -> the upgrade dialog's "Upgrade now". */
  private static void purchaseFromSupportMenu(RecordNoteActivity activity) {
    activity.findViewById(R.id.imgBtnSettings).performClick();
    pick("Support for the application");
    assertTrue(dialogTexts(), dialogTexts().contains("Upgrade to use the application without limits."));
    press(DialogInterface.BUTTON_POSITIVE);
  }

  /** The service menu's entry (App. Commands: 1 query, 2 consume), as its list's click runs it. */
  private static void serviceMenu(RecordNoteActivity activity, int index) throws Exception {
    // The click handler is looked up by its declared name and made accessible, so invoke can reach
    // it even if it is not public.
    Method click = RecordNoteActivity.class.getDeclaredMethod("onServerMenuClick", int.class);
    click.setAccessible(true);
    click.invoke(activity, index);
    // Idling after the call lets the dialogs posted by the handler appear before the caller reads
    // dialogTexts.
    idle();
  }

  /** Unpaid: ads placeholder shown, limits on, and the flag stays so after any delayed step. */
  private static void assertUnpaid(RecordNoteActivity activity) {
    // Waiting first gives any delayed billing callback time to run, and the flags are then
    // recomputed, so a late switch to paid would fail the assertions below.
    TablesScreens.wait(3);
    RecordNoteUtil.checkPaidAndUpdateAds();
    assertTrue(RecordNoteUtil.adsEnabled && RecordNoteUtil.exportLimitsEnabled);
    assertTrue(((LinearLayout) activity.findViewById(R.id.adLayout)).getChildCount() > 0);
  }

  @Test
  public void thePurchaseFromTheSupportMenuEndsWithoutAPurchase() {
    RecordNoteActivity activity = launchAsAdmin();
    purchaseFromSupportMenu(activity);
    // The purchase flow ends with a user-cancel result, which is reported in this toast.
    assertEquals("GPBilling USER_CANCELED.", ShadowToast.getTextOfLatestToast());
    assertUnpaid(activity);
  }

  @Test
  public void theQueryFindsNoPurchases() throws Exception {
    RecordNoteActivity activity = launchAsAdmin();
    serviceMenu(activity, 1);
    assertTrue(dialogTexts(), dialogTexts().contains("> countPurchase: 0"));
    assertUnpaid(activity);
  }

  @Test
  public void theConsumeFindsNothingToConsume() throws Exception {
    RecordNoteActivity activity = launchAsAdmin();
    serviceMenu(activity, 2);
    // The confirm dialog names the product id before anything is consumed; after OK, the result
    // dialog repeats the id and reports that no matching purchase was found.
    assertTrue(dialogTexts(), dialogTexts().contains("Consume Purchased Item?\nrfn_advanced_v2\n"));
    press(DialogInterface.BUTTON_POSITIVE);
    assertTrue(dialogTexts(), dialogTexts().contains("skuId: rfn_advanced_v2"));
    assertTrue(dialogTexts(), dialogTexts().contains("> purchaseConsumeFOUND: false"));
    assertUnpaid(activity);
  }

  @Test
  public void aReportedPurchaseWhoseSignatureDoesNotVerifyLeavesTheAppUnpaid() throws Exception {
    // The JSON claims a purchased, acknowledged item with the app's product id, but its signature
    // does not verify, so the app must stay unpaid.
    BillingClient.setOwnedPurchasesForTest(new Purchase(
        "{\"productId\":\"rfn_advanced_v2\",\"purchaseToken\":\"token-1\",\"purchaseState\":1,\"acknowledged\":true}",
        "c2lnbmVkIGJ5IG5vYm9keQ=="));
    RecordNoteActivity activity = launchAsAdmin();
    purchaseFromSupportMenu(activity);
    assertEquals("Invalid signature on purchase:rfn_advanced_v2. Check to make sure your public key is correct.",
        ShadowToast.getTextOfLatestToast());
    assertUnpaid(activity);

    // The query still lists the purchase, marks its signature invalid, and prints no
    // acknowledgement line for it.
    serviceMenu(activity, 1);
    assertTrue(dialogTexts(), dialogTexts().contains("purchaseSignatureValid:false"));
    assertFalse(dialogTexts(), dialogTexts().contains("purchaseAcknowledged"));
    assertUnpaid(activity);
  }
}
