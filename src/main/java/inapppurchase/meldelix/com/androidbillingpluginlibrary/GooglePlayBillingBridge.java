package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Unity C# code invokes this class.
 * This invokes the Billing client library.
 * Once the Billing client listener gets a response, the calls UnitySendMessage with the appropriate parameters
 */
public class GooglePlayBillingBridge {
	private static final String LOG_TAG = "GooglePlayBilling";
	private String mGameObjectName, mPublicKey;

	private GooglePlayBillingListener mGooglePlayBillingListener;
	private BillingClient mBillingClient;
	private Context mContext;
	private BillingUtils mBillingUtils;
	private Executor mExecutor;

	private boolean mDiagnosticIsServiceConnected = false;
	private boolean mDiagnosticServiceDisconnectedCalled = false;
	private boolean mDiagnosticServiceConnectedCalled = false;
	private boolean mInitializationParametersInvalid = false;

	private static final int POOL_SIZE = 3;

	// Keys that could appear in the callback json
	public static final String KEY_INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String KEY_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String KEY_INAPP_PURCHASE_STATE = "INAPP_PURCHASE_STATE";

	public GooglePlayBillingBridge(String gameObjectName, String googlePublicKey, String importantNativeCallbacks) {
		// Some parameters are invalid and cannot be recovered from.
		// mInitializationParametersInvalid will be used to bail early for function calls
		if(gameObjectName == null || gameObjectName.length() == 0){
			// The object is still built after this. Public calls then fail through isReady(), and
			// startServiceConnection returns early.
			mInitializationParametersInvalid = true;
		}
		if(getContext() == null){
			mInitializationParametersInvalid = true;
		}

		Log.d(LOG_TAG, "Google Public key passed to constructor = " + googlePublicKey + ", callbacks = " + importantNativeCallbacks);

		mGameObjectName = gameObjectName;
		mPublicKey = googlePublicKey;
		mContext = getContext();
		// Up to three requests run at once. Their completion order is not fixed, which is why
		// paired queries are joined in QueryState.
		mExecutor = Executors.newFixedThreadPool(POOL_SIZE);
		mBillingUtils = new BillingUtils(importantNativeCallbacks);

		// If public key is supplied by C# user, we use that
		// Fallback to the one in meta-data if public key is empty or null
		if (isPublicKeyEmpty()) {
			Log.w(LOG_TAG, "GooglePublicKey is undefined. Falling back to GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY in androidmanifest.xml");
			// This may still be null if the manifest has no meta-data or no such key.
			mPublicKey = getMetadata("GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY");

			Log.d(LOG_TAG, "Public key from android manifest = " + mPublicKey);
		}

		mGooglePlayBillingListener = new GooglePlayBillingListener(this, gameObjectName, mPublicKey, mBillingUtils);

		mBillingClient = BillingClient
				.newBuilder(mContext)
				.setListener(mGooglePlayBillingListener)
				.enablePendingPurchases()
				.build();
	}

