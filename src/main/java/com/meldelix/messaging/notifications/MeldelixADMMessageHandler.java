package com.meldelix.messaging.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives ADM registration answers and messages on Amazon devices and passes them to
 * AndroidPushNotifications, as MeldelixFirebaseMessagingService does for FCM.
 */
public class MeldelixADMMessageHandler extends ADMMessageHandlerBase {

  private static final String LOG_TAG = "ZdkNotif_ADMHandler";

  @Override
  protected void onRegistered(String registrationId) {
    // "ADM" is what C# receives as the provider in the token callback.
    AndroidPushNotifications.processPushToken("ADM", registrationId);
  }

  @Override
  protected void onRegistrationError(String error) {
    AndroidPushNotifications.processPushRegistrationFailed(error);
  }

  @Override
  protected void onUnregistered(String registrationId) {
    Log.i(LOG_TAG, "ADM unregistered " + registrationId);
  }

  @Override
  protected void onMessage(Intent intent) {
    // An intent without extras carries no message and is dropped.
    Bundle extras = intent.getExtras();
    if (extras == null) {
      return;
    }
    // A "payload" key takes precedence. Otherwise the extras are passed as individual keys.
    if (extras.getString("payload") != null) {
      AndroidPushNotifications.processPushNotification(getApplicationContext(), extras.getString("payload"));
    } else {
      Map<String, String> data = new HashMap<>();
      for (String key : extras.keySet()) {
        // Bundle.getString gives null for a value that isn't a String, so such keys arrive with
        // null values.
        data.put(key, extras.getString(key));
      }
      AndroidPushNotifications.processPushNotification(getApplicationContext(), data);
    }
  }
}
