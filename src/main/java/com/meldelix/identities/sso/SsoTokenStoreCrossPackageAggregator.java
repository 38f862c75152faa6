/*
 * Combines a local shared-preferences store with one content-provider store per package name from
 * Utility.GetPackagesSignedWithSameKey, and presents them as one ISsoTokenStore. Writes and
 * deletes go to the local store first, then to each remote in list order. Reads merge every
 * store's tokens by account id, keeping the local copy when ids clash. A closed flag turns later
 * calls into logged no-ops, and close passes on to the member stores.
 */
package com.meldelix.identities.sso;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// ISsoTokenStore implementation that reads the sso tokens from this
// application and all applications signed with the same certificate.
public class SsoTokenStoreCrossPackageAggregator implements ISsoTokenStore, Closeable {
    private static final String TAG = "SsoTokenStoreCPA";

    private final ISsoTokenStore local;
    private final ArrayList<ISsoTokenStore> remotes;
    private boolean closed = false;

    public SsoTokenStoreCrossPackageAggregator(Context context) {
        this.local = new SsoTokenStoreSharedPreferences(context);
        this.remotes = new ArrayList<ISsoTokenStore>();

        final ContentResolver contentResolver = context.getContentResolver();
        for (String name : Utility.GetPackagesSignedWithSameKey(context)) {
            try {
                // The package name doubles as the provider authority; a null client means no
                // reachable provider, and that package is skipped.
                ContentProviderClient remote = contentResolver.acquireContentProviderClient(Uri.parse("content://" + name + "/tokens"));
                if (remote != null) {
                    Log.d(TAG, "successful remote: " + name);
                    // The wrapper takes the client and closes it in its own close.
                    this.remotes.add(new SsoTokenStoreContentProvider(remote, name));
                }
                else {
                    Log.d(TAG, "failed remote: " + name);
                }
            } catch (Exception e) {
                // Any exception for one package is logged and the scan moves on to the next.
                Log.e(TAG, "exception remote: " + name + "\n" + e.toString());
            }
        }
        Log.d(TAG, "remotes count: " + this.remotes.size());
    }

    @Override
    public void close() throws IOException {
        if(closed) {
            Log.e(TAG, "SsoTokenCrossPackageAggrigator is closed, not closing");
            return;
        }

        // Set first, so later calls on this aggregator stop at the check above.
        closed = true;
        this.local.close();
        for(ISsoTokenStore store : this.remotes) {
            store.close();
        }
    }

    @Override
    public void delete(long id) {
        if(closed) {
            Log.e(TAG, "SsoTokenCrossPackageAggrigator is closed, not deleting");
            return;
        }

        // Each content-provider remote swallows its own RemoteException, so a failure in one does
        // not stop the others.
        this.local.delete(id);
        for(ISsoTokenStore store : this.remotes) {
            store.delete(id);
        }
    }

    @Override
    public void deleteAll() {
        if(closed) {
            Log.e(TAG, "SsoTokenCrossPackageAggrigator is closed, not deleting all");
            return;
        }

        this.local.deleteAll();
        for(ISsoTokenStore store : this.remotes) {
            store.deleteAll();
        }
    }

    @Override
    public List<SsoTokenInfo> get() {
        if(closed) {
            Log.e(TAG, "SsoTokenCrossPackageAggrigator is closed, returning empty list");
            return new ArrayList<SsoTokenInfo>();
        }

        // Keyed by account id. Example: local holds id 7, remote A holds 7 and 9, remote B holds
        // 9; the result is local's 7 and A's 9, in HashMap order.
        final Map<Long, SsoTokenInfo> tokens = new HashMap<Long, SsoTokenInfo>();

        for (SsoTokenInfo token : this.local.get()) {
            tokens.put(token.userAccount.id, token);
        }
        // Local tokens win over remote ones for the same account
        for (ISsoTokenStore store : this.remotes) {
            for (SsoTokenInfo token : store.get()) {
                Log.d("SsoAggrigator", "remote sso token id : " + token.userAccount.id);
                if (!tokens.containsKey(token.userAccount.id)) {
                    tokens.put(token.userAccount.id, token);
                }
            }
        }
        return new ArrayList<SsoTokenInfo>(tokens.values());
    }

    @Override
    public void save(SsoTokenInfo token) {
        if(closed) {
            Log.e(TAG, "SsoTokenCrossPackageAggrigator is closed, not saving");
            return;
        }

        // The same token is written to every store, local first.
        this.local.save(token);
        for(ISsoTokenStore store : this.remotes) {
            store.save(token);
        }
    }
}
