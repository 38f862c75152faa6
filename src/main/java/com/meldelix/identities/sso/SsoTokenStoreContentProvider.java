/*
 * Maps each store operation onto a ContentProviderClient call against the tokens path of one
 * authority, where rows carry the account id in _id and the full SsoTokenInfo JSON in token. Every
 * operation checks the closed flag first; once closed it logs and does nothing, and get returns an
 * empty list. RemoteExceptions are printed and swallowed, so writes give callers no failure
 * signal.
 */
package com.meldelix.identities.sso;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// ISsoTokenStore implementation that reads the sso tokens from another
// application's content provider.  Typically used for tokens from applications
// signed with the same certificate.
public class SsoTokenStoreContentProvider implements ISsoTokenStore, Closeable
{
    private static final String TAG = "SsoTokenStoreCP";
    private final ContentProviderClient contentProviderClient;
    private final Uri baseUri; 
    private boolean closed = false;

    public SsoTokenStoreContentProvider(ContentProviderClient contentProviderClient, String authority)
    {
        this.contentProviderClient = contentProviderClient;
        this.baseUri = Uri.parse("content://" + authority + "/tokens");
        Log.d(TAG, "Provider: " + contentProviderClient + " Uri: " + baseUri);
    }

    @Override
    public void close() throws IOException {
        // A second close logs and returns, so the client is released at most once.
        if(closed) {
            Log.e(TAG, "SsoTokenStoreContentProvider is closed, not closing");
            return;
        }
        else {
            closed = true;
        }

        // The store owns the client from here on; the closed flag set above stops every later call
        // from using it.
        contentProviderClient.close();
    }

    @Override
    public void delete(long id) {
        if(closed) {
            Log.e(TAG, "SsoTokenStoreContentProvider is closed, not deleting");
            return;
        }

        try {
            // Id 42 becomes the URI ending in /tokens/42.
            final Uri uri = baseUri.buildUpon().appendPath(String.valueOf(id)).build();
            contentProviderClient.delete(uri, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteAll() {
        if(closed) {
            Log.e(TAG, "SsoTokenStoreContentProvider is closed, not deleting all");
            return;
        }

        try {
            // The base URI with no selection asks the provider to delete every token row.
            contentProviderClient.delete(baseUri, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<SsoTokenInfo> get() {
        if(closed) {
            Log.e(TAG, "SsoTokenStoreContentProvider is closed, returning empty list");
            return new ArrayList<SsoTokenInfo>();
        }

        Cursor cursor;

        // A RemoteException gives an empty list, as when closed, since callers iterate the result.
        try {
            cursor = contentProviderClient.query(baseUri, null, null, null, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new ArrayList<SsoTokenInfo>();
        }

        List<SsoTokenInfo> tokens = new ArrayList<SsoTokenInfo>();
        Log.d(TAG, "cursor count :" + cursor.getCount());
        // Each row's token column holds a full SsoTokenInfo JSON. A row that fails to parse is
        // skipped.
        if (cursor.moveToFirst()) {
            do {
                String json = cursor.getString(cursor.getColumnIndex("token"));
                SsoTokenInfo token = SsoTokenInfo.Parse(json);
                if (token != null) {
                    tokens.add(token);
                }
            } while (cursor.moveToNext());
        }
        // Closed once all rows are read, releasing the cursor's resources.
        cursor.close();
        return tokens;
    }

    @Override
    public void save(SsoTokenInfo token) {
        if(closed) {
            Log.e(TAG, "SsoTokenStoreContentProvider is closed, not saving");
            return;
        }

        ContentValues values = new ContentValues();
        // _id is the account id, and token is the same JSON text that get() parses back with
        // SsoTokenInfo.Parse.
        values.put("_id", token.userAccount.id);
        values.put("token", token.toString());

        try {
            // How an existing row with this _id is treated is up to the provider.
            contentProviderClient.insert(baseUri, values);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
