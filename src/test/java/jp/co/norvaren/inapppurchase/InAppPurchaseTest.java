/*
 * Tests the purchase bridge through its static entry points, with a plain Robolectric activity in
 * UnityPlayer.currentActivity and BillingClient answering from its product table and
 * ownedPurchases list. Each test calls nextFrame() where the billing answers are posted, then
 * compares the exact JSON strings the bridge returns. Purchase results arrive as one _logs array
 * whose m_Additional values are Base64 of UTF-8 text. setUp clears the bridge's initialize result
 * and the owned purchases, so no state carries over between tests.
 */
package jp.co.norvaren.inapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestAccount;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/** Calls the bridge as Unity does; the main looper runs between polls as Unity's frames do. */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

    /**
     * Exact strings, spacing included, because GetProducts output is compared character by
     * character.
     */
    private static final String FOOD_PACK =
            "{ \"m_ProductId\":\"food_pack\", \"m_PriceValue\":120.0, \"m_PriceLocale\":\"¥120\", \"m_CurrencyCode\":\"JPY\" }";
    private static final String NO_ADS =
            "{ \"m_ProductId\":\"no_ads\", \"m_PriceValue\":610.0, \"m_PriceLocale\":\"¥610\", \"m_CurrencyCode\":\"JPY\" }";

    @Before
    public void setUp() throws Exception {
        // Assigning currentActivity directly skips UnityPlayerActivity's onCreate; a plain
        // Activity suffices for billing.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The bridge is static and outlives a test: start each one uninitialized.
        Field initializeResult = InAppPurchase.class.getDeclaredField("m_InitializeResult");
        // The field is private, and set(null, ...) targets it as a static, so no instance is
        // passed.
        initializeResult.setAccessible(true);
        initializeResult.set(null, null);
        // Otherwise a purchase owned in one test would be reported as Purchased in the next.
        TestAccount.clear();
    }

    private static void nextFrame() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Expected m_Additional values are built with the same encoder, so the comparison is between
     * encoded texts.
     */
    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Matches how GetPurchaseResults frames entries: one _logs array, entries joined by commas
     * with no spaces.
     */
    private static String logs(String... entries) {
        return "{ \"_logs\":[" + String.join(",", entries) + "] }";
    }

    /** Purchasing, then Failed with USER_CANCELED (1): the stand-in's store is never paid. */
    private static String cancelledFlow(String productId) {
        // The failure has an empty transaction id because BillingClient's cancelled answer carries
        // no purchases.
        return logs("{ \"m_State\":11, \"m_ProductId\":\"" + productId + "\" }",
                "{ \"m_State\":13, \"m_TransactionId\":\"\", \"m_ProductId\":\"" + productId + "\", \"m_Additional\":\""
                        + base64("error:1") + "\" }");
    }

    @Test
    public void initializeAnswersSuccessAndARepeatKeepsThePendingUpdate() {
        assertEquals(0, InAppPurchase.Initialize());
        assertEquals(0, InAppPurchase.GetInitializeResult());
        InAppPurchase.UpdateProductDetail(new String[] {"food_pack"});

        assertEquals(0, InAppPurchase.Initialize());
        assertEquals(0, InAppPurchase.GetInitializeResult());
        // Still busy: the query answer has only been posted, not yet run.
        assertTrue(InAppPurchase.IsUpdateProductsBusy());
        nextFrame();
        assertEquals("{ \"m_ValidProducts\": [" + FOOD_PACK + "], \"m_InvalidProducts\" : [] }", InAppPurchase.GetProducts());
    }

    @Test
    public void updateProductDetailListsTheValidProductsAndABusyUpdateAnswersBusy() {
        InAppPurchase.Initialize();
        // unknown is absent from the store, so only food_pack and no_ads come back and
        // m_InvalidProducts stays empty rather than listing it.
        assertEquals(0, InAppPurchase.UpdateProductDetail(new String[] {"food_pack", "unknown", "no_ads"}));
        assertTrue(InAppPurchase.IsUpdateProductsBusy());
        // Products stay null until the posted answer is handled.
        assertNull(InAppPurchase.GetProducts());
        // 10000 is the answer while the first query is outstanding; toy_set is not queued, as the
        // later product list shows.
        assertEquals(10000, InAppPurchase.UpdateProductDetail(new String[] {"toy_set"}));

        nextFrame();
        assertFalse(InAppPurchase.IsUpdateProductsBusy());
        assertEquals("{ \"m_ValidProducts\": [" + FOOD_PACK + "," + NO_ADS + "], \"m_InvalidProducts\" : [] }",
                InAppPurchase.GetProducts());
    }

    @Test
    public void startPurchaseReportsPurchasingThenTheFlowsFailure() {
        InAppPurchase.Initialize();
        // StartPurchase answers 0 at once; the purchasing and failed entries appear only after the
        // frame.
        assertEquals(0, InAppPurchase.StartPurchase("toy_set"));
        nextFrame();
        assertEquals(cancelledFlow("toy_set"), InAppPurchase.GetPurchaseResults());

        // launchBillingFlow returns ITEM_UNAVAILABLE (4) synchronously here, so the expected log
        // has only a failed entry with that code and no purchasing entry.
        InAppPurchase.StartPurchase("unknown");
        nextFrame();
        assertEquals(logs("{ \"m_State\":13, \"m_TransactionId\":\"\", \"m_ProductId\":\"unknown\", \"m_Additional\":\""
                        + base64("launchBillingFlow failed : 4") + "\" }"),
                InAppPurchase.GetPurchaseResults());
    }

    @Test
    public void finishPurchaseReportsRemoved() {
        InAppPurchase.Initialize();
        // An empty token is reported as removed straight away, without waiting for a frame.
        assertEquals(0, InAppPurchase.FinishPurchase("food_pack", ""));
        assertEquals(logs("{ \"m_State\":21, \"m_TransactionId\":\"\", \"m_ProductId\":\"food_pack\" }"),
                InAppPurchase.GetPurchaseResults());

        // A token the account does not own is ITEM_NOT_OWNED, which counts as finished.
        InAppPurchase.FinishPurchase("food_pack", "not-owned");
        // consumeAsync answers ITEM_NOT_OWNED (8) through the looper, so this entry needs the
        // frame; the token becomes the transaction id.
        nextFrame();
        assertEquals(logs("{ \"m_State\":21, \"m_TransactionId\":\"not-owned\", \"m_ProductId\":\"food_pack\" }"),
                InAppPurchase.GetPurchaseResults());
    }

    @Test
    public void getPurchaseResultsIsNullWhenNothingWaits() {
        InAppPurchase.Initialize();
        // Null, not an empty _logs array, means nothing waits, both before and after the first
        // frame.
        assertNull(InAppPurchase.GetPurchaseResults());
        nextFrame();
        assertNull(InAppPurchase.GetPurchaseResults());
    }

    @Test
    public void anOwnedPurchaseIsReportedUntilItIsConsumed() throws Exception {
        Purchase owned = TestAccount.own("food_pack", "token-1");
        // The receipt nests the store JSON in Base64 plus its signature, with quotes escaped once
        // inside m_Receipt; \\\" in source is \" in the string.
        String purchased = "{ \"m_State\":12, \"m_TransactionId\":\"token-1\", \"m_ProductId\":\"food_pack\", "
                + "\"m_Receipt\":\"{ \\\"json\\\":\\\"" + base64(owned.getOriginalJson())
                + "\\\", \\\"signature\\\":\\\"signature-token-1\\\"}\" }";
        InAppPurchase.Initialize();
        // The owned purchase is reported only after the first frame, and reading drains it, so the
        // next read is null.
        assertNull(InAppPurchase.GetPurchaseResults());
        nextFrame();
        assertEquals(logs(purchased), InAppPurchase.GetPurchaseResults());
        assertNull(InAppPurchase.GetPurchaseResults());

        // launchBillingFlow answers ITEM_ALREADY_OWNED for food_pack, and the test expects the
        // owned purchase to be reported as Purchased again, not a failure.
        InAppPurchase.StartPurchase("food_pack");
        nextFrame();
        assertEquals(logs(purchased), InAppPurchase.GetPurchaseResults());

        // consumeAsync removes token-1 from ownedPurchases and answers OK after the frame, which
        // gives state 21.
        InAppPurchase.FinishPurchase("food_pack", "token-1");
        nextFrame();
        assertEquals(logs("{ \"m_State\":21, \"m_TransactionId\":\"token-1\", \"m_ProductId\":\"food_pack\" }"),
                InAppPurchase.GetPurchaseResults());
        InAppPurchase.StartPurchase("food_pack");
        nextFrame();
        // No longer owned: the flow runs and ends cancelled.
        assertEquals(cancelledFlow("food_pack"), InAppPurchase.GetPurchaseResults());
    }

    @Test
    public void endServiceConnectionDisconnectsAndTheNextRequestConnectsAnew() {
        InAppPurchase.Initialize();
        InAppPurchase.UpdateProductDetail(new String[] {"food_pack"});
        nextFrame();
        // A client is expected once the frame has delivered the connection answer.
        BillingClient first = InAppPurchase.CheckConnected_GetBillingClient();
        assertNotNull(first);

        InAppPurchase.EndServiceConnection();
        assertNull(InAppPurchase.CheckConnected_GetBillingClient());
        InAppPurchase.UpdateProductDetail(new String[] {"no_ads"});
        nextFrame();
        assertNotNull(InAppPurchase.CheckConnected_GetBillingClient());
        // The next update must build a new BillingClient, so identity is checked, not equality.
        assertNotSame(first, InAppPurchase.CheckConnected_GetBillingClient());
        assertEquals("{ \"m_ValidProducts\": [" + NO_ADS + "], \"m_InvalidProducts\" : [] }", InAppPurchase.GetProducts());
    }

    @Test
    public void purchaseUpdatesFromTheStoreAreReportedPerPurchase() throws Exception {
        InAppPurchase.Initialize();
        // Calls the listener directly with a paid Purchase, since BillingClient's own flows always
        // end cancelled.
        PurchaseRequester requester = new PurchaseRequester();
        Purchase paid = new Purchase("{\"productId\":\"toy_set\",\"purchaseToken\":\"token-2\"}", "signature-2");

        requester.onPurchasesUpdated(BillingClient.BillingResponse.OK, Arrays.asList(paid));
        // An ERROR (6) answer gives a failed entry per purchase, with error:6 encoded in
        // m_Additional.
        requester.onPurchasesUpdated(BillingClient.BillingResponse.ERROR, Arrays.asList(paid));
        String results = requester.GetPurchaseResults();
        // Only the ends of the string are checked, so the receipt between them is not pinned.
        assertTrue(results.startsWith("{ \"_logs\":[{ \"m_State\":12, \"m_TransactionId\":\"token-2\", \"m_ProductId\":\"toy_set\""));
        assertTrue(results.endsWith(",{ \"m_State\":13, \"m_TransactionId\":\"token-2\", \"m_ProductId\":\"toy_set\", \"m_Additional\":\""
                + base64("error:6") + "\" }] }"));
    }
}
