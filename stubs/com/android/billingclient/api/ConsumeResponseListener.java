package com.android.billingclient.api;

/** Stand-in for the billing client 1.x's consume listener (see BillingClient). */
public interface ConsumeResponseListener {
    void onConsumeResponse(@BillingClient.BillingResponse int responseCode, String purchaseToken);
}
