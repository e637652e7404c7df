package com.android.billingclient.api;

import org.json.JSONException;

/**
 * Test-only: the paid path, which nothing outside the tests can reach. It puts a purchase into the
 * billing stand-in's account, as if it had been paid for.
 */
public final class TestAccount {
    private TestAccount() {}

    public static Purchase own(String sku, String token) throws JSONException {
        Purchase purchase = new Purchase(
                "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}", "signature-" + token);
        BillingClient.ownedPurchases.add(purchase);
        return purchase;
    }

    public static void clear() {
        BillingClient.ownedPurchases.clear();
    }
}
