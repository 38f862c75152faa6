package com.meldelix.services.compliance;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * AmazonAgeRange - Amazon implementation of age range verification using GetUserAgeData API
 * 
 * This class extends AgeRangeBase and provides Amazon-specific age verification functionality
 * using the Amazon GetUserAgeData API located at:
 * content://amzn_appstore/getUserAgeData
 */
public class AmazonAgeRange extends AgeRangeBase {
    private static final String TAG = "AmazonAgeRange";

    /**
     * Constructor for AmazonAgeRange
     * 
     * @param activity The current Activity context
     */
    public AmazonAgeRange(Activity activity) {
        this.mActivity = activity;
        Log.d(TAG, "AmazonAgeRange initialized");
    }

    /**
     * Go check age via Amazon GetUserAgeData API
     * 
     * This method queries the Amazon GetUserAgeData API for user age information.
     */
    @Override
    public void check() {
        Log.d(TAG, "Starting Amazon GetUserAgeData API check");
        // Runs on the calling thread and blocks for up to 10 seconds in getMyData. Any exception,
        // timeout included, is sent as FAILED with no retry.
        try {
            // Create AmazonUserDataClient to access user data
            AmazonUserDataClient client = new AmazonUserDataClient(this.mActivity);
            UserData userData = client.getMyData(this.mActivity);
            
            // Handle successful response from Amazon API
            if ("SUCCESS".equals(userData.getResponseStatus())) {
                processSuccessResponse(userData);
            } else {
                // Handle API error response
                handleErrorResponse(userData.getResponseStatus());
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Exception during Amazon GetUserAgeData API call", e);
            this.sendError(FAILED, "Exception: " + e.getMessage(), false);
        }
    }

    /**
     * Process successful response from Amazon GetUserAgeData API
     * Maps Amazon user statuses to common Google Play Age Range codes
     */
    private void processSuccessResponse(UserData userData) {
        // Map Amazon status codes to Google Play codes
        String userStatus = userData.getUserStatus();
        int status = NIL;
        int guardian = NIL;
        int lower = NIL;
        int upper = NIL;
        // A switch on a null String throws, so null becomes empty and lands in default as UNKNOWN.
        if (userStatus == null) {
            userStatus = "";
        }

        switch (userStatus) {
            // guardian uses the same values as the Google path: 1 for self-declared, 0 for
            // guardian-declared.
            case "VERIFIED":
                status = VERIFIED;
                guardian = SELF_DECLARED;
                break;
                
            case "SUPERVISED":
                // Map to common status code
                status = SUPERVISED;
                guardian = GUARDIAN_DECLARED;
                // A missing bound is sent as NIL (-1).
                lower = (userData.getAgeLower() != null) ? userData.getAgeLower() : NIL;
                upper = (userData.getAgeUpper() != null) ? userData.getAgeUpper() : NIL;
                break;

            // Declined consent is reported as a result, not through sendError. Status is DECLINED
            // (1), guardian stays NIL, and bounds are kept when present.
            case "CONSENT_NOT_GRANTED":
                status = DECLINED;
                lower = (userData.getAgeLower() != null) ? userData.getAgeLower() : NIL;
                upper = (userData.getAgeUpper() != null) ? userData.getAgeUpper() : NIL;
                break;

            default:
                // Unknown or empty status from Amazon API
                status = UNKNOWN;
                break;
        }

        Map<String, Object> map = new HashMap<String,Object>();
        map.put("status", status);
        map.put("guardian", guardian);
        map.put("lower", lower);
        map.put("upper", upper);
 
        String result = new JSONObject(map).toString();
        mListener.onResponseReceived(result);
    }
    
    /**
     * Handle error response from Amazon GetUserAgeData API
     * Pass the error back to the common handling mechanism
     */
    private void handleErrorResponse(String errorCode) {
        // Only INTERNAL_TRANSIENT_ERROR, which maps to RETRY (7), offers a retry. Example:
        // APP_NOT_OWNED gives error 5 with retry 0.
        boolean retry = "INTERNAL_TRANSIENT_ERROR".equals(errorCode);
        String errorMessage = "Amazon GetUserAgeData API error: " + errorCode;
        
        // Map Amazon errors to common Google Play error codes
        int status = mapAmazonErrorToGoogleError(errorCode);
        
        // Pass the error back to the common handling mechanism
        this.sendError(status, errorMessage, retry);
    }
    
    /**
     * Map Amazon error codes to common Google Play error codes
     */
    private int mapAmazonErrorToGoogleError(String amazonError) {
        // Any unlisted string falls back to FAILED (2).
        switch (amazonError) {
            case "PRECONDITION_NOT_MET":
                return PRECONDITION;
            case "INVALID_REQUEST":
                return INVALID_REQUEST;
            case "APP_NOT_OWNED":
                return UNAVAILABLE;
            case "FEATURE_NOT_SUPPORTED":
                return UNSUPPORTED;
            case "INTERNAL_TRANSIENT_ERROR":
                return RETRY;
            default:
                return FAILED;
        }
    }
}
