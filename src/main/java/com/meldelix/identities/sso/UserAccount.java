/*
 * Holds an account id, an optional name and optional email and Facebook states, converting them to
 * and from JSON. Parse needs only id; absent or non-object email and facebook keys leave those
 * members null.
 */
package com.meldelix.identities.sso;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAccount {
    public final long id;
    public final String name;
    public final EmailState email;
    public final FacebookState facebook;

    public UserAccount(long id, String name, EmailState email, FacebookState facebook) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.facebook = facebook;
    }

    public static UserAccount Parse(String json) {
        try {
            return Parse(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static UserAccount Parse(JSONObject json) {
        try {
            final long id = json.getLong("id");
            // isNull is true for a missing key or JSON null, and both give a null name; any other
            // value is read as a string, so 5 becomes "5".
            final String name = json.isNull("name") ? null : json.optString("name", null);

            final JSONObject email = json.optJSONObject("email");
            // A present email object that fails EmailState.Parse also yields null here.
            final EmailState emailState = (email == null) ? null : EmailState.Parse(email);

            final JSONObject facebook = json.optJSONObject("facebook");
            final FacebookState facebookState = (facebook == null) ? null : FacebookState.Parse(facebook);

            return new UserAccount(id, name, emailState, facebookState);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONObject toJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            // Written as a string, so 42 becomes "42"; getLong in Parse coerces it back.
            json.put("id", Long.toString(this.id));
            // JSONObject.NULL keeps the key present, since put with null removes it; Parse maps it
            // back to null.
            json.put("name", this.name == null ? JSONObject.NULL : this.name);

            if (this.email != null) {
                json.put("email", this.email.toJson());
            }
            if (this.facebook != null) {
                json.put("facebook", this.facebook.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
