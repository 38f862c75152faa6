package com.meldelix.messaging.notifications;

import com.meldelix.MeldelixUnityActivity.MeldelixUnityUtils;

/**
 * Amazon Device Messaging replaces FCM on Amazon devices where the ADM classes load.
 */
public class ADMHelper
{
    /**
     * isKindle is checked first, so the ADM class is only looked up on Kindle devices. The field
     * is not final so tests can set and restore it.
     */
    public static boolean IS_ADM_AVAILABLE = MeldelixUnityUtils.isKindle()
            && MeldelixUnityUtils.isClass(new ADMHelper(), "com.amazon.device.messaging.ADM");
}
