/*
 * Offers three static entry points that each build a short-lived BillingActions for an activity
 * and start a Google Play billing client with an action name. Purchase and query start at once,
 * while consume first shows a dialog and uses the text the user entered as the item name. All
 * three go through launchBillingAction, which decodes an embedded string with StringCodec and
 * passes it, the action and the item names to GooglePlayBilling.
 */
package app.db;

import android.content.DialogInterface;

import app.billing.GooglePlayBilling;
import midavia.recordformnote.BaseActivity;
import midavia.rfnutil.BuildConfig;
import midavia.rfnutil.GeneralUtil;
import midavia.rfnutil.InputDialogs;
import midavia.rfnutil.RfnLogger;
import midavia.rfnutil.StringCodec;

// Starts Google Play billing actions (purchase, consume, query) from an activity.
public class BillingActions {

    /**
     * Activity that owns the dialogs and the billing client; it is set once per instance.
     */
    private BaseActivity activity;

    /**
     * Private, so instances are made only by the static methods, one per requested action.
     */
    private BillingActions(BaseActivity activity) {
        this.activity = activity;
    }

    // Param action: purchase, consume or query.
    // Param items: in app item names, may be null.
    // Returns false if the billing client could not be started.
    private boolean launchBillingAction(String action, String[] items) {
        // Only dev builds log the requested action.
        if (BuildConfig.isDev) {
            RfnLogger.debug(this, "gpBillingStartProcess.action: " + action);
        }
        try {
            // Decoded on every call and handed to GooglePlayBilling as its last argument; a
            // decoding failure lands in the catch below like any other.
            String encoded = "7ArT4qrg4AbMFYjnGQjf5VrZ0OTLAABQ4AP34WP52OP16ArM4YJz4WP55APVCD/4IW1jBqrTHC/i7NB68qqmEUjBEqEUJ70ZIX+mBBBEJs1ZJPPkFt1SINrUECPj6pBFBDPR275gJtfp0QTXF7rNAX5r8PSa6ZOn2BLmGt/oEC4m6V4m1PLeCC5o7N+Z0DLj6CfLFBfS0WT7FC4XIC5TE6imCs1MA71BEC5C1DFC1WvBCOf4IC5rI6jz66jVzWPABsem4pFR4YbSGqj0EBAnHD0aBC15JNPN5DJZJOveIQJXCDEX2ATS5t1W8BfbCBf5JWT/JsbZ5srS7tFyANFVJYeaCqJZHCEh6Aqm2Bri471A0CP5FUvq6sjVJOF7CpLfFOiV7sFL2DBZIA55GsT60Wbp67L0CPPmG6vNEYrg7NJTHq+b6NBX5qmW4YBA5B+lIC51GCvUCPBD671/AW4XJqbsJXqZ4Br4E7PjzYXlJXPq0WWlHC0Z0rFgJBrOIWFnADJT5OP54AS=";
            String decoded = StringCodec.decode(encoded);

            new GooglePlayBilling(activity, action, items, decoded).startBillingClient();
        } catch (Exception ex) {
            // Any exception from decoding or starting the client is shown in a dialog titled gphib
            // instead of propagating, and the caller gets false.
            InputDialogs.showInfoDialog(activity, "gphib", GeneralUtil.describeException(ex));
            return false;
        }
        return true;
    }

    public static boolean consumeItem(BaseActivity activity) {
        InputDialogs.showSelectDialog(activity,"Consume Purchased Item?", "rfn_advanced_v2", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            String tableName = InputDialogs.getEnteredText(); // name of the item to consume
            // Runs only after the user confirms the dialog, and its result is not reported back to
            // anyone.
            new BillingActions(activity).launchBillingAction("consume", new String[] {tableName});
        }
        });

        // Returns true as soon as the dialog is shown, before the user chooses or the billing
        // client starts.
        return true;
    }

    /**
     * Purchase and query pass null items; the result tells whether the client was started without
     * an exception.
     */
    public static boolean purchaseItem(BaseActivity activity) {
        return new BillingActions(activity).launchBillingAction("purchase", null);
    }

    public static boolean queryPurchases(BaseActivity activity) {
        return new BillingActions(activity).launchBillingAction("query", null);
    }

}
