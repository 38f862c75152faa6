/*
 * Opens the compliance web view in its own activity and later drives or closes it. DisplayWebView
 * registers the listener on the activity class and starts that activity with the URL and payload
 * as extras. The running activity is kept in the static mWebViewActivity, set through
 * SetComplianceWebViewActivity. Dismissing and sending script messages both post to the UI thread
 * of the delegate's activity and find the fragment by its tag. Any exception there is reported to
 * the listener as an INTERNAL_ERROR result.
 */
package com.meldelix.services.compliance;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.Fragment;

public class ComplianceViewController {

    private static final String TAG = "ComplianceViewControl";

    private IComplianceGateListener mListener;
    private IComplianceActivityDelegate mDelegate;
    /**
     * Static, so every controller shares it, and it must be set before DismissWebViewFragment or
     * NativeToJavascript runs.
     */
    public static ComplianceWebViewActivity mWebViewActivity;
    private ComplianceViewController mComplianceViewController;

    public interface IComplianceActivityDelegate {
        Activity getActivity();
    }

    public ComplianceViewController(IComplianceActivityDelegate delegate, IComplianceGateListener listener) {
        mDelegate = delegate;
        mListener = listener;
    }

    // Stores the activity hosting the compliance web view
    public static void SetComplianceWebViewActivity(ComplianceWebViewActivity activity) {
        mWebViewActivity = activity;
    }
    
    // Dismisses the web view fragment and finishes its activity
    public void DismissWebViewFragment() {
        mDelegate.getActivity().runOnUiThread(
            new Runnable() {
                public void run() {
                    try {
                        // A missing fragment is skipped silently; only exceptions produce an error
                        // result.
                        Fragment frag = mWebViewActivity.getSupportFragmentManager()
                                .findFragmentByTag(ComplianceWebViewFragment.WEBVIEW_TAG);
                        if (frag != null) {
                            ComplianceWebViewFragment compFrag = (ComplianceWebViewFragment)frag;
                            Log.w(TAG, "Dismiss the fragment");
                            compFrag.dismiss();
                        }
                    } catch (Exception e) {
                        // Uses the internal-error code, which CreateFailedComplianceGateResult
                        // keeps as -1.
                        ComplianceGateResult result = ComplianceGateResult.CreateFailedComplianceGateResult(ComplianceGateResult.StatusCodes.INTERNAL_ERROR, "Exception in RemoveComplianceWebView: " + e.getMessage()); 
                        mListener.onResponseReceived(result);
                    } finally {
                        // Runs whether the fragment was found, dismissed or threw, so the hosting
                        // activity is finished in each of these cases.
                        mWebViewActivity.finish();
                    }
                }
            }
        );
    }

    public void DisplayWebView(String url, String payload) {
        // Registered before startActivity so the listener is in place when the new activity runs.
        ComplianceWebViewActivity.setComplianceGateListener(mListener);
        Intent intent = new Intent(mDelegate.getActivity(), ComplianceWebViewActivity.class);
        intent.putExtra(ComplianceWebViewActivity.EXTRA_URL, url);
        intent.putExtra(ComplianceWebViewActivity.EXTRA_PAYLOAD, payload);

        // The delegate's current activity serves as both the intent's context and the launcher.
        mDelegate.getActivity().startActivity(intent);
    }

    public void NativeToJavascript(final String payload) {
        mDelegate.getActivity().runOnUiThread(
                new Runnable() {
                    public void run() {
                        try {
                            Fragment frag = mWebViewActivity.getSupportFragmentManager()
                                    .findFragmentByTag(ComplianceWebViewFragment.WEBVIEW_TAG);
                            if (frag != null) {
                                ComplianceWebViewFragment compFrag = (ComplianceWebViewFragment)frag;
                                Log.w(TAG, "Handle A JS callback");
                                // Hands the fragment the same listener used for error results,
                                // together with the payload.
                                compFrag.nativeToJavascript(mListener, payload);
                            }
                        } catch (Exception e) {
                            ComplianceGateResult result = ComplianceGateResult.CreateFailedComplianceGateResult(ComplianceGateResult.StatusCodes.INTERNAL_ERROR, "Exception in NativeToJavascript: " + e.getMessage()); 
                            mListener.onResponseReceived(result);
                        }
                    }
                }
        );
    }

}
