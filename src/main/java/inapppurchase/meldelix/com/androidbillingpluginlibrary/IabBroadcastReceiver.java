package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver to receive intents from Google Play
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    /**
     * Listener notified when a broadcast is received
     */
    private final IabBroadcastListener mListener;

    /**
     * This is the interface that listens to events from IabBroadcastReceiver
     */
    public interface IabBroadcastListener {
        /**
         * Called when received broadcast
         */
        void receivedBroadcast();
    }

    /**
     * The listener may be null, in which case every broadcast is ignored.
     */
    public IabBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's contents are never read. Any broadcast triggers the listener.
        if (mListener != null) {
            mListener.receivedBroadcast();
        }
    }
}
