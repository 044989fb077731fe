/*
 * Checks Hypes end to end. A non-member cannot hype. A member hypes up to the weekly limit and
 * cannot hype the same mix twice. Unhyping lowers the server count and returns one hype to the
 * week. With the server stopped, an unhype fails and leaves the local state as it was.
 */
package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

public class HypesTest extends StandInTest {

    @Test
    public void memberHypesUpToTheWeeklyLimitAndUnhypes() throws Exception {
        assertFalse(hype("m1"));
        becomeMember("ana@mail.com", 1);
        assertTrue(hype("m1"));
        // A second hype of the same mix is refused and uses nothing.
        assertFalse(hype("m1"));
        assertTrue(hype("m2"));
        assertTrue(hype("m3"));
        // Three distinct mixes use up the week, so a fourth is refused.
        assertEquals(0, Hypes.remainingThisWeek(ctx));
        assertFalse(hype("m4"));

        AtomicReference<Integer> count = new AtomicReference<>();
        Hypes.fetchCount("m1", count::set);
        assertEquals(1, (int) await(count));
        AtomicReference<Boolean> undone = new AtomicReference<>();
        Hypes.unhype(ctx, "m1", undone::set);
        assertTrue(await(undone));
        assertEquals(1, Hypes.remainingThisWeek(ctx));
        AtomicReference<Integer> after = new AtomicReference<>();
        Hypes.fetchCount("m1", after::set);
        assertEquals(0, (int) await(after));

        // Once the server is stopped, the unhype reports false, m2 stays hyped locally, and the
        // remaining count stays at 1.
        StandInServer.stop();
        AtomicReference<Boolean> failed = new AtomicReference<>();
        Hypes.unhype(ctx, "m2", failed::set);
        assertFalse(await(failed));
        assertTrue(Hypes.hasHyped(ctx, "m2"));
        assertEquals(1, Hypes.remainingThisWeek(ctx));
    }

    /**
     * Returns the callback's result after waiting for it to be set.
     */
    private boolean hype(String mixId) {
        AtomicReference<Boolean> ok = new AtomicReference<>();
        Hypes.hype(ctx, mixId, ok::set);
        return await(ok);
    }
}
