/*
 * Checks that TopicTicker.fetch reads pinnedTopics from StandInServer.data() and hands its
 * callback one Topic per room, labelled with the room name in upper case.
 */
package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import standin.StandInServer;

public class TopicTickerTest extends StandInTest {

    @Test
    public void pinnedTopicsComeOnePerRoomInTheTickersOrder() throws Exception {
        StandInServer.data().put("pinnedTopics", new JSONObject().put("bashment", "Clash night picks")
                .put("astrology", "Full moon tunes").put("music", "On repeat").put("dancehall", "Riddim of the week"));
        AtomicReference<List<TopicTicker.Topic>> topics = new AtomicReference<>();
        TopicTicker.fetch(topics::set);
        // The expected order differs from the seeding order, so the ticker's own room order
        // decides it.
        assertEquals("DANCEHALL Riddim of the week, MUSIC On repeat, ASTROLOGY Full moon tunes, BASHMENT Clash night picks",
                await(topics).stream().map(t -> t.label + " " + t.text).collect(Collectors.joining(", ")));
    }
}
