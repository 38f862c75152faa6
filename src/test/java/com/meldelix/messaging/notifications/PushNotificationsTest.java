/*
 * Drives push notifications end to end under Robolectric: pushes enter through the Firebase or ADM
 * service intents, notifications are read back from the NotificationManager shadow, taps are
 * simulated by sending the posted PendingIntents, and every message to C# is decoded from the
 * UnityPlayer log as JSON with a callbackId and data. setUp grants the notification permission,
 * makes a created Activity the current Unity activity, sets the five callback ids and initializes
 * before that activity starts and resumes, then clears the log so each test sees only its own
 * messages.
 */
package com.meldelix.messaging.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
    private Application app;
    private ActivityController<Activity> game;
    /**
     * The ids set in setUp become the callbackId of every sent message: token, failed, received,
     * opened and consent.
     */
    private final UnityCallbackImpl callback = new UnityCallbackImpl();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Only created here; it is started and resumed after initialize, which leaves it in the
        // foreground for the tests.
        game = Robolectric.buildActivity(Activity.class).create();
        UnityPlayer.currentActivity = game.get();
        callback.setCallbackIds("token", "failed", "received", "opened", "consent");
        // With true, a push arriving while the game is resumed is both posted and sent, as
        // payloadPushIsShownAndDelivered relies on; the background test shows what false changes.
        AndroidPushNotifications.initialize(callback, true);
        game.start().resume();
        ShadowLog.clear();
    }

    /**
     * Each log line under UnityPlayer.TAG is one callback sent to C#; removing the bridge prefix
     * leaves its JSON object.
     */
    private List<JSONObject> sent() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            out.add(new JSONObject(item.msg.replace("PluginCallbackBridge.InvokeCallback: ", "")));
        }
        return out;
    }

    /**
     * Delivers a data push to the Firebase service, with the arguments read as alternating keys
     * and values, all as string extras.
     */
    private void push(String... keyValues) {
        start(MeldelixFirebaseMessagingService.class, keyValues);
    }

    private void start(Class<? extends Service> service, String... keyValues) {
        Intent intent = new Intent(app, service);
        // keyValues must have an even length; an odd count throws at keyValues[i + 1].
        for (int i = 0; i < keyValues.length; i += 2) {
            intent.putExtra(keyValues[i], keyValues[i + 1]);
        }
        start(service, intent);
    }

    // Plays Android's part: runs a service that the code started.
    private void start(Class<? extends Service> service, Intent intent) {
        // Start id 1 with no flags; idling the main looper afterwards runs whatever the service
        // posted there before the test inspects results.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Sends the PendingIntent of the given button on the most recently posted notification and
     * returns the next activity the app started, or null when the tap started none.
     */
    private Intent tap(int button) throws Exception {
        posted().get(posted().size() - 1).actions[button].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void storedPushesAndClickReachGameOnInitialize() throws Exception {
        // With the plugin deinitialized, the two pushes and the tap below send nothing; they are
        // expected to be kept and replayed by the next initialize.
        AndroidPushNotifications.deInitialize();
        push("mer-subject", "One", "mer-alert", "a|b", "level", "3");
        push("mer-subject", "Two", "mer-alert", "b", "mer-cta-1", "Go", "mer-cta-1-click", "default");
        // tap(0) is the only button of the second push, "Go", and its intent opens the trampoline.
        Robolectric.buildActivity(NotificationTrampolineActivity.class, tap(0)).create();
        assertTrue(sent().isEmpty());

        // Replays in order: the open first, with title "Two" and ctaId 0 for the first button,
        // then one received message holding both stored pushes, with "level" kept as userdata and
        // "Go" under cta-btns.
        AndroidPushNotifications.initialize(callback, true);
        List<JSONObject> m = sent();
        assertEquals("opened", m.get(0).getString("callbackId"));
        assertEquals("Two", m.get(0).getJSONObject("data").getString("title"));
        assertEquals(0, m.get(0).getJSONObject("data").getInt("ctaId"));
        assertEquals("received", m.get(1).getString("callbackId"));
        assertEquals(2, m.get(1).getJSONArray("data").length());
        JSONObject first = m.get(1).getJSONArray("data").getJSONObject(0);
        assertEquals("a|b", first.getString("text"));
        assertEquals("3", first.getJSONObject("userdata").getString("level"));
        assertEquals("Go", m.get(1).getJSONArray("data").getJSONObject(1).getJSONArray("cta-btns").getJSONObject(0).getString("name"));

        ShadowLog.clear();
        // A second initialize sends nothing, so stored pushes and opens are delivered only once.
        AndroidPushNotifications.initialize(callback, true);
        assertTrue(sent().isEmpty());
    }

    @Test
    public void fetchPushTokenFailsWithoutSupportAndConsentComesFromSettings() throws Exception {
        // The token request fails with a fixed error text, while consent reads true in settings
        // mode because setUp granted the permission.
        AndroidPushNotifications.fetchPushToken();
        AndroidPushNotifications.FetchNotificationsConsentStatus();
        List<JSONObject> m = sent();
        assertEquals("failed", m.get(0).getString("callbackId"));
        assertEquals("No push notifications support on this device", m.get(0).getString("error"));
        assertEquals("consent", m.get(1).getString("callbackId"));
        assertEquals("true", m.get(1).getJSONObject("data").getString("status"));
        assertEquals("settings", m.get(1).getJSONObject("data").getString("mode"));

        // Without a current activity the consent status becomes false.
        UnityPlayer.currentActivity = null;
        AndroidPushNotifications.FetchNotificationsConsentStatus();
        assertEquals("false", sent().get(2).getJSONObject("data").getString("status"));
    }

    @Test
    public void payloadPushIsShownAndDelivered() throws Exception {
        // The payload key carries the whole message as JSON, with title and text under android;
        // its mer-rn of 1 comes through as richpn 1.
        push("payload", "{\"android\":{\"subject\":\"Title\",\"alert\":\"Text\"},\"mer-rn\":1}");
        Notification n = posted().get(0);
        assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Notifications go to a channel whose id is the package name.
        assertEquals(app.getPackageName(), n.getChannelId());
        JSONObject data = sent().get(0).getJSONArray("data").getJSONObject(0);
        assertEquals("Text", data.getString("text"));
        assertEquals(1, data.getInt("richpn"));
    }

    @Test
    public void trampolineReportsCtaAndDismisses() throws Exception {
        // Two buttons: index 0 is "No" and index 1 is "Yes", so tap(1) picks the deeplink one.
        push("mer-subject", "Sale", "mer-alert", "a", "mer-cta-1", "No", "mer-cta-1-click", "default",
                "mer-cta-2", "Yes", "mer-cta-2-click", "deeplink");
        ShadowLog.clear();
        Intent intent = tap(1);
        // The button intent's action names the button, CTA_ID_1 for the second, and its component
        // is the trampoline.
        assertEquals("CTA_ID_1", intent.getAction());
        assertEquals(NotificationTrampolineActivity.class.getName(), intent.getComponent().getClassName());
        // Creating the trampoline sends opened with ctaId 1 and the title, removes the
        // notification, finishes itself and starts the game's activity.
        Activity trampoline = Robolectric.buildActivity(NotificationTrampolineActivity.class, intent).create().get();
        JSONObject m = sent().get(0);
        assertEquals("opened", m.getString("callbackId"));
        assertEquals(1, m.getJSONObject("data").getInt("ctaId"));
        assertEquals("Sale", m.getJSONObject("data").getString("title"));
        assertTrue(posted().isEmpty());
        assertTrue(trampoline.isFinishing());
        assertEquals(Activity.class.getName(), shadowOf(trampoline).getNextStartedActivity().getComponent().getClassName());

        // A tap on the body of a push whose mer-click is redirect goes through the same
        // trampoline, which again finishes and starts the game's activity.
        push("mer-subject", "Web", "mer-alert", "a", "mer-click", "redirect");
        posted().get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).checkActivities(true);
        trampoline = Robolectric.buildActivity(NotificationTrampolineActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(trampoline.isFinishing());
        assertEquals(Activity.class.getName(), shadowOf(trampoline).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backgroundPushIsStoredAndForegroundFlagHidesNotification() throws Exception {
        // With the game paused the push is posted but nothing is sent, even with an unknown
        // mer-click value; after resume, fetchUpdates sends the stored push.
        game.pause();
        push("mer-subject", "Away", "mer-alert", "a", "mer-click", "unknown");
        assertEquals(1, posted().size());
        assertTrue(sent().isEmpty());
        game.resume();
        AndroidPushNotifications.fetchUpdates();
        assertEquals("Away", sent().get(0).getJSONArray("data").getJSONObject(0).getString("title"));

        // With the flag false, a push arriving in the foreground is sent to C# but not posted, so
        // the only notification is still "Away".
        AndroidPushNotifications.initialize(callback, false);
        ShadowLog.clear();
        push("mer-subject", "Here", "mer-alert", "b");
        assertEquals(1, posted().size());
        assertEquals("Here", sent().get(0).getJSONArray("data").getJSONObject(0).getString("title"));
    }

    @Test
    public void deviceMessagingReportsTokenThroughHandlerAndDeliversMessages() throws Exception {
        // The availability flag is a public static field, so the test forces it on and restores it
        // in finally to keep other tests on the real value.
        boolean saved = ADMHelper.IS_ADM_AVAILABLE;
        ADMHelper.IS_ADM_AVAILABLE = true;
        try {
            // With ADM forced on, fetchPushToken sends nothing at once; it starts a service, which
            // the next line runs through the ADM handler to produce the registration.
            AndroidPushNotifications.fetchPushToken();
            assertTrue(sent().isEmpty());
            start(MeldelixADMMessageHandler.class, shadowOf(app).getNextStartedService());
            JSONObject data = sent().get(0).getJSONObject("data");
            assertEquals("ADM", data.getString("provider"));
            assertFalse(data.getString("token").isEmpty());
            // A second fetch reports the same token without the service running again.
            AndroidPushNotifications.fetchPushToken();
            assertEquals(data.getString("token"), sent().get(1).getJSONObject("data").getString("token"));

            ShadowLog.clear();
            // Extras without a payload key are passed as individual keys and still give a posted
            // notification and a received message.
            start(MeldelixADMMessageHandler.class, "mer-subject", "Amazon", "mer-alert", "a");
            assertEquals("Amazon", posted().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("a", sent().get(0).getJSONArray("data").getJSONObject(0).getString("text"));

            ShadowLog.clear();
            // Disabling push returns true, and after the started service has run, a fetchPushToken
            // call sends nothing.
            assertTrue(AndroidPushNotifications.setPushNotifications(false));
            start(MeldelixADMMessageHandler.class, shadowOf(app).getNextStartedService());
            AndroidPushNotifications.fetchPushToken();
            assertTrue(sent().isEmpty());
        } finally {
            ADMHelper.IS_ADM_AVAILABLE = saved;
        }
    }

    @Test
    public void permissionGrantedSendsTokenAndConsent() throws Exception {
        // With the permission already granted, the prompt sends consent true in prompt mode, then
        // a token message naming GCM as provider, and finishes.
        Activity prompt = Robolectric.buildActivity(NotificationPermissionActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> m = sent();
        assertEquals("true", m.get(0).getJSONObject("data").getString("status"));
        assertEquals("prompt", m.get(0).getJSONObject("data").getString("mode"));
        assertEquals("GCM", m.get(1).getJSONObject("data").getString("provider"));
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void permissionRefusedReportsFailureAndConsent() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Activity prompt = Robolectric.buildActivity(NotificationPermissionActivity.class).setup().get();
        // The request code is read back from the shadow so the result reaches the prompt's own
        // pending request.
        int code = shadowOf(prompt).getLastRequestedPermission().requestCode;
        prompt.onRequestPermissionsResult(code, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_DENIED});
        List<JSONObject> m = sent();
        // A refusal sends the permission error first, then a consent status of false, and the
        // prompt finishes.
        assertEquals("Notifications permission NOT granted", m.get(0).getString("error"));
        assertEquals("false", m.get(1).getJSONObject("data").getString("status"));
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void customLayoutWithCtaButtons() {
        // custom_image_text selects the custom layouts: cllpsd-ttl-txt titles the collapsed view,
        // mer-subject the expanded one, xpnd-algn center sets the expanded row's gravity, and the
        // buttons keep their numbered order.
        push("mer-subject", "Big", "mer-alert", "b", "mer-pn-type", "custom_image_text",
                "cllpsd-ttl-txt", "Small", "xpnd-algn", "center",
                "mer-cta-1", "Later", "mer-cta-1-click", "dismiss", "mer-cta-2", "Play", "mer-cta-2-click", "deeplink");
        Notification n = posted().get(0);
        // The RemoteViews are inflated into a parent so their views can be found by id.
        View collapsed = n.contentView.apply(app, new FrameLayout(app));
        assertEquals("Small", ((TextView) collapsed.findViewById(R.id.pn_collapsed_title)).getText().toString());
        View expanded = n.bigContentView.apply(app, new FrameLayout(app));
        assertEquals("Big", ((TextView) expanded.findViewById(R.id.pn_expanded_title)).getText().toString());
        assertEquals(Gravity.CENTER, ((LinearLayout) expanded.findViewById(R.id.pn_expanded_linear)).getGravity());
        assertEquals("Later", n.actions[0].title.toString());
        assertEquals("Play", n.actions[1].title.toString());
    }

    @Test
    public void invalidPushesAreRejectedAndZdkFlagEvaluated() throws Exception {
        // A payload with no subject and a push with no extras are both rejected: nothing is
        // posted, and nothing is stored or sent even after fetchUpdates.
        push("payload", "{\"mer-alert\":\"no title\"}");
        push();
        AndroidPushNotifications.fetchUpdates();
        assertTrue(posted().isEmpty());
        assertTrue(sent().isEmpty());

        // Only parsable JSON with mer-rn "1" counts; a missing mer-rn, broken JSON and empty text
        // all give false.
        assertTrue(AndroidPushNotifications.evaluateZDKSupportedPN("{\"mer-subject\":\"T\",\"mer-alert\":\"A\",\"mer-rn\":\"1\"}"));
        assertFalse(AndroidPushNotifications.evaluateZDKSupportedPN("{\"mer-subject\":\"T\",\"mer-alert\":\"A\"}"));
        assertFalse(AndroidPushNotifications.evaluateZDKSupportedPN("{broken"));
        assertFalse(AndroidPushNotifications.evaluateZDKSupportedPN(""));
    }

    @Test
    public void dismissReceiverReportsCtaAndRemovesNotification() throws Exception {
        push("mer-subject", "Sale", "mer-alert", "a", "mer-cta-1", "No", "mer-cta-1-click", "dismiss");
        ShadowLog.clear();
        // The dismiss button starts no activity, sends ctaId 0 and removes the notification.
        assertNull(tap(0));
        assertEquals(0, sent().get(0).getJSONObject("data").getInt("ctaId"));
        assertTrue(posted().isEmpty());
    }

    @Test
    public void actionsHandlerReportsOpenAndLaunchesGameExceptOnDismiss() throws Exception {
        ServiceController<NotificationActionsHandler> controller = Robolectric.buildService(NotificationActionsHandler.class).create();
        NotificationActionsHandler handler = controller.get();
        // ACTION is the enum's ordinal, the form NotificationAction.fromInt reads back.
        for (NotificationAction action : new NotificationAction[] {NotificationAction.ACTION_DISMISS, NotificationAction.ACTION_LAUNCH}) {
            handler.onStartCommand(new Intent(app, NotificationActionsHandler.class).putExtra("ACTION", action.ordinal())
                    .putExtra("PAYLOAD", "{\"title\":\"T\",\"userdata\":{}}"), 0, 1);
        }
        // The launch may come later than onStartCommand, so the test waits up to about five
        // seconds for a started activity.
        for (int i = 0; i < 100 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Exactly one activity start: ACTION_DISMISS opens nothing, only ACTION_LAUNCH does.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Both actions still report an open, two messages in all, the second carrying the
        // payload's title.
        assertEquals(2, sent().size());
        assertEquals("T", sent().get(1).getJSONObject("data").getString("title"));
        controller.destroy();
    }
}
