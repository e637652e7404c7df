package com.android.billingclient.api;

/** Stand-in for the billing client 1.x's connection listener (see BillingClient). */
public interface BillingClientStateListener {
    void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode);

    void onBillingServiceDisconnected();
}
