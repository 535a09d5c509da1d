package com.android.billingclient.api;

/** Stand-in for the Play Billing library's AcknowledgePurchaseParams: the token of the purchase to acknowledge. */
public class AcknowledgePurchaseParams {

    public static class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * Builds even with no token set; the library's build throws then.
         */
        public AcknowledgePurchaseParams build() {
            return params;
        }
    }

    private String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    String getPurchaseToken() {
        return purchaseToken;
    }
}
