/*
 * Stand-in for the app API's content actions (mixlike-api.example): the radio pool, the
 * exclusive drops and the video catalogue come from the operator's data, and the upload admin's
 * own drops (uploadExclusiveDrop) are kept as records, listed after the operator's, with their
 * audio served by Media. Plays reported for a drop, and the start of a member's video stream, are
 * kept as records, from which a drop's play count, the per-title counts and a member's history
 * are computed. Downloads are counted per file by countDownload, which Media calls when it serves
 * a whole file. A stream token is issued only to an email with an active membership in the
 * ledger; a catalogue video streams from its streamUrl only with "?token=" and a token. The app's
 * latest release is the operator's data too.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

public final class MixContent {

    private MixContent() {}

    static void addTo() {
        Actions.add("getRadioPool", args -> new JSONObject().put("pool", operator("radioPool")));
        Actions.add("listExclusiveDrops", args -> drops());
        Actions.add("listVideoMixes", args -> new JSONObject().put("mixes", operator("videoMixes")));
        Actions.add("getAudioPlayCounts", args -> counts());
        Actions.add("reportDropPlay", MixContent::reportDropPlay);
        Actions.add("uploadExclusiveDrop", MixContent::uploadDrop);
        Actions.add("getStreamToken", MixContent::streamToken);
        Actions.add("getPlayHistory", MixContent::history);
        Actions.add("getLatestAppVersion", args -> StandInServer.data().optJSONObject("latestApp"));
    }

    /** One more whole download of the hosted file. */
    public static synchronized void countDownload(String file) {
        Object n = StandInServer.records().get("/downloads/" + file);
        StandInServer.records().put("/downloads/" + file, (n instanceof Number ? ((Number) n).longValue() : 0) + 1);
    }

    private static JSONArray operator(String name) {
        JSONArray list = StandInServer.data().optJSONArray(name);
        return list == null ? new JSONArray() : list;
    }

    // The operator's drops, then the uploaded ones.
    private static JSONArray allDrops() throws Exception {
        JSONArray out = new JSONArray(operator("exclusiveDrops").toString());
        JSONObject up = (JSONObject) StandInServer.records().get("/uploaded-drops");
        for (Iterator<String> it = up == null ? null : up.keys(); it != null && it.hasNext(); ) {
            out.put(up.getJSONObject(it.next()));
        }
        return out;
    }

    private static Object drops() throws Exception {
        JSONArray out = new JSONArray();
        JSONArray drops = allDrops();
        List<JSONObject> plays = plays();
        for (int i = 0; i < drops.length(); i++) {
            JSONObject d = new JSONObject(drops.getJSONObject(i).toString());
            out.put(d.put("playCount", count(plays, d.optString("id"))));
        }
        return new JSONObject().put("drops", out);
    }

    // Plays and downloads of every hosted mix and drop, by title.
    private static Object counts() throws Exception {
        JSONArray out = new JSONArray();
        List<JSONObject> plays = plays();
        for (JSONArray items : new JSONArray[] {operator("radioPool"), allDrops()}) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String file = item.optString("file");
                Object downloads = file.isEmpty() ? null : StandInServer.records().get("/downloads/" + file);
                out.put(new JSONObject().put("title", item.optString("title"))
                        .put("plays", count(plays, item.optString("id")))
                        .put("downloads", downloads == null ? 0 : downloads));
            }
        }
        return new JSONObject().put("counts", out);
    }

    private static Object reportDropPlay(JSONObject args) throws Exception {
        JSONObject drop = null;
        JSONArray drops = allDrops();
        for (int i = 0; i < drops.length(); i++) {
            if (drops.getJSONObject(i).optString("id").equals(args.optString("dropId"))) drop = drops.getJSONObject(i);
        }
        if (drop == null) throw new Actions.Refusal("That drop is not on the site.");
        StandInServer.records().post("/plays", new JSONObject().put("itemType", "drop")
                .put("itemId", drop.optString("id")).put("title", drop.optString("title"))
                .put("deviceId", args.optString("deviceId"))
                .put("email", args.isNull("email") ? "" : Checkout.key(args.optString("email")))
                .put("playedAtMs", System.currentTimeMillis()));
        return new JSONObject();
    }

    // A drop the upload admin adds: its audio arrives as base64 and is kept under its file name.
    private static Object uploadDrop(JSONObject args) throws Exception {
        String admin = StandInServer.data().optString("adminEmail");
        if (admin.isEmpty() || !Checkout.key(admin).equals(Checkout.key(args.optString("email")))) {
            throw new Actions.Refusal("Only the upload admin may add drops.");
        }
        String title = args.optString("title").trim();
        String audio = args.optString("audio");
        if (title.isEmpty() || Base64.getDecoder().decode(audio).length == 0) {
            throw new Actions.Refusal("A drop needs a title and its audio.");
        }
        String id = "drop-" + Checkout.token(12);
        String file = id + ".mp3";
        JSONObject drop = new JSONObject().put("id", id).put("title", title).put("dj", args.optString("dj"))
                .put("url", "https://media.example/audio/" + file)
                .put("scrambledUrl", "https://media.example/scrambled/" + file).put("file", file)
                .put("artworkUrl", "").put("premiumOnly", false).put("subscriberOnly", false)
                .put("addedAt", System.currentTimeMillis());
        StandInServer.records().put("/uploaded-drops/" + id, drop);
        byte[] bytes = Base64.getDecoder().decode(audio);
        Media.addAudio("media.example", "/audio/" + file, bytes, false);
        Media.addAudio("media.example", "/scrambled/" + file, bytes, true);
        return new JSONObject().put("id", id);
    }

    /**
     * Whether token lets its holder watch the catalogue video streamed at path; a start of the
     * stream (first is true) goes into the holder's history.
     */
    static boolean watch(String path, String token, boolean first) throws Exception {
        Object email = token == null || token.isEmpty() ? null : StandInServer.records().get("/stream-tokens/" + token);
        JSONArray videos = operator("videoMixes");
        for (int i = 0; email != null && i < videos.length(); i++) {
            JSONObject v = videos.getJSONObject(i);
            if (!v.optString("streamUrl").endsWith(path)) continue;
            if (first) {
                StandInServer.records().post("/plays", new JSONObject().put("itemType", "video")
                        .put("itemId", v.optString("id")).put("title", v.optString("title"))
                        .put("email", email).put("playedAtMs", System.currentTimeMillis()));
            }
            return true;
        }
        return false;
    }

    private static Object streamToken(JSONObject args) throws Exception {
        String email = args.optString("email");
        if (Checkout.activeMembership(email) == null) {
            throw new Actions.Refusal("Streaming is for members: join to watch and keep your history.");
        }
        String token = Checkout.token(32);
        StandInServer.records().put("/stream-tokens/" + token, Checkout.key(email));
        return new JSONObject().put("token", token);
    }

    // The token holder's plays, newest first.
    private static Object history(JSONObject args) throws Exception {
        String token = args.optString("token");
        Object email = token.isEmpty() ? null : StandInServer.records().get("/stream-tokens/" + token);
        if (email == null) throw new Actions.Refusal("That stream token is not valid.");
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject p : plays()) {
            if (email.equals(p.optString("email"))) mine.add(p);
        }
        mine.sort((a, b) -> Long.compare(b.optLong("playedAtMs"), a.optLong("playedAtMs")));
        JSONArray out = new JSONArray();
        for (JSONObject p : mine) {
            out.put(new JSONObject().put("title", p.optString("title")).put("itemType", p.optString("itemType"))
                    .put("itemId", p.optString("itemId")).put("playedAtMs", p.optLong("playedAtMs")));
        }
        return new JSONObject().put("history", out);
    }

    private static long count(List<JSONObject> plays, String id) {
        return plays.stream().filter(p -> id.equals(p.optString("itemId"))).count();
    }

    private static List<JSONObject> plays() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONObject all = (JSONObject) StandInServer.records().get("/plays");
        for (Iterator<String> it = all == null ? null : all.keys(); it != null && it.hasNext(); ) {
            out.add(all.getJSONObject(it.next()));
        }
        return out;
    }
}
