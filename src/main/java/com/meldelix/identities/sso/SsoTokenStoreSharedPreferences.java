/*
 * Keeps each token as one string entry in a private SharedPreferences file, where the key is the
 * account id in decimal and the value is the full SsoTokenInfo JSON. Edits use apply, which
 * updates the in-memory map at once and writes to disk in the background. close holds no resource;
 * it only sets the flag that turns later calls into logged no-ops.
 */
package com.meldelix.identities.sso;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ISsoTokenStore implementation that reads the SsoTokens from this
 * application's shared preferences.
 */
public class SsoTokenStoreSharedPreferences implements ISsoTokenStore, Closeable 
{
    private static final String LOG_TAG = "Unity SharedPreferences";

    private static final String TAG = "SsoTokenStoreSP";
    private static final String SHARED_PREFERENCES_KEY = "meldelix_sso_tokens_v2";
    private final SharedPreferences sharedPreferences;
    private boolean closed = false;

    // we need context in order to make an instance of SsoTokenStoreSharedPreferences
    public SsoTokenStoreSharedPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this application.
        this.sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    @Override
    public void close() throws IOException {
        if(closed) {
            Log.e(TAG, "SsoTokenStoreContentProvider is closed, not closing");
            return;
        }
        else {
            closed = true;
        }
    }

    @Override
    public void delete(long id) {
        if(closed) {
            Log.e(TAG, "SsoTokenStoreSharedPreferences is closed, not deleting");
            return;
        }

        // Id 42 removes key "42", the key save uses for that account.
        this.sharedPreferences.edit().remove(String.valueOf(id)).apply();
    }

    @Override
    public void deleteAll() {
        if(closed) {
            Log.e(TAG, "SsoTokenStoreSharedPreferences is closed, not deleting all");
            return;
        }

        // Removes every entry in this preferences file, not only ones that parse.
        this.sharedPreferences.edit().clear().apply();
    }

    @Override
    public List<SsoTokenInfo> get() {
        if(closed) {
            Log.e(TAG, "SsoTokenStoreSharedPreferences is closed, returning empty list");
            return new ArrayList<SsoTokenInfo>();
        }

        final List<SsoTokenInfo> tokens = new ArrayList<SsoTokenInfo>();
        // Every entry is cast to String. A non-string value throws ClassCastException, and
        // unparseable JSON is skipped.
        for (Map.Entry<String, ?> entry : this.sharedPreferences.getAll().entrySet()) {
            SsoTokenInfo token = SsoTokenInfo.Parse((String)entry.getValue());
            if (token != null) {
                tokens.add(token);
            }
        }
        return tokens;
    }

    @Override
    public void save(SsoTokenInfo token) {
        if(closed) {
            Log.e(TAG, "SsoTokenStoreSharedPreferences is closed, not saving");
            return;
        }

        // putString replaces any existing value, so one entry per account id remains.
        this.sharedPreferences.edit().putString(String.valueOf(token.userAccount.id), token.toString()).apply();
    }
}
