package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the billing client 1.x's purchase listener (see BillingClient). */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(@BillingClient.BillingResponse int responseCode, List<Purchase> purchases);
}
