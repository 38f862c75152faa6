package com.meldelix.services.compliance;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Hosts the compliance gate in a full-screen dialog fragment and reports every outcome to the
 * static listener. A failure reports code -1 when setup throws and code -2 when a load fails.
 */
public class ComplianceWebViewActivity extends FragmentActivity {
    private static final String TAG = "ComplianceWebViewActvty";
    public static final String EXTRA_URL = "extraUrl";
    public static final String EXTRA_PAYLOAD = "extraPayload";

    /**
     * Injects the bridge script after the first finished page. Any load failure, apart from
     * favicon misses and the vendor age endpoint, ends the gate with the network-error result.
     */
    public class ComplianceWebViewClient extends WebViewClient {
        private static final String TAG = "ComplianceViewClient";
        /**
         * Set after the first injection, so later page loads in the same view are not re-injected.
         */
        private boolean hasInitialized = false;
        /**
         * Set once a failure has been reported, so page-finish callbacks that arrive during
         * teardown inject nothing and later failures report nothing.
         */
        private boolean blockResponses = false;

        @SuppressWarnings("unused")
        private void DummyResponseForTesting() {
            ComplianceGateResult cgRes = ComplianceGateResult.CreateCompleteComplianceGateResult(
                "{\"status\": \"success\",\"data\": {\"id\": 1,\"name\": \"Alice\",\"email\": \"alice@example.com\"}}"
            );
            mListener.onResponseReceived(cgRes);
        }

