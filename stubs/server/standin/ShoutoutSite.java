/*
 * Stand-in for actions-server.example's shout-out board and review queue, read from /shout-outs
 * in the shared database, where the app submits, approves and rejects. The board holds the
 * approved entries, newest first, each marked mine for the asking device and carrying the sender's
 * device id as deviceKey, which the app's block list matches. The queue holds every entry and
 * answers only the operator's admin email ("adminEmail" in the stand-in's data).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ShoutoutSite {

    private ShoutoutSite() {}

    static void addTo() {
        Actions.add("getShoutoutBoard", ShoutoutSite::board);
        Actions.add("getShoutoutQueue", args -> {
            String admin = StandInServer.data().optString("adminEmail");
            if (admin.isEmpty() || !Checkout.key(admin).equals(Checkout.key(args.optString("email")))) {
                throw new Actions.Refusal("Not allowed.");
            }
            JSONArray out = new JSONArray();
            for (JSONObject e : entries()) {
                e.remove("deviceId");
                out.put(e);
            }
            return out;
        });
    }

    private static Object board(JSONObject args) throws Exception {
        String device = args.optString("deviceId");
        JSONArray out = new JSONArray();
        for (JSONObject e : entries()) {
            if (!"approved".equals(e.optString("status"))) continue;
            String sender = e.optString("deviceId");
            e.remove("deviceId");
            out.put(e.put("mine", !device.isEmpty() && device.equals(sender)).put("deviceKey", sender));
        }
        return out;
    }

    // Every entry with its id, newest first.
    private static List<JSONObject> entries() throws Exception {
        JSONObject all = (JSONObject) StandInServer.tree().get("/shout-outs");
        List<JSONObject> out = new ArrayList<>();
        for (Iterator<String> it = all == null ? null : all.keys(); it != null && it.hasNext(); ) {
            String id = it.next();
            JSONObject e = all.optJSONObject(id);
            if (e != null) out.add(e.put("id", id));
        }
        out.sort((a, b) -> Long.compare(b.optLong("createdAt"), a.optLong("createdAt")));
        return out;
    }
}
