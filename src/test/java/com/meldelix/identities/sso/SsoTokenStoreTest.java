/*
 * Tests SsoTokenInfo's JSON round trip and three token stores: the SharedPreferences store, the
 * store that reaches another app's provider through a ContentProviderClient, and the aggregator
 * that merges local tokens with those of packages signed with the same key. Store results are
 * compared as sorted "id=token" strings, so iteration order and the other token fields don't
 * affect those assertions.
 */
package com.meldelix.identities.sso;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SsoTokenStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The id also fixes the issue time at id seconds after the epoch, so token(42, ...) is issued
     * at 42000 ms, as the round-trip test expects.
     */
    private static SsoTokenInfo token(long id, String value) {
        UserAccount account = new UserAccount(id, "player" + id, new EmailState("p@example.com", true, false), new FacebookState(true));
        return new SsoTokenInfo(account, new SsoToken(value, new Date(1000L * id), new HashSet<>(Arrays.asList("game", "web"))));
    }

    private static List<String> values(List<SsoTokenInfo> tokens) {
        List<String> values = new ArrayList<>();
        for (SsoTokenInfo token : tokens) {
            values.add(token.userAccount.id + "=" + token.ssoToken.token);
        }
        // A null comparator sorts in natural String order, making the result independent of each
        // store's iteration order.
        values.sort(null);
        return values;
    }

    /**
     * Installs a package with one signature made from a hex string; two packages match when their
     * hex strings are equal.
     */
    private void install(String packageName, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {new Signature(signature)};
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void tokenInfoRoundTripsThroughJson() {
        SsoTokenInfo parsed = SsoTokenInfo.Parse(token(42, "abc").toString());

        assertEquals(42, parsed.userAccount.id);
        assertEquals("player42", parsed.userAccount.name);
        assertEquals("p@example.com", parsed.userAccount.email.id);
        assertTrue(parsed.userAccount.email.verified);
        assertTrue(parsed.userAccount.facebook.verified);
        assertEquals("abc", parsed.ssoToken.token);
        assertEquals(new Date(42000), parsed.ssoToken.issuedAt);
        assertEquals(new HashSet<>(Arrays.asList("game", "web")), parsed.ssoToken.authenticationContexts);
        // Text that doesn't parse yields null instead of an exception.
        assertNull(SsoTokenInfo.Parse("{not json"));
    }

    @Test
    public void sharedPreferencesStoreKeepsOneTokenPerAccount() throws Exception {
        SsoTokenStoreSharedPreferences store = new SsoTokenStoreSharedPreferences(context);
        store.save(token(1, "a"));
        store.save(token(2, "b"));
        // A second save for account 1 replaces "a", so one token remains per account id.
        store.save(token(1, "a2"));
        assertEquals(List.of("1=a2", "2=b"), values(store.get()));

        store.delete(1);
        // A new instance on the same context sees the deletion, so the data is persisted rather
        // than held in the instance.
        assertEquals(List.of("2=b"), values(new SsoTokenStoreSharedPreferences(context).get()));
        store.deleteAll();
        assertTrue(store.get().isEmpty());

        store.save(token(3, "c"));
        // After close, saves are dropped and get returns nothing, while the token saved before
        // close is still there for a new instance.
        store.close();
        store.save(token(4, "d"));
        assertTrue(store.get().isEmpty());
        assertEquals(List.of("3=c"), values(new SsoTokenStoreSharedPreferences(context).get()));
    }

    @Test
    public void contentProviderStoreWorksAgainstAnotherAppsProvider() throws Exception {
        // The provider is registered under the authority "com.other.game", the same name the store
        // is given.
        TokenProvider provider = Robolectric.setupContentProvider(TokenProvider.class, "com.other.game");
        SsoTokenStoreContentProvider store = new SsoTokenStoreContentProvider(
                context.getContentResolver().acquireContentProviderClient("com.other.game"), "com.other.game");

        store.save(token(1, "a"));
        store.save(token(2, "b"));
        ContentValues broken = new ContentValues();
        broken.put("_id", 9L);
        broken.put("token", "{not json");
        // A row whose token isn't JSON is skipped by get rather than failing the whole read.
        provider.insert(null, broken);
        assertEquals(List.of("1=a", "2=b"), values(store.get()));
        // get must close the cursor it receives from the provider.
        assertTrue(provider.lastCursor.isClosed());
        store.delete(1);
        assertEquals(List.of("2=b"), values(store.get()));
        store.deleteAll();
        assertTrue(store.get().isEmpty());
        store.close();
        // A second close must not throw.
        store.close();
    }

    @Test
    public void aggregatorReadsSameKeyAppsAndLocalTokensWin() throws Exception {
        // Gives this app the signature "0a0b", so "com.other.game" matches it and
        // "com.stranger.game" with "0c0d" doesn't.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature("0a0b")};
        install("com.other.game", "0a0b");
        install("com.stranger.game", "0c0d");
        TokenProvider sameKey = Robolectric.setupContentProvider(TokenProvider.class, "com.other.game");
        TokenProvider otherKey = Robolectric.setupContentProvider(TokenProvider.class, "com.stranger.game");
        SsoTokenStoreContentProvider remote = new SsoTokenStoreContentProvider(
                context.getContentResolver().acquireContentProviderClient("com.other.game"), "com.other.game");
        remote.save(token(1, "remote"));
        remote.save(token(2, "remote"));
        remote.close();
        // Account 1 now exists both locally and in the remote provider; the merged list must take
        // the local token.
        new SsoTokenStoreSharedPreferences(context).save(token(1, "local"));
        // Writes an unparsable entry straight into the preferences file the store reads, under key
        // "9"; the aggregator must skip it.
        context.getSharedPreferences("meldelix_sso_tokens_v2", Context.MODE_PRIVATE).edit().putString("9", "{not json").commit();

        SsoTokenStoreCrossPackageAggregator aggregator = new SsoTokenStoreCrossPackageAggregator(context);
        // Account 9 is dropped, account 1 takes "local" and account 2 comes from the same-key
        // provider.
        assertEquals(List.of("1=local", "2=remote"), values(aggregator.get()));

        // The save reaches the same-key provider, which then holds accounts 1, 2 and 3, and never
        // the provider of the differently signed package.
        aggregator.save(token(3, "shared"));
        assertEquals(0, otherKey.query(null, null, null, null, null).getCount());
        assertEquals(3, sameKey.query(null, null, null, null, null).getCount());
        aggregator.close();
    }
}
