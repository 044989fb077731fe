/*
 * Stand-in for Google Play Billing's AcknowledgePurchaseParams: the purchase to acknowledge. No
 * purchase exists here, so the token is not kept.
 */
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    private AcknowledgePurchaseParams() { }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() { }

        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }
}
