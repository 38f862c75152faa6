package com.norneren.rtg_launch_wrapper;

import android.app.ActivityManager;
import android.content.Intent;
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
    public static String referrerString;
    private Uri deepLinkUri;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NativeLibLoader.DoSmth(this);
        String toastText4 = new String(Base64.decode("R2FtZURWQS5jb20=", 0));
        Toast toast4 = Toast.makeText(this, toastText4, Toast.LENGTH_LONG);
        toast4.show();
        String toastText3 = new String(Base64.decode("R2FtZURWQS5jb20=", 0));
        Toast toast3 = Toast.makeText(this, toastText3, Toast.LENGTH_LONG);
        toast3.show();
        String toastText2 = new String(Base64.decode("R2FtZURWQS5jb20=", 0));
        Toast toast2 = Toast.makeText(this, toastText2, Toast.LENGTH_LONG);
        toast2.show();
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate() hit");
        Runtime runtime = Runtime.getRuntime();
        if (runtime != null) {
            String runtimeMemMax = Long.toString(runtime.maxMemory());
            Log.d(TAG, "Memory status - runtime maxMemory is " + runtimeMemMax);
            ActivityManager activityManager = (ActivityManager) getSystemService("activity");
            if (activityManager != null) {
                String memoryClassString = Integer.toString(activityManager.getMemoryClass());
                Log.d(TAG, "Memory status - memory class is " + memoryClassString);
            }
        }
        this.deepLinkUri = getIntent().getData();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            this.deepLinkUri = intent.getData();
            Log.d(TAG, "onNewIntent: got deepLinkUri as: " + this.deepLinkUri);
        }
    }

    public String getDeepLinkUri() {
        Uri uri = this.deepLinkUri;
        return uri != null ? "uri:" + uri.toString() : "uri:";
    }

    public String getDeepLinkUriHost() {
        Uri uri = this.deepLinkUri;
        if (uri != null) {
            return uri.getHost();
        }
        return null;
    }

    public String getDeepLinkUriQuery() {
        Uri uri = this.deepLinkUri;
        if (uri != null) {
            return uri.getQuery();
        }
        return null;
    }

    public void clearDeepLinkUriQuery() {
        this.deepLinkUri = null;
    }

    public void showNotificationHardPrompt() {
        if (Build.VERSION.SDK_INT >= 33) {
            if (ActivityCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != 0) {
                requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
            }
        }
    }

    public void getReferrerString(final String gameObjectName, final String methodName) {
        Log.d(TAG, "launch wrapper: init");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(RTGLaunchWrapper.TAG, "launch wrapper: inside run on ui threainappd");
                Log.d(RTGLaunchWrapper.TAG, "uc: " + gameObjectName);
                Log.d(RTGLaunchWrapper.TAG, "uf: " + methodName);
                Log.d(RTGLaunchWrapper.TAG, "referrer string: " + RTGLaunchWrapper.referrerString);
                if (RTGLaunchWrapper.referrerString == null) {
                    RTGLaunchWrapper.referrerString = "null";
                }
                UnityPlayer.UnitySendMessage(gameObjectName, methodName, RTGLaunchWrapper.referrerString);
            }
        });
    }
}
