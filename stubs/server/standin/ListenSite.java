/*
 * Stand-in for listen-site.example's Listen Together sessions. A host opens a session and gets a
 * short join code (upper-case letters and digits; looked up case-blind) and a long random host
 * token; only that token moves or ends the session. The play position is anchored on the server's
 * clock: guests are sent the anchor and the server's now, and work out where the host is. A
 * session expires when its host has sent nothing for 2 minutes (the app updates every ~10 s) or
 * after 12 hours; ended and expired sessions stay readable.
 */
package standin;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class ListenSite {

    private static final long SILENT_MS = 2 * 60 * 1000L;
    private static final long LONGEST_MS = 12 * 60 * 60 * 1000L;
    private static final List<String> ROOMS = Arrays.asList("music", "dancehall", "reggae", "astrology");

    private ListenSite() {}

    static void addTo() {
        Actions.add("startListenTogetherSession", ListenSite::start);
        Actions.add("getListenTogetherSession", ListenSite::get);
        Actions.add("updateListenTogetherSession", ListenSite::update);
        Actions.add("endListenTogetherSession", ListenSite::end);
    }

    private static synchronized Object start(JSONObject args) throws Exception {
        String code;
        do {
            code = Checkout.token(6).toUpperCase(Locale.US);
        } while (session(code) != null);
        String token = Checkout.token(40);
        String email = args.optString("email").trim();
        String room = args.optString("room");
        if (!ROOMS.contains(room)) room = roomForTitle(args.optString("title"));
        long now = System.currentTimeMillis();
        StandInServer.records().put(path(code), new JSONObject().put("code", code).put("hostToken", token)
                .put("hostName", email.contains("@") ? email.substring(0, email.indexOf('@')) : "Host")
                .put("kind", args.optString("kind")).put("room", room)
                .put("mixId", args.opt("mixId")).put("dropId", args.opt("dropId"))
                .put("title", args.optString("title")).put("anchorPositionMs", args.optLong("positionMs"))
                .put("anchorAtMs", now).put("playing", args.optBoolean("playing"))
                .put("createdAt", now).put("lastHostUpdateAt", now).put("ended", false));
        return new JSONObject().put("code", code).put("hostToken", token).put("room", room);
    }

    private static Object get(JSONObject args) throws Exception {
        JSONObject s = session(args.optString("code"));
        if (s == null) return new JSONObject().put("found", false);
        long now = System.currentTimeMillis();
        s.remove("hostToken");
        return s.put("found", true).put("mixId", s.has("mixId") ? s.get("mixId") : JSONObject.NULL)
                .put("dropId", s.has("dropId") ? s.get("dropId") : JSONObject.NULL)
                .put("serverNowMs", now).put("expired", expired(s, now));
    }

    private static synchronized Object update(JSONObject args) throws Exception {
        JSONObject s = hosted(args);
        long now = System.currentTimeMillis();
        if (s.optBoolean("ended") || expired(s, now)) throw new Actions.Refusal("This session has ended.");
        StandInServer.records().patch(path(s.optString("code")), new JSONObject()
                .put("anchorPositionMs", args.optLong("positionMs")).put("anchorAtMs", now)
                .put("playing", args.optBoolean("playing")).put("lastHostUpdateAt", now));
        return new JSONObject().put("ok", true).put("serverNowMs", now);
    }

    private static synchronized Object end(JSONObject args) throws Exception {
        JSONObject s = hosted(args);
        if (!s.optBoolean("ended")) {
            StandInServer.records().patch(path(s.optString("code")), new JSONObject().put("ended", true)
                    .put("endedAt", System.currentTimeMillis()));
        }
        return new JSONObject().put("ok", true);
    }

    // The session named by args, if args carry its host token.
    private static JSONObject hosted(JSONObject args) throws Exception {
        JSONObject s = session(args.optString("code"));
        if (s == null || !s.optString("hostToken").equals(args.optString("hostToken"))) {
            throw new Actions.Refusal("Only the host can change this session.");
        }
        return s;
    }

    private static boolean expired(JSONObject s, long now) {
        return now - s.optLong("lastHostUpdateAt") > SILENT_MS || now - s.optLong("createdAt") > LONGEST_MS;
    }

    // As the app guesses a room: "dancehall" or "soca" as a word, then "reggae", else music.
    private static String roomForTitle(String title) {
        String s = " " + title.toLowerCase(Locale.US).replaceAll("[^a-z0-9&]+", " ").trim() + " ";
        if (s.contains(" dancehall ") || s.contains(" soca ")) return "dancehall";
        return s.contains(" reggae ") ? "reggae" : "music";
    }

    private static JSONObject session(String code) {
        return code.trim().isEmpty() ? null : (JSONObject) StandInServer.records().get(path(code));
    }

    private static String path(String code) {
        return "/listen-sessions/" + Checkout.key(code).toUpperCase(Locale.US);
    }
}
