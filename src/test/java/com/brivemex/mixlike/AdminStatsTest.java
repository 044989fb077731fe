/*
 * Writes an install and a subscriber through AdminStats for a saved profile, and puts one fresh
 * radio listener and one ten-minute-old radio listener straight into the server tree. Each list is
 * then read back through its fetch callback. The listener fetch is expected to drop the old entry
 * and return only the fresh one with its mix.
 */
package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

public class AdminStatsTest extends StandInTest {

    @Test
    public void readsBackInstallsSubscribersAndFreshListeners() throws Exception {
        UserProfile.save(ctx, "ana@mail.com", "Ana");
        AdminStats.recordInstall(ctx);
        // The readback checks the 3 passed here as termMonths.
        AdminStats.recordSubscriber(ctx, 2, 3, 1000L);
        long now = System.currentTimeMillis();
        StandInServer.tree().put("/radio-listeners/fresh", new JSONObject().put("lastSeen", now).put("mix", "Night Set"));
        // 600000 ms is ten minutes before now, and this entry has no mix.
        StandInServer.tree().put("/radio-listeners/gone", new JSONObject().put("lastSeen", now - 600000));

        // The install is keyed by this device's Presence id, and both writes must reach the server
        // before any fetch.
        await(() -> StandInServer.tree().get("/subscribers") != null
                && StandInServer.tree().get("/installs/" + Presence.deviceId(ctx) + "/firstSeen") != null);
        AtomicReference<List<AdminStats.Install>> installs = new AtomicReference<>();
        AdminStats.fetchInstalls(installs::set);
        assertEquals("ana@mail.com", await(installs).get(0).email);
        AtomicReference<List<AdminStats.Subscriber>> subs = new AtomicReference<>();
        AdminStats.fetchSubscribers(subs::set);
        assertEquals(3, await(subs).get(0).termMonths);
        AtomicReference<List<AdminStats.RadioListener>> listeners = new AtomicReference<>();
        AdminStats.fetchRadioListeners(listeners::set);
        assertEquals(1, await(listeners).size());
        assertEquals("Night Set", listeners.get().get(0).mix);
    }
}
