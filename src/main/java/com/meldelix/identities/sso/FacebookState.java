/*
 * Holds one verified flag for a Facebook link and converts it to and from JSON under the key
 * verified. Parsing prints the stack trace and returns null on malformed text or a missing or
 * non-boolean key.
 */
package com.meldelix.identities.sso;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookState {
    public final boolean verified;

    public FacebookState(boolean verified) {
        this.verified = verified;
    }

    public static FacebookState Parse(String json) {
        try {
            return Parse(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A missing verified key gives null, not false.
     */
    public static FacebookState Parse(JSONObject json) {
        try {
            final boolean verified = json.getBoolean("verified");
            return new FacebookState(verified);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONObject toJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("verified", this.verified);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        // JSON text of toJson, readable again by Parse(String).
        return toJson().toString();
    }
}
