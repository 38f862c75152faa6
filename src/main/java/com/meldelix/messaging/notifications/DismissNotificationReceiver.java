/*
 * Handles a broadcast fired from a notification. It reports the chosen action and button to
 * AndroidPushNotifications, rebuilding the NotificationData from its serialized PAYLOAD extra, and
 * then removes the notification named by PN_ID.
 */
package com.meldelix.messaging.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;

public class DismissNotificationReceiver extends BroadcastReceiver
{
    private static final String LOG_TAG = "ZdkNotif_Receiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        int action = intent.getIntExtra("ACTION", -1);
        String zdkNotificationData = intent.getStringExtra("PAYLOAD");

        // A missing ACTION extra reads as -1 and ends handling, so the notification is also left
        // in place.
        if (action == -1)
            return;

        int buttonId = -1;

        String intentAction = intent.getAction();
        if (intentAction != null)
            buttonId = AndroidPushNotifications.getCTAId(intentAction);

        try {
            AndroidPushNotifications.handleNotificationOpened(context, NotificationAction.fromInt(action), new NotificationData(zdkNotificationData, false), buttonId);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Exception in onReceive " + e);
        }
        // Dismissal runs even when the payload failed to parse; -1 means no id was sent.
        int pnId = intent.getIntExtra("PN_ID",-1);
        if(pnId != -1)
        {
            AndroidPushNotifications.dismissNotification(context, pnId);
        }
    }
}