        private void FinishWithNetworkError() {
            if (blockResponses) return;
            ComplianceGateResult blank = ComplianceGateResult.CreateFailedComplianceGateResult(ComplianceGateResult.StatusCodes.NETWORK_ERROR, "Compliance Gate encountered a network connectivity error.");

            // This is set before the listener runs, so nothing the listener triggers can reach the
            // injection step again.
            blockResponses = true;
            mListener.onResponseReceived(blank);
            DismissWebView();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (blockResponses) return;

            // Only the first finished page is injected, because hasInitialized is never reset.
            if (!hasInitialized) {
                mWebView = view;
                mWebView.loadUrl(InjectionScript);
                hasInitialized = true;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.w(TAG, "OnReceivedError " + errorCode + " description " + description);
            // If failingUrl is null, endsWith throws, and the catch below still reports the
            // failure.
            try {
                /* Ignore failed requests to a favicon url as
                 * they don't matter in the context of the compliance gate.
                 * Such a request is detected with a simple endsWith on /favicon.ico
                 */
                if (!failingUrl.endsWith(FavIconEnding)) {
                    FinishWithNetworkError();
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                // Still report the network error if the check itself failed
                FinishWithNetworkError();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The base implementation forwards main-frame errors to the four-argument overload
            // above, so those still end the gate. Subresource errors are not reported here.
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);

            // errorResponse is used before the request check, so it must be non-null.
            int statusCode = errorResponse.getStatusCode();
            String reasonPhrase = errorResponse.getReasonPhrase();

            // Extract path and host information if available
            if (request == null || request.getUrl() == null) {
                Log.w(TAG, "onReceivedHttpError: request or URL is null");
                FinishWithNetworkError();
                return;
            }
            String path = request.getUrl().getPath();
            String host = request.getUrl().getHost();

            Log.w(TAG, "onReceivedHttpError HTTP Error: " + statusCode +
                    " - " + reasonPhrase);

            try {
                // Skip error handling for favicon.ico requests
                if (path != null && path.endsWith(FavIconEnding)) {
                    return;
                }

                /* Check if this is the vendor API (incodesmile.com).
                 * HTTP errors from the compliance API endpoint are left
                 * to the portal; other URLs use the generic
                 * network error handler.
                 */
                boolean isVendorAPI = (path != null && path.contains("/vendor/age")) ||
                        (host != null && host.contains("incodesmile.com"));

                if (isVendorAPI) {
                    Log.d(TAG, "Allowing portal to handle HTTP error for compliance API: " + host);
                    return;
                }

                // For all other HTTP errors, trigger the standard network error handler
                FinishWithNetworkError();

            } catch (Exception e) {
                Log.e(TAG, "Exception in onReceivedHttpError: " + e.getMessage(), e);
                e.printStackTrace();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.w(TAG, "onReceivedSslError");
            FinishWithNetworkError();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // The gate's own host. A URL that does not contain it is handed to an external app.
            // Returning true keeps the WebView from loading it.
            String pathToLoadInside = Uri.parse(getIntent().getStringExtra(EXTRA_URL)).getHost();
            boolean openOutside = pathToLoadInside == null || !url.contains(pathToLoadInside);
            if (openOutside) {
                Log.w(TAG, "Loading the Url: " + url + " in external Browser");
                // Create an intent to open the URL in an external browser
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    webView.getContext().startActivity(intent); // Start the intent
                } catch (ActivityNotFoundException e) {
                    // Log an error message if no app can handle the intent
                    Log.e(TAG, "No app found to handle this action. Unable to open external links");
                    Log.e(TAG, "ActivityNotFoundException: " + e.getMessage(), e);
                }
                return true; // Indicate that the URL has been handled
            }
            // Loaded here, so true keeps the WebView from loading it a second time.
            webView.loadUrl(url);
            return true;
        }
    }

    /**
     * Exposed to page JavaScript as "Android". Its methods run on a WebView background thread, so
     * the listener is called off the main thread.
     */
    public class ComplianceGateJavascriptHandler
    {
        @JavascriptInterface
        public void javascriptToNative(String payload)
        {
            try
            {
                mListener.onResponseReceived(payload);
            }
            catch (Exception e)
            {
                Log.e(TAG, "javascriptToNative Exception", e);
            }
        }

        @JavascriptInterface
        public void loadEvent(String payload)
        {
            try
            {
                Map<String, Object> resultObj = new HashMap<>();
                resultObj.put("action", "Loaded");
                String jsonResult = new JSONObject(resultObj).toString();
                mListener.onResponseReceived(jsonResult);
            }
            catch (Exception e)
            {
                Log.e(TAG, "loadEvent Exception", e);
            }
        }
    }

    /**
     * The dialog is dismissed before the activity finishes.
     */
    private void DismissWebView() {
        mComplianceWebViewFragment.dismiss();
        finish();
    }

    private final String FavIconEnding = "/favicon.ico";

    // Existing handler event to set our webview to be ready
    private final String LoaderScript = "Android.loadEvent('loaded');";
    /**
     * Run as a javascript: URL. It signals readiness through Android.loadEvent, then defines
     * executeNative. On failure, executeNative returns text starting with "Error", which the
     * fragment checks for.
     */
    private final String InjectionScript =
        "javascript:{ " + LoaderScript +
        "executeNative = function(payload) { try { window.nativeToJavascript(payload); } catch (error) { return 'Error:  '+error; } } " +
        "}";

    private ComplianceWebViewFragment mComplianceWebViewFragment;
    private WebView mWebView;

    /**
     * Static and shared by every instance. It must be set before the activity starts, or the first
     * callback throws a NullPointerException.
     */
    private static IComplianceGateListener mListener;
    public static void setComplianceGateListener(IComplianceGateListener listener) {
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String targetUrl = "";
        String targetPayload = "";

        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, which replaces the empty
            // defaults.
            targetUrl = intent.getStringExtra(EXTRA_URL);
            targetPayload = intent.getStringExtra(EXTRA_PAYLOAD);
        }

        try {
            // Registered before the fragment is shown, so the controller can reach this activity
            // from the first callback.
            ComplianceViewController.SetComplianceWebViewActivity(this);

            // After a configuration change the retained fragment is restored; it gets this
            // activity's client and handler and is not shown a second time.
            ComplianceWebViewFragment restored = (ComplianceWebViewFragment) getSupportFragmentManager()
                    .findFragmentByTag(ComplianceWebViewFragment.WEBVIEW_TAG);
            mComplianceWebViewFragment = restored != null ? restored : ComplianceWebViewFragment.newInstance(targetUrl, targetPayload);
            // Both setters must run before show, because the fragment reads them when its view is
            // created.
            mComplianceWebViewFragment.setWebViewClient(new ComplianceWebViewClient());
            mComplianceWebViewFragment.setJavascriptHandler(new ComplianceGateJavascriptHandler());

            if (restored == null) {
                mComplianceWebViewFragment.show(getSupportFragmentManager(), ComplianceWebViewFragment.WEBVIEW_TAG);
            }
        } catch (Exception ex) {
            Log.w(TAG, "DisplayWebView exception" + ex.getMessage());
            ComplianceGateResult cgError = ComplianceGateResult.CreateFailedComplianceGateResult(ComplianceGateResult.StatusCodes.INTERNAL_ERROR, "Exception in DisplayWebView: " + ex.getMessage());
            mListener.onResponseReceived(cgError);
            DismissWebView();
        }
    }
}
