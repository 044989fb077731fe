/*
 * Stand-in for Google Play Billing's BillingClientStateListener: told when setup finishes. The
 * stand-in client never disconnects.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);
    void onBillingServiceDisconnected();
}
