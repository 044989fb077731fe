/*
 * Stores a mix with an artwork URL in MixtapeStore, fetches its cover through ArtworkStore, and
 * reloads the mix to see what was written back. The first URL gives a file named after the mix id
 * that loads at the requested width. The second leaves the mix without artwork, and loadArtwork
 * returns null.
 */
package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ArtworkStoreTest extends StandInTest {

    @Test
    public void fetchedCoverIsSavedOnTheStoredMixAndLoadsLocally() {
        Mixtape m = stored("drop-7", "https://cdn.example/art/drop-7.jpg");
        AtomicReference<Boolean> first = new AtomicReference<>();
        AtomicReference<Boolean> again = new AtomicReference<>();
        // Two fetches for one mix run back to back, and only the first reports true.
        ArtworkStore.fetchArtworkUrl(ctx, m, first::set);
        ArtworkStore.fetchArtworkUrl(ctx, m, again::set);
        assertTrue(await(first));
        assertFalse(await(again));

        Mixtape reloaded = MixtapeStore.find(MixtapeStore.load(ctx), "drop-7");
        assertEquals("drop-7.img", reloaded.artworkFile);
        // The 16 passed in comes back as the bitmap's width.
        assertEquals(16, ArtworkStore.loadArtwork(ctx, reloaded, 16).getWidth());
    }

    @Test
    public void missingPictureLeavesTheMixWithoutArtwork() {
        Mixtape m = stored("drop-8", "https://cdn.example/art/drop-8");
        AtomicReference<Boolean> done = new AtomicReference<>();
        ArtworkStore.fetchArtworkUrl(ctx, m, done::set);
        assertFalse(await(done));
        Mixtape reloaded = MixtapeStore.find(MixtapeStore.load(ctx), "drop-8");
        assertFalse(reloaded.hasArtwork());
        assertNull(ArtworkStore.loadArtwork(ctx, reloaded, 16));
    }

    /**
     * Appends to the list already on disk and saves it, so the fetch works on a mix that
     * MixtapeStore can reload by id.
     */
    private Mixtape stored(String id, String artworkUrl) {
        Mixtape m = new Mixtape();
        m.id = id;
        m.title = "Drop " + id;
        m.artworkUrl = artworkUrl;
        List<Mixtape> list = MixtapeStore.load(ctx);
        list.add(m);
        MixtapeStore.save(ctx, list);
        return m;
    }
}
