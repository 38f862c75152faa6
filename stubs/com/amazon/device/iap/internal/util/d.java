package com.amazon.device.iap.internal.util;

/**
 * Stand-in for the Amazon IAP SDK's string check.
 */
public final class d {
    /**
     * True for null, empty or blank text.
     */
    public static boolean a(String text) {
        return text == null || text.trim().isEmpty();
    }
}
