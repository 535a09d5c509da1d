/*
 * Runs one Google Play Billing session for a single in-app product. The constructor's mode string
 * decides whether the session launches a purchase, reports the purchases the client holds, or
 * consumes one of them. The caller constructs the object and then calls startBillingClient, which
 * builds a client in a static field shared by every instance and starts connecting.
 * onBillingSetupFinished then dispatches by mode. Purchase results arrive in onPurchasesUpdated
 * and pass through processPurchases, signature checking and acknowledgement, ending in a delayed
 * task that saves the paid flag as "yes" on the UI thread; a successful consume saves it back to
 * "no".
 */
package app.billing;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Arrays;
import java.util.List;

import app.db.RecordNoteUtil;
import midavia.recordformnote.BaseActivity;
import midavia.rfnutil.BuildConfig;
import midavia.rfnutil.InputDialogs;

import static midavia.rfnutil.GeneralUtil.LINE_SEPARATOR;
import static midavia.rfnutil.GeneralUtil.equalsNullSafe;
import static midavia.rfnutil.GeneralUtil.notEqualsNullSafe;
import static midavia.rfnutil.GeneralUtil.localizedOrKey;
import static midavia.rfnutil.InputDialogs.showDefaultDialog;
import static midavia.rfnutil.RfnLogger.debug;
import static midavia.rfnutil.RfnLogger.describeObject;
import static midavia.rfnutil.RfnLogger.error;
import static midavia.rfnutil.RfnLogger.logMessageTo;
import static midavia.rfnutil.RfnLogger.warn;

