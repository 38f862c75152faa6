package com.meldelix.messaging.notifications;

/**
 * What a tap on a notification or one of its buttons does. The ordinal is what gets stored, so the
 * order must not change: 0, the default for a missing "action", is ACTION_LAUNCH.
 */
public enum NotificationAction
{
    ACTION_LAUNCH,
    ACTION_DISMISS,
    ACTION_OPEN_URL,
    ACTION_DEEPLINK;

    /**
     * An ordinal outside the enum gives ACTION_LAUNCH.
     */
    public static NotificationAction fromInt(int value)
    {
        NotificationAction[] actions = values();
        // For example, fromInt(4) and fromInt(-1) give ACTION_LAUNCH instead of throwing.
        return (value >= 0 && value < actions.length) ? actions[value] : ACTION_LAUNCH;
    }
}
