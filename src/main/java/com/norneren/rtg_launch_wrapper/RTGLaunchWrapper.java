/*
 * Main game activity built on MeldelixUnityActivity that keeps the latest deep link URI and offers
 * getters for it, a notification permission prompt and a referrer lookup. The URI is read from the
 * launch intent in onCreate, replaced on each onNewIntent, and dropped by clearDeepLinkUriQuery.
 * The referrer comes from the static field RTGInstallReceiver fills and is sent back through
 * UnitySendMessage on the UI thread.
 */
package com.norneren.rtg_launch_wrapper;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;
import com.velrelor.NativeLibLoader;

public class RTGLaunchWrapper extends MeldelixUnityActivity {
    static final String TAG = "RTGLauncher";
    /**
     * Static so the install receiver can set it without an activity instance; null until a
     * referrer broadcast arrives.
     */
    public static String referrerString;
    private Uri deepLinkUri;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The loader start and the three long toasts of the same decoded text run before
        // super.onCreate, so before the Unity player and the hook list.
        NativeLibLoader.Start(this);
        Toast.makeText(this, new String(Base64.decode("R2FtZURWQS5jb20=", Base64.DEFAULT)), Toast.LENGTH_LONG).show();
        Toast.makeText(this, new String(Base64.decode("R2FtZURWQS5jb20=", Base64.DEFAULT)), Toast.LENGTH_LONG).show();
        Toast.makeText(this, new String(Base64.decode("R2FtZURWQS5jb20=", Base64.DEFAULT)), Toast.LENGTH_LONG).show();
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate() hit");
        // Logs the heap limit in bytes and the memory class in megabytes; nothing is stored.
        Runtime runtime = Runtime.getRuntime();
        if (runtime != null) {
            String runtimeMemMax = Long.toString(runtime.maxMemory());
            Log.d(TAG, "Memory status - runtime maxMemory is " + runtimeMemMax);
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                String memoryClassString = Integer.toString(activityManager.getMemoryClass());
                Log.d(TAG, "Memory status - memory class is " + memoryClassString);
            }
        }
        // null when the activity was launched without a data URI.
        this.deepLinkUri = getIntent().getData();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A null intent leaves the previous URI in place.
        if (intent != null) {
            this.deepLinkUri = intent.getData();
            Log.d(TAG, "onNewIntent: got deepLinkUri as: " + this.deepLinkUri);
        }
    }

    /**
     * Always returns a string: "uri:" followed by the URI text, or just "uri:" when none is held.
     */
    public String getDeepLinkUri() {
        return this.deepLinkUri != null ? "uri:" + this.deepLinkUri : "uri:";
    }

    /**
     * null when no URI is held.
     */
    public String getDeepLinkUriHost() {
        if (this.deepLinkUri != null) {
            return this.deepLinkUri.getHost();
        }
        return null;
    }

    /**
     * null when no URI is held; getQuery also yields null for a URI without a query part.
     */
    public String getDeepLinkUriQuery() {
        if (this.deepLinkUri != null) {
            return this.deepLinkUri.getQuery();
        }
        return null;
    }

    /**
     * Clears the whole URI, so the host and query getters return null until the next intent.
     */
    public void clearDeepLinkUriQuery() {
        this.deepLinkUri = null;
    }

    /**
     * Runs only on Android 13 and later, where posting notifications needs a runtime permission,
     * and asks only if it is not yet granted, using request code 1.
     */
    public void showNotificationHardPrompt() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        }
    }

    /**
     * Posts to the UI thread of UnityPlayer.currentActivity, then sends the referrer to the given
     * game object and method, so Unity always receives a string.
     */
    public void getReferrerString(final String gameObjectName, final String methodName) {
        Log.d(TAG, "launch wrapper: init");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(RTGLaunchWrapper.TAG, "launch wrapper: inside run on ui thread");
                Log.d(RTGLaunchWrapper.TAG, "uc: " + gameObjectName);
                Log.d(RTGLaunchWrapper.TAG, "uf: " + methodName);
                Log.d(RTGLaunchWrapper.TAG, "referrer string: " + RTGLaunchWrapper.referrerString);
                // The literal "null" is written back into the shared field, so later calls also
                // send "null" until the receiver stores a real value.
                if (RTGLaunchWrapper.referrerString == null) {
                    RTGLaunchWrapper.referrerString = "null";
                }
                UnityPlayer.UnitySendMessage(gameObjectName, methodName, RTGLaunchWrapper.referrerString);
            }
        });
    }
}
