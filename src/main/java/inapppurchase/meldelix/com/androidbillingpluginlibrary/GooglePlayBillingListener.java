/*
 * Receives Google Play Billing callbacks and turns each outcome into a JSON message for a Unity
 * game object. A successful purchase update first asks the bridge to acknowledge every new
 * purchase, then checks each purchase's signature against the stored public key. It sends one
 * success or error message per purchase. A failed update, and every consume result, is sent to
 * Unity with its billing response code. The game object name, public key, utilities and bridge are
 * all fixed at construction and shared by every callback.
 */
package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GooglePlayBillingListener implements PurchasesUpdatedListener, ConsumeResponseListener, AcknowledgePurchaseResponseListener {
    private static final String LOG_TAG = "GooglePlayBillingListen";

    // For broadcasting the purchase results (success or failed) back to Unity
    private String mGameObjectName = "";
    // Public Key for verifying the purchase
    private String mPublicKey = "";
    // Reference to this plugins utilities
    private BillingUtils mBillingUtils = null;
    // Reference to the bridge
    private GooglePlayBillingBridge mBillingBridge = null;

    /**
     * The bridge is needed both to acknowledge purchases and to report the installed Google Play
     * version, which every purchase message carries as a flag.
     */
    public GooglePlayBillingListener(GooglePlayBillingBridge billingBridge, String gameObjectNamePassed, String publicKey, BillingUtils billingUtils) {
        mGameObjectName = gameObjectNamePassed;
        mPublicKey = publicKey;
        mBillingUtils = billingUtils;
        mBillingBridge = billingBridge;
    }

    /**
     * Handles all purchases and updates.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
        Log.d(LOG_TAG, "inside onPurchasesUpdated()");

        int code = billingResult.getResponseCode();
        // Only OK takes the purchase path. Every other code, including USER_CANCELED, goes to
        // Unity as an error carrying that same code.
        if (code == BillingClient.BillingResponseCode.OK) {
            // Acknowledgement is requested before Unity hears of the purchase. The Unity message
            // does not wait for the acknowledgement result, which this class only logs.
            acknowledgeUserPurchases(purchaseList);
            processPurchases(code, purchaseList);
        } else {
            Log.d(LOG_TAG, "inside onPurchasesUpdated(). Billing Response is not ok. Response code = " + code);
            // This call only writes a warning to the log. The Unity error below is sent whatever
            // the code is.
            handleErrorResponse(code);
            HashMap<String, Object> result = new HashMap<>();
            result.put("RESPONSE_CODE", code);

            if (purchaseList != null && !purchaseList.isEmpty() &&
                    purchaseList.get(0).getAccountIdentifiers() != null) {
                result.put("request_id", purchaseList.get(0).getAccountIdentifiers().getObfuscatedAccountId());
            }
            // BillingUtils derives this flag from the Play version number reported by the bridge.
            // Unity receives it on both success and failure.
            result.put("OLD_GOOGLE_PLAY_VERSION", BillingUtils.isOldPlayStore(mBillingBridge.getGooglePlayVersion()));
            // This overload sends an empty error message, so the response code and the map are all
            // Unity gets.
            UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, code, result);

        }
    }

    /**
     * Pending purchases and purchases already acknowledged are skipped, so only a newly completed
     * purchase gets one acknowledge request per update.
     */
    private void acknowledgeUserPurchases(List<Purchase> purchaseList) {
        for (Purchase p : purchaseList) {
            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !p.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(p.getPurchaseToken())
                        .build();
                mBillingBridge.acknowledgeUserPurchase(params);
            }
        }
    }

    /**
     * Called by onPurchasesUpdated on successful transaction.
     */
    public void processPurchases(int responseCode, List<Purchase> purchaseList) {
        // Each purchase is verified and reported on its own. For example, an update with three
        // purchases makes three Unity callbacks, and they can mix success and error.
        Log.d(LOG_TAG, "Inside process purchase. Purchases List size: " + purchaseList.size());
        for (Purchase p : purchaseList) {
            String purchaseData = p.getOriginalJson();
            String signature = p.getSignature();
            Log.d(LOG_TAG, "processPurchases: currentItems: productIds = " + p.getProducts()
                    + ", purchase Token = " + p.getPurchaseToken());
            // Verify the purchase signature with the public key
            if (BillingUtils.verifyPurchase(mPublicKey, purchaseData, signature)) {
                // On success the map carries the raw purchase JSON and its signature, so Unity can
                // check the purchase again or store it.
                Log.d(LOG_TAG, "processPurchases: Purchase verified for items = " + p.getProducts());
                HashMap<String, Object> result = new HashMap<>();
                // Activity.RESULT_OK is the standard Android result constant. RESPONSE_CODE holds
                // the billing code passed in by the caller.
                result.put("RESULT_CODE", Activity.RESULT_OK);
                result.put("RESPONSE_CODE", responseCode);
                result.put("OLD_GOOGLE_PLAY_VERSION", BillingUtils.isOldPlayStore(mBillingBridge.getGooglePlayVersion()));
                if (p.getAccountIdentifiers() != null) {  // Game code may have not used the applicationUserName
                    result.put("request_id", p.getAccountIdentifiers().getObfuscatedAccountId());
                }
                result.put("INAPP_PURCHASE_DATA", purchaseData);
                result.put("INAPP_DATA_SIGNATURE", signature);
                // The state is the numeric Purchase.PurchaseState value, for example PURCHASED or
                // PENDING.
                result.put("INAPP_PURCHASE_STATE", p.getPurchaseState());
                // Broadcast success back to Unity
                UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, result);
            } else {
                Log.d(LOG_TAG, "processPurchases: Something went wrong with the verification of purchase with productIds = " + p.getProducts());
                String error = String.format("PublicKey: %s, PurchaseData: %s, Signature: %s", mPublicKey, purchaseData, signature);
                // A failed check sends the fixed code 10004 rather than a billing response code.
                // The key, purchase data and signature are formatted into the message text.
                UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, 10004, error);
            }
        }
    }


    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        int responseCode = billingResult.getResponseCode();
        Log.d(LOG_TAG, "onConsumeResponse: responseCode = " + responseCode + ", purchaseToken = " + purchaseToken);
        Map<String, Object> result = new HashMap<>();
        // The purchase token is put in the map on both outcomes, so Unity can tell which consume
        // request this result belongs to.
        result.put("token", purchaseToken);
        if (responseCode == BillingResponseCode.OK) {
            UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPFinishPurchaseCallback, result);
        } else {
            // Unity is told before the warning is logged. Neither step retries the consume.
            UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPFinishPurchaseCallback, responseCode, result);
            handleErrorResponse(responseCode);

        }
    }

    /**
     * Only logs a warning for the code. It changes no state and sends nothing to Unity, so callers
     * must report the error themselves. Codes with no case here fall to the default branch.
     */
    private void handleErrorResponse(int code) {
        switch (code) {
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                Log.w(LOG_TAG, "handleErrorResponse: Feature Not supported. Response code = " + code);
                break;
            case BillingResponseCode.SERVICE_DISCONNECTED:
                Log.w(LOG_TAG, "handleErrorResponse: Billing client disconnected. Response code = " + code);
                break;
            case BillingResponseCode.USER_CANCELED:
                Log.w(LOG_TAG, "handleErrorResponse: User cancelled. Response code = " + code);
                break;
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                Log.w(LOG_TAG, "handleErrorResponse: Service unavailable. Response code = " + code);
                break;
            case BillingResponseCode.BILLING_UNAVAILABLE:
                Log.w(LOG_TAG, "handleErrorResponse: Billing Unavailable. Response code = " + code);
                break;
            case BillingResponseCode.ITEM_UNAVAILABLE:
                Log.w(LOG_TAG, "handleErrorResponse: Item Unavailable. Response code = " + code);
                break;
            case BillingResponseCode.DEVELOPER_ERROR:
                Log.w(LOG_TAG, "handleErrorResponse: Developer error. Response code = " + code);
                break;
            case BillingResponseCode.ERROR:
                Log.w(LOG_TAG, "handleErrorResponse: Generic error. Response code = " + code);
                break;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.w(LOG_TAG, "handleErrorResponse: Item Already owned. Response code = " + code);
                break;
            case BillingResponseCode.ITEM_NOT_OWNED:
                Log.w(LOG_TAG, "handleErrorResponse: Item not owned. Response code = " + code);
                break;
            case 12: // BillingResponseCode.NETWORK_ERROR, which Billing Library 5.1.0 does not name
                Log.w(LOG_TAG, "handleErrorResponse: Network error. Response code = " + code);
                break;
            default:
                Log.w(LOG_TAG, "handleErrorResponse: Something went very wrong. Response code = " + code);
                break;
        }
    }

    /**
     * The acknowledgement result is only logged. A failed acknowledgement is not reported to Unity
     * and is not retried here.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        Log.d(LOG_TAG, "inside onAcknowledgePurchaseResponse(), response code = " +
                billingResult.getResponseCode());

    }
}
