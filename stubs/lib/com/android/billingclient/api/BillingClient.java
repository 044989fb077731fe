/*
 * Stand-in for Google Play Billing's BillingClient: no billing service exists here, so the client
 * answers as a store with nothing for sale. Setup succeeds at once, product and purchase queries
 * answer OK with empty lists, and the purchase sheet never opens. Every answer arrives
 * synchronously, inside the call that asked for it.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

public final class BillingClient {

    /** Response codes, with the library's values. */
    public static final class BillingResponseCode {
        private BillingResponseCode() { }
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class ProductType {
        private ProductType() { }
        public static final String SUBS = "subs";
    }

    /** Only the setup flag is kept: there are no products and no purchases to remember. */
    private boolean ready = false;

    private BillingClient() { }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
            ProductDetailsResponseListener listener) {
        listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK),
                new QueryProductDetailsResult(new ArrayList<ProductDetails>()));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params,
            PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK),
                new ArrayList<Purchase>());
    }

    /** No plan can be sold here, so the sheet never opens and no purchase update follows. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
    }

    /** No purchase exists here, so there is nothing to acknowledge. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(
                new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE));
    }

    /** The listener is not kept: no purchase update is ever delivered. */
    public static final class Builder {
        private Builder() { }

        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }
}
