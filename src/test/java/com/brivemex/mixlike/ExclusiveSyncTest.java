/*
 * Fetches the exclusive drops through ExclusiveSync's callback and merges them into MixtapeStore
 * under their server ids. The merge records a signature of the ids in order, each followed by "|".
 * mergeExclusives returns true only when something changed, and it keeps local fields such as a
 * downloaded artwork file.
 */
package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

public class ExclusiveSyncTest extends StandInTest {

    @Test
    public void dropsMergeUnderTheirServerIdsAndKeepAFetchedCover() throws Exception {
        assertTrue(ExclusiveSync.mergeExclusives(ctx, fetch()));
        assertEquals("drop-midnight-dub|drop-vault-specials|", ExclusiveSync.storedExclusiveSignature(ctx));
        List<Mixtape> list = MixtapeStore.load(ctx);
        Mixtape dub = MixtapeStore.find(list, "drop-midnight-dub");
        Mixtape vault = MixtapeStore.find(list, "drop-vault-specials");
        // Merged drops are flagged isDon and extraDrop, keep the server's premiumOnly flag, and
        // start with no plays.
        assertTrue(dub.isDon && dub.extraDrop && !dub.premiumOnly && dub.playCount == 0);
        assertTrue(vault.isDon && vault.extraDrop && vault.premiumOnly);
        assertEquals("https://media.example/art/drop-midnight-dub.png", dub.artworkUrl);

        // A local artwork file is set so the later merge can be checked to keep it.
        dub.artworkFile = "drop-midnight-dub.img";
        MixtapeStore.save(ctx, list);
        StandInServer.data().getJSONArray("exclusiveDrops").getJSONObject(0).put("title", "Midnight Dub Plates (Remastered)");
        assertTrue(ExclusiveSync.mergeExclusives(ctx, fetch()));
        // The title change makes the first re-merge true. An identical second fetch returns false.
        assertFalse(ExclusiveSync.mergeExclusives(ctx, fetch()));
        dub = MixtapeStore.find(MixtapeStore.load(ctx), "drop-midnight-dub");
        assertEquals("Midnight Dub Plates (Remastered)", dub.title);
        assertEquals("drop-midnight-dub.img", dub.artworkFile);
    }

    /**
     * Turns the callback into a return value by waiting for the reference to be set.
     */
    private static List<ExclusiveSync.ExclusiveDrop> fetch() {
        AtomicReference<List<ExclusiveSync.ExclusiveDrop>> got = new AtomicReference<>();
        ExclusiveSync.fetchExclusives(got::set);
        return await(got);
    }
}
