/*
 * Checks RadioStore persistence. With nothing saved, nextAd returns null. A saved lineup and two
 * ads reload intact, and nextAd hands out the ads in turn. nextAd stores the advanced index, so
 * the rotation survives a reload and wraps after the last ad.
 */
package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RadioStoreTest {

    @Test
    public void savedLineupReloadsAndAdsTakeTurnsForGood() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertNull(RadioStore.nextAd(ctx));
        RadioStore.RadioData d = new RadioStore.RadioData();
        d.lineup.add(new RadioStore.Track("t1", "Night Set", "Nova", "t1.mp3"));
        d.ads.add(new RadioStore.Ad("a1", "Shop", "a1.mp3"));
        d.ads.add(new RadioStore.Ad("a2", "Show", "a2.mp3"));
        RadioStore.save(ctx, d);

        // The first call returns a1 and saves adIndex 1, which the reload below shows.
        assertEquals("a1", RadioStore.nextAd(ctx).id);
        RadioStore.RadioData back = RadioStore.load(ctx);
        assertEquals("Night Set", back.lineup.get(0).title);
        assertEquals(1, back.adIndex);
        assertEquals("a2", RadioStore.nextAd(ctx).id);
        // With two ads the index wraps, so the third call returns a1 again.
        assertEquals("a1", RadioStore.nextAd(ctx).id);
    }
}
