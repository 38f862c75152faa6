/*
 * Starts one age check per call: builds a new Google Play or Amazon checker for the delegate's
 * current activity, points it at the listener, prepares it and runs check, with results arriving
 * through IAgeRangeListener.
 */
package com.meldelix.services.compliance;

import android.app.Activity;

public class AgeRangeController {

    private static final String TAG = "AgeRangeController";

    private IAgeRangeActivityDelegate mDelegate;
    private IAgeRangeListener mListener;
    private AgeRangeController mAgeRangeController;
    public static AgeRangeBase mAgeRange;

    public interface IAgeRangeActivityDelegate {
        Activity getActivity();
    }

    public AgeRangeController(IAgeRangeActivityDelegate delegate, IAgeRangeListener listener) {
        mDelegate = delegate;
        mListener = listener;
    }

    // Call through to the actual Age Signals framework
    public void NativeVerifyAge(int[] reservedSlots, int options) {
        mAgeRange = new AgeRange(mDelegate.getActivity());
        // The listener is static in AgeRangeBase, so this replaces it for every checker.
        mAgeRange.setAgeRangeListener(mListener);
        mAgeRange.onCreate(mDelegate.getActivity());
        mAgeRange.check();
    }

    // Call through to the actual Amazon GetUserAgeData framework
    public void NativeVerifyAgeAmazon(int[] reservedSlots, int options) {
        mAgeRange = new AmazonAgeRange(mDelegate.getActivity());
        mAgeRange.setAgeRangeListener(mListener);
        mAgeRange.onCreate(mDelegate.getActivity());
        // Unlike the Google path, this blocks the calling thread until the Amazon query answers or
        // its 10-second wait ends.
        mAgeRange.check();
    }
}
