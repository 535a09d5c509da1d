package com.android.billingclient.api;

/** Stand-in for the Play Billing library's BillingClientStateListener: connection set up or lost. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