public class GooglePlayBilling implements 
						PurchasesUpdatedListener,
						BillingClientStateListener,
						SkuDetailsResponseListener {

	/**
	 * Only the first element is read, and only in consume mode, where it names the SKU to consume.
	 */
	private String[] skus;
	/**
	 * A null mode is handled like "purchase"; any value not listed does nothing once setup
	 * finishes.
	 */
	private String mode; // "purchase", "query" or "consume"
	private BaseActivity host;
	/**
	 * Passed to SignatureVerifier for every purchase in the PURCHASED state before it is
	 * acknowledged or treated as paid.
	 */
	private String publicKey;
	/**
	 * Fixed to one SKU, so the skusList argument never changes which product details are queried
	 * or bought.
	 */
	private final List<String> productSkuList;
	
    /**
     * Only stores its arguments and closes the previous shared client; no connection exists until
     * startBillingClient is called.
     */
    public GooglePlayBilling(BaseActivity activity, String flagExecMode, String[] skusList, String base64PublicKey) {
    
    	if (BuildConfig.isDev) {debug(this, "newGPBillingInApp by base64PublicKey");}

        host = activity;
        mode = flagExecMode;
        skus = skusList;

        publicKey = base64PublicKey;
        // Arrays.asList returns a fixed-size list; it is only handed to SkuDetailsParams and never
        // modified here.
        productSkuList = Arrays.asList("rfn_advanced_v2");

        // Because billingClient is static, creating a second instance ends the connection of any
        // earlier one, and its pending callbacks lose their client.
        endBillingConnection(); // closes a previously shared client
        
    }

    /**
     * Called when an asynchronous consume operation completes.
     *
     * @param result BillingResult of the consume operation.
     * @param skuId skuId that was consumed.
     */
    private void handleConsumeResponse(BillingResult result, String skuId){
        // A null result is reported as -11 and "?" so the message can still be built; -11 never
        // equals OK, so nothing is reset in that case.
        int responseCode = (result != null) ? result.getResponseCode() : -11;
        String debugMessage = (result != null) ? result.getDebugMessage() : "?";
        boolean consumeOK = (responseCode==BillingResponseCode.OK);
        String s = "onConsumeResponse(skuId: " + skuId + ")."
                + "responseCode: " + responseCode + LINE_SEPARATOR  + ", "
                + "debugMessage: " + debugMessage + LINE_SEPARATOR +", "
                + "consumeOK:" + consumeOK;
        if (BuildConfig.isDev) {logMessageTo(this, host, s);}

        // A successful consume returns the stored paid flag to "no", refreshes ads and calls
        // host.canGoBack, so the product can be bought again.
        if (consumeOK) {
            RecordNoteUtil.saveRecordNotePaid(host, "no"); // reset to default
            RecordNoteUtil.checkPaidAndUpdateAds();
            host.canGoBack();
        }

        // The dialog appears whether or not the consume succeeded, so failures are visible too.
        showDefaultDialog(host, s);

    }
    
    /**
     * Receives purchasedBefore unchanged from acknowledgePurchase; only an OK response leads to
     * the paid flag, and any other code stops here with at most a dev log.
     */
    private void handleAcknowledgeResponse(BillingResult result, boolean purchasedBefore){
        int responseCode = (result != null) ? result.getResponseCode() : -11;
		String debugMessage = (result != null) ? result.getDebugMessage() : "?";
        if (BuildConfig.isDev) {debug(this, "onAcknowledgePurchaseResponse"
						+ "." + "responseCode: " + responseCode + ", "
						+ "debugMessage: " + debugMessage + LINE_SEPARATOR
						+ "purchasedBefore:" + purchasedBefore);}

        if (responseCode == BillingResponseCode.OK) {
        	scheduleSuccessfulPayment(purchasedBefore);
        }
 
    }
     
    /**
     * Reads the client's cached INAPP purchases synchronously, picks the one whose SKU equals
     * skuId, and starts an asynchronous consume; the outcome reaches handleConsumeResponse. It
     * must run after setup succeeds, because billingClient is dereferenced immediately.
     */
    private void consumePurchasedItem(final String skuId){

        String s0 = "consumePurchasedItem."
						+ "skuId: " + skuId + ", "
						+ "billingClientReady:" + billingClient.isReady();
		StringBuilder sb = new StringBuilder(); sb.append(s0);
		
        // The finally block shows the accumulated trace in a dialog on every exit, including the
        // early return when no purchase matches.
        try {

            if (BuildConfig.isDev) {logMessageTo(this, host, s0);}

            Purchase purchaseResult =null;

            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
    		List<Purchase> lPurchase = (purchasesResult == null) ? null : purchasesResult.getPurchasesList();
            int countPurchase = (lPurchase == null) ? 0 : lPurchase.size();
            sb.append(LINE_SEPARATOR + "> countPurchase: " + countPurchase);
            for (int i = 0; i < countPurchase; i++){
                Purchase p = lPurchase.get(i); 
    		    int purchaseState = p.getPurchaseState();
                String skuPurchased = p.getSku();
                sb.append(LINE_SEPARATOR + "-> skuPurchased(" +i  + "): " + skuPurchased
                		+ ", purchaseState:" + purchaseState);
                // Later matches overwrite earlier ones, so if several purchases share the SKU, the
                // last in the list is consumed.
                if (equalsNullSafe(skuPurchased, skuId)){
                    purchaseResult = p;
                }
            }
            
            boolean purchaseConsumeFOUND = (purchaseResult != null);
            sb.append(LINE_SEPARATOR + "> purchaseConsumeFOUND: " + purchaseConsumeFOUND);
            
            // Returning here still runs the finally block, so the user sees countPurchase and
            // purchaseConsumeFOUND: false.
            if (purchaseResult == null){ // nothing to consume
                return;
            }

            //Consume the Purchased Item
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseResult.getPurchaseToken())
                            .build();

            // The library callback supplies only the token, so the listener captures skuId to pass
            // it on to handleConsumeResponse.
            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String outToken) {
                    handleConsumeResponse(billingResult, skuId);
                }
            };


            sb.append(LINE_SEPARATOR + "> billingClient.consumeAsync");
            billingClient.consumeAsync(consumeParams, listener);
        } finally {
        	s0 = sb.toString();
            if (BuildConfig.isDev) {debug(GooglePlayBilling.this, s0);}

        	// This dialog appears as soon as the consume is started; handleConsumeResponse later
        	// shows a second one with the result.
        	showDefaultDialog(host, s0);
        }
    }
    
    /**
     * Acknowledges asynchronously; the listener carries purchasedBefore through to
     * handleAcknowledgeResponse, which picks the success message.
     */
    private void acknowledgePurchase(String purchaseToken, final boolean purchasedBefore){
        
        if (BuildConfig.isDev) {
        	debug(this, "acknowledgePurchase by purchaseToken, "
        			+ "purchasedBefore:" + purchasedBefore);
        }

        AcknowledgePurchaseParams acknowledgePurchaseParams =
        		AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
			@Override
			public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                handleAcknowledgeResponse(billingResult, purchasedBefore);
			}
		};

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
        
    }
    
    /**
     * Handles each purchase whose SKU is "rfn_advanced_v2" and skips all others. PURCHASED with a
     * valid signature leads to the paid flag, directly if already acknowledged, otherwise after
     * acknowledgement. An invalid signature is logged and toasted without granting anything.
     * PENDING and other states only show a toast. A null or empty list returns at once.
     */
    private void processPurchases(List<Purchase> lPurchase, boolean purchasedBefore){
        final int countPurchase = (lPurchase == null) ? 0 : lPurchase.size();
        if (BuildConfig.isDev) {logMessageTo(this, host, "processPurchaseList"
        		+ "." + "countPurchase: " + countPurchase
        		+ ", purchasedBefore: " + purchasedBefore);}
        if (countPurchase == 0) {
            return;
        }

        for (Purchase purchase : lPurchase) {
            int purchaseState = purchase.getPurchaseState();
            String skuPRC = purchase.getSku();
            if (BuildConfig.isDev) {debug(this, "->skuPRC: " + skuPRC + ", purchaseState:" + purchaseState);}
            // The empty branch is how non-matching SKUs are skipped; the state checks below apply
            // only to the advanced product.
            if (notEqualsNullSafe(skuPRC, "rfn_advanced_v2")) {
    			// only the advanced product is handled
        	} else if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                boolean purchaseSignatureValid = isPurchaseSignatureValid(purchase);
                if (BuildConfig.isDev) {logMessageTo(this, host, "->PurchaseState.PURCHASED"
        				+ ", purchaseSignatureValid:" + purchaseSignatureValid);}
                
                if (!purchaseSignatureValid) {

                    String s0 = "Invalid signature on purchase:" + skuPRC
                                        +". Check to make sure your public key is correct.";

                    InputDialogs.showToastLong(host, s0);
                    error(this, s0);

                } else {

            		boolean purchaseAcknowledged = purchase.isAcknowledged();
                    if (BuildConfig.isDev) {logMessageTo(this, host, "->skuPRC: " + skuPRC + ", "
        				+ "purchaseAcknowledged:" + purchaseAcknowledged);}
            		// An acknowledged purchase needs no further call, so success is scheduled
            		// immediately; each qualifying purchase in the list schedules its own task.
            		if (purchaseAcknowledged) {
                		scheduleSuccessfulPayment(purchasedBefore);
            		} else {
            			acknowledgePurchase(purchase.getPurchaseToken(), purchasedBefore);
            		}
                }
            } else if (purchaseState == Purchase.PurchaseState.PENDING) {
                InputDialogs.showToastLong(host, "Purchase is pending. Please complete transaction!");
            } else {
                InputDialogs.showToastLong(host, "Purchase status:" + purchaseState + " is UNKNOWN!");
            }
        }


    }

    /**
     * Waits 2000 ms through RecordNoteUtil.postDelayed2 before handlePaymentSuccessOnUiThread
     * runs; that method then posts its work to the UI thread with runOnUiThread.
     */
    private void scheduleSuccessfulPayment(final boolean purchasedBefore) {
        if (BuildConfig.isDev) {debug(this, "paymentSuccessful_byTaskAfter2, purchasedBefore: " + purchasedBefore);}
        RecordNoteUtil.postDelayed2(new Runnable(){
            public void run() {
                handlePaymentSuccessOnUiThread(purchasedBefore);
            }
        }, 2000L);

    }


    /**
     * Verification covers the purchase's original JSON and its signature against publicKey; a
     * false result blocks acknowledgement and the paid flag.
     */
    private boolean isPurchaseSignatureValid(Purchase purchase) {
		return SignatureVerifier.verifyPurchase(publicKey, purchase.getOriginalJson(), purchase.getSignature());
	}

    /**
     * Posts the work to the UI thread; there it saves "yes", refreshes ads and toasts one of two
     * message keys. The message depends on whether the purchase came through the already-owned
     * path.
     */
    private void handlePaymentSuccessOnUiThread(final boolean purchasedBefore) {

        if (BuildConfig.isDev) {debug(this, "paymentSuccessfulTaskOnUiThread");}
 
		Runnable uiTask = new Runnable() {
			public void run() {

				RecordNoteUtil.saveRecordNotePaid(host, "yes");
                RecordNoteUtil.checkPaidAndUpdateAds();

        		// true comes only from the ITEM_ALREADY_OWNED branch of onPurchasesUpdated; a
        		// fresh OK purchase passes false and gets the payment-completed text.
        		String tid = purchasedBefore ?
        				"You.can.use.this.application.as.unlimited" :
        				"You.have.successfully.completed.your.payment.From.now.You.can.use.this.application.as.unlimited"
        				;
        		String s0 = localizedOrKey(tid);
                host.canGoBack();

                InputDialogs.showToastLong(host, s0);
		    }
		};

        host.runOnUiThread(uiTask);

    }

	/**
	 * Returns whether the client was ready before closing it. With no client it returns false and
	 * does nothing. The field is cleared whatever the ready state was, so methods that use
	 * billingClient must wait for the next startBillingClient.
	 */
	private boolean endBillingConnection() {
        if (billingClient == null) {return false;}
        boolean connected = billingClient.isReady();
        if (BuildConfig.isDev) {debug(this, "endConnectionBillingClientSINGLE" 
        		+ describeObject(billingClient) 
        		+ ", billingClientReady:" + connected);}
		if (connected) {
			billingClient.endConnection();
		}
		billingClient = null;
		return connected;
	}

    /**
     * Produces a read-only report. For each cached INAPP purchase it lists the SKU, state,
     * signature validity and acknowledgement, then shows the text in a dialog. Nothing is
     * acknowledged, consumed or saved.
     */
    private void queryInAppPurchases(){

        String s0 = "queryPurchasesBefore for SkuType.INAPP, "
						+ "billingClientReady: " + billingClient.isReady();
		StringBuilder sb = new StringBuilder(); sb.append(s0);
        if (BuildConfig.isDev) {logMessageTo(this, host, s0);}
        
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
		List<Purchase> lPurchase = (purchasesResult == null) ? null : purchasesResult.getPurchasesList();
        int countPurchase = (lPurchase == null) ? 0 : lPurchase.size();
        sb.append(LINE_SEPARATOR + "> countPurchase: " + countPurchase);
        for (int i = 0; i < countPurchase; i++) {
            Purchase purchase = lPurchase.get(i);
            int purchaseState = purchase.getPurchaseState();
            String skuPurchased = purchase.getSku();
            String s1 = LINE_SEPARATOR + "->skuPurchased(" +i  + "): " + skuPurchased
            		+ ", purchaseState: " + purchaseState
            		+ LINE_SEPARATOR + ", purchaseToString: " + purchase.toString()
            		;
            if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                boolean purchaseSignatureValid = isPurchaseSignatureValid(purchase);
                s1 = s1 + LINE_SEPARATOR + "->>PurchaseState.PURCHASED"
                		+ ", purchaseSignatureValid:" + purchaseSignatureValid;
                if (!purchaseSignatureValid) {
                    s1 = s1
                        + LINE_SEPARATOR + "->>Invalid signature on purchase:" + skuPurchased
                            +". Check to make sure your public key is correct."
                        ;
                } else {
                    s1 = s1
                            + LINE_SEPARATOR + "->>purchaseAcknowledged:" + purchase.isAcknowledged()
                    ;
                }
            } else if (purchaseState == Purchase.PurchaseState.PENDING) {
                    s1 = s1
                            + LINE_SEPARATOR + "->>Purchase is pending. Please complete transaction!"
                    ;
            } else {
                s1 = s1 
                    + LINE_SEPARATOR + "->>Purchase status:" + purchaseState + " is UNKNOWN!"
                ;
            }
            sb.append(s1);

       }
       
       s0 = sb.toString();
       if (BuildConfig.isDev) {debug(GooglePlayBilling.this, s0);}
       showDefaultDialog(host, s0);
    }

    
    /**
     * Shared by every instance. startBillingClient sets it, and endBillingConnection ends and
     * clears it.
     */
    private static BillingClient billingClient;

    /**
     * Requests details for productSkuList with this object as listener; the answer arrives in
     * onSkuDetailsResponse, which launches the purchase flow.
     */
    private void querySkuDetails() {

        if (BuildConfig.isDev) {logMessageTo(this, host,
        		"querySkuDetailsAsync for SkuType.INAPP, "
						+ "billingClientReady: " + billingClient.isReady());}

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(productSkuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), this);

    }

	/**
	 * Builds a fresh client with this object as the purchases listener, replacing whatever the
	 * static field held; the constructor has already ended the previous one.
	 * enablePendingPurchases lets purchases in the PENDING state reach processPurchases.
	 */
	public void startBillingClient() {
		if (BuildConfig.isDev) {debug(this, "startProcess.BillingClient.newBuilder");} 
		billingClient = BillingClient.newBuilder(host).setListener(this).enablePendingPurchases().build();
		// The client was just built and not yet connected, so this reads the state before
		// startConnection; the toast shows it.
		boolean billingClientReadyBefore = billingClient.isReady();
		String dmx = "> billingClientSINGLE: " + describeObject(billingClient) + ", " + LINE_SEPARATOR
					+ "> billingClientReady: " + billingClientReadyBefore + ", " + LINE_SEPARATOR 
					+ "> startConnection: " + (!billingClientReadyBefore);
        InputDialogs.showToastLong(host, dmx);
		if (BuildConfig.isDev) {debug(this, dmx);}
		if (BuildConfig.isDev) {debug(this, "> billingClient.startConnection..");}
		// The connection is asynchronous; dispatching waits for onBillingSetupFinished.
		billingClient.startConnection(this);

	}
    
    /**
     * Only logs; there is no reconnect, so a later call needs a new startBillingClient.
     */
    @Override
    public void onBillingServiceDisconnected() {
    	
        if (BuildConfig.isDev) {logMessageTo(this, host, "onBillingServiceDisconnected");}
        
    }

	@Override
	public void onBillingSetupFinished(BillingResult billingResult) {

		int responseCode = ( billingResult != null ) ? billingResult.getResponseCode() : -11;
		String debugMessage = ( billingResult != null ) ? billingResult.getDebugMessage() : "?";

		String s0 = "onBillingSetupFinished."
				+ "responseCode: " + responseCode
				;
        InputDialogs.showToastLong(host, s0);

		if (BuildConfig.isDev) {debug(GooglePlayBilling.this,
				s0
				+ ", " + "debugMessage: " + debugMessage
				);
		}

		// Any non-OK setup result, including the -11 used for a null result, stops here after the
		// toast, and no mode action runs.
		if (responseCode != BillingClient.BillingResponseCode.OK) {
			return;
		}

		if (mode == null) {
			querySkuDetails();
		} else if (mode.equals("purchase")) {
			querySkuDetails();
		} else if (mode.equals("query")) {
			queryInAppPurchases();
		} else if (mode.equals("consume")) {

			// Takes the first SKU, or null when skus is null or empty; for example {"a","b"}
			// consumes "a". A null skuId reaches consumePurchasedItem, whose loop then matches by
			// equalsNullSafe.
			String skuId = (skus == null ? 0 : skus.length) == 0 ? null : skus[0];
			consumePurchasedItem(skuId);

		}

	}


	
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = ( billingResult != null ) ? billingResult.getResponseCode() : -11;
        String debugMessage = ( billingResult != null ) ? billingResult.getDebugMessage() : "?" ;

        // The count is 0 when either argument is null; it is only used for the dev log.
        final int countPurchase = ( billingResult != null && purchases != null ) ? purchases.size() : 0;
        String s0 = "onPurchasesUpdated.responseCode: %s, " + LINE_SEPARATOR + "debugMessage: %s, " + LINE_SEPARATOR + "countPurchase: %s";
        if (BuildConfig.isDev) {logMessageTo(this, host, String.format(s0, responseCode, debugMessage, countPurchase));}

        // A fresh purchase result: the callback's own list is processed with purchasedBefore
        // false.
        if (responseCode == BillingResponseCode.OK) {
            processPurchases(purchases, false);
        } else if (responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
            if (BuildConfig.isDev) {debug(this, "!!! ITEM_ALREADY_OWNED !!! call billingClient.queryPurchases");}
            Purchase.PurchasesResult p = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
			List<Purchase> lPurchase = (p == null) ? null : p.getPurchasesList();
            processPurchases(lPurchase, true);
        } else if (responseCode == BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            InputDialogs.showToastLong(host,
					"GPBilling USER_CANCELED.");
            warn(this,
					"GPBilling USER_CANCELED."
            	+ ", debugMessage:" + debugMessage);
		} else {
            // Handle any other error codes.
            InputDialogs.showToastLong(host,
					"GPBilling OTHER ERROR!");
            error(this,
					"GPBilling OTHER ERROR!"
            	+ ", debugMessage:" + debugMessage
			);
		}

	}

	/**
	 * Final step of the purchase mode. It finds the details for "rfn_advanced_v2" and launches the
	 * billing flow with them; the purchase result then comes back through onPurchasesUpdated.
	 */
	@Override
	public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> lSkuDetails) {

        int responseCode = ( billingResult != null ) ? billingResult.getResponseCode() : -11;
        String debugMessage = ( billingResult != null ) ? billingResult.getDebugMessage() : "?" ;

        final int countSkuDetails = ( billingResult != null && lSkuDetails != null) ? lSkuDetails.size() : 0;
        String s0 = "onSkuDetailsResponse.responseCode: %s, " + LINE_SEPARATOR + "debugMessage: %s, " + LINE_SEPARATOR + "countSkuDetails: %s";
        if (BuildConfig.isDev) {logMessageTo(this, host, String.format(s0, responseCode, debugMessage, countSkuDetails));}

        // Any error code, including -11 for a null result, shows a message and launches nothing.
        if (responseCode != BillingResponseCode.OK) {
            InputDialogs.showDefaultMessage(host, "onSkuDetailsResponse: Error responseCode: " + responseCode);
            return;
        }

        // Also covers a null list, because countSkuDetails is 0 when lSkuDetails is null.
        if (countSkuDetails == 0) {
            InputDialogs.showDefaultMessage(host, "onSkuDetailsResponse: Found null or empty SkuDetails."
                    + " Check to see if the SKUs you requested are correctly published"
                    + " in the Google Play Console.");
            return;
        }

        String skuIdRequest = null;
        SkuDetails skuDetailsRequest = null;

        // If several entries carry the SKU, the last one wins.
        for (int i = 0; i < countSkuDetails; i++) {
			SkuDetails skuDetails = lSkuDetails.get(i);
			String skuId = skuDetails.getSku();
			final String skuIdProDefault = "rfn_advanced_v2";
			if (BuildConfig.isDev) {debug(GooglePlayBilling.this, "skuDetails(" + i + ")"
					+ ", " + skuId + ", toString:" + LINE_SEPARATOR + skuDetails.toString()); }

			if (equalsNullSafe(skuId, skuIdProDefault)) {
				skuIdRequest = skuId;
				skuDetailsRequest = skuDetails;
			}

        }

        String sendMethod = "launchBillingFlow";
        if (BuildConfig.isDev) {logMessageTo(this, host,
        sendMethod + ".skuIdRequest: " + skuIdRequest);}

        // No matching entry means no flow is launched; only the dev log records it.
        if (skuIdRequest == null) {
            return;
        }
        
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetailsRequest)
                .build();
        billingClient.launchBillingFlow(host, billingFlowParams);

	}

}
