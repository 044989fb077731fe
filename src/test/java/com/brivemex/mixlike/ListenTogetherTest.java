package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Locale;

import standin.StandInServer;

public class ListenTogetherTest extends StandInTest {

    @Test
    public void guestsFollowTheHostUntilTheSessionEnds() throws Exception {
        long before = System.currentTimeMillis();
        // Starts at 60000 ms while playing, so a guest's target is that anchor plus the time
        // elapsed since the start.
        ListenTogether.StartResult r = ListenTogether.startSession(ctx, "ana@mail.com", "mix", "m1", null,
                "Soca Road March", 60000, true, null);
        assertEquals("dancehall", r.room);
        // The code is looked up in lower case, so the lookup must not depend on the code's case.
        ListenTogether.SessionInfo guest = ListenTogether.getSession(r.code.toLowerCase(Locale.US));
        assertTrue(guest.found);
        assertEquals("ana", guest.hostName);
        assertEquals("m1", guest.mixId);
        assertNull(guest.dropId);
        long target = ListenTogether.targetPositionMs(guest);
        // For example, if 40 ms pass between `before` and this check, the target must lie in
        // 60000..60040.
        assertTrue(target >= 60000 && target <= 60000 + System.currentTimeMillis() - before);

        ListenTogether.updateSession(r.code, ListenTogether.hostToken(ctx), 125000, false);
        // Paused at 125000 ms, the target stays exactly 125000 however much time passes.
        assertEquals(125000, ListenTogether.targetPositionMs(ListenTogether.getSession(r.code)));

        ListenTogether.endHostSessionAsync(ctx);
        // The local host code is gone at once, but the server marks the session ended later, so
        // the test polls and treats a failed lookup as not yet ended.
        assertNull(ListenTogether.hostCode(ctx));
        await(() -> {
            try {
                return ListenTogether.getSession(r.code).ended;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void onlyTheHostMovesASessionAndASilentOneExpires() throws Exception {
        // An unknown code gives a result with found set to false rather than an error.
        assertFalse(ListenTogether.getSession("NOSUCH").found);
        ListenTogether.StartResult r = ListenTogether.startSession(ctx, null, "mix", "m1", null, "Roots", 0, true, null);
        refused(() -> ListenTogether.updateSession(r.code, "not-the-host", 5000, true));
        assertFalse(ListenTogether.getSession(r.code).expired);

        // Setting the last host update to 1 ms after the epoch makes the session look silent for a
        // long time, so it reads as expired.
        StandInServer.records().put("/listen-sessions/" + r.code + "/lastHostUpdateAt", 1L);
        assertTrue(ListenTogether.getSession(r.code).expired);
        refused(() -> ListenTogether.updateSession(r.code, r.hostToken, 5000, true));
    }
}
