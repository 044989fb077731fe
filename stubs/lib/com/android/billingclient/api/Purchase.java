/*
 * Stand-in for Google Play Billing's Purchase: one bought product. No purchase completes here, so
 * the stand-in client never makes one.
 */
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {

    public static final class PurchaseState {
        private PurchaseState() { }
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final List<String> products;
    private final String purchaseToken;
    private final String orderId;
    private final long purchaseTime;
    private final int purchaseState;
    private final boolean acknowledged;

    /**
     * This stub builds a Purchase from field values inside the package, whereas the library's
     * public constructor takes the purchase JSON and its signature.
     */
    Purchase(List<String> products, String purchaseToken, String orderId, long purchaseTime,
            int purchaseState, boolean acknowledged) {
        this.products = products;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    public List<String> getProducts() { return products; }
    public String getPurchaseToken() { return purchaseToken; }
    public String getOrderId() { return orderId; }
    public long getPurchaseTime() { return purchaseTime; }
    public int getPurchaseState() { return purchaseState; }
    public boolean isAcknowledged() { return acknowledged; }
}
