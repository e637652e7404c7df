package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play's billing client 1.x, which the registries here do not serve; billing
 * is not rebuilt. The store's in-app products are read from products.tsv beside this class. It
 * answers unpaid: every purchase flow ends cancelled. The account owns the purchases in
 * ownedPurchases, none unless a test puts one there. Answers reach the listeners later, posted to
 * the main looper as the real client's are.
 */
public class BillingClient {

    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    /** The store's in-app products, read once from products.tsv. */
    private static final List<SkuDetails> storeProducts = readStoreProducts();

    /** The account's owned, unconsumed in-app purchases. Touched on the main thread only. */
    static final List<Purchase> ownedPurchases = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(() -> listener.onBillingSetupFinished(BillingResponse.OK));
    }

    /** Nothing is held open, so there is nothing to close. */
    public void endConnection() {
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        if (SkuType.INAPP.equals(params.getSkuType())) {
            for (SkuDetails product : storeProducts) {
                if (params.getSkusList().contains(product.getSku())) {
                    found.add(product);
                }
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(BillingResponse.OK, found));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSku();
        if (!SkuType.INAPP.equals(params.getSkuType()) || storeProducts.stream().noneMatch(p -> p.getSku().equals(sku))) {
            return BillingResponse.ITEM_UNAVAILABLE;
        }
        if (ownedPurchases.stream().anyMatch(p -> p.getSku().equals(sku))) {
            return BillingResponse.ITEM_ALREADY_OWNED;
        }
        // Nobody pays here: the flow always ends as if the user cancelled it.
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> owned = SkuType.INAPP.equals(skuType) ? new ArrayList<>(ownedPurchases) : new ArrayList<>();
        return new Purchase.PurchasesResult(BillingResponse.OK, owned);
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        final int response = ownedPurchases.removeIf(p -> p.getPurchaseToken().equals(purchaseToken))
                ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
        mainHandler.post(() -> listener.onConsumeResponse(response, purchaseToken));
    }

    /** Each line of products.tsv: sku, price in micros, formatted price, currency code. */
    private static List<SkuDetails> readStoreProducts() {
        List<SkuDetails> products = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                BillingClient.class.getResourceAsStream("products.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] fields = line.split("\t");
                if (fields.length == 4) {
                    products.add(new SkuDetails(fields[0], Long.parseLong(fields[1]), fields[2], fields[3]));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return products;
    }
}
