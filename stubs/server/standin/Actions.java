/*
 * The sites' POST /actions face: {"action": name, "args": {...}} in, {"data": ...} out, or
 * {"error": "..."} (HTTP 200) when the action refuses. Action names never repeat across the
 * app's hosts, so one table serves them all; each site's actions are added by its own class.
 */
package standin;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public final class Actions {

    /** One action: computes its data from the args, or throws Refusal with the user's message. */
    public interface Action {
        Object run(JSONObject args) throws Exception;
    }

    /** A refusal the user is told about, sent as {"error": message}. */
    public static final class Refusal extends Exception {
        public Refusal(String message) {
            super(message);
        }
    }

    private static final Map<String, Action> TABLE = new HashMap<>();

    static {
        Checkout.addTo();
        BigUpSite.addTo();
        ShowcaseSite.addTo();
        ListenSite.addTo();
        PushSite.addTo();
        StoreSite.addTo();
        TickerSite.addTo();
        ShoutoutSite.addTo();
        MixContent.addTo();
    }

    private Actions() {}

    static void add(String name, Action action) {
        TABLE.put(name, action);
    }

    static byte[] handle(String body) throws Exception {
        JSONObject req = new JSONObject(body);
        Action action = TABLE.get(req.optString("action"));
        JSONObject reply = new JSONObject();
        if (action == null) {
            reply.put("error", "Unknown action " + req.optString("action") + ".");
        } else {
            try {
                Object data = action.run(req.optJSONObject("args") == null ? new JSONObject() : req.getJSONObject("args"));
                reply.put("data", data == null ? new JSONObject() : data);
            } catch (Refusal r) {
                reply.put("error", r.getMessage());
            }
        }
        return reply.toString().getBytes("UTF-8");
    }
}
