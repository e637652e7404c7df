/*
 * Runs one asynchronous product-details query for in-app items at a time and keeps the outcome for
 * polling. UpdateProductDetail sets the busy flag, clears the previous outcome and asks
 * InAppPurchase to run the query once connected. The query callback or the connection-failure
 * callback then stores the response and clears the flag. GetProductsJson turns a stored successful
 * result into JSON, and returns null while busy or after a failure.
 */
package jp.co.norvaren.inapppurchase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

public class ProductsRequester {

    /**
     * Also gates GetProductsJson, so results are read only after a callback has cleared this flag.
     */
    private boolean m_Busy = false;

    private List<SkuDetails> m_LastResult = null;
    private int m_LastError = BillingClient.BillingResponse.OK;


    public boolean IsBusy() { return m_Busy; }

    public IAPResult UpdateProductDetail(final List<String> final_ProductIdList)
    {
        //  すでに更新処理が実行中なら何もしない。
        if (m_Busy) {
            return IAPResult.Busy;
        }

        m_Busy = true;
        m_LastResult = null;
        // Clearing before the request means an older list is never returned while the new query is
        // pending.
        m_LastError = BillingClient.BillingResponse.OK;

        InAppPurchase.ConnectAsyncAndRun(new InAppPurchase.BillingClientConnectAction() {
            @Override
            public void OnConnectedAction(BillingClient client) {
                SkuDetailsParams skuDetailParams = SkuDetailsParams.newBuilder()
                    .setType(BillingClient.SkuType.INAPP)
                    .setSkusList(final_ProductIdList)
                    .build();

                client.querySkuDetailsAsync(skuDetailParams, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        // The code is stored even when it is not OK, in which case GetProductsJson
                        // returns null.
                        m_LastError = responseCode;
                        m_LastResult = skuDetailsList;
                        m_Busy = false;
                    }
                });
            }

            @Override
            public void OnConnectFailedAction(int errorCode) {
                // Any setup failure is recorded as a generic ERROR, so GetProductsJson reports
                // nothing.
                m_LastError = BillingClient.BillingResponse.ERROR;
                m_LastResult = null;
                m_Busy = false;
            }
        });

        return IAPResult.Success;
    }


    public String GetProductsJson() {
        if (m_Busy) { return null; }

        if (m_LastResult == null) { return null; }

        if (m_LastError != BillingClient.BillingResponse.OK) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        builder.append("{ \"m_ValidProducts\": [");
        {
            boolean isHead = true;
            for (SkuDetails product : m_LastResult) {
                if (!isHead) {
                    builder.append(",");
                }
                isHead = false;
                // The price is the micros amount divided by one million, so 1990000 micros is
                // written as 1.99; the formatted price text and currency code go alongside it.
                builder.append("{ \"m_ProductId\":\"").append(product.getSku()).append("\", ")
                    .append("\"m_PriceValue\":").append((double)product.getPriceAmountMicros() / 1000000).append(", ")
                    .append("\"m_PriceLocale\":\"").append(product.getPrice()).append("\", ")
                    .append("\"m_CurrencyCode\":\"").append(product.getPriceCurrencyCode()).append("\" }")
                ;
            }
        }
        builder.append("], ");

        // Invalid products are always written as an empty array.
        builder.append("\"m_InvalidProducts\" : [");
        builder.append("] }");

        return builder.toString();
    }
}
