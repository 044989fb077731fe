/*
 * Stand-in for Google Play Billing's PendingPurchasesParams: which pending purchases the client
 * accepts. Nothing is ever pending here, so the setting is not kept.
 */
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    private PendingPurchasesParams() { }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() { }

        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
