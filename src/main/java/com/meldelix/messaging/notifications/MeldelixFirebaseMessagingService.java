/*
 * Receives Firebase data messages and passes them to
 * AndroidPushNotifications.processPushNotification. If the message has a "payload" entry, only
 * that string is passed on; otherwise the whole data map is passed. isZDKSupportedPN evaluates the
 * same "payload" entry, so a message without that key sends null to evaluateZDKSupportedPN.
 */
package com.meldelix.messaging.notifications;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MeldelixFirebaseMessagingService extends FirebaseMessagingService {

  private static final String LOG_TAG = "ZdkNotif_Service";

  public boolean isZDKSupportedPN(RemoteMessage remoteMessage) {
    Map<String, String> data = remoteMessage.getData();
    return AndroidPushNotifications.evaluateZDKSupportedPN(data.get("payload"));
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    super.onMessageReceived(remoteMessage);

    // Logs the whole data map at info level, so every key and value of each message appears in the
    // device log.
    Log.i(LOG_TAG, "Remote message data " + remoteMessage.getData().toString());

    // Checking for null picks the branch: an empty-string payload still counts as present and
    // takes the single-string path.
    if (remoteMessage.getData().get("payload") != null) {
      String payload = remoteMessage.getData().get("payload");
      AndroidPushNotifications.processPushNotification(getApplicationContext(), payload);
    } else {
      // no single payload key - build the notification from the individual data keys
      AndroidPushNotifications.processPushNotification(getApplicationContext(), remoteMessage.getData());
    }
  }
}
