/*
 * Pairs a UserAccount with its SsoToken and nests their JSON under user_account and sso_token, so
 * one string carries a whole stored entry.
 */
package com.meldelix.identities.sso;

import org.json.JSONException;
import org.json.JSONObject;

public class SsoTokenInfo {
    public final UserAccount userAccount;
    public final SsoToken ssoToken;

    public SsoTokenInfo(UserAccount userAccount, SsoToken ssoToken) {
        this.userAccount = userAccount;
        this.ssoToken = ssoToken;
    }

    public static SsoTokenInfo Parse(String json) {
        try {
            return Parse(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static SsoTokenInfo Parse(JSONObject json) {
        try {
            // Only a missing or non-object key makes this method return null; if a nested Parse
            // fails it returns null and the pair is still built with that null member.
            final UserAccount userAccount = UserAccount.Parse(json.getJSONObject("user_account"));
            final SsoToken ssoToken = SsoToken.Parse(json.getJSONObject("sso_token"));
            return new SsoTokenInfo(userAccount, ssoToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONObject toJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("user_account", this.userAccount.toJson());
            // Each member's toJson builds the nested object, keeping this the inverse of Parse.
            json.put("sso_token", this.ssoToken.toJson());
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
