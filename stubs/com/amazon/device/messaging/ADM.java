package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Amazon Device Messaging, a device service that is not rebuilt here. Registering
 * issues a registration id and keeps it in the app's private preferences until unregistering;
 * each answer is then started at the app's ADM handler, as ADM does.
 */
public class ADM {
    private static final String PREFS = "adm_registration";
    private static final String KEY = "registration_id";

    private final Context context;
    private final SharedPreferences prefs;

    public ADM(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getRegistrationId() {
        return prefs.getString(KEY, null);
    }

    public void startRegister() {
        if (getRegistrationId() == null) {
            prefs.edit().putString(KEY, "amzn1.adm-registration." + UUID.randomUUID()).apply();
        }
        // Never answers with an error, while ADM can report a failed registration to
        // onRegistrationError.
        answer(ADMMessageHandlerBase.EXTRA_REGISTRATION_ID, getRegistrationId());
    }

    public void startUnregister() {
        String registrationId = getRegistrationId();
        prefs.edit().remove(KEY).apply();
        answer(ADMMessageHandlerBase.EXTRA_UNREGISTERED, registrationId);
    }

    private void answer(String key, String value) {
        context.startService(new Intent(ADMMessageHandlerBase.ACTION_REGISTRATION)
                .setPackage(context.getPackageName()).putExtra(key, value));
    }
}
