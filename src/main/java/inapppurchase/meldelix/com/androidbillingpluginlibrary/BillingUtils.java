package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The callback ids that C# registers, the purchase signature check, the Play Store version checks
 * and the product shape sent to C#.
 */
public class BillingUtils {
    private static final String LOG_TAG = "BillingUtils";

    // Below this version name the Play Store is too old for the product queries (error 10015).
    private static final String MINIMUM_PLAY_STORE_VERSION = "3.9.16";
    // Below this version name purchases are flagged with OLD_GOOGLE_PLAY_VERSION.
    private static final String OLD_PLAY_STORE_VERSION = "20.0";

    /**
     * Only leading digits and dots count. "33.1.16-21 [0]" gives 33.1.16, "20." gives 20, and
     * "v20" gives no match.
     */
    private static final Pattern VERSION_NUMBERS = Pattern.compile("^\\d+(\\.\\d+)*");

    // Each id keeps its own name unless the JSON from C# names another.
    public String OnIAPPurchaseCallback = "OnIAPPurchaseCallback";
    public String OnIAPFinishPurchaseCallback = "OnIAPFinishPurchaseCallback";
    public String OnIAPRestorePurchaseCallback = "OnIAPRestorePurchaseCallback";
    public String OnIAPGetProductsCallback = "OnIAPGetProductsCallback";
    public String OnIAPGetUnconsumedProductsCallback = "OnIAPGetUnconsumedProductsCallback";
    public String OnIAPInitializationCallback = "OnIAPInitializationCallback";
    public String OnIAPNativeLogCallback = "OnIAPNativeLogCallback";

    /**
     * @param importantNativeCallbacks JSON object from C# mapping each callback name to its id.
     */
    public BillingUtils(String importantNativeCallbacks) {
        // Null or empty input keeps every default name.
        if (TextUtils.isEmpty(importantNativeCallbacks)) {
            return;
        }
        try {
            // Only this parse can throw, so invalid JSON keeps all the defaults and never leaves
            // some ids changed.
            JSONObject callbacks = new JSONObject(importantNativeCallbacks);
            // A key missing from the JSON keeps the name already set.
            OnIAPPurchaseCallback = callbacks.optString("OnIAPPurchaseCallback", OnIAPPurchaseCallback);
            OnIAPFinishPurchaseCallback = callbacks.optString("OnIAPFinishPurchaseCallback", OnIAPFinishPurchaseCallback);
            OnIAPRestorePurchaseCallback = callbacks.optString("OnIAPRestorePurchaseCallback", OnIAPRestorePurchaseCallback);
            OnIAPGetProductsCallback = callbacks.optString("OnIAPGetProductsCallback", OnIAPGetProductsCallback);
            OnIAPGetUnconsumedProductsCallback = callbacks.optString("OnIAPGetUnconsumedProductsCallback", OnIAPGetUnconsumedProductsCallback);
            OnIAPInitializationCallback = callbacks.optString("OnIAPInitializationCallback", OnIAPInitializationCallback);
            OnIAPNativeLogCallback = callbacks.optString("OnIAPNativeLogCallback", OnIAPNativeLogCallback);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Callback ids are not a JSON object, keeping the default names", e);
        }
    }

    /**
     * Checks the RSA (SHA1withRSA) signature of the purchase JSON with the X.509 public key in
     * Base64. False when any argument is empty or the check fails.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.w(LOG_TAG, "verifyPurchase: public key, purchase data or signature is empty");
            return false;
        }
        try {
            // Base64.decode throws IllegalArgumentException on bad input, which is caught below
            // and gives false.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // These must be exactly the bytes that were signed. Reformatting the purchase JSON
            // makes the check fail.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(LOG_TAG, "verifyPurchase: signature check failed", e);
            return false;
        }
    }

    /**
     * A version name that doesn't start with a number ("unknown version") counts as new enough.
     */
    public static boolean isPlayStoreNewEnough(String versionName) {
        // A version equal to the minimum, such as "3.9.16", is not older, so it counts as new
        // enough.
        return !isOlderThan(versionName, MINIMUM_PLAY_STORE_VERSION);
    }

