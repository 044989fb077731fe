package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

public class LiveSessionTest extends StandInTest {

    @Test
    public void sessionRunsWithViewersChatLikesAndEnds() {
        AtomicReference<Boolean> started = new AtomicReference<>();
        LiveSession.startSession(started::set);
        assertTrue(await(started));
        AtomicReference<LiveSession.Session> live = new AtomicReference<>();
        LiveSession.fetchSession(live::set);
        assertTrue(await(live).live);

        // The heartbeat writes asynchronously, so the test waits for the viewers node to appear.
        LiveSession.heartbeatViewer(ctx);
        await(() -> StandInServer.tree().get("/live/viewers") != null);
        // Likes are counted per device under this device's id, so repeated likes from one phone
        // add to one counter.
        String myLikes = "/live/likes/" + Presence.deviceId(ctx) + "/count";
        LiveSession.like(ctx);
        // String.valueOf compares the stored count as text, whatever number type the tree holds,
        // and the second like must move it from 1 to 2.
        await(() -> "1".equals(String.valueOf(StandInServer.tree().get(myLikes))));
        LiveSession.like(ctx);
        await(() -> "2".equals(String.valueOf(StandInServer.tree().get(myLikes))));
        AtomicReference<Boolean> posted = new AtomicReference<>();
        LiveSession.postChat(ctx, "big tune", posted::set);
        assertTrue(await(posted));

        AtomicReference<Integer> viewers = new AtomicReference<>();
        LiveSession.fetchViewerCount(viewers::set);
        assertEquals(1, (int) await(viewers));
        AtomicReference<Integer> likes = new AtomicReference<>();
        LiveSession.fetchLikeTotal(likes::set);
        // Only this device has liked, so the total equals its own counter of 2.
        assertEquals(2, (int) await(likes));
        AtomicReference<List<LiveSession.ChatLine>> chat = new AtomicReference<>();
        LiveSession.fetchChat(chat::set);
        assertEquals("big tune", await(chat).get(0).text);

        AtomicReference<Boolean> ended = new AtomicReference<>();
        LiveSession.endSession(ended::set);
        assertTrue(await(ended));
        AtomicReference<LiveSession.Session> after = new AtomicReference<>();
        LiveSession.fetchSession(after::set);
        // After ending, the session must read as not live.
        assertFalse(await(after).live);
    }

    @Test
    public void giftLandsInChatAndGifts() {
        AtomicReference<Boolean> sent = new AtomicReference<>();
        LiveGifts.sendGift(ctx, "leo", sent::set);
        assertTrue(await(sent));
        // The sign sent is also remembered on this device.
        assertEquals("leo", LiveGifts.mySign(ctx));

        AtomicReference<List<LiveSession.ChatLine>> chat = new AtomicReference<>();
        LiveSession.fetchChat(chat::set);
        LiveSession.ChatLine line = await(chat).get(0);
        assertEquals("gift", line.kind);
        assertEquals("leo", line.sign);
        // The gift writes exactly one record under the gifts node, besides its chat line.
        assertEquals(1, ((org.json.JSONObject) StandInServer.tree().get("/live/gifts")).length());
    }
}
