package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class VoiceShoutsTest extends StandInTest {

    @Test
    public void pinBestLeavesOnePinnedShoutOnTheMix() throws Exception {
        String a = submit("m1"), b = submit("m1"), other = submit("m2");
        AtomicInteger written = new AtomicInteger();
        for (String id : new String[] {a, b, other}) {
            VoiceShouts.approve(id, ok -> written.incrementAndGet());
            VoiceShouts.setPinned(id, true, ok -> written.incrementAndGet());
        }
        await(() -> written.get() == 6);
        AtomicReference<Boolean> ok = new AtomicReference<>();
        VoiceShouts.pinBest("m1", b, ok::set);
        assertTrue(await(ok));
        for (VoiceShouts.Shout s : approvedOn("m1")) assertEquals(s.id.equals(b), s.pinned);
        assertTrue(approvedOn("m2").get(0).pinned);
    }

    private String submit(String mixId) throws Exception {
        File f = File.createTempFile("shout", ".3gp");
        Files.write(f.toPath(), "AUDIO".getBytes());
        AtomicReference<String> key = new AtomicReference<>();
        VoiceShouts.submit(mixId, "Ana", ctx, f, key::set);
        return await(key);
    }

    private List<VoiceShouts.Shout> approvedOn(String mixId) {
        AtomicReference<List<VoiceShouts.Shout>> got = new AtomicReference<>();
        VoiceShouts.fetchApprovedForMix(mixId, got::set);
        return await(got);
    }
}
