package com.amazon.device.iap.internal.util;

import android.util.Log;

/**
 * Stand-in for the Amazon IAP SDK's logger.
 */
public final class e {
    public static void a(String tag, String message) {
        Log.d(tag, message);
    }

    public static void b(String tag, String message) {
        Log.e(tag, message);
    }
}
