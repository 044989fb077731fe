/*
 * Stand-in for Google Play Billing's QueryPurchasesParams: the product type a purchases query
 * asks for. The stand-in client owns no purchases of any type, so the type is not kept.
 */
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    private QueryPurchasesParams() { }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() { }

        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
