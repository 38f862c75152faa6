/*
 * Application that installs MultiDex as soon as the base context is attached, before onCreate,
 * then runs the inherited hook list.
 */
package com.norneren.rtg_launch_wrapper;

import android.content.Context;

import androidx.multidex.MultiDex;

import com.meldelix.MeldelixUnityActivity.MeldelixUnityApplication;

public class RTGApplication extends MeldelixUnityApplication {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
