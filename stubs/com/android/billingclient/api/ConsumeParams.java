package com.android.billingclient.api;

/** Stand-in for the Play Billing library's ConsumeParams: the token of the purchase to consume. */
public class ConsumeParams {

    public static class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * Builds even with no token set; the library's build throws then.
         */
        public ConsumeParams build() {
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
