package com.meldelix.messaging.notifications;

/**
 * STANDARD uses the system layout; the custom types use the pn_* layouts.
 */
public enum NotificationType
{
    /**
     * STANDARD is listed first, so its ordinal is 0.
     */
    STANDARD,
    CUSTOM_IMAGE,
    CUSTOM_IMAGE_TEXT
}
