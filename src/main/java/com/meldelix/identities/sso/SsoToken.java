/*
 * Holds a token string, its issue time and a set of authentication context names, with JSON
 * conversion under the keys token, issued_at and auth_context. Parse prints the stack trace and
 * returns null when any key is missing or malformed.
 */
package com.meldelix.identities.sso;

import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SsoToken {
    public final String token;
    public final Date issuedAt;
    public final HashSet<String> authenticationContexts;

    public SsoToken(String token, Date issuedAt, HashSet<String> authenticationContexts) {
        this.token = token;
        this.issuedAt = issuedAt;
        this.authenticationContexts = authenticationContexts;
    }

    public static SsoToken Parse(String json) {
        try {
            return Parse(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static SsoToken Parse(JSONObject json) {
        try {
            final String token = json.getString("token");
            // issued_at is milliseconds since the epoch.
            final Date issuedAt = new Date(json.getLong("issued_at"));
            final JSONArray auth_context = json.getJSONArray("auth_context");
            // Sized to the array length; duplicate names collapse, so ["a","b","a"] yields a set
            // of two.
            final HashSet<String> authenticationContexts = new HashSet<String>(auth_context.length());
            for (int i = 0; i < auth_context.length(); ++i) {
                authenticationContexts.add(auth_context.getString(i));
            }
            return new SsoToken(token, issuedAt, authenticationContexts);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONObject toJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("token", this.token);
            // Written as a decimal string; getLong in Parse coerces it back, so toJson output
            // parses again.
            json.put("issued_at", Long.toString(this.issuedAt.getTime()));
            // HashSet order is unspecified, so the array order can differ between calls.
            json.put("auth_context", new JSONArray(this.authenticationContexts));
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
