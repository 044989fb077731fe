package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.json.JSONArray;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

public class PoolSyncTest extends StandInTest {

    @Test
    public void poolMergesAsPoolMixesOnceAndMixesThatLeaveAreUnplaced() throws Exception {
        List<PoolSync.PoolMix> fresh = fetchOnMainThread();
        // The first merge writes new pool members into the store, so mergePool returns true.
        assertTrue(PoolSync.mergePool(ctx, fresh));
        // The DJ page's pool section: isDon, not a drop, in the pool; the url-less mix stays.
        assertEquals("pool-sunrise-selecta 0|pool-culture-roots 1|pool-yard-party-live 2|", poolMixes());
        Mixtape first = MixtapeStore.find(MixtapeStore.load(ctx), "pool-sunrise-selecta");
        assertEquals("https://www.youtube.com/watch?v=Rk7vQm2LpXa", first.link);
        assertEquals("sunrise-selecta.mp3", first.remoteFile);
        assertEquals(1767830400000L, first.addedAt);

        List<PoolSync.PoolMix> again = fetchOnMainThread();
        // The stored signature matches the ids of a fresh fetch joined with "|", so the merge that
        // follows sees no change and returns false.
        assertEquals(signature(again), PoolSync.storedPoolSignature(ctx));
        assertFalse(PoolSync.mergePool(ctx, again));

        StandInServer.data().getJSONArray("radioPool").remove(0);
        assertTrue(PoolSync.mergePool(ctx, fetchOnMainThread()));
        assertEquals("pool-culture-roots 0|pool-yard-party-live 1|", poolMixes());
        // A mix that leaves the pool is still found in the store, with poolOrder set to -1.
        assertEquals(-1, MixtapeStore.find(MixtapeStore.load(ctx), "pool-sunrise-selecta").poolOrder);
    }

    @Test
    public void refreshFallsBackWhenThePoolIsEmptyAndServesItsPlayableMixes() throws Exception {
        // With an empty radioPool array, refresh reports false with the fallback message and the
        // pool is not marked live.
        StandInServer.data().put("radioPool", new JSONArray());
        AtomicReference<String> empty = new AtomicReference<>();
        PoolRadio.refresh(ctx, (ok, msg) -> empty.set(ok + " " + msg));
        assertEquals("false Latest mixes not reached \u2014 playing the bundled mixes.", await(empty));
        assertFalse(PoolRadio.isPoolLive(ctx));

        // After reset, refresh is called again following disablePoolForSession and is expected to
        // report success.
        StandInServer.reset();
        PoolRadio.disablePoolForSession();
        AtomicReference<Boolean> served = new AtomicReference<>();
        PoolRadio.refresh(ctx, (ok, msg) -> served.set(ok));
        assertTrue(await(served));
        StringBuilder lineup = new StringBuilder();
        // Each slot is written as path, kind and "|". Three pool mixes yield only two slots, so
        // loadPoolLineup leaves one of them out.
        for (BundledRadio.Slot s : PoolRadio.loadPoolLineup(ctx)) lineup.append(s.path).append(' ').append(s.kind).append('|');
        assertEquals("sunrise-selecta.mp3 dancehall|culture-roots.mp3 reggae|", lineup.toString());
    }

    private List<PoolSync.PoolMix> fetchOnMainThread() {
        AtomicReference<List<PoolSync.PoolMix>> got = new AtomicReference<>();
        // The callback stores null unless it runs on the main looper, so delivery on another
        // thread leaves the box empty and await times out.
        PoolSync.fetchPool(mixes -> got.set(Looper.myLooper() == Looper.getMainLooper() ? mixes : null));
        return await(got);
    }

    /**
     * Joins the ids with a trailing "|" each, e.g. ids a and b give "a|b|", in the form compared
     * with storedPoolSignature.
     */
    private static String signature(List<PoolSync.PoolMix> mixes) {
        StringBuilder sig = new StringBuilder();
        for (PoolSync.PoolMix pm : mixes) sig.append(pm.id).append("|");
        return sig.toString();
    }

    private String poolMixes() {
        List<Mixtape> pool = new ArrayList<>();
        // A mix counts only if it is a DJ mix, is not flagged extraDrop and is still in the pool.
        // Sorting by poolOrder ascending gives the order the assertions expect.
        for (Mixtape m : MixtapeStore.load(ctx)) if (m.isDon && !m.extraDrop && m.inPool) pool.add(m);
        pool.sort((a, b) -> a.poolOrder - b.poolOrder);
        StringBuilder sb = new StringBuilder();
        for (Mixtape m : pool) sb.append(m.id).append(' ').append(m.poolOrder).append('|');
        return sb.toString();
    }
}
