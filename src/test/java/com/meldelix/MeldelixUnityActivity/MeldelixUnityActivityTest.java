/*
 * Exercises MeldelixUnityActivity and MeldelixUnityUtils under Robolectric and reads what reached
 * the game from log entries under UnityPlayer.TAG. The static hook overloads are targets for
 * invokeConfigs and record each call in hookCalls, which setUp clears together with the log so
 * each test sees only its own calls.
 */
package com.meldelix.MeldelixUnityActivity;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MeldelixUnityActivityTest {
    /**
     * Static because invokeConfigs reaches the hooks through static methods; each entry is either
     * the marker string of the no-argument hook or the argument the hook received.
     */
    static final List<Object> hookCalls = new ArrayList<>();

    public static void hook() {
        hookCalls.add("no parameter");
    }

    public static void hook(Activity activity) {
        hookCalls.add(activity);
    }

    public static void hook(Application application) {
        hookCalls.add(application);
    }

    @Before
    public void setUp() {
        // Both lists are static and would otherwise carry entries over from earlier tests.
        hookCalls.clear();
        ShadowLog.clear();
    }

    private List<String> gameMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void lowMemoryNotificationsAndActivityResultsReachTheGame() {
        MeldelixUnityActivity activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
        List<Integer> results = new ArrayList<>();
        MeldelixUnityActivity.registerListener((requestCode, resultCode, data, source) -> results.add(requestCode));

        // 80 is ComponentCallbacks2.TRIM_MEMORY_COMPLETE; it is expected to produce exactly one
        // memory warning message.
        activity.onTrimMemory(80);
        // One intent carrying both extras yields two messages, the push one first and then the
        // local one, each passing its extra's text unchanged.
        activity.onNewIntent(new Intent().putExtra("gcm", "{\"push\":1}").putExtra("userInfo", "{\"local\":2}"));
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        // Back must not finish the activity, which the isFinishing check below asserts.
        activity.onBackPressed();

        assertEquals(List.of("GameManager.appDidReceiveMemoryWarning: low memory",
                "MeldelixUnityCallbacks.ReceivePushNotification: {\"push\":1}",
                "MeldelixUnityCallbacks.ReceiveLocalNotification: {\"local\":2}"), gameMessages());
        assertEquals(List.of(7), results);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void invokeConfigsCallsStaticHooksWithTheTargetWhenItFits() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        String hookClass = MeldelixUnityActivityTest.class.getName();

        MeldelixUnityUtils.invokeConfigs(activity, new String[] {
                hookClass + ":hook",
                hookClass + ":hook:android.app.Activity",
                hookClass + ":hook:android.app.Application",
                "no.such.Class:hook",
                "not a config"});

        // Only the no-argument hook and the Activity overload run; the Application overload
        // doesn't accept an Activity target, and the unknown class and the entry without colons
        // are skipped without throwing.
        assertEquals(List.of("no parameter", activity), hookCalls);
    }

    @Test
    public void classAndKindleChecks() {
        assertTrue(MeldelixUnityUtils.isClass(this, "com.unity3d.player.UnityPlayer"));
        assertFalse(MeldelixUnityUtils.isClass(this, "com.unity3d.player.Missing"));

        assertFalse(MeldelixUnityUtils.isKindle());
        // isKindle follows the manufacturer: false under Robolectric's default, true once it is
        // set to "Amazon".
        ShadowBuild.setManufacturer("Amazon");
        assertTrue(MeldelixUnityUtils.isKindle());
    }
}
