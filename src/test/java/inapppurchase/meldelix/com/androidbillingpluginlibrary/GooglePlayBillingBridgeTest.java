/*
 * Robolectric tests for GooglePlayBillingBridge, built with game object Game, the Base64 public
 * half of a fresh RSA key and the callback-id map IDS. Where a connected client is needed,
 * setBillingClient installs a Mockito mock. Tests that need the real client, for initialization
 * and the purchase-update broadcast, call startServiceConnection before any mock is installed.
 * Replies to the game are read from ShadowLog under UnityPlayer.TAG: await polls that log while
 * idling the main looper, and message parses each line from its first brace, turning the string
 * fields data and error into objects.
 */
package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.*;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingBridgeTest {
    // OnIAPRestorePurchaseCallback is left out: it keeps its own name.
    private static final String IDS = "{\"OnIAPPurchaseCallback\":\"p\",\"OnIAPFinishPurchaseCallback\":\"f\","
            + "\"OnIAPGetProductsCallback\":\"g\",\"OnIAPGetUnconsumedProductsCallback\":\"u\",\"OnIAPInitializationCallback\":\"i\"}";
    /**
     * Action of the purchase-update broadcast sent by the purchase-update test and the receiver
     * test.
     */
    private static final String UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";
    /**
     * One-time product priced at 9 micros, expected back as price_amount_micros.
     */
    private static final String GEM = "{\"productId\":\"gem\",\"type\":\"inapp\",\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":9}}";
    /**
     * One subscription offer with two pricing phases; the bridge reports the second, P1M at 2 EUR,
     * as subscriptionPeriod and price rather than the first P1W phase.
     */
    private static final String SUB = "{\"productId\":\"sub\",\"type\":\"subs\",\"subscriptionOfferDetails\":[{\"offerIdToken\":\"o\",\"pricingPhases\":"
            + "[{\"billingPeriod\":\"P1W\"},{\"billingPeriod\":\"P1M\",\"formattedPrice\":\"2 EUR\"}]}]}";
    /**
     * New 2048-bit RSA pair per test: the public half is the bridge's key, the private half signs
     * purchase data.
     */
    private KeyPair keys;
    private Activity activity;
    private GooglePlayBillingBridge bridge;
    /**
     * Response code the SKU-details mock gives subs queries; it stays 0 until the fallback test
     * sets it.
     */
    private int subsCode;

    @Before
    public void setUp() throws Exception {
        ShadowLog.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        bridge = new GooglePlayBillingBridge("Game", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP), IDS);
    }

    /** The n-th of exactly n messages the game received, data and error parsed; waits for the bridge's threads. */
    private JSONObject await(int n) throws Exception {
        // Up to 500 rounds of 10 ms, about five seconds, stopping once n messages are logged; the
        // assertEquals then also fails if more than n arrived.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag(UnityPlayer.TAG).size() < n; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(n, ShadowLog.getLogsForTag(UnityPlayer.TAG).size());
        return message(n);
    }

    private static JSONObject message(int n) throws Exception {
        String msg = ShadowLog.getLogsForTag(UnityPlayer.TAG).get(n - 1).msg;
        // Log lines have a prefix before the JSON, so parsing starts at the first brace; an empty
        // error string becomes {} so errorCode can read it as an object.
        JSONObject m = new JSONObject(msg.substring(msg.indexOf('{')));
        m.put("data", new JSONObject(m.getString("data")));
        m.put("error", new JSONObject(m.getString("error").isEmpty() ? "{}" : m.getString("error")));
        return m;
    }

    private static int errorCode(JSONObject m) throws Exception {
        return m.getJSONObject("error").getInt("errorCode");
    }

    /**
     * Builds a BillingResult carrying only a response code; 0 is the success answer the mocks
     * give.
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** A connected client double; PRODUCT_DETAILS answers productDetails, other features OK. */
    private BillingClient client(int productDetails) {
        BillingClient c = mock(BillingClient.class);
        when(c.isReady()).thenReturn(true);
        when(c.isFeatureSupported(anyString())).thenReturn(result(0));
        // Declared after the anyString stub so it overrides it for PRODUCT_DETAILS alone, because
        // Mockito uses the most recent matching stub.
        when(c.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)).thenReturn(result(productDetails));
        doAnswer(a -> { // zzb() is the product type in Billing 5.1.0; answers off the main thread, as the library does
            boolean subs = "subs".equals(((QueryProductDetailsParams) a.getArgument(0)).zzb());
            ((ProductDetailsResponseListener) a.getArgument(1)).onProductDetailsResponse(result(0),
                    new ArrayList<>(Arrays.asList(TestProductDetails.of(subs ? SUB : GEM))));
            return null;
        }).when(c).queryProductDetailsAsync(any(), any());
        // Only after this call do bridge methods reach the stubs.
        bridge.setBillingClient(c);
        return c;
    }

    /**
     * The real connection fails under Robolectric, so the game gets the initialization callback i
     * with BILLING_UNAVAILABLE.
     */
    @Test
    public void initializationFailureReachesGame() throws Exception {
        bridge.startServiceConnection();
        JSONObject m = await(1);
        assertEquals("i", m.getString("callbackId"));
        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, errorCode(m));
    }

    @Test
    public void purchaseUpdatesAreAcknowledgedVerifiedAndReported() throws Exception {
        bridge.startServiceConnection(); // the real client now listens for Play's purchase updates
        await(1);
        BillingClient client = client(0);
        String good = "{\"orderId\":\"o\",\"productId\":\"gem\",\"purchaseToken\":\"t1\",\"acknowledged\":false,\"obfuscatedAccountId\":\"req\"}";
        // Signs exactly the UTF-8 bytes of the t1 JSON; reusing the same signature for the t2 copy
        // is what makes that entry fail verification.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(good.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        activity.sendBroadcast(new Intent(UPDATED).putExtra("RESPONSE_CODE", 0)
                .putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(good, good.replace("t1", "t2"))))
                .putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList(signature, signature))));
        // Message 1 is the initialization failure; the t2 entry fails with 10004 as message 3, and
        // the t1 entry is message 2.
        assertEquals(10004, errorCode(await(3)));
        JSONObject verified = message(2);
        assertEquals("p", verified.getString("callbackId"));
        JSONObject data = verified.getJSONObject("data");
        assertTrue(data.getBoolean("status"));
        assertEquals(good, data.getString("INAPP_PURCHASE_DATA"));
        assertEquals(signature, data.getString("INAPP_DATA_SIGNATURE"));
        assertEquals("req", data.getString("request_id"));
        // Both purchases have acknowledged false and each is acknowledged; this happens off the
        // test thread, so verify waits up to five seconds.
        verify(client, timeout(5000).times(2)).acknowledgePurchase(any(), any());

        // A broadcast carrying only USER_CANCELED gives message 4, with code 1 both as data
        // RESPONSE_CODE and as errorCode.
        activity.sendBroadcast(new Intent(UPDATED).putExtra("RESPONSE_CODE", BillingClient.BillingResponseCode.USER_CANCELED));
        JSONObject canceled = await(4);
        assertEquals(1, canceled.getJSONObject("data").getInt("RESPONSE_CODE"));
        assertEquals(1, errorCode(canceled));
    }

    /**
     * The stub answers 0 for token ok and 8 for any other token; 8 reaches the game as
     * ITEM_NOT_OWNED with the token kept in data. The subs item is answered by the bridge without
     * the client, so the client sees only two consumes.
     */
    @Test
    public void consumeReportsTheResultAndAnswersSubsItself() throws Exception {
        BillingClient client = client(0);
        doAnswer(a -> {
            String token = ((ConsumeParams) a.getArgument(0)).getPurchaseToken();
            ((ConsumeResponseListener) a.getArgument(1)).onConsumeResponse(result(token.equals("ok") ? 0 : 8), token);
            return null;
        }).when(client).consumeAsync(any(), any());
        bridge.consumeAsync("{\"token\":\"ok\",\"itemType\":\"inapp\"}");
        JSONObject ok = await(1);
        assertEquals("f", ok.getString("callbackId"));
        assertTrue(ok.getJSONObject("data").getBoolean("status"));
        bridge.consumeAsync("{\"token\":\"gone\",\"itemType\":\"inapp\"}");
        JSONObject failed = await(2);
        assertEquals(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, errorCode(failed));
        assertEquals("gone", failed.getJSONObject("data").getString("token"));
        bridge.consumeAsync("{\"token\":\"s\",\"itemType\":\"subs\"}");
        assertEquals("s", await(3).getJSONObject("data").getString("token"));
        verify(client, times(2)).consumeAsync(any(), any());
    }

    /**
     * Asking for gem and sub gives one reply with a single list, the inapp product first and then
     * the subscription.
     */
    @Test
    public void productDetailsJoinInappThenSubs() throws Exception {
        client(0);
        bridge.getProductDetailsAsync("[\"gem\",\"sub\"]");
        JSONArray products = await(1).getJSONObject("data").getJSONArray("products");
        assertEquals(2, products.length());
        assertEquals(9, products.getJSONObject(0).getLong("price_amount_micros"));
        JSONObject sub = products.getJSONObject(1);
        assertEquals("2 EUR", sub.getString("price"));
        assertEquals("P1M", sub.getString("subscriptionPeriod"));
    }

    /**
     * With PRODUCT_DETAILS unsupported the bridge falls back to querySkuDetailsAsync, and the
     * inapp query always fails with 4 and an empty list. While subs answers 0 the sub is found;
     * once subs answers FEATURE_NOT_SUPPORTED, the game gets the inapp failure, ITEM_UNAVAILABLE.
     */
    @Test
    public void skuDetailsFallbackKeepsTheInappFailureOnlyWhenSubsUnsupported() throws Exception {
        BillingClient client = client(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED);
        doAnswer(a -> {
            boolean subs = "subs".equals(((SkuDetailsParams) a.getArgument(0)).getSkuType());
            ((SkuDetailsResponseListener) a.getArgument(1)).onSkuDetailsResponse(result(subs ? subsCode : 4), subs
                    ? new ArrayList<>(Arrays.asList(new SkuDetails("{\"productId\":\"sub\",\"type\":\"subs\",\"price\":\"2 EUR\"}")))
                    : new ArrayList<>());
            return null;
        }).when(client).querySkuDetailsAsync(any(), any());
        bridge.getProductDetailsAsync("[\"sub\"]");
        JSONObject found = await(1);
        assertEquals("2 EUR", found.getJSONObject("data").getJSONArray("products").getJSONObject(0).getString("price"));
        subsCode = BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED;
        bridge.getProductDetailsAsync("[\"sub\"]");
        assertEquals(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, errorCode(await(2)));
    }

    /**
     * Errors come in order: a request that is not JSON gives 10002; a valid request on the
     * unconnected real client gives 10010 with request_id echoed; a bridge with an empty key gives
     * 5.
     */
    @Test
    public void purchaseLaunchesTheFlowAndReportsErrorsWithTheRequest() throws Exception {
        String request = "{\"product_id\":\"gem\",\"request_id\":\"req\"}";
        bridge.purchase("not json", "inapp", "");
        assertEquals(10002, errorCode(await(1)));
        bridge.purchase(request, "inapp", ""); // the real client is not connected
        JSONObject notReady = await(2);
        assertEquals(10010, errorCode(notReady));
        assertEquals("req", notReady.getJSONObject("data").getString("request_id"));
        new GooglePlayBillingBridge("Game", "", IDS).purchase(request, "inapp", ""); // no key in the manifest either
        assertEquals(5, errorCode(await(3)));

        // With the mock, launchBillingFlow gets the Unity activity, and its ITEM_ALREADY_OWNED
        // result is reported with the request's product_id.
        BillingClient client = client(0);
        when(client.launchBillingFlow(any(), any())).thenReturn(result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED));
        bridge.purchase(request, "inapp", "");
        JSONObject owned = await(4);
        assertEquals(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, errorCode(owned));
        assertEquals("gem", owned.getJSONObject("data").getString("product_id"));
        verify(client).launchBillingFlow(eq(activity), any());
    }

    @Test
    public void reclaimAndUnconsumedProductsListOwnedPurchases() throws Exception {
        BillingClient client = client(0);
        // Each type answers one purchase whose productId is the type and whose signature is
        // type-sig.
        doAnswer(a -> { // zza() is the product type in Billing 5.1.0
            String type = ((QueryPurchasesParams) a.getArgument(0)).zza();
            ((PurchasesResponseListener) a.getArgument(1)).onQueryPurchasesResponse(result(0),
                    new ArrayList<>(Arrays.asList(new Purchase("{\"productId\":\"" + type + "\"}", type + "-sig"))));
            return null;
        }).when(client).queryPurchasesAsync(any(QueryPurchasesParams.class), any());
        // reclaim collects both types into receipts keyed by signature, on the fixed callback id;
        // getUnconsumedProducts lists only the inapp product id.
        bridge.reclaim();
        JSONObject reclaimed = await(1);
        assertEquals("OnIAPRestorePurchaseCallback", reclaimed.getString("callbackId"));
        JSONObject receipts = reclaimed.getJSONObject("data").getJSONObject("receipts");
        assertEquals(2, receipts.length());
        assertEquals("{\"productId\":\"subs\"}", receipts.getString("subs-sig"));
        bridge.getUnconsumedProducts();
        assertEquals("[\"inapp\"]", await(2).getJSONObject("data").getJSONArray("productIds").toString());
    }

    /**
     * Two receivers for the same action: one broadcast counts once, and the receiver with a null
     * listener must take the broadcast without throwing.
     */
    @Test
    public void iabBroadcastReceiverTellsItsListener() {
        int[] received = {0};
        activity.registerReceiver(new IabBroadcastReceiver(() -> received[0]++), new IntentFilter(UPDATED));
        activity.registerReceiver(new IabBroadcastReceiver(null), new IntentFilter(UPDATED));
        activity.sendBroadcast(new Intent(UPDATED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received[0]);
    }

    /**
     * Unparseable versions count as new enough and not old. 3.9.15 fails isPlayStoreNewEnough
     * while a build string starting 33.1.16 passes, and isOldPlayStore holds for 19.9.2 but not
     * 20.0. verifyPurchase returns false for an empty signature.
     */
    @Test
    public void billingUtilsRules() {
        assertTrue(BillingUtils.isPlayStoreNewEnough("unknown version"));
        assertFalse(BillingUtils.isOldPlayStore("unknown version"));
        assertFalse(BillingUtils.isPlayStoreNewEnough("3.9.15"));
        assertTrue(BillingUtils.isPlayStoreNewEnough("33.1.16-21 [0] [PR] 494340372"));
        assertTrue(BillingUtils.isOldPlayStore("19.9.2"));
        assertFalse(BillingUtils.isOldPlayStore("20.0"));
        assertFalse(BillingUtils.verifyPurchase("key", "{}", ""));
    }
}
