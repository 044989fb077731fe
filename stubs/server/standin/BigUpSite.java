/*
 * Stand-in for mixlike-api.example's Big Ups. Each Big Up is a ledger row {mixKey, voter, title,
 * at}; the voter is the visitorAccessToken the app sends. A voter has 3 Big Ups a week, one per
 * mix. The week starts on Monday at 00:00 in the JVM's default time zone, the zone the app's
 * WeekUtil uses on the same machine; counts and the leader cover this week's rows only.
 */
package standin;

import org.json.JSONObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public final class BigUpSite {

    private static final int PER_WEEK = 3;

    private BigUpSite() {}

    static void addTo() {
        Actions.add("getBigUpState", BigUpSite::state);
        Actions.add("getTopBiggedUpMix", args -> leader());
        Actions.add("bigUpMix", BigUpSite::bigUp);
    }

    private static Object state(JSONObject args) throws Exception {
        String voter = args.optString("visitorAccessToken");
        String mix = args.optString("mixKey");
        int count = 0;
        int used = 0;
        boolean mine = false;
        for (JSONObject row : thisWeek().values()) {
            boolean ofMix = mix.equals(row.optString("mixKey"));
            boolean byVoter = voter.equals(row.optString("voter"));
            if (ofMix) count++;
            if (byVoter) used++;
            if (ofMix && byVoter) mine = true;
        }
        return new JSONObject().put("bigUpCount", count).put("biggedUp", mine)
                .put("bigUpsLeft", Math.max(0, PER_WEEK - used));
    }

    // The check and the write happen under one lock, so a voter's budget holds against taps in a row.
    private static synchronized Object bigUp(JSONObject args) throws Exception {
        String voter = args.optString("visitorAccessToken");
        String mix = args.optString("mixKey");
        if (voter.isEmpty()) throw new Actions.Refusal("This phone couldn't be identified — try again.");
        if (mix.isEmpty()) throw new Actions.Refusal("That mix couldn't be found.");
        JSONObject before = (JSONObject) state(args);
        if (before.getBoolean("biggedUp")) throw new Actions.Refusal("Already bigged up this week.");
        if (before.getInt("bigUpsLeft") == 0) {
            throw new Actions.Refusal("You used your 3 Big Ups for this week — fresh Big Ups land Monday.");
        }
        StandInServer.records().post("/big-ups", new JSONObject().put("mixKey", mix).put("voter", voter)
                .put("title", args.optString("mixTitle")).put("at", System.currentTimeMillis()));
        return state(args);
    }

    // The week's most bigged-up mix; on a tie, the mix that reached that count first leads.
    private static Object leader() throws Exception {
        Map<String, Integer> counts = new HashMap<>();
        Map<String, String> titles = new HashMap<>();
        String top = null;
        for (JSONObject row : thisWeek().values()) {
            String mix = row.optString("mixKey");
            int n = counts.merge(mix, 1, Integer::sum);
            titles.put(mix, row.optString("title"));
            if (top == null || n > counts.get(top)) top = mix;
        }
        if (top == null) return new JSONObject().put("leader", JSONObject.NULL);
        return new JSONObject().put("leader", new JSONObject().put("mixKey", top)
                .put("title", titles.get(top)).put("bigUpCount", counts.get(top)));
    }

    // This week's rows in the order they were cast (their keys are time-ordered).
    private static TreeMap<String, JSONObject> thisWeek() {
        ZoneId zone = ZoneId.systemDefault();
        long start = LocalDate.now(zone).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                .atStartOfDay(zone).toInstant().toEpochMilli();
        TreeMap<String, JSONObject> rows = new TreeMap<>();
        JSONObject all = (JSONObject) StandInServer.records().get("/big-ups");
        for (Iterator<String> it = all == null ? null : all.keys(); it != null && it.hasNext(); ) {
            String key = it.next();
            JSONObject row = all.optJSONObject(key);
            if (row.optLong("at") >= start) rows.put(key, row);
        }
        return rows;
    }
}
