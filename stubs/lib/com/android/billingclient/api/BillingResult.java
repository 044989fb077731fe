/*
 * Stand-in for Google Play Billing's BillingResult: the response code of one billing call. Only
 * the stand-in client makes these.
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