	/**
	 * Reclaims existing item ownership and update related values in C#.
	 */
	public void reclaim() {
		// Subscriptions are included. Errors still carry the receipts gathered so far.
		executeServiceRequest(() -> getPurchasesResult(result -> {
			Map<String, Object> reclaim_result = new HashMap<>();
			reclaim_result.put("RESPONSE_CODE", result.getResponseCode());

			Map<String, String> receipts = new HashMap<>();
			for (Purchase purchase : result.getPurchasesList()) {
				// Receipts are keyed by signature, so two purchases with the same signature end up
				// as a single entry.
				receipts.put(purchase.getSignature(), purchase.getOriginalJson());
			}
			reclaim_result.put("receipts", receipts);
			if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPRestorePurchaseCallback, reclaim_result);
			} else {
				UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPRestorePurchaseCallback, result.getResponseCode(), reclaim_result);
			}
		}, true));
	}

	/**
	 * Using a public key is optional.
	 */
	private boolean isPublicKeyEmpty() {
		return (mPublicKey == null || mPublicKey.length() == 0);
	}

	public static Context getContext(){
		return UnityPlayer.currentActivity;
	}

	/**
	 * Any response other than OK counts as unsupported and is logged.
	 */
	public boolean areSubscriptionsSupported() {
		int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
		if (responseCode != BillingClient.BillingResponseCode.OK) {
			Log.w(LOG_TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
		}
		return responseCode == BillingClient.BillingResponseCode.OK;
	}

	public void destroy() {
		Log.d(LOG_TAG, "Destroying the billing client.");

		// Store state used by diagnostics
		mDiagnosticServiceDisconnectedCalled = true;

		// endConnection is only called on a ready client. mDiagnosticIsServiceConnected stays
		// unchanged otherwise.
		if (mBillingClient != null && mBillingClient.isReady()) {
			mBillingClient.endConnection();
			mDiagnosticIsServiceConnected = false;
		}
	}

	protected boolean isReady(){
		// Also false when the constructor flagged bad parameters, even if the client itself is
		// connected.
		boolean success = (mBillingClient != null && mBillingClient.isReady() && !mInitializationParametersInvalid);
		if (!success) {
			// Each failed readiness check logs the full diagnostics string, which itself queries
			// feature support and the Play Store package.
			Log.w(LOG_TAG, getDiagnostics());
		}
		return success;
	}


	/**
	 * Acknowledges an in-app purchase.
	 *
	 * @param acknowledgePurchaseParams AcknowledgePurchaseParams object created by C# layer
	 */
	public void acknowledgeUserPurchase(final AcknowledgePurchaseParams acknowledgePurchaseParams) {
		Log.d(LOG_TAG, "acknowledgeUserPurchase:: acknowledging user purchase");

		// The result of the acknowledgement goes to mGooglePlayBillingListener. If the client is
		// not ready, nothing is sent.
		Runnable acknowledgeUserPurchaseRunnable = () ->
			mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, mGooglePlayBillingListener);
		executeServiceRequest(acknowledgeUserPurchaseRunnable);
	}

	/**
	 * Clears the queue of purchases that are unconsumed by Google.
	 */
	public void clearPaymentQueue() {
		executeServiceRequest(() -> {
			ClearQueueListener listener = new ClearQueueListener();
			// Only inapp purchases are cleared. Each purchase returned is consumed in its own
			// executor task. C# gets no callback; results are only logged.
			QueryPurchasesParams param = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
			mBillingClient.queryPurchasesAsync(param, listener);
		});
	}

	private class ClearQueueListener implements ConsumeResponseListener, PurchasesResponseListener {
		@Override
		public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
			Log.d(LOG_TAG, "Consuming " + purchaseToken);
			if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
				Log.d(LOG_TAG, "An error occurred with item " + purchaseToken + ": " + billingResult.getDebugMessage());
			}
		}

		@Override
		public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
			// A failed query consumes nothing.
			if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
				Log.d(LOG_TAG, "Could not get unconsumed purchases");
				return;
			}
			Log.d(LOG_TAG, "Unconsumed consumables: " + list);

			for (final Purchase purchase : list) {
				Runnable consumeRunnable = () -> {
					String purchaseToken = purchase.getPurchaseToken();
					ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
					// This listener also receives the consume results, which are only logged.
					mBillingClient.consumeAsync(params, this);
				};
				executeServiceRequest(consumeRunnable);
			}
		}
	}

	/**
	 * Consume item in in-app product type.
	 */
	public void consumeAsync(String payload){
		try {
			Log.d(LOG_TAG,"Consuming products with payload=" + payload);
			// Any JSON error, including a missing "token" or "itemType" field, lands in the catch
			// below and is reported on the finish-purchase callback.
			JSONObject item = toJSONObject(payload);

			// Extract item details
			final String purchaseToken = item.getString("token");

			// in case the item is purchased via subscription, consume from the caller (C#)
			if(BillingClient.ProductType.SUBS.equals(item.getString("itemType"))){
				Log.d(LOG_TAG, "consumeAsync:: Item is of type SUBS. Returning success to c#.");
				Map<String, Object> details = new HashMap<>();
				details.put("token", purchaseToken);
				UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPFinishPurchaseCallback, details);
				return;
			}

			// Checked before queuing, because executeServiceRequest would otherwise drop the
			// request without answering C#.
			if (!this.isReady()) {
				UnityHelper.UnitySendErrorWithDiagnostics(mGameObjectName, mBillingUtils.OnIAPFinishPurchaseCallback, 10010, this.getDiagnostics());
				return;
			}

			Runnable consumeRunnable = () -> {
				ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
				mBillingClient.consumeAsync(params, mGooglePlayBillingListener);
			};
			executeServiceRequest(consumeRunnable);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception occurred during purchase", e);
			UnityHelper.UnitySendNativeException(mGameObjectName, mBillingUtils.OnIAPFinishPurchaseCallback, e, getDiagnostics());
		}
	}

	/**
	 * Receives one result code with the details gathered from both product types.
	 */
	private interface QueryResultListener<T> {
		void onDetailsResponse(@NonNull BillingResult result, List<T> list);
	}

	/**
	 * Queries API using getProductDetailsAsync()
	 *
	 * @param skuList  list of skus represented by Strings.
	 */
	private void QueryProductDetailsInternal(final List<String> skuList) {
		// Falls back to SkuDetails when PRODUCT_DETAILS is not supported. Both paths send the same
		// "products" shape to C#.
		if (mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode() != BillingClient.BillingResponseCode.OK) {
			Log.d(LOG_TAG, "ProductDetails not supported, using SkuDetails");
			QuerySkuDetailsBothTypes(skuList, (result, skuDetailsList) -> {
				int responseCode = result.getResponseCode();
				if (responseCode == BillingClient.BillingResponseCode.OK) {
					Log.d(LOG_TAG, "getItemSkus:: Response OK.");

					Log.d(LOG_TAG, "getItemSkus:: Available skus = " + skuDetailsList);

					JSONArray skuDetails = new JSONArray(); // Response object to translate to C# Dictionary
					for (SkuDetails currentSkuDetails: skuDetailsList) {
						JSONObject currentSkuDetailsJSON = BillingUtils.SkuDetailsToJSONObject(currentSkuDetails);
						Log.d(LOG_TAG, "getItemSkus:: CurrentSkuDetails description =  " + currentSkuDetails.getDescription());

						// Everything ok. add to return result.
						if (currentSkuDetailsJSON != null) {
							skuDetails.put(currentSkuDetailsJSON);
						}
					}

					Map<String, Object> skuDetailsDict = new HashMap<>();
					skuDetailsDict.put("products", skuDetails);

					UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, skuDetailsDict);
				} else {
					Log.d(LOG_TAG, "getItemSkus:: Response not OK. responseCode = " + responseCode);

					// Send the error details to C#
					UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, responseCode, result.getDebugMessage());
				}
			});
		} else {
			QueryProductDetailsBothTypes(skuList, (result, productDetailsList) -> {
				int responseCode = result.getResponseCode();
				if (responseCode == BillingClient.BillingResponseCode.OK) {
					Log.d(LOG_TAG, "getProductDetailsAsync:: Response OK.");

					Log.d(LOG_TAG, "getProductDetailsAsync:: Available productIds = " + productDetailsList);

					JSONArray productDetails = new JSONArray(); // Response object to translate to C# Dictionary
					for (ProductDetails currentProductDetails : productDetailsList) {
						JSONObject currentProductDetailsJSON = BillingUtils.ProductDetailsToJSONObject(currentProductDetails);
						Log.d(LOG_TAG, "getProductDetailsAsync:: currentProductDetails description =  " + currentProductDetails.getDescription());
						// Everything ok. add to return result.
						if (currentProductDetailsJSON != null) {
							productDetails.put(currentProductDetailsJSON);
						}
					}

					Map<String, Object> productDetailsDict = new HashMap<>();
					productDetailsDict.put("products", productDetails);

					UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, productDetailsDict);
				} else {
					Log.d(LOG_TAG, "getProductDetailsAsync:: Response not OK. responseCode = " + responseCode);

					// Send the error details to C#
					UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, responseCode, result.getDebugMessage());
				}
			});
		}
	}

	/**
	 * Joins the inapp and subs answers of one query into a single listener call. The fields stay
	 * null until the matching callback has stored its result.
	 */
	private static class QueryState<T> {
		private BillingResult mInAppBillingResult = null;
		private List<T> mInAppDetailsList = null;
		private BillingResult mSubsBillingResult = null;
		private List<T> mSubsDetailsList = null;

		private final QueryResultListener<T> listener;

		public QueryState(QueryResultListener<T> listener) {
			this.listener = listener;
		}

		/**
		 * Once both queries are done, reports the combined details with the inapp result, or with the
		 * subs result when inapp failed and subscriptions are supported.
		 */
		public void doAction() {
			// Both queries run as separate executor tasks and can finish in either order, and the
			// library answers on its own threads: each setter stores and checks under the lock.
			// Whichever callback arrives second builds and reports the result, so the listener
			// fires once. If either query never calls back, the listener never fires.
			if (mInAppBillingResult == null || mSubsBillingResult == null) {
				return;
			}

			List<T> combinedDetailsList = new ArrayList<>();
			// Inapp details come first, so a caller that takes element 0 gets the inapp match when
			// an id matched both types.
			combinedDetailsList.addAll(mInAppDetailsList);
			combinedDetailsList.addAll(mSubsDetailsList);

			BillingResult result = mInAppBillingResult;
			// The inapp result is reported unless inapp failed and the subs query ran on a device
			// that supports it. For example, inapp OK with subs failing gives OK; inapp
			// ITEM_UNAVAILABLE with subs OK gives OK; inapp failing with subs
			// FEATURE_NOT_SUPPORTED gives the inapp failure.
			if (mSubsBillingResult.getResponseCode() != BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED && mInAppBillingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
				result = mSubsBillingResult;
			}

			listener.onDetailsResponse(result, combinedDetailsList);
		}

		public synchronized void setInAppDetails(@NonNull List<T> detailsList, @NonNull BillingResult result) {
			mInAppDetailsList = detailsList;
			mInAppBillingResult = result;
			doAction();
		}

		public synchronized void setSubsDetails(@NonNull List<T> detailsList, @NonNull BillingResult result) {
			mSubsDetailsList = detailsList;
			mSubsBillingResult = result;
			doAction();
		}
	}

	/**
	 * QuerySkuDetailsAsync() with SkuType "INAPP" and "SUBS"
	 * @param skuList list of productIds to request details for
	 * @param listener will be triggered with the results of both INAPP and SUBS queries
	 */
	private void QuerySkuDetailsBothTypes(final List<String> skuList, final QueryResultListener<SkuDetails> listener) {
		QueryState<SkuDetails> detailsHolder = new QueryState<>(listener);

		Runnable inappRunnable = () -> {
			SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
			params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

			mBillingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
				detailsHolder.setInAppDetails(skuDetailsList, billingResult);
			});

		};
		Runnable subsRunnable = () -> {
			SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
			params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

			mBillingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
				detailsHolder.setSubsDetails(skuDetailsList, billingResult);
			});
		};

		executeServiceRequest(inappRunnable);
		executeServiceRequest(subsRunnable);

	}

	private void QueryProductDetailsBothTypes(final List<String> skuList, final QueryResultListener<ProductDetails> listener) {
		List<QueryProductDetailsParams.Product> inappProducts = new ArrayList<>();
		List<QueryProductDetailsParams.Product> subsProducts = new ArrayList<>();

		// Need to separate them out into ones for inapp and ones for subscriptions
		for (String s : skuList) {
			// Every id is queried under both types, because the caller does not say which type it
			// is. Ids that do not exist under a type simply return no details for it.
			inappProducts.add(QueryProductDetailsParams.Product.newBuilder().setProductId(s).setProductType(BillingClient.ProductType.INAPP).build());
			subsProducts.add(QueryProductDetailsParams.Product.newBuilder().setProductId(s).setProductType(BillingClient.ProductType.SUBS).build());
		}

		QueryState<ProductDetails> detailsHolder = new QueryState<>(listener);

		Runnable inappRunnable = () -> {
			QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();
			builder.setProductList(inappProducts);
			mBillingClient.queryProductDetailsAsync(builder.build(), (billingResult, details) -> {
				detailsHolder.setInAppDetails(details, billingResult);
			});
		};

		Runnable subsRunnable = () -> {
			QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();
			builder.setProductList(subsProducts);
			mBillingClient.queryProductDetailsAsync(builder.build(), (billingResult, details) -> {
				detailsHolder.setSubsDetails(details, billingResult);
			});
		};

		executeServiceRequest(inappRunnable);
		executeServiceRequest(subsRunnable);
	}

	/**
	 * Gets the version name of the Google play store.
	 * @return The version name of the Google play store, or "unknown version" if it is not installed.
	 */
	public String getGooglePlayVersion() {
		final String defaultValue = "unknown version";
		try {
			// Any NameNotFoundException falls through to the default value.
			PackageInfo info = mContext.getPackageManager().getPackageInfo("com.android.vending", PackageManager.GET_META_DATA);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Could be that we are on an emulator
		}
		return defaultValue;
	}

	/**
	 * Requests product details from the Google Play Store for both inapp and subscription types
	 * @param productIds is a JSONArray of productIds represented by Strings.
	 */
	public void getProductDetailsAsync(String productIds) {
		Log.d(LOG_TAG, "getProductDetailsAsync:: payload = " + productIds);

		if (mBillingClient == null) {
			Log.d(LOG_TAG, "getProductDetailsAsync:: Billing client found to be null");
			UnityHelper.UnitySendErrorWithDiagnostics(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, 10010, getDiagnostics());
			return;
		}

		String playstoreVersion = getGooglePlayVersion();
		if (!BillingUtils.isPlayStoreNewEnough(playstoreVersion)) {
			UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, 10015, "Google play store version " + playstoreVersion + " is too old.");
		}

		try {
			Log.d(LOG_TAG, "getProductDetailsAsync:: Inside try block");

			List<String> skuList = new ArrayList<>(); // List of product ids to query

			// Prepare the request to billing library by converting payload parameter
			// to a List
			JSONArray skuListJSON = toJSONArray(productIds);
			for (int i = 0; i < skuListJSON.length(); i++) {
				Log.d(LOG_TAG, "getProductDetailsAsync:: current product id: " + skuListJSON.getString(i));
				skuList.add(skuListJSON.getString(i));
			}

			// An empty id array sends success with "products" set to null, and no query is issued.
			if (skuList.size() == 0) {
				Log.d(LOG_TAG, "getProductDetailsAsync: nothing to query");
				Map<String, Object> products = new HashMap<>();
				products.put("products", null);
				UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, products);
				return;
			}

			QueryProductDetailsInternal(skuList);
		} catch (Exception e) {
			Log.e(LOG_TAG, "getProductDetailsAsync::Inside catch block. Exception code = " + "Exception occurred during purchase", e);
			// Reported on the products callback with diagnostics, whether the failure came from
			// parsing or from starting the query.
			UnityHelper.UnitySendNativeException(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, e, getDiagnostics());
		}
	}

	/***
	 * Purchase an item or subscription.
	 *
	 * @param itemId        JSON payload holding the "product_id" and "request_id" of the purchase.
	 * @param itemType      Type of the item to be purchased; not used.
	 */
	public void purchase(String itemId, String itemType, String developerPayload) {

		// Note we're generally ignoring itemType and instead depending on the queried product to determine if
		// this is a subscription or not.

		Map<String, Object> additionalData = new HashMap<>();
		String productId;
		String requestId;

		// Get the request id to map C# callback objects to this one.
		// This is also helpful in recovering product ids in certain cases.
		try {
			JSONObject requestData = this.toJSONObject(itemId);
			productId = requestData.getString("product_id");
			requestId = requestData.getString("request_id");
			// These ids go into every purchase error below, so C# can match the error to its
			// request.
			additionalData.put("request_id", requestId);
			additionalData.put("product_id", productId);
		} catch (Exception e) {
			Log.d(LOG_TAG, "purchase:: Inside catch block");
			Log.e(LOG_TAG, "Exception occurred during purchase", e);
			UnityHelper.UnitySendNativeException(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, e, getDiagnostics());
			return;
		}

		// Purchases are refused with code 5 when there is no key from either C# or the manifest.
		if(isPublicKeyEmpty()){
			Log.d(LOG_TAG, "purchase:: Inside purchase. Public key is empty or null.");
			UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback,
					5,
					"Google Public Key is either null or empty.",
					additionalData);
			return;
		}

		Log.d(LOG_TAG, "purchase:: Initializing purchase flow.");

		if (!isReady()) {
			Log.d(LOG_TAG, "purchase:: Aborting purchase flow. Billing Client is null.");
			UnityHelper.UnitySendErrorWithDiagnostics(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, 10010, getDiagnostics(), additionalData);
			return;
		}

		// Devices without PRODUCT_DETAILS support take the SkuDetails path; both paths end in
		// DoPurchase.
		if (mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode() != BillingClient.BillingResponseCode.OK) {
			QuerySkuDetailsBothTypes(Collections.singletonList(productId), (result, skuDetailsList) -> {
				if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && !skuDetailsList.isEmpty()) {
					PurchaseSku(skuDetailsList.get(0), requestId, additionalData);
				} else {
					Log.w(LOG_TAG, "purchase:: Could not purchase. Response code = " + result.getResponseCode());
					UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, 5, "Could not find Sku with that productId", additionalData);
				}
			});
		} else {
			QueryProductDetailsBothTypes(Collections.singletonList(productId), (result, productDetailsList) -> {
				if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetailsList.isEmpty()) {
					PurchaseProduct(productDetailsList.get(0), requestId, additionalData);
				} else {
					Log.w(LOG_TAG, "purchase:: Could not purchase. Response code = " + result.getResponseCode());
					UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, 5, "Could not find Product with that productId", additionalData);
				}
			});
		}
	}

	/**
	 * Calls the billing client functions to launch the purchase UI.
	 *
	 * @param skuDetails  details of the sku to purchase
	 * @param obfuscatedAccountId the obfuscated account id to send to google play
	 */
	private void PurchaseSku(final SkuDetails skuDetails, final String obfuscatedAccountId, Map<String, Object> additionalData) {
		Runnable purchaseRunnable = () -> {
			// Launch the flow from the current Unity activity with a fresh intent
			Activity activity = UnityPlayer.currentActivity;
			// The flow is started from whichever activity Unity reports as current at the time the
			// task runs.
			activity.setIntent(new Intent());

			BillingFlowParams flowParams = BillingFlowParams.newBuilder()
					.setSkuDetails(skuDetails)
					.setObfuscatedAccountId(obfuscatedAccountId)
					.build();
			DoPurchase(activity, flowParams, additionalData);
		};

		executeServiceRequest(purchaseRunnable);
	}

	private void PurchaseProduct(final ProductDetails productDetails, final String obfuscatedAccountId, Map<String, Object> additionalData) {
		Runnable purchaseRunnable = () -> {
			Activity activity = UnityPlayer.currentActivity;
			activity.setIntent(new Intent());

			BillingFlowParams.ProductDetailsParams.Builder builder =
					BillingFlowParams.ProductDetailsParams.newBuilder()
							.setProductDetails(productDetails);

			// Only subscriptions need an offer token; inapp products are bought from their details
			// alone.
			if (productDetails.getProductType().equalsIgnoreCase(BillingClient.ProductType.SUBS)) {
				if (productDetails.getSubscriptionOfferDetails() == null) {
					// This error carries no request_id or product_id, unlike the other purchase
					// errors.
					UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, 10000, "Could not find any subscription offers for product: " + productDetails.getProductId());
					return;
				}

				// Subscriptions are purchased with the first available offer.
				builder.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
			}

			BillingFlowParams flowParams = BillingFlowParams.newBuilder()
					.setProductDetailsParamsList(Collections.singletonList(builder.build()))
					.setObfuscatedAccountId(obfuscatedAccountId)
					.build();
			DoPurchase(activity, flowParams, additionalData);
		};

		executeServiceRequest(purchaseRunnable);
	}

	private void DoPurchase(Activity activity, BillingFlowParams flowParams, Map<String, Object> additionalData) {
		BillingResult billingResult = mBillingClient.launchBillingFlow(activity, flowParams);
		int result = billingResult.getResponseCode();
		Log.d(LOG_TAG, "purchase:: Inside try block after launchBillingFlow. Response code = " + result);

		// Only a failure to launch is reported here. Purchase outcomes arrive through the
		// GooglePlayBillingListener set on the client in the constructor.
		if (result != BillingClient.BillingResponseCode.OK) {
			// The flow did not launch, so report the failure to C# here.
			UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, result, billingResult.getDebugMessage(), additionalData);
		}
	}

	/**
	 * Helper function for getPurchases() and getUnconsumedProducts()
	 * @param listener listener for results when all purchase event fetches are complete
	 * @param shouldFetchSubscriptions whether or not we should get subscription purchases
	 */
	private void getPurchasesResult(GetPurchaseResultListener listener, boolean shouldFetchSubscriptions) {
		// Both elapsed-time logs are measured from before the inapp query, so the second includes
		// the subs query.
		long start = System.currentTimeMillis();

		QueryPurchasesParams inAppParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
		mBillingClient.queryPurchasesAsync(inAppParams, (billingResult, list) -> {
			Log.i(LOG_TAG, "getPurchaseResultForPurchases::Querying purchases elapsed time: "
					+ (System.currentTimeMillis() - start) + "ms");

			// Check for subscriptions status
			if (shouldFetchSubscriptions && areSubscriptionsSupported()) {
				// Query subscriptions just like purchases we found above.
				QueryPurchasesParams subsParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
				mBillingClient.queryPurchasesAsync(subsParams, (subsBillingResult, subsList) -> {
					Log.i(LOG_TAG, "getPurchaseResultForPurchases::Querying purchases and subscriptions elapsed time: "
							+ (System.currentTimeMillis() - start) + "ms");
					Log.i(LOG_TAG, "getPurchaseResultForPurchases::Querying subscriptions result code: " + subsBillingResult.getResponseCode());
					if (subsBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						// Subscription purchases are added only when the subs query succeeded. A
						// subs failure is logged and the inapp purchases are still reported.
						list.addAll(subsList);
					} else {
						Log.e(LOG_TAG, "getPurchaseResultForPurchases::Got an error response trying to query subscription purchases. Response code = " + subsBillingResult.getResponseCode());
					}
					// The reported response code is always the inapp one, even when the subs query
					// failed.
					listener.onGetPurchaseResultResponse(new PurchasesResult(billingResult, list));
				});
			} else {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					Log.i(LOG_TAG, "getPurchaseResultForPurchases::Skipped subscription purchases query");
				} else {
					Log.w(LOG_TAG, "getPurchaseResultForPurchases:: Got an error response code: " + billingResult.getResponseCode());
				}
				listener.onGetPurchaseResultResponse(new PurchasesResult(billingResult, list));
			}
		});
	}

	/**
	 * Pairs a response code with its purchases so a single listener call can carry both.
	 */
	private static class PurchasesResult {
		private final BillingResult billingResult;
		private final List<Purchase> purchasesList;

		public PurchasesResult(@NonNull BillingResult result, @NonNull List<Purchase> purchases) {
			billingResult = result;
			purchasesList = purchases;
		}

		public BillingResult getBillingResult() {
			return billingResult;
		}

		public List<Purchase> getPurchasesList() {
			return purchasesList;
		}
		public int getResponseCode() {
			return billingResult.getResponseCode();
		}
	}

	private interface GetPurchaseResultListener {
		void onGetPurchaseResultResponse(PurchasesResult result);
	}

	/**
	 * Gets information on the purchases the user has made for in-app and subscription products.
	 * Will not include items that have been consumed.
	 */
	public void getPurchases() {
		// Both inapp and subscription purchases are passed to onQueryPurchasesFinished.
		executeServiceRequest(() -> getPurchasesResult(this::onQueryPurchasesFinished, true));
	}

	/**
	 * Gets the list of in-app products that haven't been consumed yet
	 * Should typically be the products for consumables
	 */
	public void getUnconsumedProducts(){
		executeServiceRequest(() -> {
			// Subscriptions are excluded because the second argument is false, so only inapp
			// purchases are listed.
			getPurchasesResult(result -> {
				if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPGetUnconsumedProductsCallback, result.getResponseCode(), result.getBillingResult().getDebugMessage());
					return;
				}

				List<String> productIds = new ArrayList<>();
				for (Purchase purchase : result.getPurchasesList()) {
					// Purchases with no product id are left out of the list instead of failing the
					// whole call.
					if (purchase.getProducts().isEmpty()) {
						Log.e(LOG_TAG, "No product ids returned for purchase " + purchase.getOrderId());
					} else {
						if (purchase.getProducts().size() > 1) {
							Log.w(LOG_TAG, "More than one product in this purchase. Using only the first");
						}
						// Only the first product of each purchase is reported. A purchase with
						// several products contributes one id.
						productIds.add(purchase.getProducts().get(0));
					}
				}

				Map<String, Object> result_data = new HashMap<>();
				result_data.put("productIds", productIds);
				UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPGetUnconsumedProductsCallback, result_data);
			}, false);
		});
	}

	/**
	 * Passes the queried purchases to the billing listener, or reports an error to the purchase callback.
	 *
	 * @param result PurchasesResult object.
	 */
	private void onQueryPurchasesFinished(PurchasesResult result) {
		// Have we been disposed of in the meantime? If so, or bad result code, then quit
		if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			Log.w(LOG_TAG, "Billing client was null or result code (" + result.getResponseCode()
					+ ") was bad - quitting");
			HashMap<String, Object> no_transaction = new HashMap<>();
			no_transaction.put("no_transaction", true);
			UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, result.getResponseCode(), no_transaction);
			return;
		}
		Log.d(LOG_TAG, "Query inventory was successful.");

		// The response code is passed as OK because only successful queries reach this line.
		mGooglePlayBillingListener.processPurchases(BillingClient.BillingResponseCode.OK, result.getPurchasesList());
	}

	/**
	 * Reports to the initialization callback whether the billing client is ready.
	 */
	private void sendInitializationMessage() {
		// If the service is still connected and billing is ready then we will report INAPP, if it
		// is supported.
		if (mBillingClient != null && mBillingClient.isReady()) {
			Log.d(LOG_TAG, "'INAPP' purchase is supported = true");
			UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPInitializationCallback, null);
		} else {
			UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPInitializationCallback, 10003, "Billing is not supported.");
		}
	}

	/**
	 * Connects to the billing service, or reports initialization right away if already connected.
	 */
	public void startServiceConnection() {
		// Returns without any callback to C#; the reason only appears in the log.
		if (mInitializationParametersInvalid) {
			Log.e(LOG_TAG, "Either gameObjectName is null or there is no activity present. startServiceConnection failed.");
			return;
		}

		// An already-connected client reports initialization again instead of opening a second
		// connection.
		if (this.isReady()) {
			Log.i(LOG_TAG, "Service is already connected. Attempting to send sendInitializationMessage()");
			sendInitializationMessage();
			return;
		}

		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingServiceDisconnected() {
				// Only the diagnostic flags and a log message change here; no reconnection is
				// attempted.
				mDiagnosticIsServiceConnected = false;
				mDiagnosticServiceDisconnectedCalled = true;
				UnityHelper.UnitySendLogMessage(mGameObjectName, mBillingUtils.OnIAPNativeLogCallback, LOG_TAG, UnityHelper.LOG_LEVEL_INFO, 10011, getDiagnostics());
			}

			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				int resultCode = billingResult.getResponseCode();
				Log.d(LOG_TAG, "Setup finished. Response code: " + resultCode);

				mDiagnosticServiceConnectedCalled = true;
				if (resultCode == BillingClient.BillingResponseCode.OK) {
					mDiagnosticIsServiceConnected = true;
					Log.d(LOG_TAG, "Setup successful. Billing Response OK. Calling sendInitializationMessage().");
					sendInitializationMessage();
					// 10012 marks a reconnect after a disconnect or after destroy(). 10013 marks a
					// first connection. The flag is cleared so that only the next disconnect
					// causes another 10012.
					if (mDiagnosticServiceDisconnectedCalled) {
						UnityHelper.UnitySendLogMessage(mGameObjectName, mBillingUtils.OnIAPNativeLogCallback, LOG_TAG, UnityHelper.LOG_LEVEL_INFO, 10012, getDiagnostics());
						mDiagnosticServiceDisconnectedCalled = false;
					}
					else {
						UnityHelper.UnitySendLogMessage(mGameObjectName, mBillingUtils.OnIAPNativeLogCallback, LOG_TAG, UnityHelper.LOG_LEVEL_INFO, 10013, getDiagnostics());
					}
				} else {
					// Broadcast failures by UnitySendMessage
					UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPInitializationCallback, resultCode, billingResult.getDebugMessage());
				}
			}
		});
	}

	/**
	 * Get details for the diagnosis of any issues reported by the Java code
	 * @return information on the Google Play Store and the Billing Client
	 */
	private String getDiagnostics(){
		// The result is built as one bracketed line so it can go into logs and error messages to
		// C#.
		StringBuilder result = new StringBuilder();

		boolean isBillingClientNull = mBillingClient == null;

		boolean areSubscriptionsSupportedResult = false;
		boolean isProductDetailsSupportedResult = false;

		// Feature checks are skipped when there is no client; they are then reported as false.
		if (!isBillingClientNull) {
			BillingResult subBillingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
			areSubscriptionsSupportedResult = (subBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);

			BillingResult productDetailsBillingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
			isProductDetailsSupportedResult = (productDetailsBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
		}
		boolean isBillingClientReady = false;
		if(!isBillingClientNull){
			isBillingClientReady = mBillingClient.isReady();
		}
		result.append("[onServiceConnected invoked: ").append(mDiagnosticServiceConnectedCalled).append(", ");
		result.append("onServiceDisconnected invoked: ").append(mDiagnosticServiceDisconnectedCalled).append(", ");
		result.append("serviceConnected: ").append(mDiagnosticIsServiceConnected).append(", ");
		result.append("initializationParametersInvalid: ").append(mInitializationParametersInvalid).append(", ");
		result.append("subscription supported check: ").append(areSubscriptionsSupportedResult).append(", ");
		result.append("productDetails supported check: ").append(isProductDetailsSupportedResult).append(", ");
		result.append("Billing client is null: ").append(isBillingClientNull).append(", ");
		result.append("Billing client is ready: ").append(isBillingClientReady).append(", ");
		result.append("Google play store version: ").append(getGooglePlayVersion()).append(", ");
		result.append("OS version: ").append(Build.VERSION.RELEASE).append("]");

		return result.toString();
	}

	/**
	 * Throws JSONException on malformed input. The public callers catch it and report it as a
	 * native exception.
	 */
	JSONArray toJSONArray(String payload) throws JSONException {
		return new JSONArray(payload);
	}

	JSONObject toJSONObject(String payload) throws JSONException {
		return new JSONObject(payload);
	}

	/**
	 * Replaces the client for all later calls. The listener, the executor and the diagnostic flags
	 * are left as they are.
	 */
	void setBillingClient(BillingClient client) {
		mBillingClient = client;
	}

	/**
	 * Gets any metadata from the manifest of a this application
	 * @param metadataKey Key for the metadata field in the AndroidManifest.
	 * @return metadata value else null
	 */
	private String getMetadata(String metadataKey) {
		String metaDataValue = null;

		try {
			PackageManager pm = mContext.getPackageManager();
			Bundle metaData = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
			metaDataValue = metaData.getString(metadataKey);
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "Failed to load meta-data, NameNotFound", e);
		}
		catch (NullPointerException e) {
			Log.e(LOG_TAG, "Failed to load meta-data, NullPointer", e);
		}
		return metaDataValue;
	}

	/**
	 * When the client is not ready the runnable is dropped and no callback reaches C#. Methods
	 * that must always answer, like consumeAsync and purchase, check isReady() themselves first
	 * and send 10010.
	 */
	protected void executeServiceRequest(Runnable runnable) {
		if (isReady()) {
			mExecutor.execute(runnable);
		}
	}
}
