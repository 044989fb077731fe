/*
 * Stand-in for ticker-host.example's pinned chat topics: one pin per room, set by the operator as
 * {"room": "topic"} under "pinnedTopics" in the stand-in's data.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

public final class TickerSite {

    private TickerSite() {}

    static void addTo() {
        Actions.add("listChatPinnedTopics", args -> {
            JSONObject pins = StandInServer.data().optJSONObject("pinnedTopics");
            JSONArray topics = new JSONArray();
            for (Iterator<String> it = pins == null ? null : pins.keys(); it != null && it.hasNext(); ) {
                String room = it.next();
                topics.put(new JSONObject().put("room", room).put("topic", pins.optString(room)));
            }
            return new JSONObject().put("topics", topics);
        });
    }
}
