/*
 * Holds one call-to-action button of a notification: its label, its click action and its URL. The
 * JSON form uses the keys name, action and url.
 */
package com.meldelix.messaging.notifications;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationCTAButton
{
    public String Name;
    public NotificationAction ClickAction;
    public String ClickURL;

    public NotificationCTAButton(String name, NotificationAction clickAction, String clickURL)
    {
        this.Name = name;
        this.ClickAction = clickAction;
        this.ClickURL = clickURL;
    }

    public NotificationCTAButton(JSONObject jsonData)
    {
        Name = jsonData.optString("name","");
        // A missing action reads as 0 and goes through NotificationAction.fromInt; toJsonObject
        // writes the enum ordinal back under the same key.
        ClickAction = NotificationAction.fromInt(jsonData.optInt("action", 0));
        ClickURL = jsonData.optString("url", "");
    }

    public JSONObject toJsonObject()
    {
        try
        {
            JSONObject btnObject = new JSONObject();
            btnObject.put("name", Name);
            btnObject.put("action", ClickAction.ordinal());
            btnObject.put("url", ClickURL);
            return btnObject;
        }
        catch (JSONException e)
        {
            // Returns null if the object cannot be built.
            return null;
        }
    }
}
