package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the Play Billing library's SkuDetailsParams: the products asked for and their type. */
public class SkuDetailsParams {

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            params.skusList = skusList;
            return this;
        }

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        /**
         * Checks nothing, unlike Play Billing, which throws when the type or SKU list is unset.
         */
        public SkuDetailsParams build() {
            return params;
        }
    }

    private List<String> skusList;
    private String type;

    public static Builder newBuilder() {
        return new Builder();
    }

    List<String> getSkusList() {
        return skusList;
    }

    String getType() {
        return type;
    }
}
