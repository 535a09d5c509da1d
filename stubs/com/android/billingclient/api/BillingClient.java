package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the Play Billing library's client (com.android.billingclient.api.BillingClient),
 * which no reachable registry serves. It is no store: it answers as the store would for a user who
 * has paid nothing. It connects, lists the products asked for, ends every purchase flow without a
 * purchase (USER_CANCELED), and finds no purchases to query, acknowledge or consume. Only a test's
 * own call (setOwnedPurchasesForTest) gives it purchases to report; nothing in the app calls it.
 */
public class BillingClient {

    /** Response codes the app reads, plus the one this stand-in answers for an unknown purchase. */
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** The purchases the store holds for this user: none, unless a test put some there. */
    private static final List<Purchase> ownedPurchases = new ArrayList<>();

    /** Test hook: the purchases the store reports from now on (none clears them). */
    public static synchronized void setOwnedPurchasesForTest(Purchase... purchases) {
        ownedPurchases.clear();
        for (Purchase purchase : purchases) {
            ownedPurchases.add(purchase);
        }
    }

    private final PurchasesUpdatedListener purchasesListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /**
     * The context is ignored here; the library needs it to reach the billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Connects at once and calls back before returning; the library binds to the billing service
     * and reports setup later, on the main thread.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "connected"));
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Answers whether or not startConnection has run; the library reports an error result when the
     * client is not ready.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(new ArrayList<>(ownedPurchases));
        }
    }

    /** Every product asked for is offered. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        // Offers every id asked for and answers synchronously; the library returns only products
        // the store has configured, in a later callback.
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku, params.getType()));
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
    }

    /** The user leaves the purchase screen without paying, or is told the item is already owned. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = (findOwned(params.getSkuDetails().getSku(), null, false) != null)
                ? new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned")
                : new BillingResult(BillingResponseCode.USER_CANCELED, "Purchase flow left without a purchase");
        purchasesListener.onPurchasesUpdated(result, null);
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(answerFor(findOwned(null, params.getPurchaseToken(), false)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase consumed = findOwned(null, params.getPurchaseToken(), true);
        listener.onConsumeResponse(answerFor(consumed), params.getPurchaseToken());
    }

    private static BillingResult answerFor(Purchase owned) {
        return (owned != null)
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No such purchase");
    }

    /** The owned purchase with the given sku or token (whichever is not null), removed if asked. */
    private static synchronized Purchase findOwned(String sku, String token, boolean remove) {
        for (Iterator<Purchase> it = ownedPurchases.iterator(); it.hasNext(); ) {
            Purchase purchase = it.next();
            if ((sku != null && sku.equals(purchase.getSku())) || (token != null && token.equals(purchase.getPurchaseToken()))) {
                if (remove) {
                    it.remove();
                }
                return purchase;
            }
        }
        return null;
    }
}
