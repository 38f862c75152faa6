/*
 * Reads the custom-layout settings of a push payload from flat keys: collapsed title and subtitle
 * text, four text sizes, and an expanded-text alignment turned into an android.view.Gravity value.
 * Every key is optional, so any JSON object yields a fully set instance.
 */
package com.meldelix.messaging.notifications;

import android.view.Gravity;

import org.json.JSONObject;

public class CustomNotificationData
{

    private final String PN_COLLAPSED_TITLE_TEXT = "cllpsd-ttl-txt";
    private final String PN_COLLAPSED_SUBTITLE_TEXT = "cllpsd-sttl-txt";
    private final String PN_COLLAPSED_TITLE_SIZE = "cllpsd-ttl-sz";
    private final String PN_COLLAPSED_SUBTITLE_SIZE = "cllpsd-sttl-sz";
    private final String PN_EXPANDED_TITLE_SIZE = "xpnd-ttl-sz";
    private final String PN_EXPANDED_SUBTITLE_SIZE = "xpnd-sttl-sz";
    private final String PN_EXPANDED_ALIGNMENT = "xpnd-algn";

    public int CollapsedTitleSize;
    public int CollapsedSubTitleSize;
    public int ExpandedTitleSize;
    public int ExpandedSubTitleSize;
    public String CollapsedTitle;
    public String CollapsedSubTitle;
    public int gravity;

    public CustomNotificationData(JSONObject payload)
    {
        CollapsedTitle = payload.optString(PN_COLLAPSED_TITLE_TEXT,"");
        CollapsedSubTitle = payload.optString(PN_COLLAPSED_SUBTITLE_TEXT,"");
        // Absent sizes default to 28 and 22 for the collapsed title and subtitle and to 18 and 14
        // for the expanded ones; optInt also returns the default for a value that is not numeric.
        CollapsedTitleSize = payload.optInt(PN_COLLAPSED_TITLE_SIZE,28);
        CollapsedSubTitleSize = payload.optInt(PN_COLLAPSED_SUBTITLE_SIZE,22);
        ExpandedTitleSize = payload.optInt(PN_EXPANDED_TITLE_SIZE,18);
        ExpandedSubTitleSize = payload.optInt(PN_EXPANDED_SUBTITLE_SIZE,14);
        gravity = getTextGravity(payload.optString(PN_EXPANDED_ALIGNMENT,""));
    }

    private int getTextGravity(String alignment)
    {
        // Matching is exact and case-sensitive: "center" gives Gravity.CENTER, while "", "Center"
        // or any other word falls through to Gravity.BOTTOM.
        switch (alignment)
        {
            case "top":
                return Gravity.TOP;
            case "center":
                return Gravity.CENTER;
            case "bottom":
            default:
                return Gravity.BOTTOM;
        }
    }

}
