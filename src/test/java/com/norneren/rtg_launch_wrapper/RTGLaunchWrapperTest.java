/*
 * Robolectric tests for RTGLaunchWrapper: each one builds the activity through create, start and
 * resume from an Intent and idles the main looper, then checks its deep-link, referrer,
 * notification-prompt and crash helpers. What the wrapper sends to the game is read back from
 * ShadowLog under UnityPlayer.TAG. For that reason setUp clears that log and the static
 * referrerString before every test.
 */
package com.norneren.rtg_launch_wrapper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RTGLaunchWrapperTest {
    /**
     * Its host open and query id=3 are what the getters must return once the link arrives by
     * onNewIntent.
     */
    private static final String DEEP_LINK = "rtg://open/level?id=3";

    @Before
    public void setUp() {
        // referrerString is static, so a referrer broadcast in one test would otherwise be
        // reported in the next.
        RTGLaunchWrapper.referrerString = null;
        ShadowLog.clear();
    }

    /**
     * Stops at resume without visible(); the idle runs work the activity posted while starting.
     */
    private RTGLaunchWrapper launch(Intent intent) {
        ActivityController<RTGLaunchWrapper> controller = Robolectric.buildActivity(RTGLaunchWrapper.class, intent);
        RTGLaunchWrapper activity = controller.create().start().resume().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Launches with the deep link and checks the application class, that the activity became
     * UnityPlayer.currentActivity, the toast count, the loaded library, and that the link is
     * returned with a uri: prefix and saved under ReceiveLaunchData.
     */
    @Test
    public void launchStartsTheModLoaderShowsToastsAndKeepsTheDeepLink() throws Exception {
        RTGLaunchWrapper activity = launch(new Intent(Intent.ACTION_MAIN, Uri.parse(DEEP_LINK)));

        assertTrue(RuntimeEnvironment.getApplication() instanceof RTGApplication);
        assertSame(activity, UnityPlayer.currentActivity);
        // Three launch toasts and the mod loader's one.
        assertEquals(4, ShadowToast.shownToastCount());
        // /proc/self/maps lists the files mapped into the test process, so the library appears
        // only once it has been loaded.
        assertTrue(new String(Files.readAllBytes(Paths.get("/proc/self/maps"))).contains("libplatinmods.so"));
        assertEquals("uri:" + DEEP_LINK, activity.getDeepLinkUri());
        String stored = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                .getString("ReceiveLaunchData", null);
        assertEquals(DEEP_LINK, stored);
    }

    /**
     * Without data the link reads "uri:" with a null host; onNewIntent replaces it and exposes
     * host and query, and clearDeepLinkUriQuery resets both.
     */
    @Test
    public void newIntentReplacesTheDeepLinkUntilCleared() {
        RTGLaunchWrapper activity = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals("uri:", activity.getDeepLinkUri());
        assertNull(activity.getDeepLinkUriHost());

        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(DEEP_LINK)));
        assertEquals("uri:" + DEEP_LINK, activity.getDeepLinkUri());
        assertEquals("open", activity.getDeepLinkUriHost());
        assertEquals("id=3", activity.getDeepLinkUriQuery());

        activity.clearDeepLinkUriQuery();
        assertEquals("uri:", activity.getDeepLinkUri());
        assertNull(activity.getDeepLinkUriQuery());
    }

    /**
     * The request before any broadcast reports null; after an INSTALL_REFERRER broadcast, the
     * second request reports its referrer extra, logged as object.method: value.
     */
    @Test
    public void installReferrerBroadcastReachesTheGame() {
        RTGLaunchWrapper activity = launch(new Intent(Intent.ACTION_MAIN));
        activity.getReferrerString("Launcher", "OnReferrer");
        shadowOf(Looper.getMainLooper()).idle();

        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test");
        activity.sendBroadcast(referrer);
        shadowOf(Looper.getMainLooper()).idle();
        activity.getReferrerString("Launcher", "OnReferrer");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Launcher.OnReferrer: null", ShadowLog.getLogsForTag(UnityPlayer.TAG).get(0).msg);
        assertEquals("Launcher.OnReferrer: utm_source=test", ShadowLog.getLogsForTag(UnityPlayer.TAG).get(1).msg);
    }

    /**
     * The prompt requests POST_NOTIFICATIONS only while it is missing; after granting it on the
     * shared application, a freshly launched activity requests nothing.
     */
    @Test
    public void notificationHardPromptAsksOnlyWithoutThePermission() {
        RTGLaunchWrapper activity = launch(new Intent(Intent.ACTION_MAIN));
        activity.showNotificationHardPrompt();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        RTGLaunchWrapper granted = launch(new Intent(Intent.ACTION_MAIN));
        granted.showNotificationHardPrompt();
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    /**
     * The default handler is swapped for one that completes the future, so the exception thrown on
     * the other thread reaches the test; get waits at most five seconds, and finally restores the
     * previous handler.
     */
    @Test
    public void forceCrashAppThrowsItsMessageOnANewThread() throws Exception {
        CompletableFuture<Throwable> crash = new CompletableFuture<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.complete(e));
        try {
            RTGHelper.forceCrashApp("crash requested");
            assertEquals("crash requested", crash.get(5, TimeUnit.SECONDS).getMessage());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
