/*
 * Looks up the device advertising id on a background AsyncTask, using the application context of
 * Unity's current activity. When the task finishes, it hands the id and the limit-ad-tracking flag
 * to a callback. A failed lookup still calls back, with an empty id and false, and a null callback
 * starts nothing.
 */
package com.meldelix.android;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.identifier.AdvertisingIdClient.Info;
import com.unity3d.player.UnityPlayer;

public class AdvertisingIdFetcher {

	private AdvertisingIdCallback callback;

	public void requestAdvertisingId(AdvertisingIdCallback callback) {
		if (callback == null) {
			return;
		}

		final Context context = UnityPlayer.currentActivity.getApplicationContext();
		// The field only feeds the task made next, which copies it at construction.
		this.callback = callback;

		new GetAdIdTask(context).execute();
	}

	private class GetAdIdTask extends AsyncTask<String, Integer, Info> {
		private Context context;
		// Taken when the task is made, so a later request does not take over this one's result.
		private final AdvertisingIdCallback callback = AdvertisingIdFetcher.this.callback;

		public GetAdIdTask(Context context) {
			this.context = context;
		}

		@Override
		protected Info doInBackground(String... params) {
			try {
				return AdvertisingIdClient.getAdvertisingIdInfo(context);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Info result) {
			if (result != null) {
				callback.onResult(result.getId(), result.isLimitAdTrackingEnabled());
			} else {
				callback.onResult("", false);
			}
		}
	}
}
