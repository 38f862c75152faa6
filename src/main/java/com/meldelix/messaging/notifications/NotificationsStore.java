/*
 * Keeps notification state in one private SharedPreferences file: the last clicked notification as
 * JSON, the last received payload string, and a counter for notification ids. Reading the clicked
 * value consumes it; reading the received value consumes it only on request. Writes use apply(),
 * so they are committed in the background.
 */
package com.meldelix.messaging.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsStore {
  private static final String LOG_TAG = "ZdkNotif_Store";

  // preference/cache related keys
  private static final String PREF_NAME = "_zdk_messaging_notifications_pref_";
  private static final String PN_CLICKED_KEY = "_zdk_pn_clicked_";
  private static final String PN_RECEIVED_KEY = "_zdk_pn_received_";
  private static final String PN_ID_KEY = "_zdk_last_pn_id_";

  public String getClickedPN(Context context) {
    Log.i(LOG_TAG, "getClickedPN");
    SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    // Returns "" when nothing was stored or the last click was already read.
    String pnData = prefs.getString(PN_CLICKED_KEY, "");

    // reset non-blank values to avoid multiple times click callbacks
    prefs.edit().putString(PN_CLICKED_KEY, "").apply();

    return pnData;
  }

  /**
   * With reset false the value stays, and later calls return it again until it is replaced or
   * cleared.
   */
  public String getReceivedPN(Context context, boolean reset) {
    Log.i(LOG_TAG, "getReceivedPN " + reset);
    SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    String pnData = prefs.getString(PN_RECEIVED_KEY, "");

    if (reset) {
      // clear the stored value once it has been read
      prefs.edit().remove(PN_RECEIVED_KEY).apply();
    }

    return pnData;
  }

  public void setClickedPN(Context context, NotificationData pnData, int ctaId) {
    try {
      SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();

      JSONObject pnDataObject = pnData.toJsonObject();
      // The ctaId key is added only for a button tap; a body tap (-1) leaves the notification JSON
      // unchanged.
      if (ctaId != -1) {
        pnDataObject.put("ctaId", ctaId);
      }

      String payload = pnDataObject.toString();
      Log.d(LOG_TAG, "Setting clicked PN " + payload);
      // Overwrites any click not yet read, so only the latest click is kept.
      editor.putString(PN_CLICKED_KEY, payload).apply();
    }
    catch (JSONException e) {
      Log.e(LOG_TAG, "setClickedPN failed " + e.toString());
    }
  }

  /**
   * Ids start at 1 because the default stored value is 0. Reaching Integer.MAX_VALUE wraps to 0.
   * For example, a stored MAX_VALUE-1 becomes MAX_VALUE, then 0, which is both stored and
   * returned; the next call returns 1.
   */
  public int getAndIncrementPNId(Context context) {
    Log.i(LOG_TAG, "getAndIncrementPNId");
    SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    int notifId = prefs.getInt(PN_ID_KEY, 0) + 1;

    if (notifId == Integer.MAX_VALUE) {
      notifId = 0;
    }

    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(PN_ID_KEY, notifId);
    editor.apply();

    return notifId;
  }

  /**
   * Replaces any earlier received payload; only one is kept.
   */
  public void setReceivedPN(Context context, String payload) {
    Log.i(LOG_TAG, "Setting received PN " + payload);
    SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();

    editor.putString(PN_RECEIVED_KEY, payload);
    editor.apply();
  }
}
