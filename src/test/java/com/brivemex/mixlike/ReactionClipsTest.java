package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ReactionClipsTest extends StandInTest {

    @Test
    public void submittedClipWaitsForReviewThenIsApproved() {
        ReactionClips.Clip clip = new ReactionClips.Clip();
        clip.mixId = "mix-3";
        clip.name = "Ana";
        clip.createdAt = System.currentTimeMillis();
        clip.durationMs = 12000;
        AtomicReference<Boolean> sent = new AtomicReference<>();
        // The callback's ok flag is stored, and await pumps the main looper until the submission
        // reports back.
        ReactionClips.submitClip(ctx, clip, (ok, note) -> sent.set(ok));
        assertTrue(await(sent));

        AtomicReference<List<ReactionClips.Clip>> pending = new AtomicReference<>();
        ReactionClips.fetchPending(pending::set);
        // The pending entry is matched against clip.id read from the submitted object.
        assertEquals(clip.id, await(pending).get(0).id);

        // setStatus takes no callback, so the test keeps fetching the mix's clips until the
        // approved status shows.
        ReactionClips.setStatus(clip, "approved");
        await(() -> {
            AtomicReference<List<ReactionClips.Clip>> onMix = new AtomicReference<>();
            ReactionClips.fetchForMix("mix-3", onMix::set);
            return "approved".equals(await(onMix).get(0).status);
        });
        AtomicReference<List<ReactionClips.Clip>> stillPending = new AtomicReference<>();
        ReactionClips.fetchPending(stillPending::set);
        // An approved clip no longer counts as pending, so the list comes back empty.
        assertTrue(await(stillPending).isEmpty());
    }
}
