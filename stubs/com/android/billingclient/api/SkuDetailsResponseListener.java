package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the billing client 1.x's product query listener (see BillingClient). */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(@BillingClient.BillingResponse int responseCode, List<SkuDetails> skuDetailsList);
}
