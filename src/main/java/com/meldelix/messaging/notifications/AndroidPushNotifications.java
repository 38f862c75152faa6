/*
 * Connects a Unity game to Android push notifications and reports every event to a GameCallback.
 * It gets a push token from ADM when ADMHelper says it is available, and from FCM otherwise.
 * Incoming payloads become NotificationData and are shown as standard or custom RemoteViews
 * notifications. When no activity is in the foreground or no callback is set, received and clicked
 * notifications are saved in NotificationsStore, and fetchUpdates hands them over later. The class
 * shares static state: the callback, the foreground-display flag, and display prefs loaded from
 * manifest meta-data on the first notification shown. initialize should run before the token and
 * consent calls, because those only report through the callback.
 */
package com.meldelix.messaging.notifications;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidPushNotifications {
    private static final String LOG_TAG = "ZdkNotificationsLog";
    /**
     * Manifest meta-data keys read by fetchAndSetDisplayPreferences. The two icon keys hold
     * resource ids, read with getInt. The sound key holds a file name in res/raw, read with
     * getString.
     */
    private static final String NOTIFICATION_SMALL_ICON_META_DATA_KEY = "com.meldelix.messaging.notifications.default_notification_icon";
    private static final String NOTIFICATION_LARGE_ICON_META_DATA_KEY = "com.meldelix.messaging.notifications.default_large_notification_icon";
    private static final String NOTIFICATION_SOUND_META_DATA_KEY = "com.meldelix.messaging.notifications.default_notification_sound";
    /**
     * Set by initialize and cleared by deInitialize. The process* helpers check it for null and
     * drop the event if it is unset, but fetchUpdates and fetchPushToken use it directly.
     */
    private static GameCallback callbackInstance;
    /**
     * Loaded lazily. A smallIconResId of 0 means the manifest has not been read yet (see
     * showNotification).
     */
    private static final DisplayPrefs userDisplayPrefs = new DisplayPrefs();
    private static final NotificationsStore notifStore = new NotificationsStore();
    /**
     * Registered in initialize. Its isAppActive result decides whether an event goes straight to
     * the callback or into the store.
     */
    private static final ActivityLifeCycleListener lifeCycleListener = new ActivityLifeCycleListener();
    /**
     * When false, a notification that arrives while the app is active is not posted, but it still
     * reaches the listener.
     */
    private static boolean displayNotificationInForeground = true;

    /// <summary>
    /// Check push notifications consent status
    /// </summary>
    public static void FetchNotificationsConsentStatus() {
        Log.d(LOG_TAG, "FetchNotificationsConsentStatus invoked");

        boolean notifStatus;

        // From API 33 (TIRAMISU), posting notifications needs a runtime permission, so the real
        // system state is queried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (UnityPlayer.currentActivity != null) {
                notifStatus = NotificationManagerCompat.from(UnityPlayer.currentActivity.getApplicationContext()).areNotificationsEnabled();
            } else {
                Log.i(LOG_TAG, "FetchNotificationsConsentStatus: UnitPlayer activity is not available");
                // With no activity there is no context to query, so consent is reported as off.
                notifStatus = false;
            }
        } else {
            // Below API 33 notifications are treated as enabled
            notifStatus = true;
        }

        // Reported with the source "settings". processPushConsentStatus only logs it if no
        // callback is set.
        processPushConsentStatus(notifStatus, "settings");
    }

    /// <summary>
    /// Evaluate if the PN is a ZDK one and has rich layout flag
    /// </summary>
    public static boolean evaluateZDKSupportedPN(String userDataJsonString) {
        Log.d(LOG_TAG, "evaluateZDKSupportedPN invoked");
        if (userDataJsonString == null || userDataJsonString.isEmpty()) {
            Log.e(LOG_TAG, "userDataJsonString is null");
            return false;
        }

        boolean retVal =  false;
        try{
            // Uses the same true flag as processPushNotification(String) for raw payloads. The
            // result is true only when the rich flag equals exactly 1, and malformed JSON yields
            // false.
            retVal = new NotificationData(userDataJsonString, true).getZdkRichPnFlag() == 1;
        }
        catch (JSONException e){
            Log.e(LOG_TAG, "PN parsing exception " + e.toString());
        }

        return retVal;
    }

    /// <summary>
    /// Deliver stored clicked and received notifications to the listener
    /// </summary>
    public static void fetchUpdates() {
        Log.d(LOG_TAG, "fetchUpdates invoked");

        // Needs UnityPlayer.currentActivity to be set, because its application context is what the
        // store reads from.
        Context context = UnityPlayer.currentActivity.getApplicationContext();

        // Check if we have notification clicked
        String clickedPn = notifStore.getClickedPN(context);
        // An empty string from the store means no click is pending.
        if(!clickedPn.isEmpty()){
            try {
                NotificationData notif = new NotificationData(clickedPn, false);
                // The entry is parsed a second time as raw JSON to read "ctaId". It defaults to -1
                // when absent, the same value getCTAId gives for a tap that was not on a button.
                JSONObject pnJSON = new JSONObject(clickedPn);
                int ctaIndex = pnJSON.optInt("ctaId", -1);
                callbackInstance.PushOpened(notif, ctaIndex);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Fetching clicked pn failed");
            }
        }

        //Check if we have received notifications
        String collectiveReceivedPN = notifStore.getReceivedPN(context, true);
        // This read passes true, unlike the false used when appending in
        // processPushNotificationInternal.
        if (!collectiveReceivedPN.isEmpty()) {
            Log.d(LOG_TAG, "Received PN from store " + collectiveReceivedPN);
            try {
                // processPushNotificationInternal joins entries with '|'. split takes a regex, so
                // the pipe is escaped. For example, "{A}|{B}" gives two entries, delivered oldest
                // first in one PushNotificationReceived call.
                String[] pnStringsArr = collectiveReceivedPN.split("\\|");
                NotificationData[] notifs = new NotificationData[pnStringsArr.length];
                // The catch sits outside the loop, so one unparsable entry cancels the whole batch
                // and no callback is made.
                for (int i = 0; i < pnStringsArr.length; i++) {
                    Log.d(LOG_TAG, "Processing received pn " + pnStringsArr[i]);
                    notifs[i] = new NotificationData(pnStringsArr[i], false);
                }

                callbackInstance.PushNotificationReceived(notifs);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "JSONException in received pn's data");
            } catch(Exception e) {
                Log.e(LOG_TAG, "Fetching received pn's failed");
            }
        }
    }

    /**
     * Overwrites all three display fields on each call, with values read from the application's
     * manifest meta-data.
     */
    private static void fetchAndSetDisplayPreferences(Context context) {
        // Reset the prefs
        int smallIcon = 0, largeIcon = 0;
        String sound = "";

        String packageName = context.getPackageName();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // A missing key gives 0 for an icon and "" for the sound. A failed lookup leaves those
            // same reset values.
            smallIcon = applicationInfo.metaData.getInt(NOTIFICATION_SMALL_ICON_META_DATA_KEY, 0);
            largeIcon = applicationInfo.metaData.getInt(NOTIFICATION_LARGE_ICON_META_DATA_KEY, 0);
            sound = applicationInfo.metaData.getString(NOTIFICATION_SOUND_META_DATA_KEY, "");
        }
        catch(PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Error while fetching the application metadata " + e.toString());
        }

        // A notification cannot be built without a small icon, so 0 falls back to a platform
        // drawable. This also makes smallIconResId nonzero, so showNotification loads the prefs
        // only once. The large icon may stay 0, which means none.
        if(smallIcon == 0){
            Log.e(LOG_TAG, "Notification small icon resource not found, falling back to default icon");
            Log.d(LOG_TAG, "Please set " + NOTIFICATION_SMALL_ICON_META_DATA_KEY + " meta-data in AndroidManifest.xml");
            smallIcon = android.R.drawable.ic_popup_reminder;
        }

        userDisplayPrefs.smallIconResId = smallIcon;
        userDisplayPrefs.largeIconId = largeIcon;
        userDisplayPrefs.soundFileName = sound;
    }

    /// <summary>
    /// Intializes the plugin and fetches any cached notifications
    /// </summary>
    public static void initialize(GameCallback callbackInstance, boolean displayNotificationInForeground) {
        Log.i(LOG_TAG, "AndroidNativePlugin initialize " + callbackInstance);
        // Stored before fetchUpdates, so events saved while no callback was set go to this
        // callback at once.
        AndroidPushNotifications.callbackInstance = callbackInstance;
        AndroidPushNotifications.displayNotificationInForeground = displayNotificationInForeground;

        AndroidPushNotifications.fetchUpdates();

        // Register for Activity callbacks so that we know if the app is in foreground or background
        if(UnityPlayer.currentActivity != null && UnityPlayer.currentActivity.getApplication() != null) {
            // deInitialize removes this registration.
            UnityPlayer.currentActivity.getApplication().registerActivityLifecycleCallbacks(lifeCycleListener);
        } else {
            Log.e(LOG_TAG, "ActivityLifeCycle callback not registered");
        }
    }

    /**
     * With the callback cleared, received and clicked notifications go to the store, while token,
     * failure and consent results are dropped.
     */
    public static void deInitialize() {
        callbackInstance = null;
        if (UnityPlayer.currentActivity != null && UnityPlayer.currentActivity.getApplication() != null && lifeCycleListener != null)
            UnityPlayer.currentActivity.getApplication().unregisterActivityLifecycleCallbacks(lifeCycleListener);
    }

    /**
     * On the ADM path this method never falls through to FCM. On the FCM path it checks Play
     * Services first and, on API 33+, the notification permission, before requesting a token.
     */
    public static void fetchPushToken() {
        if(ADMHelper.IS_ADM_AVAILABLE){
            if (UnityPlayer.currentActivity != null) {
                Log.d(LOG_TAG, "Initializing ADM");
                ADM adm = new ADM(UnityPlayer.currentActivity.getApplicationContext());
                String amazonADMToken = adm.getRegistrationId();
                // A null id means ADM has no registration yet. startRegister returns without a
                // token, so nothing reaches the callback from this method.
                if (amazonADMToken == null) {
                    // Register ADM
                    Log.d(LOG_TAG, "ADM registration started");
                    adm.startRegister(); // Call callback method when registration is successful
                    // returned amazonADMToken
                } else {
                    // We have already obtained the amazonADMToken
                    AndroidPushNotifications.callbackInstance.PushTokenReceived("ADM", amazonADMToken);
                }
            } else {
                Log.e(LOG_TAG, "UnityPlayer not active in ADM registration");
                AndroidPushNotifications.callbackInstance.PushRegistrationFailed("UnityPlayer not active in ADM registration");
            }
            return;
        }

        // This context comes from the current activity, which the FCM path uses without a null
        // check.
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        if(context == null) {
            Log.e(LOG_TAG, "UnityPlayer activity is not available");
            AndroidPushNotifications.callbackInstance.PushRegistrationFailed("UnityPlayer activity is not available/live");
            return;
        }

        // Without Play Services, the failure is reported and no token is requested.
        if (!FirebaseHelper.checkPlayServices(context)) {
            Log.e(LOG_TAG, "PlayServices not available on this device, so no push notifications");
            AndroidPushNotifications.callbackInstance.PushRegistrationFailed("No push notifications support on this device");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Log.i(LOG_TAG, "Checking Notifications permission on Andriod13+");
            // When the permission is missing, this opens NotificationPermissionActivity and
            // returns. No token is requested and no callback is invoked here.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                Log.i(LOG_TAG, "Notifications permission on Andriod13+ is NOT granted");
                UnityPlayer.currentActivity.startActivity(new Intent(context, NotificationPermissionActivity.class));
                return;
            }
        }

        Log.i(LOG_TAG, "fetchPushToken invoked");

        // Auto-init is stored by FCM and kept across launches. setPushNotifications(false) is what
        // turns it off again.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        fetchFCMToken();
    }
    /**
     * The listener runs asynchronously when the token task ends. Both outcomes go through the
     * process* helpers, and FCM tokens are reported under the provider name "GCM".
     */
    public static void fetchFCMToken(){
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener((@NonNull Task<String> task) -> {

            Log.i(LOG_TAG, "fetchPushToken Task completed " + task.isSuccessful());
            if (task.isSuccessful()) {
                processPushToken("GCM", task.getResult());

            } else {
                processPushRegistrationFailed(Objects.requireNonNull(task.getException()).getMessage());
            }
        });
    }

    /**
     * Returns false only when there is no activity context. It returns true even when Play
     * Services is missing, in which case nothing changes.
     */
    public static boolean setPushNotifications(boolean enabled) {
        Context context = null;
        if(UnityPlayer.currentActivity != null){
            context = UnityPlayer.currentActivity.getApplicationContext();
        }

        if(null == context) {
            Log.e(LOG_TAG, "No valid context available in setPushNotifications");
            return false;
        }

        // The ADM path takes priority, and register or unregister finishes asynchronously.
        if (ADMHelper.IS_ADM_AVAILABLE) {
            ADM adm = new ADM(context);
            if (enabled) {
                Log.i(LOG_TAG, "enabling ADM push notifications");
                adm.startRegister();
            } else {
                Log.i(LOG_TAG, "disabling ADM push notifications");
                adm.startUnregister();
            }
            return true;
        }

        if (FirebaseHelper.checkPlayServices(context)) {
            // The auto-init flag follows enabled, so FCM does not create a token by itself while
            // push is disabled.
            FirebaseMessaging.getInstance().setAutoInitEnabled(enabled);

            if (enabled) {
                Log.i(LOG_TAG, "enabling FCM push notifications");
                fetchFCMToken();
            } else {
                Log.i(LOG_TAG, "disabling FCM push notifications");
                // The outcome of the deletion is not observed.
                FirebaseMessaging.getInstance().deleteToken();
            }
        }

        return true;
    }

    /**
     * Picks the expanded layout that places the text block. Any value other than CENTER or TOP,
     * such as Gravity.BOTTOM or 0, gives the bottom layout.
     */
    private static int GetLayout(int gravity){
        switch (gravity){
            case Gravity.CENTER:
                return  R.layout.pn_expanded_linear_center;
            case Gravity.TOP:
                return R.layout.pn_expanded_linear_top;
            default:
                return R.layout.pn_expanded_linear_bottom;
        }
    }


    /**
     * Downloads and decodes an image on the calling thread. It returns null when the request fails
     * or the stream is not a decodable image, and callers then leave that view or icon unset.
     */
    private static Bitmap downloadMedia(String mediaUrl){
        URL url = null;
        Bitmap bitmap = null;
        try {
            // MalformedURLException is an IOException, so a bad URL also gives null rather than
            // throwing.
            url = new URL(mediaUrl);
            HttpURLConnection connection  = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();

        } catch (IOException e) {
            Log.e(LOG_TAG, "Error while downloading the media" + e.toString());
        }
        return bitmap;
    }


    /**
     * Builds collapsed and expanded RemoteViews. The icon URL fills only the collapsed view and
     * the media URL fills only the expanded one. Text and sizes are set only for
     * CUSTOM_IMAGE_TEXT, so other custom types show images only.
     */
    private static void SetCustomPNLayout(NotificationCompat.Builder notificationBuilder, NotificationData notifData, Context context){
        RemoteViews collapsedView = new RemoteViews(context.getPackageName(), R.layout.pn_collapsed);
        RemoteViews expandedView = new RemoteViews(context.getPackageName(), R.layout.pn_expanded_base);

        // Null, empty or whitespace-only URLs are skipped without any network access.
        if(!(notifData.mediaIconURL == null || notifData.mediaIconURL.trim().isEmpty())){
            Bitmap iconBitmap = downloadMedia(notifData.mediaIconURL);
            if(iconBitmap != null) {
                collapsedView.setImageViewBitmap(R.id.pn_collapsed_icon, iconBitmap);
            }
        }

        if(!(notifData.mediaURL == null || notifData.mediaURL.trim().isEmpty())){
            Bitmap mediaBitmap = downloadMedia(notifData.mediaURL);
            if (mediaBitmap != null) {
                expandedView.setImageViewBitmap(R.id.pn_expanded_icon, mediaBitmap);
            }
        }

        if(notifData.notificationType == NotificationType.CUSTOM_IMAGE_TEXT){
            collapsedView.setTextViewText(R.id.pn_collapsed_title, RichTextUtils.fromHtml(notifData.customNotificationData.CollapsedTitle));
            collapsedView.setTextViewText(R.id.pn_collapsed_message, RichTextUtils.fromHtml(notifData.customNotificationData.CollapsedSubTitle));
            // Sizes are in scaled pixels, so they also follow the user's font scale.
            collapsedView.setTextViewTextSize(R.id.pn_collapsed_title, TypedValue.COMPLEX_UNIT_SP, notifData.customNotificationData.CollapsedTitleSize);
            collapsedView.setTextViewTextSize(R.id.pn_collapsed_message, TypedValue.COMPLEX_UNIT_SP, notifData.customNotificationData.CollapsedSubTitleSize);

            // Nesting order: the text layout goes inside the linear layout chosen by gravity, and
            // that linear layout goes into relativeLayout of the base expanded view.
            RemoteViews expandedView_linear = new RemoteViews(context.getPackageName(), GetLayout(notifData.customNotificationData.gravity));
            RemoteViews expandedView_text = new RemoteViews(context.getPackageName(), R.layout.pn_expanded_text);
            expandedView_linear.addView(R.id.pn_expanded_linear,expandedView_text);
            expandedView.addView(R.id.relativeLayout,expandedView_linear);

            expandedView_text.setTextViewText(R.id.pn_expanded_title,  RichTextUtils.fromHtml(notifData.title));
            expandedView_text.setTextViewText(R.id.pn_expanded_message, RichTextUtils.fromHtml(notifData.text));
            expandedView.setTextViewTextSize(R.id.pn_expanded_title, TypedValue.COMPLEX_UNIT_SP, notifData.customNotificationData.ExpandedTitleSize);
            expandedView.setTextViewTextSize(R.id.pn_expanded_message, TypedValue.COMPLEX_UNIT_SP, notifData.customNotificationData.ExpandedSubTitleSize);
        }

        // DecoratedCustomViewStyle keeps the system header and icon around the custom content. The
        // collapsed view is reused for the heads-up form.
        notificationBuilder.setSmallIcon(userDisplayPrefs.smallIconResId)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(collapsedView)
                .setCustomBigContentView(expandedView)
                .setCustomHeadsUpContentView(collapsedView)
                .setAutoCancel(true);
    }

    /**
     * Standard layout: the title and text are parsed as HTML. The large icon comes from the
     * payload URL or the manifest, and the style is either a big picture or big text.
     */
    private static void SetDefaultPNLayout(NotificationCompat.Builder notificationBuilder, NotificationData notifData, Context context){

        SpannableString titleSpan = RichTextUtils.fromHtml(notifData.title);
        SpannableString contentSpan = RichTextUtils.fromHtml(notifData.text);

        notificationBuilder.setSmallIcon(userDisplayPrefs.smallIconResId).setContentTitle(titleSpan).setContentText(contentSpan).setPriority(NotificationCompat.PRIORITY_DEFAULT).setAutoCancel(true);

        Bitmap largeIconBitmap;
        // A payload icon URL takes precedence over the manifest icon. If its download fails, no
        // large icon is set and the manifest icon is not tried.
        if(notifData.mediaIconURL == null || notifData.mediaIconURL.trim().isEmpty()){
            if(userDisplayPrefs.largeIconId != 0){
                largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), userDisplayPrefs.largeIconId);
                notificationBuilder.setLargeIcon(largeIconBitmap);
            }
        }else{
            largeIconBitmap = downloadMedia(notifData.mediaIconURL);
            if(largeIconBitmap != null) {
                notificationBuilder.setLargeIcon(largeIconBitmap);
            }
        }

        Bitmap bitmap = null;
        // Only a missing media URL selects BigTextStyle. A URL whose download fails leaves the
        // builder without a style.
        if(!(notifData.mediaURL == null || notifData.mediaURL.trim().isEmpty())){
            bitmap = downloadMedia(notifData.mediaURL);
            if(bitmap != null) {
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
            }
        }else {
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentSpan));
        }
    }

    /**
     * pnId is the id passed to notify in showNotification, which is also the PN_ID extra on button
     * intents.
     */
    public static void dismissNotification(Context context, int pnId) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(pnId);
    }

    /**
     * Reverses the "CTA_ID_" + index action set in createNotificationCTAIntent. Only indices 0 to
     * 2 are known, so a fourth button's "CTA_ID_3" maps to -1.
     */
    public static int getCTAId(String intentName){
        switch (intentName){
            case "CTA_ID_0":
                return 0;
            case "CTA_ID_1":
                return 1;
            case "CTA_ID_2":
                return 2;
            default:
                return -1;
        }
    }

    /**
     * Dismiss buttons broadcast to DismissNotificationReceiver, and every other action opens
     * NotificationTrampolineActivity.
     */
    private static PendingIntent createNotificationCTAIntent(Context context, String notifPayload, int pnId, NotificationAction actionType, int ctaId){
        Intent intent;

        switch (actionType){
            case ACTION_DISMISS:
                intent = new Intent(context, DismissNotificationReceiver.class);
                break;
            default:
                intent = new Intent(context, NotificationTrampolineActivity.class);
        }
        // PendingIntents with the same request code are matched by Intent.filterEquals, which
        // ignores extras. Without a distinct action per button, all buttons of one notification
        // would share a single PendingIntent, and FLAG_UPDATE_CURRENT would overwrite its extras.
        intent.setAction("CTA_ID_" + ctaId);
        // The action is sent as the enum ordinal, so reordering NotificationAction constants
        // changes what an already posted notification triggers.
        intent.putExtra("ACTION", actionType.ordinal());
        intent.putExtra("PAYLOAD", notifPayload);
        intent.putExtra("PN_ID", pnId);
        Log.i(LOG_TAG, "createNotificationCTAIntent ctaId " + ctaId + " " + actionType);
        if (actionType == NotificationAction.ACTION_DISMISS) {
            // Since API 31 every PendingIntent must declare whether it is mutable, and
            // FLAG_IMMUTABLE meets that.
            return PendingIntent.getBroadcast(context, pnId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return PendingIntent.getActivity(context, pnId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Carries no action and no PN_ID, only ACTION and PAYLOAD. The request code pnId keeps each
     * notification's click intent apart from other notifications' intents.
     */
    private static PendingIntent createNotificationClickIntent(Context context, String notifPayload, int pnId, NotificationAction actionType){
        Intent intent = new Intent(context, NotificationTrampolineActivity.class);
        intent.putExtra("ACTION", actionType.ordinal());
        intent.putExtra("PAYLOAD", notifPayload);
        return PendingIntent.getActivity(context, pnId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void showNotification(Context context, NotificationData notifData) {
        // Skipped only when both hold: foreground display is off and an activity is active. The
        // listener is still told by processPushNotificationInternal.
        if (!displayNotificationInForeground && lifeCycleListener.isAppActive()) {
            Log.i(LOG_TAG, "discarding PN in foreground");
            return;
        }

        // Fetch the notification preferences in case this is the first push notification
        if(userDisplayPrefs.smallIconResId == 0){
            fetchAndSetDisplayPreferences(context);
        }

        // The channel id is the package name, the same id setNotificationChannel creates.
        String channelId = context.getPackageName();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        if(notifData.notificationType == NotificationType.STANDARD){
            SetDefaultPNLayout(notificationBuilder, notifData, context);
        }
        else{
            SetCustomPNLayout(notificationBuilder, notifData, context);
        }

        if(!userDisplayPrefs.soundFileName.isEmpty())
        {
            Uri sound = Uri.parse("android.resource://" + channelId + "/raw/" +  userDisplayPrefs.soundFileName);
            notificationBuilder.setSound(sound);
        }

        // An empty subtitle leaves the sub text unset.
        if(!notifData.subTitle.isEmpty())
            notificationBuilder.setSubText(RichTextUtils.fromHtml(notifData.subTitle));

        // A fresh id from the store, so a new notification does not replace earlier ones. It also
        // serves as the PendingIntent request code.
        int pnId = notifStore.getAndIncrementPNId(context);

        //Adding CTA Buttons
        String payload = notifData.toJsonString();
        // The loop index becomes the ctaId, so the order of buttons in the payload decides the id
        // reported when one is tapped.
        if(notifData.ctaButtons != null && !notifData.ctaButtons.isEmpty()){
            for(int i=0; i< notifData.ctaButtons.size(); i++){
                NotificationCTAButton ctaButton = notifData.ctaButtons.get(i);
                PendingIntent  pendingIntent = createNotificationCTAIntent(context, payload, pnId, ctaButton.ClickAction, i);
                notificationBuilder.addAction(R.drawable.default0, ctaButton.Name, pendingIntent);
            }
        }

        //Setting Click Intent
        PendingIntent pi = createNotificationClickIntent(context, payload, pnId, notifData.clickAction);
        notificationBuilder.setContentIntent(pi);

        //Send the notification
        setNotificationChannel(context);
        // The channel is ensured on the line above because, from API 26, a notification posted to
        // a missing channel is not shown.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(pnId, notificationBuilder.build());
    }

    /**
     * Created only when absent. Channel sound and importance cannot be changed later through this
     * call, so the sound name read at first creation persists. High importance allows heads-up
     * display.
     */
    private static void setNotificationChannel(Context context){
        String channelId = context.getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            if(notificationManager.getNotificationChannel(channelId) == null){
                Log.d(LOG_TAG, "created new notification channel with id " + channelId);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(channelId, "Meldelix PN Channel", importance);
                if(!userDisplayPrefs.soundFileName.isEmpty()){
                    Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + userDisplayPrefs.soundFileName);
                    AudioAttributes att = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                    mChannel.setSound(sound, att);
                }
                notificationManager.createNotificationChannel(mChannel);
            }
        }
    }

    /**
     * Holds display settings shared by all notifications. A smallIconResId of 0 marks them as not
     * yet loaded from the manifest.
     */
    private static class DisplayPrefs {
        int smallIconResId;
        String soundFileName;
        int largeIconId;
        int color_argb;

        public DisplayPrefs() {
            smallIconResId = 0;
            soundFileName = "";
            largeIconId = 0;
            color_argb = 0;
        }

    }

    /// <summary>
    /// Show a notification if available and send it to the listener
    /// </summary>
    public static void processPushNotification(Context context, String userDataJsonString) {
        if (userDataJsonString == null) {
            return;
        }

        // On API 33+ with notifications off, the payload is dropped entirely: it is neither shown,
        // stored nor sent to the listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            Log.i(LOG_TAG, "Notifications are not allowed. Skipping.");
            return;
        }

        try{
            // The true flag is also used by evaluateZDKSupportedPN for raw JSON payloads, while
            // the map overload has its own constructor.
            processPushNotificationInternal(context, new NotificationData(userDataJsonString, true));
        }catch ( JSONException e){
            Log.e(LOG_TAG, "PN parsing exception " + e.toString());
        }
    }

    /// <summary>
    /// Show a notification if available and send it to the listener
    /// </summary>
    public static void processPushNotification(Context context, Map<String, String> bundleData) {
        // A null or empty map is rejected before any permission check.
        if (bundleData == null || bundleData.size() == 0) {
            Log.e(LOG_TAG, "Invalid pn payload");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            Log.i(LOG_TAG, "Notifications are not allowed. Skipping.");
            return;
        }

        try{
            processPushNotificationInternal(context, new NotificationData(bundleData));
        }catch ( JSONException e){
            Log.e(LOG_TAG, "PN parsing exception " + e.toString());
        }
    }

    /**
     * Posts the notification first, then either delivers it at once or appends it to the store for
     * fetchUpdates.
     */
    private static void processPushNotificationInternal(Context context, NotificationData notif) {
        // Show the notification
        AndroidPushNotifications.showNotification(context, notif);

        // Notify listener
        if (lifeCycleListener.isAppActive() && AndroidPushNotifications.callbackInstance != null) {
            AndroidPushNotifications.callbackInstance.PushNotificationReceived(new NotificationData[] { notif });
        } else {
            Log.d(LOG_TAG, "Setting received PN to sharedPrefs");
            // A '|' inside a value is stored as its JSON escape, so only the joins below hold one.
            String collectivePNsData = notif.toJsonString().replace("|", "\\u007c");
            // Appends to what is stored. For example, stored "{A}" plus new "{B}" is saved as
            // "{A}|{B}".
            String prevPns = notifStore.getReceivedPN(context, false);
            if (!prevPns.isEmpty()) {
                prevPns = prevPns + "|" + collectivePNsData;
                collectivePNsData = prevPns;
            }
            notifStore.setReceivedPN(context, collectivePNsData);
        }
    }

    /**
     * With no callback the token is dropped, not stored, so it can only be fetched again.
     */
    public static void processPushToken(String pushproviderName, String deviceToken) {
        if(null != callbackInstance){
            callbackInstance.PushTokenReceived(pushproviderName, deviceToken);
        }
    }

    /**
     * Dropped silently when no callback is set.
     */
    public static void processPushRegistrationFailed(String error){
        if(null != callbackInstance){
            callbackInstance.PushRegistrationFailed(error);
        }
    }

    /**
     * Unlike the other two helpers, a missing callback is logged as an error here.
     */
    public static void processPushConsentStatus(boolean isEnabled, String src) {
        if(null == callbackInstance){
            Log.e(LOG_TAG, "callbackInstance null in processPushConsentStatus");
            return;
        }
        callbackInstance.PushConsentStatus(isEnabled, src);
    }

    /**
     * actionType is used only in the log. Delivery needs both an active activity and a callback;
     * otherwise the click and its ctaId are stored and fetchUpdates delivers them later.
     */
    public static void handleNotificationOpened(Context context, NotificationAction actionType, NotificationData notifData, int ctaId) {
        Log.i(LOG_TAG, "processNotificationAction " + actionType.toString() + " " + callbackInstance);
        if (lifeCycleListener.isAppActive() && callbackInstance != null) {
            callbackInstance.PushOpened(notifData, ctaId);
        } else {
            notifStore.setClickedPN(context, notifData, ctaId);
        }
    }
}
