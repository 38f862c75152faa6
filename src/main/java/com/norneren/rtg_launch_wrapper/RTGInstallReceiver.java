/*
 * Broadcast receiver that copies the intent's "referrer" extra into the static
 * RTGLaunchWrapper.referrerString for getReferrerString to send later; a missing extra stores
 * null.
 */
package com.norneren.rtg_launch_wrapper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RTGInstallReceiver extends BroadcastReceiver {
    static final String TAG = "RTGLauncher";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "RTGInstallReceiver onReceive hit");
        String receivedReferrerString = intent.getStringExtra("referrer");
        Log.d(TAG, "getting referrer data: " + receivedReferrerString);
        RTGLaunchWrapper.referrerString = receivedReferrerString;
    }
}
