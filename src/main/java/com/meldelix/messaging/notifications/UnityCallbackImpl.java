/*
 * Implements GameCallback by turning each event into a JSON object and sending it with
 * UnityPlayer.UnitySendMessage. Each message carries a callbackId from the ids given to
 * setCallbackIds; until that call they are empty strings. Most events put their details under
 * "data", but a registration failure puts its error at the top level. A JSONException is logged
 * and that message is dropped.
 */
package com.meldelix.messaging.notifications;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityCallbackImpl implements GameCallback {

  /**
   * UnitySendMessage finds a scene GameObject by this name and calls this method on it with the
   * JSON string.
   */
  private static final String CallbackGameObject = "PluginCallbackBridge";
  private static final String CallbackFunction = "InvokeCallback";

  private static final String LOG_TAG = "ZdkNotif_UnityCallback";

  private String CallbackID_Push_Token_Received = "";
  private String CallbackID_Push_Reg_Failed = "";
  private String CallbackID_Notifications_Received = "";
  private String CallbackID_Notification_Clicked = "";
  private String CallbackID_Push_Consent_status = "";

  public UnityCallbackImpl() {}

  /**
   * Ids are assigned in parameter order. A call can replace them at any time, and later messages
   * use the new ids.
   */
  public void setCallbackIds(String tokenReceived, String regFailed, String notificationsReceived,
      String pushNotifClicked, String pushConsentStatus) {
    Log.i(LOG_TAG, "setCallbackIds invoked");
    CallbackID_Push_Token_Received = tokenReceived;
    CallbackID_Push_Reg_Failed = regFailed;
    CallbackID_Notifications_Received = notificationsReceived;
    CallbackID_Notification_Clicked = pushNotifClicked;
    CallbackID_Push_Consent_status = pushConsentStatus;
  }

  @Override
  public void PushConsentStatus(boolean state, String mode) {

    try {
      Log.d(LOG_TAG, "Sending PN consent status to game " + state + " " + mode);

      // Create the return object.
      final JSONObject rObj = new JSONObject();
      // Produces {"callbackId":id,"data":{"status":"true","mode":mode}}; the status is sent as a
      // string, not a JSON boolean.
      rObj.put("callbackId", CallbackID_Push_Consent_status);

      final JSONObject data = new JSONObject();
      data.put("status", state ? "true" : "false");
      data.put("mode", mode);
      rObj.put("data", data);

      // Call the Unity callback.
      UnityPlayer.UnitySendMessage(CallbackGameObject, CallbackFunction, rObj.toString());
    }
    catch (JSONException e) {
      Log.e(LOG_TAG, "PushConsentStatus failed " + e.toString());
    }
  }

  @Override
  public void PushNotificationReceived(NotificationData[] payload) {
    // Only a null array returns early; an empty array still sends a message with an empty "data"
    // array.
    if (payload == null) {
      Log.e(LOG_TAG, "PushNotificationReceived callback with empty data");
      return;
    }

    try {
      Log.d(LOG_TAG, "Sending PN's received to game " + payload.length);

      // Create the return object.
      final JSONObject rObj = new JSONObject();
      rObj.put("callbackId", CallbackID_Notifications_Received);

      final JSONArray data = new JSONArray();

      // Each notification becomes one element, in the same order as the input array.
      for (NotificationData p : payload) {
        data.put(p.toJsonObject());
      }

      rObj.put("data", data);

      // Call the Unity callback.
      UnityPlayer.UnitySendMessage(CallbackGameObject, CallbackFunction, rObj.toString());
    }
    catch (JSONException e) {
      Log.e(LOG_TAG, "PushNotificationReceived failed " + e.toString());
    }
  }

  @Override
  public void PushOpened(NotificationData payload, int ctaId) {

    try {
      final JSONObject rObj = new JSONObject();
      rObj.put("callbackId", CallbackID_Notification_Clicked);
      JSONObject pnData = payload.toJsonObject();
      // Uses the same convention as the stored click: ctaId is included only for a button tap.
      if (ctaId != -1) {
        pnData.put("ctaId", ctaId);
      }

      rObj.put("data", pnData);

      String dataStr = rObj.toString();
      Log.d(LOG_TAG, "Push clicked serialized data " + dataStr);
      UnityPlayer.UnitySendMessage(CallbackGameObject, CallbackFunction, dataStr);
    }
    catch (JSONException e) {
      Log.e(LOG_TAG, "PushOpened failed " + e.toString());
    }
  }

  @Override
  public void PushRegistrationFailed(String error) {

    try {
      final JSONObject rObj = new JSONObject();
      rObj.put("callbackId", CallbackID_Push_Reg_Failed);
      // The error sits beside callbackId, not inside a "data" object as in the other callbacks.
      rObj.put("error", error);

      Log.d(LOG_TAG, "Sending PushRegistrationFailed " + error);
      UnityPlayer.UnitySendMessage(CallbackGameObject, CallbackFunction, rObj.toString());
    }
    catch (JSONException e) {
      Log.e(LOG_TAG, "PushRegistrationFailed " + e.toString());
    }
  }

  @Override
  public void PushTokenReceived(String provider, String token) {

    try {
      final JSONObject rObj = new JSONObject();
      rObj.put("callbackId", CallbackID_Push_Token_Received);

      JSONObject data = new JSONObject();
      // With Android's JSONObject, putting a null value removes the key, so a null provider or
      // token is left out of "data".
      data.put("provider", provider);
      data.put("token", token);

      rObj.put("data", data);

      UnityPlayer.UnitySendMessage(CallbackGameObject, CallbackFunction, rObj.toString());
    }
    catch (JSONException e) {
      Log.e(LOG_TAG, "PushTokenReceived failed " + e.toString());
    }
  }
}
