package com.amazon.device.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Amazon Device Messaging, a device service that is not rebuilt here. Registering
 * issues a registration id and keeps it in the app's private preferences until unregistering.
 */
public class ADM {
    private static final String PREFS = "adm_registration";
    private static final String KEY = "registration_id";

    private final SharedPreferences prefs;

    public ADM(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getRegistrationId() {
        return prefs.getString(KEY, null);
    }

    public void startRegister() {
        if (getRegistrationId() == null) {
            prefs.edit().putString(KEY, "amzn1.adm-registration." + UUID.randomUUID()).apply();
        }
    }

    public void startUnregister() {
        prefs.edit().remove(KEY).apply();
    }
}
