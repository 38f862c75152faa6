/*
 * Unity player activity that passes Android lifecycle and intent events into the Unity game.
 * String array resources, one per lifecycle step, hold "class:method[:param]" entries that
 * MeldelixUnityUtils.invokeConfigs calls by reflection in onCreate, onStart and onStop. Incoming
 * intents become UnitySendMessage calls for push and local notification payloads, and any data URI
 * is saved to shared preferences under ReceiveLaunchData. Activity results go to the static
 * listener list, which every instance shares and which registerListener fills.
 */
package com.meldelix.MeldelixUnityActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class MeldelixUnityActivity extends UnityPlayerActivity {
    public static final String GCM_KEY_FOR_IDENTIFICATION = "gcm";
    private static final String GAME_METHOD_LOCALNOTIFICATION = "ReceiveLocalNotification";
    private static final String GAME_METHOD_PUSHNOTIFICATION = "ReceivePushNotification";
    private static final String GAME_OBJECT = "MeldelixUnityCallbacks";
    private static final String TAG = "MeldelixUnityActivity";
    private static final String USER_INFO = "userInfo";
    /**
     * Static, so listeners can be registered before any activity exists; they receive the results
     * of every later instance in registration order.
     */
    private static List<Listener> listeners = new ArrayList<>();

    public interface Listener {
        void onNotify(int requestCode, int resultCode, Intent data, MeldelixUnityActivity activity);
    }

    /**
     * Every trim level, including background-only ones, is reported to the game as a memory
     * warning through onLowMemory.
     */
    @Override
    public void onTrimMemory(int level) {
        onLowMemory();
    }

    @Override
    public void onLowMemory() {
        sendLowMemoryToUnity();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Only installs a listener; the immersive flags take effect once the first system UI
        // visibility change fires.
        hideSystemUi();
        // getIdentifier returns 0 when the app defines no such array, so the hook list is optional
        // and can be changed in resources alone.
        int identifier = getApplicationContext().getResources().getIdentifier("activity_oncreate_list", "array", getPackageName());
        if (identifier != 0) {
            MeldelixUnityUtils.invokeConfigs(this, getApplicationContext().getResources().getStringArray(identifier));
        }
        Log.d(TAG, "onCreate called!");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any exception from the base class or a listener is logged and swallowed, so one failing
        // listener stops the later ones but does not crash the activity.
        try {
            super.onActivityResult(requestCode, resultCode, intent);
            Log.d(TAG, "onCreate onActivityResult invoked requestCode " + requestCode + " resultCode " + resultCode);
            notifyOnActivityResult(requestCode, resultCode, intent);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "onCreate onActivityResult failed");
        }
    }

    private void notifyOnActivityResult(int requestCode, int resultCode, Intent intent) {
        for (Listener listener : listeners) {
            listener.onNotify(requestCode, resultCode, intent, this);
        }
    }

    public static void registerListener(Listener listener) {
        listeners.add(listener);
    }

    public void sendLowMemoryToUnity() {
        // Goes to the game object GameManager, method appDidReceiveMemoryWarning, with the fixed
        // text "low memory".
        UnityPlayer.UnitySendMessage("GameManager", "appDidReceiveMemoryWarning", "low memory");
    }

    /**
     * Writes the intent's data URI under ReceiveLaunchData in the preferences file named after the
     * package; a null intent or missing data writes nothing, so an earlier stored value stays.
     */
    public void sendLaunchData(Intent intent) {
        if (intent != null && intent.getData() != null) {
            Log.d(TAG, "*******MeldelixUnityActivity getData is valid and store in player preference");
            Uri data = intent.getData();
            SharedPreferences.Editor edit = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE).edit();
            edit.putString("ReceiveLaunchData", data.toString());
            // commit writes synchronously, so the value is saved before the calling lifecycle
            // method continues.
            edit.commit();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        try {
            Log.d(TAG, "MeldelixUnityActivity onNewIntent");
            Bundle extras = intent.getExtras();
            Log.d(TAG, "Received extras in MeldelixUnityActivity: " + extras);
            // Replacing the activity intent means a later onStart reading getIntent sees this
            // intent, not the launching one.
            setIntent(intent);
            super.setIntent(intent);
            // The two keys are checked independently, so an intent carrying both sends a push
            // message and then a local notification message.
            if (extras != null && extras.containsKey(GCM_KEY_FOR_IDENTIFICATION)) {
                Log.d(TAG, "*******MeldelixUnityActivity got a GCM");
                // The cast expects the gcm extra to be a String; any other type throws, which the
                // catch below logs, skipping the local notification and launch data steps.
                UnityPlayer.UnitySendMessage(GAME_OBJECT, GAME_METHOD_PUSHNOTIFICATION, (String) extras.get(GCM_KEY_FOR_IDENTIFICATION));
            }
            if (extras != null && extras.containsKey(USER_INFO)) {
                Log.d(TAG, "*******MeldelixUnityActivity got a localnotification");
                UnityPlayer.UnitySendMessage(GAME_OBJECT, GAME_METHOD_LOCALNOTIFICATION, extras.getString(USER_INFO));
            }
            sendLaunchData(intent);
        } catch (Exception e) {
            Log.d(TAG, e.toString() + e.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        int identifier = getApplicationContext().getResources().getIdentifier("activity_onstart_list", "array", getPackageName());
        if (identifier != 0) {
            MeldelixUnityUtils.invokeConfigs(this, getApplicationContext().getResources().getStringArray(identifier));
        }
        // Runs on every start, so the current intent's URI is written to preferences again each
        // time the activity returns to the foreground.
        sendLaunchData(getIntent());
    }

    @Override
    public void onStop() {
        super.onStop();
        int identifier = getApplicationContext().getResources().getIdentifier("activity_onstop_list", "array", getPackageName());
        if (identifier != 0) {
            MeldelixUnityUtils.invokeConfigs(this, getApplicationContext().getResources().getStringArray(identifier));
        }
    }

    @Override
    public void onBackPressed() {
    }

    private void hideSystemUi() {
        // Re-apply immersive fullscreen flags whenever the system UI becomes visible
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                MeldelixUnityActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        });
    }
}
