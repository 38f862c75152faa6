/*
 * Builds a notification model from one of three JSON shapes and writes it back out in a compact
 * JSON form. Raw push data arrives either as a Map or as a string with filterUserData true. For
 * raw data, loadInstance reads title and text from a nested "android" object when one is present,
 * and from the flat fcm v1 keys otherwise. The form written by toJsonObject is read back with
 * filterUserData false. It uses short keys (title, text, media, userdata, action, cta-btns), so
 * the receiver and the action handler can rebuild the object from an intent extra. Buttons, click
 * action and custom-layout data are parsed into NotificationCTAButton, NotificationAction and
 * CustomNotificationData.
 */
package com.meldelix.messaging.notifications;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationData
{
    private final String LOG_TAG = "ZdkNotificationData";

    String title;
    String text;
    String mediaURL;
    String mediaIconURL;
    private Integer zdkRichPnFlag;
    NotificationAction clickAction;
    String clickURL;
    /**
     * Holds the payload keys other than "android" and those starting with "mer-", each value
     * stored as a string.
     */
    HashMap<String, String> userData;
    /**
     * Holds at most three buttons when parsed from push data; the serialized form may carry any
     * number.
     */
    List<NotificationCTAButton> ctaButtons;
    NotificationType notificationType;
    /**
     * Set only for CUSTOM_IMAGE_TEXT push data; the serialized form never carries it.
     */
    CustomNotificationData customNotificationData;
    String subTitle;

    /**
     * Keys starting with "mer-" are dropped from userData, so their values reach the model only
     * through the dedicated fields. PN_TITLE_KEY and PN_TEXT_KEY are read from the nested
     * "android" object instead.
     */
    private final String RICH_PN_MEDIA_KEY = "mer-rn-url";
    private final String RICH_PN_ICON_KEY = "mer-rn-ic-url";
    private final String RICH_PN_FLAG_KEY = "mer-rn";
    private final String RICH_PN_TITLE_KEY = "mer-subject";
    private final String RICH_PN_TEXT_KEY = "mer-alert";
    private final String PN_SUB_TITLE_KEY = "mer-subtitle";
    private final String PN_TITLE_KEY = "subject";
    private final String PN_TEXT_KEY = "alert";
    private final String PN_ACTION_KEY = "mer-click";
    private final String PN_URL_KEY = "mer-click-url";

    /**
     * There are three fixed button slots; a slot is used only when its -click key is present.
     */
    private final String PN_BTN1_CTA_NAME_KEY = "mer-cta-1";
    private final String PN_BTN1_CTA_ACTION_KEY = "mer-cta-1-click";
    private final String PN_BTN1_CTA_URL_KEY = "mer-cta-1-url";

    private final String PN_BTN2_CTA_NAME_KEY = "mer-cta-2";
    private final String PN_BTN2_CTA_ACTION_KEY = "mer-cta-2-click";
    private final String PN_BTN2_CTA_URL_KEY = "mer-cta-2-url";

    private final String PN_BTN3_CTA_NAME_KEY = "mer-cta-3";
    private final String PN_BTN3_CTA_ACTION_KEY = "mer-cta-3-click";
    private final String PN_BTN3_CTA_URL_KEY = "mer-cta-3-url";

    private final String PN_TYPE = "mer-pn-type";

    /**
     * filterUserData is passed on as fromPayload: true parses raw push JSON and false parses the
     * form written by toJsonString. A malformed string throws JSONException.
     */
    NotificationData(String payload, boolean filterUserData) throws JSONException {
        ctaButtons = new ArrayList<>();
        JSONObject jsonData = new JSONObject(payload);
        loadInstance(jsonData, filterUserData);
    }

    NotificationData(Map<String, String> pushDataMap) throws JSONException
    {
        ctaButtons = new ArrayList<>();
        // The map becomes a flat JSONObject of string values and is always treated as raw push
        // data.
        JSONObject jsonData = new JSONObject(pushDataMap);
        loadInstance(jsonData, true);
    }

    /**
     * An empty or unrecognised action means launch.
     */
    private NotificationAction getActionFromPayload(String pnAction) {
        // Example: "redirect" gives ACTION_OPEN_URL and "deeplink" gives ACTION_DEEPLINK. Matching
        // is case-sensitive, so "Dismiss" launches.
        if(pnAction.length() == 0)
            return NotificationAction.ACTION_LAUNCH;

        switch (pnAction)
        {
            case "default":
                return NotificationAction.ACTION_LAUNCH;
            case "dismiss":
                return NotificationAction.ACTION_DISMISS;
            case "redirect":
                return NotificationAction.ACTION_OPEN_URL;
            case "deeplink":
                return NotificationAction.ACTION_DEEPLINK;
        }
        return NotificationAction.ACTION_LAUNCH;
    }

    private NotificationType getPNTypeFromPayload(String type)
    {
        // Only "custom_image" and "custom_image_text" are recognised; an absent key (read as "")
        // or any other word gives STANDARD.
        switch (type)
        {
            case "custom_image":
                return NotificationType.CUSTOM_IMAGE;
            case "custom_image_text":
                return NotificationType.CUSTOM_IMAGE_TEXT;
            default:
                return NotificationType.STANDARD;
        }
    }

    private HashMap<String, String> getUserDataHashMap(JSONObject payload) throws JSONException
    {
        HashMap<String,String> tempHashMap = new HashMap<>();
        Iterator<String> iter = payload.keys();
        while (iter.hasNext())
        {
            String key = iter.next();
            // Example: {"android":{…},"mer-alert":"Hi","level":"5"} yields {"level":"5"}.
            if(key.equals("android") || key.startsWith("mer-"))
            {
                continue;
            }
            tempHashMap.put(key, payload.getString(key));
        }
        return tempHashMap;
    }

    /**
     * Locals shadow the fields, so nothing except customNotificationData is stored until the
     * title/text check at the end passes. fromPayload chooses raw push parsing (true) or the
     * serialized form (false).
     */
    private void loadInstance(JSONObject jsonData, boolean fromPayload) throws JSONException
    {
        String title;
        String text;
        String mediaUrl;
        String mediaIconUrl;
        int zdkRichPnFlag;
        NotificationAction clickAction = NotificationAction.ACTION_LAUNCH;
        String clickUrl;
        HashMap<String, String> userData;
        List<NotificationCTAButton> ctaButtons = new ArrayList<>();
        NotificationType notificationType = NotificationType.STANDARD;
        String subTitle;

        if(fromPayload)
        {
            JSONObject androidPayload = jsonData.optJSONObject("android");
            if(androidPayload != null)
            {
                //fcm data payload exists, use that
                title = androidPayload.optString(PN_TITLE_KEY, "");
                // Only title and text come from the nested "android" object; every other value,
                // including user data, is read from the top level of jsonData.
                text = androidPayload.optString(PN_TEXT_KEY,"");
                userData = getUserDataHashMap(jsonData);

                mediaUrl = jsonData.optString(RICH_PN_MEDIA_KEY, "");
                mediaIconUrl = jsonData.optString(RICH_PN_ICON_KEY, "");
                //use the richpn flag from payload if present else 0
                zdkRichPnFlag = jsonData.optInt(RICH_PN_FLAG_KEY, 0);

                subTitle = jsonData.optString(PN_SUB_TITLE_KEY, "");

                //use the richpn action from payload or use Launch action if not available
                clickAction = getActionFromPayload(jsonData.optString(PN_ACTION_KEY, ""));
                clickUrl = jsonData.optString(PN_URL_KEY,"");

                ctaButtons = parseCTAButtonsFromPayload(jsonData);
                notificationType = getPNTypeFromPayload(jsonData.optString(PN_TYPE,""));
                // Only CUSTOM_IMAGE_TEXT gets layout data; CUSTOM_IMAGE leaves
                // customNotificationData null.
                if(notificationType == NotificationType.CUSTOM_IMAGE_TEXT)
                {
                    this.customNotificationData = parseCustomPNFromPayload(jsonData);
                }
            }
            else
            {
                //No fcm data payload. use jsonData directly
                Log.i(LOG_TAG, "Attempting to fetch fcm v1 payload");
                // Unlike the nested branch, a missing title or alert key throws JSONException here
                // and aborts construction.
                title = jsonData.getString(RICH_PN_TITLE_KEY);
                text = jsonData.getString(RICH_PN_TEXT_KEY);
                mediaUrl = jsonData.optString(RICH_PN_MEDIA_KEY,"");
                mediaIconUrl = jsonData.optString(RICH_PN_ICON_KEY, "");

                // Here the flag arrives as a string: "1" parses to 1, and an absent key parses the
                // default "0".
                zdkRichPnFlag = Integer.parseInt(jsonData.optString(RICH_PN_FLAG_KEY, "0"));
                subTitle = jsonData.optString(PN_SUB_TITLE_KEY,"");
                userData = getUserDataHashMap(jsonData);
                clickAction = getActionFromPayload(jsonData.optString(PN_ACTION_KEY, ""));
                clickUrl = jsonData.optString(PN_URL_KEY,"");
                ctaButtons = parseCTAButtonsFromPayload(jsonData);
                notificationType = getPNTypeFromPayload(jsonData.optString(PN_TYPE,""));
                if(notificationType == NotificationType.CUSTOM_IMAGE_TEXT)
                {
                    this.customNotificationData = parseCustomPNFromPayload(jsonData);
                }
            }

        }
        else
        {
            // These keys are the ones toJsonObject writes; absent ones default to empty strings or
            // 0.
            title = jsonData.optString("title", "");
            text = jsonData.optString("text","");
            mediaUrl = jsonData.optString("media", "");
            mediaIconUrl = jsonData.optString("icon", "");
            zdkRichPnFlag = jsonData.optInt("richpn", 0);
            subTitle = jsonData.optString("subtitle","");

            // getJSONObject throws when "userdata" is missing; toJsonObject always writes it.
            JSONObject userDataJSON = jsonData.getJSONObject("userdata");

            userData = getUserDataHashMap(userDataJSON);

            //fall back to values stored in userdata
            if(mediaUrl.isEmpty() && userData.containsKey(RICH_PN_MEDIA_KEY))
            {
                mediaUrl = userData.get(RICH_PN_MEDIA_KEY);
            }

            if(mediaIconUrl.isEmpty() && userData.containsKey(RICH_PN_ICON_KEY)){
                mediaIconUrl = userData.get(RICH_PN_ICON_KEY);
            }

            if(zdkRichPnFlag == 0 && userData.containsKey(RICH_PN_FLAG_KEY)){
                zdkRichPnFlag = Integer.parseInt(Objects.requireNonNull(userData.get(RICH_PN_FLAG_KEY)));
            }

            // The action was stored as an ordinal and is turned back through
            // NotificationAction.fromInt; an absent key gives 0.
            clickAction = NotificationAction.fromInt(jsonData.optInt("action", 0));
            clickUrl = jsonData.optString("action-url", "");
            if(jsonData.has("cta-btns"))
            {
                // The key is written only when buttons exist, so if it is absent the list stays
                // empty.
                ctaButtons = parseCTAButtonsFromSharedPreferences(jsonData.getJSONArray("cta-btns"));
            }
        }

        //If title and text both are empty. PN not valid
        if(title.isEmpty() && text.isEmpty())
        {
            // The fields stay unset: title, text, userData and the rich-PN flag remain null, and
            // ctaButtons keeps the empty list from the constructor.
            return;
        }

        this.title = title;
        this.text = text;
        this.userData = userData;
        this.mediaURL = mediaUrl;
        this.mediaIconURL = mediaIconUrl;
        this.zdkRichPnFlag = zdkRichPnFlag;
        this.clickAction = clickAction;
        this.clickURL = clickUrl;
        this.ctaButtons = ctaButtons;
        this.subTitle = subTitle;
        this.notificationType = notificationType;
    }

    /**
     * Buttons keep slot order but absent slots are skipped. With only the -1-click and -3-click
     * keys present, the list holds two buttons and slot 3 sits at index 1. Name and URL default to
     * "" when missing.
     */
    private List<NotificationCTAButton> parseCTAButtonsFromPayload(JSONObject jsonPayload)
    {
        List<NotificationCTAButton> ctaButtonList = new ArrayList<>();
        String name;
        NotificationAction clickAction;
        String clickURL;
        if(jsonPayload.has(PN_BTN1_CTA_ACTION_KEY))
        {
            clickAction = getActionFromPayload(jsonPayload.optString(PN_BTN1_CTA_ACTION_KEY, ""));
            name = jsonPayload.optString(PN_BTN1_CTA_NAME_KEY,"");
            clickURL = jsonPayload.optString(PN_BTN1_CTA_URL_KEY,"");
            ctaButtonList.add(new NotificationCTAButton(name, clickAction, clickURL));
        }
        if(jsonPayload.has(PN_BTN2_CTA_ACTION_KEY))
        {
            clickAction = getActionFromPayload(jsonPayload.optString(PN_BTN2_CTA_ACTION_KEY, ""));
            name = jsonPayload.optString(PN_BTN2_CTA_NAME_KEY,"");
            clickURL = jsonPayload.optString(PN_BTN2_CTA_URL_KEY,"");
            ctaButtonList.add(new NotificationCTAButton(name, clickAction, clickURL));
        }
        if(jsonPayload.has(PN_BTN3_CTA_ACTION_KEY))
        {
            clickAction = getActionFromPayload(jsonPayload.optString(PN_BTN3_CTA_ACTION_KEY, ""));
            name = jsonPayload.optString(PN_BTN3_CTA_NAME_KEY,"");
            clickURL = jsonPayload.optString(PN_BTN3_CTA_URL_KEY,"");
            ctaButtonList.add(new NotificationCTAButton(name, clickAction, clickURL));
        }

        return ctaButtonList;
    }

    /**
     * Rebuilds buttons from the array written by toJsonObject; a JSONException stops the loop and
     * returns the buttons read so far.
     */
    private List<NotificationCTAButton> parseCTAButtonsFromSharedPreferences(JSONArray ctaButtonArray)
    {
        List<NotificationCTAButton> ctaButtonList = new ArrayList<>();
        try
        {
            for (int i = 0; i < ctaButtonArray.length(); i++)
            {
                JSONObject ctaButtonObject = ctaButtonArray.getJSONObject(i);
                ctaButtonList.add(new NotificationCTAButton(ctaButtonObject));
            }
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "JsonException in getCTAButtons" + e.toString() );
        }
        return ctaButtonList;
    }

    private CustomNotificationData parseCustomPNFromPayload(JSONObject payload)
    {
        return new CustomNotificationData(payload);
    }

    /**
     * Copies userData but skips "mer-" keys, so a "mer-" entry never reaches the "userdata" object
     * that the serialized constructor reads back.
     */
    private JSONObject userDataToJson() throws JSONException
    {
        JSONObject userData = new JSONObject();
        for(Map.Entry<String, String> entry : this.userData.entrySet())
        {
            if(entry.getKey().startsWith("mer-"))
            {
                continue;
            }
            userData.put(entry.getKey(), entry.getValue());
        }
        return userData;
    }

    /**
     * Null when loadInstance rejected the notification because title and text were both empty.
     */
    public Integer getZdkRichPnFlag() {
        return zdkRichPnFlag;
    }

    /**
     * Writes the shape read back by the filterUserData=false constructor. Empty media, icon and
     * subtitle values are left out and read back as "". notificationType is not written, so a
     * rebuilt instance is STANDARD. Returns null on JSONException.
     */
    public JSONObject toJsonObject()
    {
        try
        {
            JSONObject notificationJson = new JSONObject();
            notificationJson.put("title", this.title);
            notificationJson.put("text", this.text);
            if(!this.mediaURL.isEmpty())
            {
                notificationJson.put("media", this.mediaURL);
            }
            if(!this.mediaIconURL.isEmpty())
            {
                notificationJson.put("icon", this.mediaIconURL);
            }
            notificationJson.put("richpn", this.zdkRichPnFlag);
            notificationJson.put("userdata", userDataToJson());
            notificationJson.put("action", this.clickAction.ordinal());
            notificationJson.put("action-url", this.clickURL);
            if(!this.subTitle.isEmpty())
            {
                notificationJson.put("subtitle", this.subTitle);
            }

            if(ctaButtons.size() > 0)
            {
                JSONArray ctaButtonsArray = new JSONArray();
                for(int i = 0; i < ctaButtons.size(); i++)
                {
                    ctaButtonsArray.put(ctaButtons.get(i).toJsonObject());
                }
                notificationJson.put("cta-btns", ctaButtonsArray);
            }

            return notificationJson;
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "JsonException in toJsonObject" + e.toString() );
            return null;
        }
    }

    /**
     * An empty string, not null, signals failure; the string constructor throws JSONException for
     * it.
     */
    public String toJsonString()
    {
        JSONObject jsonObject = toJsonObject();
        if(jsonObject != null)
            return jsonObject.toString();
        else
            return "";
    }
}
