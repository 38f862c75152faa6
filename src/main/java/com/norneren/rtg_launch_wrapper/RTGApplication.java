package com.norneren.rtg_launch_wrapper;

import androidx.multidex.MultiDex;

import com.meldelix.MeldelixUnityActivity.MeldelixUnityApplication;

public class RTGApplication extends MeldelixUnityApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
    }
}
