package com.android.billingclient.api;

/** Stand-in for the billing client 1.x's product details (see BillingClient): one store product. */
public class SkuDetails {
    private final String sku;
    private final long priceAmountMicros;
    private final String price;
    private final String priceCurrencyCode;

    /**
     * The real class parses one JSON string rather than these four fields.
     */
    SkuDetails(String sku, long priceAmountMicros, String price, String priceCurrencyCode) {
        this.sku = sku;
        this.priceAmountMicros = priceAmountMicros;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() { return sku; }

    public long getPriceAmountMicros() { return priceAmountMicros; }

    public String getPrice() { return price; }

    public String getPriceCurrencyCode() { return priceCurrencyCode; }
}
