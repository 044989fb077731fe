/*
 * Stand-in for Google Play Billing's PurchasesUpdatedListener: the purchase sheet's results. The
 * stand-in client never opens the sheet, so it never calls this.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
