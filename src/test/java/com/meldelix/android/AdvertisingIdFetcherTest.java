/*
 * Checks that AdvertisingIdFetcher, with no Google Play services present, answers each of two
 * pending requests exactly once with an empty id and a false limit flag.
 */
package com.meldelix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdFetcherTest {
    @Test
    public void withoutPlayServicesTheIdIsEmptyAndNotLimited() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Thread-safe lists, since the callbacks may be invoked off the test thread while the loop
        // below reads their sizes.
        List<String> first = new CopyOnWriteArrayList<>();
        List<String> second = new CopyOnWriteArrayList<>();

        AdvertisingIdFetcher fetcher = new AdvertisingIdFetcher();
        fetcher.requestAdvertisingId((adId, lat) -> first.add(adId + "/" + lat));
        fetcher.requestAdvertisingId((adId, lat) -> second.add(adId + "/" + lat));

        // Polls for at most about five seconds (100 rounds of 50 ms), idling the main looper each
        // round so posted callbacks run, and stops as soon as both callbacks have arrived.
        for (int i = 0; i < 100 && first.size() + second.size() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // "/false" is the empty id joined to false; one entry per list means no request was
        // answered twice.
        assertEquals(List.of("/false"), first);
        assertEquals(List.of("/false"), second);
    }
}
