/*
 * Collects the results of purchase launches, purchase updates and consumption as JSON strings in a
 * locked log that Unity drains by polling. RequestPurchase and FinishPurchase go through
 * InAppPurchase.ConnectAsyncAndRun and append Purchasing, Failed, Removed or RemoveFailed entries
 * from their callbacks. The billing client this object is registered on calls onPurchasesUpdated,
 * which appends Purchased or Failed entries. GetPurchaseResults swaps out the log and, while the
 * owned-check flag is set and a client is connected, adds every owned purchase returned by
 * queryPurchases, wrapping all entries in one _logs array.
 */
package jp.co.norvaren.inapppurchase;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class PurchaseRequester implements PurchasesUpdatedListener {

    /**
     * Pending JSON entries; the list is replaced rather than cleared when drained, so a batch
     * already returned is never touched by later appends.
     */
    private List<String> m_CallbackLog;
    private final Object m_CallbackLogLock = new Object();
    /**
     * True while owned purchases still need listing; starts true, is cleared after a successful
     * query, and is set again when a launch reports the item is already owned.
     */
    private boolean m_NeedAlreadyOwnedCheck;
    private final Object m_NeedAlreadyOwnedCheckLock = new Object();
    /**
     * Product of the launch in progress, used to name the failure when an update arrives without a
     * purchase list.
     */
    private String m_CurrentProductId;


    public PurchaseRequester() {
        m_CallbackLog = new ArrayList<>();
        m_NeedAlreadyOwnedCheck = true;
        m_CurrentProductId = null;
    }


    /**
     * Swapping under the lock hands over the whole batch at once, so an entry added by a
     * concurrent callback lands in this batch or the next, never in neither.
     */
    private List<String> SafeGetAndClearCallbackLog() {
        List<String> result;
        synchronized (m_CallbackLogLock) {
            result = m_CallbackLog;
            m_CallbackLog = new ArrayList<>();
        }
        return result;
    }

    private void SafeAddCallbackLog(final String _log) {
        synchronized (m_CallbackLogLock) {
            m_CallbackLog.add(_log);
        }
    }

    /**
     * Adds a whole batch under one lock, so entries from a single update stay adjacent.
     */
    private void SafeAddCallbackLog(final List<String> _logArray) {
        synchronized (m_CallbackLogLock) {
            m_CallbackLog.addAll(_logArray);
        }
    }

    private void SafeClearCurrentProductId() { SafeSetCurrentProductId(null); }

    private void SafeSetCurrentProductId(String _currentProductId) {
        m_CurrentProductId = _currentProductId;
    }

    private String SafeGetCurrentProductId() { return m_CurrentProductId; }

    private void SafeSetAlreadyOwnedCheckFlag() {
        synchronized (m_NeedAlreadyOwnedCheckLock) {
            m_NeedAlreadyOwnedCheck = true;
        }
    }


    public String GetPurchaseResults() {
        String result = null;

        final List<String> callbackLog = SafeGetAndClearCallbackLog();
        final boolean hasCallbackLog = (callbackLog.size() > 0);

        boolean hasAlreadyPurchasedLog = false;
        List<Purchase> alreadyPurchased = null;
        // The lock spans the query, so a flag set by SafeSetAlreadyOwnedCheckFlag during the check
        // waits and survives the clear below.
        synchronized (m_NeedAlreadyOwnedCheckLock) {
            if (m_NeedAlreadyOwnedCheck){
                BillingClient client = InAppPurchase.CheckConnected_GetBillingClient();
                if (client != null) {
                    // queryPurchases returns its result directly, so the owned list is fetched on
                    // the polling thread.
                    Purchase.PurchasesResult purchaseResult = client.queryPurchases(BillingClient.SkuType.INAPP);
                    if (purchaseResult != null && purchaseResult.getResponseCode() == BillingClient.BillingResponse.OK) {
                        alreadyPurchased = purchaseResult.getPurchasesList();
                        if (alreadyPurchased.size() > 0) {
                            hasAlreadyPurchasedLog = true;
                        }
                        // Cleared on any OK response, even with an empty list, so owned purchases
                        // are listed once per flag set; on an error or null result the check
                        // repeats on the next poll.
                        m_NeedAlreadyOwnedCheck = false;
                    }
                }
                else {
                    // With no connected client the check stays pending and a connection is
                    // requested, so a later poll can run it.
                    InAppPurchase.RequestConnectBillingClient();
                }
            }
        }
        // Returns null when both sources are empty, for example an empty log and no owned
        // purchases.
        if (hasCallbackLog || hasAlreadyPurchasedLog) {
            StringBuilder builder = new StringBuilder();
            builder.append("{ \"_logs\":[");
            {
                // isHead places commas between entries across both loops, so two log entries and
                // one owned purchase give three comma-separated items.
                boolean isHead = true;

                if (hasCallbackLog) {
                    for (String log : callbackLog) {
                        if (!isHead) {
                            builder.append(",");
                        }
                        isHead = false;
                        builder.append(log);
                    }
                }
                if (hasAlreadyPurchasedLog) {
                    for (Purchase purchase : alreadyPurchased) {
                        if (!isHead) {
                            builder.append(",");
                        }
                        isHead = false;
                        // Owned purchases use the same Purchased entry as a completed purchase, so
                        // Unity handles both the same way.
                        builder.append(CreatePurchaseSuccessLog(purchase, 0));
                    }
                }
            }
            builder.append("] }");
            result = builder.toString();
        }

        return result;
    }



    /**
     * Returns Success right away; the connection callbacks append the launch outcome to the log.
     */
    public IAPResult RequestPurchase(final String final_ProductId)
    {
        InAppPurchase.ConnectAsyncAndRun(new InAppPurchase.BillingClientConnectAction() {
            @Override
            public void OnConnectedAction(BillingClient client) {
                String errorLog = null;

                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                        .setSku(final_ProductId)
                        .setType(BillingClient.SkuType.INAPP)
                        ;
                if (builder == null) {
                    errorLog = CreateRequestPurchaseFailedLog(final_ProductId, "BillingFlowParams.Builder create failed");
                }

                BillingFlowParams params = null;
                if (errorLog == null) {
                    params = builder.build();
                    if (params == null) {
                        errorLog = CreateRequestPurchaseFailedLog(final_ProductId, "BillingFlowParams build failed");
                    }
                }

                if (errorLog == null) {
                    // launchBillingFlow only opens the purchase screen; the final result arrives
                    // separately through onPurchasesUpdated.
                    int responseCode = client.launchBillingFlow(UnityPlayer.currentActivity, params);

                    // Any non-OK code except ITEM_ALREADY_OWNED becomes a Failed entry;
                    // ITEM_ALREADY_OWNED logs nothing here and leaves the report to the owned
                    // check.
                    if (responseCode != BillingClient.BillingResponse.OK) {
                        if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                            // 購入済み（未消費）の商品を次回の結果取得時に再確認する
                            SafeSetAlreadyOwnedCheckFlag();
                        }
                        else {
                            errorLog = CreateRequestPurchaseFailedLog(final_ProductId, "launchBillingFlow failed : " + responseCode);
                        }
                    }
                    else {
                        // Remembered so that a failed update with a null purchase list can still
                        // name the product.
                        SafeSetCurrentProductId(final_ProductId);
                        // The variable also carries this Purchasing entry, since any non-null
                        // value is appended below.
                        errorLog = CreateRequestPurchaseSuccessLog(final_ProductId);
                    }
                }

                if (errorLog != null) {
                    SafeAddCallbackLog(errorLog);
                }
            }

            @Override
            public void OnConnectFailedAction(int errorCode) {
                // The setup response code goes into the reason text, which becomes a Base64
                // m_Additional value.
                String errorLog = CreateRequestPurchaseFailedLog(final_ProductId, "PurchaseRequest connection failed[" + errorCode + "]");
                SafeAddCallbackLog(errorLog);
            }
        });

        return IAPResult.Success;
    }

    public IAPResult FinishPurchase(final String final_ProductId, final String final_PurchaseTransactionId)
    {
        // A null or empty token cannot be consumed, so a Removed entry is logged at once without
        // contacting the service.
        if (final_PurchaseTransactionId == null || final_PurchaseTransactionId.isEmpty()) {
            SafeAddCallbackLog(CreatePurchaseFinishedLog(final_ProductId, final_PurchaseTransactionId));
            return IAPResult.Success;
        }

        InAppPurchase.ConnectAsyncAndRun(new InAppPurchase.BillingClientConnectAction() {
            @Override
            public void OnConnectFailedAction(int errorCode) {
                String errorLog = CreatePurchaseFinishFailedLog(final_ProductId, final_PurchaseTransactionId);
                SafeAddCallbackLog(errorLog);
            }

            @Override
            public void OnConnectedAction(BillingClient client) {
                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(int responseCode, String purchaseToken) {
                        String resultLog;
                        // ITEM_NOT_OWNED is treated like OK; the Removed entry uses the token
                        // returned by the callback.
                        if (responseCode == BillingClient.BillingResponse.OK || responseCode == BillingClient.BillingResponse.ITEM_NOT_OWNED) {
                            resultLog = CreatePurchaseFinishedLog(final_ProductId, purchaseToken);
                        }
                        else {
                            // A failure entry uses the token Unity passed in.
                            resultLog = CreatePurchaseFinishFailedLog(final_ProductId, final_PurchaseTransactionId);
                        }
                        SafeAddCallbackLog(resultLog);
                    }
                };
                client.consumeAsync(final_PurchaseTransactionId, listener);
            }
        });
        return IAPResult.Success;
    }



    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchaseList) {
        if (responseCode == BillingClient.BillingResponse.OK || responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
            List<String> logList = new ArrayList<>();

            if (purchaseList != null) {
                for (Purchase purchase : purchaseList) {
                    String successLog = CreatePurchaseSuccessLog(purchase, responseCode);
                    logList.add(successLog);
                }
            }

            SafeAddCallbackLog(logList);
        } else
        {
            List<String> logList = new ArrayList<>();

            // With no purchase list, the remembered product id names the failure, or an empty id
            // if none was set.
            if (purchaseList == null) {
                String failedLog= CreatePurchaseFailedLog(SafeGetCurrentProductId(), responseCode);
                logList.add(failedLog);
            }
            else {
                for (Purchase purchase : purchaseList) {
                    String failedLog = CreatePurchaseFailedLog(purchase, responseCode);
                    logList.add(failedLog);
                }
            }

            SafeAddCallbackLog(logList);
        }
        // Cleared after every update, so a remembered id applies only to the first update after
        // its launch.
        SafeClearCurrentProductId();
    }


    /**
     * A Purchasing entry carries no transaction id, only the product.
     */
    private String CreateRequestPurchaseSuccessLog(final String _productId) {
        return "{ \"m_State\":" + IAPPurchaseState.Purchasing.GetValue()
                + ", \"m_ProductId\":\"" + _productId + "\" }";
    }

    private String CreateRequestPurchaseFailedLog(final String _productId, final String _reason) {
        // The reason is Base64-encoded with NO_WRAP, so its text adds no quotes or line breaks to
        // the JSON string.
        String base64Reason = Base64.encodeToString(_reason.getBytes(), Base64.NO_WRAP);
        return "{ \"m_State\":" + IAPPurchaseState.Failed.GetValue()
                + ", \"m_TransactionId\":\"\""
                + ", \"m_ProductId\":\"" + _productId + "\""
                + ", \"m_Additional\":\"" + base64Reason + "\" }";
    }


    private String CreatePurchaseSuccessLog(Purchase purchase, int result)
    {
        // The purchase's original JSON is Base64-encoded so it can sit inside the nested receipt
        // string.
        String jsonBase64 = Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.NO_WRAP);

        String productId = purchase.getSku();

        // m_Receipt is a JSON object written as a string value: each backslash-quote sequence in
        // the source emits an escaped quote, so the inner object survives the outer parse.
        return "{ \"m_State\":" + IAPPurchaseState.Purchased.GetValue()
            + ", \"m_TransactionId\":\"" + purchase.getPurchaseToken() + "\""
            + ", \"m_ProductId\":\"" + productId + "\""
            + ", \"m_Receipt\":\"{ \\\"json\\\":\\\"" + String.format("%s", jsonBase64) + "\\\", \\\"signature\\\":\\\"" + purchase.getSignature() + "\\\"}\" }";
    }

    private String CreatePurchaseFailedLog(String _productId, int _err) {
        // A null product id becomes empty, and the transaction id is always empty here.
        return CreatePurchaseFailedLog((_productId == null ? "" : _productId), "", _err);
    }

    private String CreatePurchaseFailedLog(Purchase purchase, int err) {
        String transactionId = (purchase != null ? purchase.getPurchaseToken() : "");
        return CreatePurchaseFailedLog((purchase != null ? purchase.getSku() : ""), transactionId, err);
    }

    private String CreatePurchaseFailedLog(String _productId, String _transactionId, int _err) {
        // The error text is "error:" followed by the code, for example "error:1", and is then
        // Base64-encoded as m_Additional.
        String errInfo = "error:" + _err;
        String errInfoBase64 = Base64.encodeToString(errInfo.getBytes(), Base64.NO_WRAP);
        return "{ \"m_State\":" + IAPPurchaseState.Failed.GetValue()
                + ", \"m_TransactionId\":\"" + _transactionId + "\""
                + ", \"m_ProductId\":\"" + _productId + "\""
                + ", \"m_Additional\":\"" + errInfoBase64 + "\" }";
    }

    private String CreatePurchaseFinishedLog(String _productId, String _transactionId) {
        // Removed entry, logged when a consume succeeds or when there is no token.
        return "{ \"m_State\":" + IAPPurchaseState.Removed.GetValue()
                + ", \"m_TransactionId\":\"" + _transactionId + "\""
                + ", \"m_ProductId\":\"" + _productId + "\" }";
    }

    private String CreatePurchaseFinishFailedLog(String _productId, String _transactionId) {
        // RemoveFailed entry, logged on a connection failure or a failed consume.
        return "{ \"m_State\":" + IAPPurchaseState.RemoveFailed.GetValue()
                + ", \"m_TransactionId\":\"" + _transactionId + "\""
                + ", \"m_ProductId\":\"" + _productId + "\" }";
    }
}
