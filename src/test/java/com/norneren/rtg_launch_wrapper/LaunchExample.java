package com.norneren.rtg_launch_wrapper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches the app as a device would, then does what the game does first and prints what
 * the game received. Run it with the README's start command; -Ddeeplink=URI launches with a deep link.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    @Test
    public void launch() {
        // Launches as the launcher would. An empty deeplink property counts as none.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String deepLink = System.getProperty("deeplink");
        if (deepLink != null && !deepLink.isEmpty()) {
            intent.setData(Uri.parse(deepLink));
        }
        RTGLaunchWrapper activity = Robolectric.buildActivity(RTGLaunchWrapper.class, intent)
                .create().start().resume().visible().get();
        // Runs the launch work posted to the main looper before reading state.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("getDeepLinkUri: " + activity.getDeepLinkUri());
        // The referrer reply is posted, so the looper is idled again before its log line exists.
        activity.getReferrerString("RTGLauncher", "OnReferrer");
        shadowOf(Looper.getMainLooper()).idle();

        // Messages for the game show up as log lines under UnityPlayer.TAG.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("the game received " + item.msg);
        }
    }
}
