/*
 * Holds an email id with its verified and marketing opt-in flags, and converts it to and from a
 * JSON object with keys id, verified and marketing_opt_in. Both Parse overloads print the stack
 * trace and return null, instead of throwing, when input is malformed or a key is missing.
 */
package com.meldelix.identities.sso;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailState {
    public final String id;
    public final boolean verified;
    public final boolean marketingOptIn;

    public EmailState(String id, boolean verified, boolean marketingOptIn) {
        this.id = id;
        this.verified = verified;
        this.marketingOptIn = marketingOptIn;
    }

    public static EmailState Parse(String json) {
        try {
            return Parse(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * All three keys are required; one missing or of the wrong type makes the whole result null.
     */
    public static EmailState Parse(JSONObject json) {
        try {
            final String id = json.getString("id");
            final boolean verified = json.getBoolean("verified");
            final boolean marketingOptIn = json.getBoolean("marketing_opt_in");
            return new EmailState(id, verified, marketingOptIn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONObject toJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("id", this.id);
            json.put("verified", this.verified);
            json.put("marketing_opt_in", this.marketingOptIn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        // Gives JSON text, which Parse(String) reads back.
        return toJson().toString();
    }
}