    /**
     * A version name that doesn't start with a number ("unknown version") doesn't count as old.
     */
    public static boolean isOldPlayStore(String versionName) {
        // For example, "19.9.5" is older than "20.0", while "20" and "20.0.1" are not.
        return isOlderThan(versionName, OLD_PLAY_STORE_VERSION);
    }

    /**
     * Compares the leading dotted numbers of a version name, such as 33.1.16 in
     * "33.1.16-21 [0] [PR] 494340372"; missing parts count as 0.
     */
    private static boolean isOlderThan(String versionName, String reference) {
        // Null counts as not older, matching the "unknown version" rule of the callers.
        if (versionName == null) {
            return false;
        }
        Matcher matcher = VERSION_NUMBERS.matcher(versionName.trim());
        if (!matcher.find()) {
            return false;
        }
        String[] version = matcher.group().split("\\.");
        String[] minimum = reference.split("\\.");
        // The loop runs over the longer of the two. So "3.9" against "3.9.16" compares 0 with 16
        // and counts as older.
        for (int i = 0; i < Math.max(version.length, minimum.length); i++) {
            long part = i < version.length ? Long.parseLong(version[i]) : 0;
            long minimumPart = i < minimum.length ? Long.parseLong(minimum[i]) : 0;
            // The first differing part decides. "33.1" against "20.0" stops at 33 > 20.
            if (part != minimumPart) {
                return part < minimumPart;
            }
        }
        return false;
    }

    /**
     * The product as C# reads it: the SkuDetails JSON. Null when it doesn't parse.
     */
    public static JSONObject SkuDetailsToJSONObject(SkuDetails skuDetails) {
        try {
            // The JSON is passed on as Play sent it, without picking fields.
            return new JSONObject(skuDetails.getOriginalJson());
        } catch (JSONException e) {
            Log.e(LOG_TAG, "SkuDetailsToJSONObject failed", e);
            return null;
        }
    }

    /**
     * The same shape as SkuDetailsToJSONObject. A subscription is priced by the last pricing phase
     * of its first offer, the recurring one. Null when the details lack a price.
     */
    public static JSONObject ProductDetailsToJSONObject(ProductDetails productDetails) {
        try {
            JSONObject json = new JSONObject();
            // Key names follow the SkuDetails JSON so C# reads both kinds of product the same way.
            json.put("productId", productDetails.getProductId());
            json.put("type", productDetails.getProductType());
            json.put("title", productDetails.getTitle());
            json.put("name", productDetails.getName());
            json.put("description", productDetails.getDescription());

            ProductDetails.OneTimePurchaseOfferDetails oneTimeOffer = productDetails.getOneTimePurchaseOfferDetails();
            // A one-time offer wins. Only products without one are read as subscriptions.
            if (oneTimeOffer != null) {
                json.put("price", oneTimeOffer.getFormattedPrice());
                // Micros are millionths of the currency unit, for example 1990000 for 1.99.
                json.put("price_amount_micros", oneTimeOffer.getPriceAmountMicros());
                json.put("price_currency_code", oneTimeOffer.getPriceCurrencyCode());
            } else {
                // With no subscription offers or an empty phase list, this throws into the
                // RuntimeException catch and the result is null.
                List<ProductDetails.PricingPhase> phases = productDetails.getSubscriptionOfferDetails().get(0)
                        .getPricingPhases().getPricingPhaseList();
                // With phases free trial, intro price, then full price, the last one is the full
                // recurring price.
                ProductDetails.PricingPhase recurringPhase = phases.get(phases.size() - 1);
                json.put("price", recurringPhase.getFormattedPrice());
                json.put("price_amount_micros", recurringPhase.getPriceAmountMicros());
                json.put("price_currency_code", recurringPhase.getPriceCurrencyCode());
                // Only subscriptions get subscriptionPeriod, Play's ISO 8601 period such as "P1M".
                json.put("subscriptionPeriod", recurringPhase.getBillingPeriod());
            }
            return json;
        } catch (JSONException | RuntimeException e) {
            Log.e(LOG_TAG, "ProductDetailsToJSONObject failed", e);
            return null;
        }
    }
}
