package com.meldelix.services.compliance;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.meldelix.services.compliance.complianceviewcontroller.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fragment which hosts the web view.
 */
public class ComplianceWebViewFragment extends DialogFragment {
    private static final String TAG = "ComplianceWebViewFrgmnt";

    /**
     * Tag to give the web view when added to a fragment manager.
     */
    public static final String WEBVIEW_TAG = "com.meldelix.services.compliance.ComplianceWebViewFragment";

    /**
     * Name of the javascript object that will contain the compliance gate
     * javascript handler.
     */
    public static final String COMPLIANCE_GATE_JAVASCRIPT_TAG = "Android";

    private WebViewClient mWebViewClient;
    private Object mJavascriptHandler;

    /**
     * Web view the activity will display.
     */
    private WebView mWebView;

    /**
     * Pending WebRequest permission request, used to notify the web view of the permission result.
     */
    private PermissionRequest pendingWebPermissionRequest;

    /**
     * Creates an instance of the fragment.
     *
     * @param targetUrl     URL the fragment should load.
     * @param targetPayload Payload stored in the fragment arguments.
     * @return Instance of the ComplianceWebViewFragment.
     */
    public static ComplianceWebViewFragment newInstance(String targetUrl, String targetPayload) {
        Log.d(TAG, "newInstance triggered");
        ComplianceWebViewFragment fragment = new ComplianceWebViewFragment();

        Bundle args = new Bundle();
        args.putString("url", targetUrl);
        args.putString("payload", targetPayload);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Sends {"action":"javascript_exception","error_data":{"message":msg}} to the listener.
     */
    public void javascriptException(IComplianceGateListener listener, String msg) {
        Map<String, Object> resultObj = new HashMap<>();
        Map<String, String> errorObj = new HashMap<>();

        errorObj.put("message", msg);
        resultObj.put("action", "javascript_exception");
        resultObj.put("error_data", errorObj);
        listener.onResponseReceived(new JSONObject(resultObj).toString());
    }

    /**
     * Sends a payload to the javascript portion of the compliance gate.
     *
     * @param payload Data (JSON String) to send to the compliance gate adapter.
     */
    public void nativeToJavascript(IComplianceGateListener listener, String payload) {
        Log.v(TAG, "nativeToJavascript(" + payload + ")");
        // The call is posted because evaluateJavascript must run on the WebView's thread. It
        // throws if the view was already destroyed and mWebView is null.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Pass the payload as a properly escaped javascript string literal
                    String javascriptString = "javascript:executeNative(" + JSONObject.quote(payload) + ")";
                    mWebView.evaluateJavascript(javascriptString, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            if (s != null) {
                                // The result arrives JSON-encoded, so the quotes are stripped
                                // before the prefix check. A normal return is "null", which is not
                                // reported.
                                String strippedString = s.replaceAll("\"", "");
                                if (strippedString.startsWith("Error")) {
                                    javascriptException(listener, strippedString);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    javascriptException(listener, e.getMessage());
                }
            }
        });
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        Log.d(TAG, "onCancel triggered");
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate triggered");
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialog);
        // Back presses and outside taps cannot close the gate; only the activity's dismiss does.
        setCancelable(false);
        // Keeps the fragment and its fields, including the client, handler and pending permission
        // request, across configuration changes.
        setRetainInstance(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView triggered");
        return inflater.inflate(R.layout.fragment_compliance, container, false);
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView triggered");
        Dialog dialog = getDialog();
        // While the fragment is retained, clearing the dismiss message stops the dialog teardown
        // from dismissing the fragment. The WebView is destroyed either way, since a re-created
        // view inflates a new one.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        // Order matters. The view is detached, then about:blank stops playing media, and destroy
        // comes last, after which the view is unusable.
        if (mWebView != null) {

            ViewGroup mWebViewContainer = (ViewGroup) mWebView.getParent();

            if (mWebViewContainer != null) {
                mWebViewContainer.removeView(mWebView);
            }

            // Clear the in-memory resource cache
            mWebView.clearCache(false);

            // Making sure currently playing HTML media elements stop playing
            mWebView.loadUrl("about:blank");

            // Remove all the webview children from the web view
            mWebView.removeAllViews();

            // Final destroying of the WebView object so the native heap memory allocated by the WebView gets freed correctly
            mWebView.destroy();
            mWebView = null;
        }

        super.onDestroyView();
    }

    /**
     * Receives the result of the permissions requested on behalf of the web view.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult triggered");

        // Web permission results are only valid if we had a pending permission request
        if (requestCode == 1001 && pendingWebPermissionRequest != null) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                pendingWebPermissionRequest.grant(pendingWebPermissionRequest.getResources());
            } else {
                pendingWebPermissionRequest.deny();
            }

            pendingWebPermissionRequest = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Runs in onStart because the dialog window exists only from this point.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated triggered");

        // Arguments are always set by newInstance. The payload is read but not used.
        String targetUrl = getArguments().getString("url");
        getArguments().getString("payload");

        mWebView = view.findViewById(R.id.webview_compliance);

        mWebView.setInitialScale(1);
        // Removed first, so a re-created view never holds two bindings under the same name.
        mWebView.removeJavascriptInterface(COMPLIANCE_GATE_JAVASCRIPT_TAG);
        mWebView.addJavascriptInterface(mJavascriptHandler, COMPLIANCE_GATE_JAVASCRIPT_TAG);
        mWebView.setBackgroundColor(Color.WHITE);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowContentAccess(true);
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        mWebView.getSettings().setDomStorageEnabled(true);

        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE,null); // Set as hardware rendering mode

        WebView.setWebContentsDebuggingEnabled((view.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0); // Debugging for WebView, in debuggable builds only

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                Log.d(TAG, "onPermissionRequest triggered");
                String[] requestedResources = request.getResources();
                FragmentActivity parentActivity = getActivity();
                List<String> permissionsToRequest = new ArrayList<>();

                for (String resource : requestedResources) {
                    switch (resource) {
                        case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                            if (ContextCompat.checkSelfPermission(parentActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                permissionsToRequest.add(Manifest.permission.CAMERA);
                            }
                            break;

                        case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                            if (ContextCompat.checkSelfPermission(parentActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                permissionsToRequest.add(Manifest.permission.RECORD_AUDIO);
                            }
                            break;

                        default:
                            // Permission auto-granted
                    }
                }

                if (!permissionsToRequest.isEmpty()) {
                    String[] permsArray = permissionsToRequest.toArray(new String[0]);

                    requestPermissions(permsArray, 1001);
                    // Only one request is pending at a time, and a newer one replaces it. The
                    // result arrives in onRequestPermissionsResult.
                    pendingWebPermissionRequest = request;
                } else {
                    request.grant(requestedResources);
                }
            }
        });

        Log.w(TAG, "calling loadUrl " + targetUrl);
        mWebView.loadUrl(targetUrl);
    }

    /**
     * Sets the javascript handler class to be used.
     *
     * @param handler Javascript handler class to be used.
     */
    public void setJavascriptHandler(Object handler) {
        mJavascriptHandler = handler;
    }

    /**
     * Sets the web view client to be used.
     *
     * @param client Web view client to be used.
     */
    public void setWebViewClient(WebViewClient client) {
        mWebViewClient = client;
    }
}
