/*
 * Handles taps on a notification or one of its buttons. It reads the ACTION, PAYLOAD and PN_ID
 * extras and the intent action, and reports the open through
 * AndroidPushNotifications.handleNotificationOpened. A URL action opens a viewer through the
 * result launcher and returns to the game only when the viewer comes back. Any other action brings
 * the game forward at once and finishes. The notification is dismissed after either branch.
 */
package com.meldelix.messaging.notifications;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AndroidRuntimeException;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

public class NotificationTrampolineActivity extends AppCompatActivity {

  private static final String LOG_TAG = "ZdkNotif_Trampoline";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getSupportActionBar() != null) {
      getSupportActionBar().hide();
    }

    Intent intent = getIntent();
    // A missing ACTION extra reads as -1, the sentinel tested just below.
    int actionValue = intent.getIntExtra("ACTION", -1);
    Log.i(LOG_TAG, "NotificationTrampolineActivity onCreate ACTION " + actionValue);
    // Intents without an ACTION extra return here without finish() and without dismissing the
    // notification. So does a re-creation, which has already reported and launched.
    if (actionValue == -1 || savedInstanceState != null) {
      return;
    }

    // -1 marks a tap on the notification body; a button tap carries an intent action that getCTAId
    // turns into the button's id.
    int ctaId = -1;
    String action = intent.getAction();
    if (action != null) {
      ctaId = AndroidPushNotifications.getCTAId(action);
    }

    NotificationAction notificationAction = NotificationAction.fromInt(actionValue);
    Log.i(LOG_TAG, "NotificationTrampolineActivity onCreate " + ctaId + " " + notificationAction);

    try {
      // Parsing the PAYLOAD extra can throw JSONException, which skips both the report and the
      // launch.
      NotificationData data = new NotificationData(intent.getStringExtra("PAYLOAD"), false);
      AndroidPushNotifications.handleNotificationOpened(getApplicationContext(), notificationAction, data, ctaId);

      // The URL branch does not call finish() here: finishing happens in the result callback, or
      // in launchURL when no app can view the link.
      if (notificationAction == NotificationAction.ACTION_OPEN_URL) {
        // launch URL
        String url = data.clickURL;
        // A button tap takes the ClickURL of the ctaButtons entry for that ctaId instead of the
        // notification's own clickURL.
        if (ctaId != -1) {
          url = data.ctaButtons.get(ctaId).ClickURL;
        }
        launchURL(url);
      } else {
        launchApplication();
        finish();
      }
    }
    catch (JSONException e) {
      // On a JSON failure nothing is launched and the activity finishes; the notification is
      // still dismissed below.
      Log.e(LOG_TAG, "Exception in onCreate " + e);
      finish();
    }

    // Dismissal runs after every branch, including the JSON failure, but only when PN_ID was
    // supplied.
    int pnId = intent.getIntExtra("PN_ID", -1);
    if (pnId != -1) {
      AndroidPushNotifications.dismissNotification(getApplicationContext(), pnId);
    }

    Log.i(LOG_TAG, "Done launching the launcher application");
  }

  /**
   * Brings the game forward. If Unity has a current activity, its own class is restarted with
   * REORDER_TO_FRONT, so the existing instance moves up instead of a new one being stacked. If the
   * start throws AndroidRuntimeException, it is retried with NEW_TASK added. With no current
   * activity, the package's launcher intent starts the app in a new or reset task.
   */
  private void launchApplication() {
    Activity currentActivity = UnityPlayer.currentActivity;
    if (currentActivity != null) {
      Intent newIntent = new Intent(currentActivity, currentActivity.getClass());
      newIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

      try {
        startActivity(newIntent);
      }
      catch (AndroidRuntimeException e) {
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(newIntent);
      }
    } else {
      Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      startActivity(intent);
    }
  }

  private void launchURL(String url) {
    Log.i(LOG_TAG, "launching URL :" + url);
    Intent urlIntent = new Intent(Intent.ACTION_VIEW);
    urlIntent.setData(Uri.parse(url));

    try {
      urlActivityResultLauncher.launch(urlIntent);
    }
    catch (ActivityNotFoundException e) {
      // No app views the link: the game is brought forward as when the viewer returns.
      Log.e(LOG_TAG, "No app to view the URL " + e);
      launchApplication();
      finish();
    }
  }

  /**
   * Registered as a field initializer so the launcher exists before the activity starts, as the
   * activity result API requires. The callback ignores the result code and always returns to the
   * game.
   */
  ActivityResultLauncher<Intent> urlActivityResultLauncher = registerForActivityResult(
          new ActivityResultContracts.StartActivityForResult(),
          result -> {
            Log.i(LOG_TAG, "onActivityResult result : " + result);
            launchApplication();
            finish();
          }
  );
}
