/*
 * Google Play variant of AgeRangeBase: the constructor keeps the activity and builds the Age
 * Signals manager and default request that check() uses.
 */
package com.meldelix.services.compliance;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;

public class AgeRange extends AgeRangeBase {
	private static final String TAG = "AgeRange";

	/**
	 * Constructor
	 * 
	 * @param activity The current Activity used to create the Age Signals manager
	 */
	public AgeRange(Activity activity) {
		mActivity = activity;

		// If the factory throws, both fields stay null; AgeRangeController calls onCreate next,
		// which tries to build them again.
		try {
			ageSignalsManager = AgeSignalsManagerFactory.create(activity);
			request = AgeSignalsRequest.builder().build();
		} catch (Exception e) {
			Log.e(TAG, "Error getting ageSignalsManager from the AgeSignalsManagerFactor: " + e.getMessage());
		}
	}
}
