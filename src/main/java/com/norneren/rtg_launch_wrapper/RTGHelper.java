/*
 * Throws a RuntimeException with the given message on a fresh thread, where it goes uncaught and
 * crashes the app.
 */
package com.norneren.rtg_launch_wrapper;

public class RTGHelper {
    public static void forceCrashApp(final String crashMessageString) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                throw new RuntimeException(crashMessageString);
            }
        }).start();
    }
}
