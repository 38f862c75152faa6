package com.meldelix.services.compliance;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.model.AgeSignalsErrorCode;
import com.google.android.play.agesignals.model.AgeSignalsVerificationStatus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shared base for the Google and Amazon age checks. Results reach the static listener either as a
 * result JSON with status, guardian, lower and upper, or as an error JSON from sendError.
 */
public class AgeRangeBase {
	private static final String TAG = "AgeRangeBase";

	// Google Play Age Range Error Codes
	protected static final int NIL = -1; // Signifies a null AgeRange return response
    protected static final int PLATFORM_ERROR = -100;
	protected static final int SHARED = 0; // Successfully retrieved a user's age range
	protected static final int DECLINED = 1; // User declined age range sharing
	protected static final int FAILED = 2; // Age range check failed
	protected static final int PRECONDITION = 3; // Pre-condition for the age range check not yet met. 
	protected static final int INVALID_REQUEST = 4; // Invalid request to access the Age Signals API. 
	protected static final int UNAVAILABLE = 5; // Age Signals API not available on this device. 
	protected static final int UNSUPPORTED = 6; // Age Signals API not supported for the app. 
	protected static final int RETRY = 7;  // Retry later

	// Additional Status Codes
	protected static final int SUPERVISED = 101; 
	protected static final int SUPERVISED_APPROVAL_PENDING = 102; 
	protected static final int SUPERVISED_APPROVAL_DENIED = 103; 
    protected static final int UNKNOWN = 104;

	/**
	 * These feed the result's status and guardian fields, not the error codes above.
	 * GUARDIAN_DECLARED and SELF_DECLARED share their values with SHARED and DECLINED.
	 */
	protected static final int VERIFIED = 100; 
	protected static final int GUARDIAN_DECLARED = 0;
	protected static final int SELF_DECLARED = 1;

	/**
	 * Static: one listener serves all instances. The last one set receives every result, even from
	 * an instance created earlier.
	 */
	protected static IAgeRangeListener mListener;
	protected Activity mActivity;
	protected AgeSignalsManager ageSignalsManager;
	protected AgeSignalsRequest request;

    public static void setAgeRangeListener(IAgeRangeListener listener) { mListener = listener; }

	/**
	 * Go check the age via the platform's APIs. Called by AgeRangeController, the "parent" Java class.
	 */
	public void check() {
		ageSignalsManager
		.checkAgeSignals(request)
		.addOnCompleteListener(task -> {
			// A failure is reported by the failure listener below alone, so each check gets one
			// response.
			if (task.getException() != null) return;

			// Fields left unset reach the JSON as NIL (-1).
			int status = NIL;
			int consent = NIL;
			int lower = NIL;
			int upper = NIL;

			if (task.isSuccessful()) {
				AgeSignalsResult result = task.getResult();
				// 0 gives VERIFIED with SELF_DECLARED. 1 gives SUPERVISED with age bounds and
				// guardian 0. 2 leaves every field NIL. 3 gives SUPERVISED_APPROVAL_DENIED.
				// Anything else gives UNKNOWN.
				if (result.userStatus().equals(AgeSignalsVerificationStatus.VERIFIED)) {
					status = VERIFIED; 
					consent = SELF_DECLARED;
				} else if (result.userStatus().equals(AgeSignalsVerificationStatus.SUPERVISED)) {
					status = SUPERVISED;
					consent = SHARED;
                    lower = result.ageLower();
                    upper = result.ageUpper();
				} else if (result.userStatus().equals(AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_PENDING)) {
					// Reported with NIL status and guardian
				} else if (result.userStatus().equals(AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_DENIED)) {
					status = SUPERVISED_APPROVAL_DENIED;
				} else {
					status = UNKNOWN;
				}
			}

			// Reached on success, and on cancellation, which has no exception and leaves every field NIL.
			Map<String, Object> map = new HashMap<String,Object>(); 
			map.put("status", status);
			map.put("guardian", consent);
			map.put("lower", lower);
			map.put("upper", upper);

			String result = new JSONObject(map).toString();
			mListener.onResponseReceived(result);
		})
		.addOnFailureListener(e -> {
            // The only report of a failure: the error mapping, plus a catch-all reported as UNKNOWN
            // with no retry.
            int status = NIL;
            if (e instanceof UnsupportedOperationException) {
                status = UNSUPPORTED;
                String error = e.getMessage();
                boolean retry = false;
                this.sendError(status, error, retry);
            } else if (e instanceof AgeSignalsException) {
                AgeSignalsException ageSignalsException = (AgeSignalsException) e;
                status = ageSignalsException.getErrorCode();
                String error = ageSignalsException.getMessage();
                // Retry is offered for every error code except PLATFORM_ERROR (-100) and APP_NOT_OWNED (-9).
                // Example: code 7 gives retry 1.
                boolean retry = (status != PLATFORM_ERROR && status != AgeSignalsErrorCode.APP_NOT_OWNED);
                this.sendError(status, error, retry);
            } else {
                Log.e(TAG, "Error during age signals check: " + e.getMessage());
                String error = "Unknown error during age signals check";
                status = UNKNOWN;
                this.sendError(status, error, false);
            }
		});
	}

    // Re-creates the ageSignalsManager and the request for the given activity
	public void onCreate(Activity activity) {
		// On failure the previous manager and request are kept.
		try {
			this.ageSignalsManager = AgeSignalsManagerFactory.create(activity);
			this.request = AgeSignalsRequest.builder().build();
		} catch (Exception e) {
			Log.e(TAG, "Error getting ageSignalsManager from the AgeSignalsManagerFactor: " + e.getMessage());
		}
	}

    // Pass an error back via the listener
	public void sendError(int errorCode, String errMsg, boolean retry) {
		// The status is always PLATFORM_ERROR, so the receiver can tell this from a result. The
		// real code goes in "error" and retry as 1 or 0. Example: sendError(5, "x", true) gives
		// {"status":-100,"error":5,"message":"x","retry":1}.
		Map<String, Object> map = new HashMap<String,Object>(); 
		map.put("status", PLATFORM_ERROR); 
		map.put("error", errorCode); 
		map.put("message", errMsg); 
		map.put("retry", retry ? 1 : 0);

		String result = new JSONObject(map).toString();
		mListener.onResponseReceived(result);
	}
}
