package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

public class LikesTest extends StandInTest {

    @Test
    public void likeThenUnlikeCountsAndRemembersThisDevice() {
        AtomicReference<String> liked = new AtomicReference<>();
        // The three callback values are joined into one string, so a single assertion covers
        // success, this device's flag and the count.
        Likes.like(ctx, "mix-7", (ok, mine, count) -> liked.set(ok + " " + mine + " " + count));
        assertEquals("true true 1", await(liked));

        AtomicReference<String> state = new AtomicReference<>();
        Likes.fetchState(ctx, "mix-7", (count, mine, key) -> state.set(count + " " + mine));
        assertEquals("1 true", await(state));

        AtomicReference<String> unliked = new AtomicReference<>();
        Likes.unlike(ctx, "mix-7", (ok, mine, count) -> unliked.set(ok + " " + mine + " " + count));
        assertEquals("true false 0", await(unliked));
        // After unliking, the flag cached on this device must be cleared as well as the server
        // count.
        assertFalse(Likes.cachedLiked(ctx, "mix-7"));
    }

    @Test
    public void absentNodeReadsAsZeroButServerDownReadsAsFailure() {
        AtomicReference<Integer> empty = new AtomicReference<>();
        Likes.fetchState(ctx, "nobody-liked", (count, mine, key) -> empty.set(count));
        assertEquals(0, (int) await(empty));

        // With the server stopped, the same lookup fails, and the count of -1 separates that
        // failure from the 0 of a node nobody liked.
        StandInServer.stop();
        AtomicReference<Integer> down = new AtomicReference<>();
        Likes.fetchState(ctx, "nobody-liked", (count, mine, key) -> down.set(count));
        assertEquals(-1, (int) await(down));
    }
}
