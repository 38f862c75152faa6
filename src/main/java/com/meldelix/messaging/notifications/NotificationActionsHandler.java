/*
 * Service that handles a notification tap intent. It forwards any encoded action to
 * AndroidPushNotifications and then brings the app forward, unless the action was a dismiss.
 * onHandleIntent runs on the IntentService worker thread. launchApplication reuses the current
 * Unity activity when one exists; otherwise it starts the package's launcher activity.
 */
package com.meldelix.messaging.notifications;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.util.AndroidRuntimeException;
import android.util.Log;

import androidx.annotation.Nullable;

import com.unity3d.player.UnityPlayer;

public class NotificationActionsHandler extends IntentService
{
    private static final String LOG_TAG = "ZdkNotif_ActionHandler";

    public NotificationActionsHandler()
    {
        super("MeldelixNotificationsHandler");
    }

    private void launchApplication()
    {
        //launches unity app
        Activity activity = UnityPlayer.currentActivity;

        if (activity != null) {
            Intent launchIntent = new Intent(activity, activity.getClass());
            // REORDER_TO_FRONT brings the existing activity forward instead of stacking a new
            // copy.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            try {
                startActivity(launchIntent);
            } catch (AndroidRuntimeException e) {
                // Starting an activity from a service context without FLAG_ACTIVITY_NEW_TASK
                // raises AndroidRuntimeException, so the launch is retried with that flag added.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);
            }
        } else // Fallback in case the app was killed somehow
        {
            // With no live Unity activity, the package's launcher intent starts the app in a new
            // or reset task.
            Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(intent);
        }
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent)
    {
        if(intent == null)
            return;

        Log.i(LOG_TAG, "Notification action intent triggered");
        try
        {
            // If the intent has an "ACTION" extra we trigger that action, otherwise we just launch the app
            if(intent.hasExtra("ACTION"))
            {
                int action = intent.getIntExtra("ACTION", -1);
                String zdkNotificationData = intent.getStringExtra("PAYLOAD");

                // An ACTION extra of -1 returns here without launching the app.
                if (action == -1)
                    return;

                NotificationAction type = NotificationAction.fromInt(action);
                AndroidPushNotifications.handleNotificationOpened(getApplicationContext(), type, new NotificationData(zdkNotificationData, false), -1);

                // no app launch on dismiss
                if (type == NotificationAction.ACTION_DISMISS)
                    return;
            }
            launchApplication();
        }
        catch (Exception e) {
            // Any failure is only logged, including a PAYLOAD that does not parse; in that case
            // the app is not launched.
            Log.e(LOG_TAG, "Exception in onHandleIntent " + e);
        }
    }
}
