package com.amazon.device.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Amazon Device Messaging's handler base: a Service that hands the intent it is
 * started with to the app's handler, a registration answer from ADM or else a message.
 */
public abstract class ADMMessageHandlerBase extends Service {
    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Callbacks run on the main thread here, not on a worker thread as in ADM.
        if (intent != null) {
            if (!ACTION_REGISTRATION.equals(intent.getAction())) {
                onMessage(intent);
            } else if (intent.hasExtra(EXTRA_ERROR)) {
                onRegistrationError(intent.getStringExtra(EXTRA_ERROR));
            } else if (intent.hasExtra(EXTRA_UNREGISTERED)) {
                onUnregistered(intent.getStringExtra(EXTRA_UNREGISTERED));
            } else {
                onRegistered(intent.getStringExtra(EXTRA_REGISTRATION_ID));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistrationError(String error);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
