/*
 * Bridges Unity calls to the compliance web view and to the Google Play and Amazon age checks,
 * wrapping every result in a JSON object tagged with this adapter's callbackId and handing it to
 * AgeGateInterface.SendData. Both flows take their activity from UnityPlayer.currentActivity at
 * the moment it is needed. The age-range controller is created on first use and reused. Each
 * DisplayWebView builds a new view controller, so dispose and nativeToJavascript act on the latest
 * web view and need DisplayWebView to have run first.
 */
package com.meldelix.services.compliance;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class ComplianceUnityAdapter {
	private static final String TAG = "ComplianceUnityAdapter";

	/**
	 * Copied into every outgoing message so the receiver can match it to its request.
	 */
	private final String mCallbackId;
	private final String mGameObjectName;
	private AgeGateInterface mAgeGateInterface;
	private ComplianceViewController mComplianceViewController;
	private AgeRangeController mAgeRangeController;

	public ComplianceUnityAdapter(String gameObject, String callbackId, AgeGateInterface ageGateInterface) {
		mGameObjectName = gameObject;
		mCallbackId = callbackId;
		mAgeGateInterface = ageGateInterface;
		mAgeRangeController = null;
	}

	// UnityPlayer.currentActivity
	private class ComplianceUnityActivityDelegate implements ComplianceViewController.IComplianceActivityDelegate{
		@Override
		public Activity getActivity() {
			// Read on each call, so a recreated Unity activity is picked up.
			return UnityPlayer.currentActivity;
		}
	}

	private class CompliancePluginCallbackListener implements IComplianceGateListener {
		@Override
		public void onResponseReceived(final ComplianceGateResult result) {
			Log.d(TAG, "Callback from Fragment with result");
			// Gate results nest status and response under data, with error at the top level beside
			// callbackId.
			Map<String, Object> internalResult = new HashMap<String, Object>(); 
			internalResult.put("status", result.mStatusCode);
			internalResult.put("response", result.mResponse);

			Map<String, Object> map = new HashMap<String, Object>(); 
			map.put("callbackId", mCallbackId);
			map.put("data", internalResult);
			map.put("error", result.mError);

			String str = new JSONObject(map).toString();

			 mAgeGateInterface.SendData(str);
		}

		@Override
		public void onResponseReceived(final String response) {
			Map<String, Object> map = new HashMap<String,Object>(); 
			map.put("callbackId", mCallbackId);
			// The response is stored as a string value, so data arrives as quoted JSON text that
			// the receiver must parse again.
			map.put("data", response);

			String str = new JSONObject(map).toString();

			 mAgeGateInterface.SendData(str);
		}


	}

	private class AgeRangeUnityActivityDelegate implements AgeRangeController.IAgeRangeActivityDelegate{
		@Override
		public Activity getActivity() {
			return UnityPlayer.currentActivity;
		}
	}

	private class AgeRangeCallbackListener implements IAgeRangeListener {
		@Override
		public void onResponseReceived(final String response) {
			Map<String, Object> map = new HashMap<String,Object>(); 
			map.put("callbackId", mCallbackId);
			// Same shape as the string callback above: the age-range JSON arrives as a quoted
			// string under data.
			map.put("data", response);

			String str = new JSONObject(map).toString();

			mAgeGateInterface.SendData(str);
		}
	}

	public void dispose() {
		mComplianceViewController.DismissWebViewFragment();
	}

	public void DisplayWebView(String url, String customJsonOrNull) {
		Log.d(TAG, "Display Web View with url: " + url);
		mComplianceViewController = new ComplianceViewController(new ComplianceUnityActivityDelegate(), new CompliancePluginCallbackListener());
		mComplianceViewController.DisplayWebView(url, customJsonOrNull);
	}

	public void nativeToJavascript(final String payload) {
		mComplianceViewController.NativeToJavascript(payload);
	}

	public void nativeVerifyAge(final int[] reservedSlots, final int options) {
		Log.d(TAG, "Verify the age using Google Play Age Signals");
		// Shared with nativeVerifyAgeAmazon; whichever runs first creates the controller that both
		// reuse.
		if (mAgeRangeController == null) {
			mAgeRangeController = new AgeRangeController(new AgeRangeUnityActivityDelegate(), new AgeRangeCallbackListener());
		}
		mAgeRangeController.NativeVerifyAge(reservedSlots, options);
	}
	
	public void nativeVerifyAgeAmazon(final int[] reservedSlots, final int options) {
		Log.d(TAG, "Verify the age using Amazon GetUserAgeData API");
		if (mAgeRangeController == null) {
			mAgeRangeController = new AgeRangeController(new AgeRangeUnityActivityDelegate(), new AgeRangeCallbackListener());
		}
		mAgeRangeController.NativeVerifyAgeAmazon(reservedSlots, options);
	}

	public void setAmazonTestOption(int option) {
		Log.d(TAG, "Setting Amazon test option to: " + option);
		// The client ignores this unless Amazon testing mode has been enabled.
		AmazonUserDataClient.setTestOption(option);
	}

	public void setAmazonTestOption(String option) {
		Log.d(TAG, "Setting Amazon test option to: " + option);
		AmazonUserDataClient.setTestOption(option);
	}

}
