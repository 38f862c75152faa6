/*
 * Reports whether Google Play Services can be used on the device; a null context, or any status
 * other than SUCCESS, counts as unavailable.
 */
package com.meldelix.messaging.notifications;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class FirebaseHelper
{
    public static boolean checkPlayServices(Context context)
    {
        if (context == null)
            return false;

        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        return status == ConnectionResult.SUCCESS;
    }
}
