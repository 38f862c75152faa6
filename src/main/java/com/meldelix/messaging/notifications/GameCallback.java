/*
 * Callbacks raised toward the game for push token delivery, registration failure, consent result,
 * received messages and opened notifications.
 */
package com.meldelix.messaging.notifications;

public interface GameCallback
{
    void PushTokenReceived(String provider, String token);

    void PushRegistrationFailed(String error);

    void PushConsentStatus(boolean optedIn, String type);

    void PushNotificationReceived(NotificationData[] messages);

    void PushOpened(NotificationData notificationData, int ctaId);
}
