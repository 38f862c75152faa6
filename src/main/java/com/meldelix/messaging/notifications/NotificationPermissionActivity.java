/*
 * Short-lived activity with no action bar that asks the user for the POST_NOTIFICATIONS permission
 * and closes as soon as the answer arrives. A grant turns on FCM auto-init and requests a token; a
 * refusal is reported as a registration failure. Either way, the consent result is passed to
 * AndroidPushNotifications with the type "prompt".
 */
package com.meldelix.messaging.notifications;

import android.Manifest;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;

public class NotificationPermissionActivity extends AppCompatActivity
{
    private final String LOG_TAG = "ZdkNotif_PermissionAct";

    @Override
    public void onCreate(Bundle savedInstance)
    {
        Log.d(LOG_TAG, "NotificationPermissionActivity onCreate");
        super.onCreate(savedInstance);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // The launcher is registered in onCreate, before the activity is started, as the AndroidX
        // result API requires.
        ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    if (isGranted) {
                        Log.d(LOG_TAG, "Notifications permission granted, fetching fcm token");
                        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                        AndroidPushNotifications.fetchFCMToken();
                    } else {
                        Log.e(LOG_TAG, "Notifications permission NOT granted");
                        AndroidPushNotifications.processPushRegistrationFailed("Notifications permission NOT granted");
                    }
                    
                    // Sent for both outcomes, after the grant or failure handling and before the
                    // activity finishes.
                    AndroidPushNotifications.processPushConsentStatus(isGranted, "prompt");
                    Log.i(LOG_TAG, "Finishing NotificationPermissionActivity");
                    finish();
                });
        Log.d(LOG_TAG, "requesting POST_NOTIFICATIONS permission prompt");
        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
    }

}
