/*
 * Static entry points that Unity calls to drive Play Billing. Initialize creates the shared
 * ProductsRequester and PurchaseRequester, and the product and purchase calls hand off to them.
 * Both requesters reach the single BillingClient through ConnectAsyncAndRun, which builds and
 * starts a connection on demand, queues actions while connecting, and runs them from the setup
 * callback. The PurchaseRequester is registered as the client's purchase listener, so purchase
 * updates flow into its log, which Unity polls through GetPurchaseResults. Initialize has to run
 * first, since every static field starts out null.
 */
package jp.co.norvaren.inapppurchase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class InAppPurchase {

    /**
     * Callback pair resolved by one connection attempt: OnConnectedAction receives the ready
     * client, and OnConnectFailedAction receives the setup response code.
     */
    public interface BillingClientConnectAction {
        void OnConnectedAction(BillingClient client);
        void OnConnectFailedAction(int errorCode);
    }

    private enum ConnectState {
        Disconnected,
        Connecting,
        Connected,
    }


    /**
     * Null until Initialize sets it to Success.
     */
    static private IAPResult m_InitializeResult;

    static private ProductsRequester m_ProductsRequester;
    static private PurchaseRequester m_PurchaseRequester;

    static private BillingClient m_BillingClient;
    /**
     * Moves from Disconnected to Connecting in ConnectAsyncAndRun; the setup callback then sets
     * Connected or Disconnected, and EndServiceConnection or a service disconnect also return it
     * to Disconnected.
     */
    static private ConnectState m_ConnectState;

    /**
     * Actions waiting on the pending connection; setup swaps in a fresh list, so each queued
     * action runs once for that attempt.
     */
    static private List<BillingClientConnectAction> m_OnConnectActions;



    /// Unityから呼ばれる初期化関数。
    /// 戻り値はIAPResultに準じる。

    static int Initialize() {
        // A repeat call after success keeps the existing requesters, so their pending results and
        // logs survive.
        if (m_InitializeResult == IAPResult.Success) {
            return IAPResult.Success.GetValue();
        }
        if (m_InitializeResult == IAPResult.Busy) {
            return IAPResult.Failed.GetValue();
        }

        // The PurchaseRequester must exist before any connection is built, because
        // ConnectAsyncAndRun registers it as the client's purchase listener.
        m_ProductsRequester = new ProductsRequester();
        m_PurchaseRequester = new PurchaseRequester();

        m_InitializeResult = IAPResult.Success;

        m_ConnectState = ConnectState.Disconnected;
        m_OnConnectActions = new ArrayList<>();

        return IAPResult.Success.GetValue();
    }

    /// Unityから呼ばれる初期化完了の確認関数
    static int GetInitializeResult() { return m_InitializeResult.GetValue(); }


    /// 課金サービスでの通信処理を停止する。

    static void EndServiceConnection()
    {
        // Ends a Connecting or Connected client and drops it, so the next connection request
        // builds a new client.
        if (m_ConnectState != ConnectState.Disconnected) {
            m_ConnectState = ConnectState.Disconnected;
            m_BillingClient.endConnection();
            m_BillingClient = null;
        }
    }


    /**
     * Returns null until setup has succeeded, which lets callers fall back to requesting a
     * connection, as GetPurchaseResults does.
     */
    static public BillingClient CheckConnected_GetBillingClient() {
        if (m_ConnectState == ConnectState.Connected) {
            return m_BillingClient;
        }

        return null;
    }

    /**
     * Starts a connection with no queued action; does nothing while Connecting or Connected.
     */
    static public void  RequestConnectBillingClient() {
        if (m_ConnectState == ConnectState.Disconnected) {
            ConnectAsyncAndRun(null);
        }
    }

    static public void ConnectAsyncAndRun(final BillingClientConnectAction _action)
    {
        // Connected runs the action at once on the calling thread, Connecting only queues it, and
        // Disconnected queues it and then starts a new client.
        switch (m_ConnectState) {
            case Connected:
                if (_action != null) {
                    _action.OnConnectedAction(m_BillingClient);
                }
                break;
            case Connecting:
                // 接続中は接続完了まで実行を保留する
                if (_action != null) {
                    m_OnConnectActions.add(_action);
                }
                break;
            case Disconnected:
                if (_action != null) {
                    m_OnConnectActions.add(_action);
                }
                // Each new connection gets a fresh client bound to Unity's current activity, with
                // the shared PurchaseRequester receiving purchase updates.
                m_BillingClient = BillingClient.newBuilder(UnityPlayer.currentActivity)
                    .setListener(m_PurchaseRequester).build();
                m_ConnectState = ConnectState.Connecting;

                m_BillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
                        // The queue is taken and replaced before any action runs, so an action
                        // that calls ConnectAsyncAndRun again never changes the list being
                        // iterated.
                        List<BillingClientConnectAction> onActions = m_OnConnectActions;
                        m_OnConnectActions = new ArrayList<BillingClientConnectAction>();

                        // State is set before the actions run, so an action that calls back into
                        // ConnectAsyncAndRun or CheckConnected_GetBillingClient already sees
                        // Connected.
                        if (billingResponseCode == BillingClient.BillingResponse.OK) {
                            m_ConnectState = ConnectState.Connected;
                            for (BillingClientConnectAction action : onActions) {
                                action.OnConnectedAction(m_BillingClient);
                            }
                        }
                        else {
                            // Returning to Disconnected lets the next request build a new client;
                            // each waiting action receives the failing response code.
                            m_ConnectState = ConnectState.Disconnected;
                            for (BillingClientConnectAction action : onActions) {
                                action.OnConnectFailedAction(billingResponseCode);
                            }
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // Only the state changes and queued actions are not run; the next
                        // ConnectAsyncAndRun builds a new client.
                        m_ConnectState = ConnectState.Disconnected;
                    }
                });
                break;
        }
    }


    /// Unityから呼ばれる購入可能な商品の詳細を更新する関数。
    /// _productIdListはゲームで取り扱うものの全ProductId。
    /// アプリ起動時に1度呼ばなければならない。
    /// 戻り値はIAPResultに準じる。

    static int UpdateProductDetail(String[] _productIdArray) {
        // A second update while a query is in flight returns Busy before the array is copied.
        if (m_ProductsRequester.IsBusy()) {
            return IAPResult.Busy.GetValue();
        }

        // Copies the ids from Unity into a list for SkuDetailsParams, keeping them as given and in
        // order.
        List<String> validProductIds = new ArrayList<>(_productIdArray.length);
        for (String productId : _productIdArray) {
            validProductIds.add(productId);
        }

        // Success here means only that the query was started or queued; the product list is read
        // later through GetProducts.
        return m_ProductsRequester.UpdateProductDetail(validProductIds).GetValue();
    }

    /// Unityから呼ばれる商品詳細の更新コルーチンが終了したかを確認する関数。

    static boolean IsUpdateProductsBusy() { return m_ProductsRequester.IsBusy(); }


    /// Unityから呼ばれる商品詳細の更新結果を取得する関数。
    /// 有効な商品の情報をjsonで返す。

    static String GetProducts() { return m_ProductsRequester.GetProductsJson(); }


    /// Unityから呼ばれる商品の購入を開始する関数。
    /// _productIdは有効な商品詳細から取得したIDから選ぶが、
    /// 無効な商品のものを選ぶことも出来てしまうので注意。
    /// 戻り値はIAPResultに準じる。

    static int StartPurchase(String _productId) {
        // Reports Success at once; the launch outcome, including a connection failure, shows up
        // later in GetPurchaseResults.
        return m_PurchaseRequester.RequestPurchase(_productId).GetValue();
    }


    /// Unityから呼ばれる購入した商品の権利を消費させる関数。
    /// _productIdはStartPurchaseで使ったもの、
    /// _transactionIdは購入完了コールバック内から伝わるもの
    /// 戻り値はIAPResultに準じる。

    static int FinishPurchase(String _productId, String _transactionId) {
        // The consume result shows up later in GetPurchaseResults as a Removed or RemoveFailed
        // entry.
        return m_PurchaseRequester.FinishPurchase(_productId, _transactionId).GetValue();
    }


    /// Unityから呼ばれる購入関連の更新を確認する関数。
    /// 中身はjson

    static String GetPurchaseResults() {
        // Returns null when nothing is new; each call drains the pending entries.
        return m_PurchaseRequester.GetPurchaseResults();
    }
}
