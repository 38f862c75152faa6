/*
 * Application base that, after the framework's onCreate, runs the reflective hooks listed in the
 * application_oncreate_list string array resource when the app defines one.
 */
package com.meldelix.MeldelixUnityActivity;

import android.app.Application;
import android.util.Log;

public class MeldelixUnityApplication extends Application {
    private static final String TAG = "MeldelixUnityApplication";

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate called!");
        super.onCreate();
        int identifier = getApplicationContext().getResources().getIdentifier("application_oncreate_list", "array", getPackageName());
        if (identifier != 0) {
            MeldelixUnityUtils.invokeConfigs(this, getApplicationContext().getResources().getStringArray(identifier));
        }
    }
}
