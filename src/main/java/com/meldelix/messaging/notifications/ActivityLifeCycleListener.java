package com.meldelix.messaging.notifications;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells whether an activity of the app is in the foreground, following resume and pause. It is
 * registered from the game's running activity, so it starts in the foreground.
 */
public class ActivityLifeCycleListener implements Application.ActivityLifecycleCallbacks
{
    private boolean appActive = true;

    public boolean isAppActive()
    {
        return appActive;
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        appActive = true;
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        // Any paused activity clears the flag. Moving from one activity to another leaves it false
        // until the next resume.
        appActive = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    /**
     * Stopping leaves the flag as it is, since pause has already cleared it.
     */
    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
