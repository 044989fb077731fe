/*
 * Stand-in for the checkout site's membership actions. Billing is not rebuilt: no payment can be
 * taken here, so a checkout stays open until it expires, and the membership ledger gains a row
 * only from a checkout marked paid, which nothing the app can reach does (only code among the
 * tests may set a checkout's "paid"). Status, cancel codes, Superfan credits and the theme vote
 * read that ledger; a free trial never starts.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class Checkout {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final long CODE_TTL_S = 600;
    private static final List<String> TIERS = Arrays.asList("basic", "premium", "superfan");
    private static final List<Integer> TERMS = Arrays.asList(1, 3, 6, 9, 12);
    private static final int[][] TOTAL_CENTS = {
        {499, 1422, 2695, 3817, 4790},
        {1299, 3702, 7015, 9940, 12470},
        {2499, 7122, 13495, 19117, 23990},
    };
    private static final SecureRandom RANDOM = new SecureRandom();

    private Checkout() {}

    static void addTo() {
        Actions.add("createStripeCheckout", Checkout::create);
        Actions.add("confirmStripeCheckout", Checkout::confirm);
        Actions.add("requestAppCancelCode", Checkout::cancelCode);
        Actions.add("cancelAppSubscription", Checkout::cancel);
        Actions.add("getAppMembershipStatus", Checkout::status);
        Actions.add("startAppPremiumTrial", args -> new JSONObject().put("started", false)
                .put("status", "unavailable").put("message", "Free trials aren't available here."));
        Actions.add("listSuperfanCredits", args -> superfans());
        Actions.add("getThemeVote", args -> vote(args.optString("email")));
        Actions.add("castThemeVote", Checkout::castVote);
    }

    /** The email's membership while it lasts (active or cancelling), else null. */
    public static JSONObject activeMembership(String email) {
        JSONObject row = row(email);
        return row != null && row.optLong("endsAtMs") > System.currentTimeMillis() ? row : null;
    }

    private static Object create(JSONObject args) throws Exception {
        String email = args.optString("email").trim();
        int tier = TIERS.indexOf(args.optString("tier"));
        boolean recurring = "recurring".equals(args.optString("billing"));
        int term = recurring ? 1 : args.optInt("termMonths");
        if (!email.contains("@")) throw new Actions.Refusal("A valid email is needed to check out.");
        if (tier < 0) throw new Actions.Refusal("Unknown membership tier.");
        if (!recurring && !"one_time".equals(args.optString("billing"))) {
            throw new Actions.Refusal("Unknown billing choice.");
        }
        if (!TERMS.contains(term)) throw new Actions.Refusal("Unknown membership length.");
        String id = "cs_test_" + token(24);
        long now = System.currentTimeMillis();
        StandInServer.records().put("/checkout/" + id, new JSONObject()
                .put("email", email).put("tier", TIERS.get(tier))
                .put("billing", recurring ? "recurring" : "one_time").put("termMonths", term)
                .put("amountCents", TOTAL_CENTS[tier][TERMS.indexOf(term)])
                .put("returnUrl", args.optString("returnUrl")).put("createdAt", now)
                .put("expiresAt", now + StandInServer.data().optLong("checkoutLifetimeMs", DAY_MS))
                .put("paid", false));
        return new JSONObject().put("checkoutUrl", "https://checkout-site.example/checkout/" + id);
    }

    private static Object confirm(JSONObject args) throws Exception {
        String id = args.optString("sessionId");
        JSONObject s = (JSONObject) StandInServer.records().get("/checkout/" + id);
        if (s == null) throw new Actions.Refusal("No checkout with that id.");
        JSONObject reply = new JSONObject().put("kind", "app_membership");
        if (s.optBoolean("paid")) {
            JSONObject row = settle(id, s);
            return reply.put("fulfilled", true).put("status", "complete")
                    .put("message", "Payment received.").put("periodEndMs", row.optLong("endsAtMs"));
        }
        if (System.currentTimeMillis() >= s.optLong("expiresAt")) {
            return reply.put("fulfilled", false).put("status", "expired").put("message", "This checkout expired.");
        }
        return reply.put("fulfilled", false).put("status", "open").put("paymentStatus", "unpaid")
                .put("message", "Payment not received yet.");
    }

    private static Object status(JSONObject args) throws Exception {
        JSONObject row = row(args.optString("email"));
        long now = System.currentTimeMillis();
        boolean active = row != null && row.optLong("endsAtMs") > now;
        return new JSONObject().put("found", row != null).put("active", active)
                .put("tier", row == null ? "" : row.optString("tier"))
                .put("status", row == null ? "none" : !active ? "expired" : row.optString("status"))
                .put("termMonths", row == null ? 0 : row.optInt("termMonths"))
                .put("recurring", row != null && row.optBoolean("recurring"))
                .put("startsAtMs", row == null ? 0 : row.optLong("startsAtMs"))
                .put("endsAtMs", row == null ? 0 : row.optLong("endsAtMs"))
                .put("isTrial", false).put("trialEndsAtMs", 0).put("hasUsedTrial", false);
    }

    private static Object cancelCode(JSONObject args) throws Exception {
        String email = args.optString("email");
        JSONObject row = activeMembership(email);
        if (row == null || !row.optBoolean("recurring") || !"active".equals(row.optString("status"))) {
            throw new Actions.Refusal("There's no active monthly membership on that email.");
        }
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        StandInServer.records().put("/cancel-codes/" + key(email), new JSONObject().put("code", code)
                .put("expiresAt", System.currentTimeMillis() + CODE_TTL_S * 1000));
        // No mail can be sent from here, so the code goes back to the app to show.
        return new JSONObject().put("status", "issued").put("email", email.trim()).put("delivered", false)
                .put("expiresInSeconds", CODE_TTL_S).put("fallbackCode", code);
    }

    private static Object cancel(JSONObject args) throws Exception {
        String email = args.optString("email");
        JSONObject row = activeMembership(email);
        JSONObject code = (JSONObject) StandInServer.records().get("/cancel-codes/" + key(email));
        if (row == null || !row.optBoolean("recurring")) {
            throw new Actions.Refusal("There's no active monthly membership on that email.");
        }
        if (code == null || args.isNull("code") || !code.optString("code").equals(args.optString("code"))
                || code.optLong("expiresAt") < System.currentTimeMillis()) {
            throw new Actions.Refusal("That code is wrong or has expired.");
        }
        StandInServer.records().put("/cancel-codes/" + key(email), null);
        StandInServer.records().put("/memberships/" + key(email) + "/status", "cancelling");
        long until = row.optLong("endsAtMs");
        return new JSONObject().put("cancelledAtPeriodEnd", true).put("accessUntil", iso(until))
                .put("accessUntilMs", until);
    }

    private static Object superfans() throws Exception {
        JSONArray names = new JSONArray();
        JSONObject all = (JSONObject) StandInServer.records().get("/memberships");
        for (Iterator<String> it = all == null ? null : all.keys(); it != null && it.hasNext(); ) {
            JSONObject row = all.getJSONObject(it.next());
            if ("superfan".equals(row.optString("tier")) && activeMembership(row.optString("email")) != null) {
                names.put(row.optString("email").split("@")[0]);
            }
        }
        return names;
    }

    private static Object castVote(JSONObject args) throws Exception {
        String email = args.optString("email");
        JSONObject poll = StandInServer.data().optJSONObject("themeVote");
        JSONObject row = activeMembership(email);
        if (row == null || !"superfan".equals(row.optString("tier"))) {
            throw new Actions.Refusal("Voting on the next mix theme is a Superfan perk.");
        }
        if (poll == null || !poll.optBoolean("active") || optionIndex(poll, args.optString("choice")) < 0) {
            throw new Actions.Refusal("That vote is not open.");
        }
        StandInServer.records().put("/theme-votes/" + key(email), args.optString("choice"));
        return vote(email);
    }

    // The operator's poll with a count of distinct voters per option and this email's choice.
    private static Object vote(String email) throws Exception {
        JSONObject poll = StandInServer.data().optJSONObject("themeVote");
        if (poll == null) {
            return new JSONObject().put("vote", new JSONObject().put("question", "").put("active", false)
                    .put("options", new JSONArray()));
        }
        JSONObject votes = (JSONObject) StandInServer.records().get("/theme-votes");
        JSONArray options = new JSONArray();
        JSONArray given = poll.optJSONArray("options");
        for (int i = 0; given != null && i < given.length(); i++) {
            JSONObject o = given.getJSONObject(i);
            int count = 0;
            for (Iterator<String> it = votes == null ? null : votes.keys(); it != null && it.hasNext(); ) {
                if (o.optString("id").equals(votes.optString(it.next()))) count++;
            }
            options.put(new JSONObject().put("id", o.optString("id")).put("label", o.optString("label"))
                    .put("count", count));
        }
        Object mine = email == null || email.isEmpty() ? null : StandInServer.records().get("/theme-votes/" + key(email));
        return new JSONObject().put("vote", new JSONObject().put("question", poll.optString("question"))
                .put("active", poll.optBoolean("active")).put("options", options)
                .put("myChoice", mine == null ? "" : mine));
    }

    private static int optionIndex(JSONObject poll, String id) {
        JSONArray given = poll.optJSONArray("options");
        for (int i = 0; given != null && i < given.length(); i++) {
            if (id.equals(given.optJSONObject(i).optString("id"))) return i;
        }
        return -1;
    }

    // A paid checkout enters the ledger once: it starts a membership, or extends the one running.
    private static JSONObject settle(String id, JSONObject s) throws Exception {
        String path = "/memberships/" + key(s.optString("email"));
        if (!s.optBoolean("settled")) {
            long now = System.currentTimeMillis();
            JSONObject row = (JSONObject) StandInServer.records().get(path);
            if (row != null && row.optLong("endsAtMs") <= now) row = null;
            long from = row == null ? now : row.optLong("endsAtMs");
            boolean recurring = "recurring".equals(s.optString("billing"));
            StandInServer.records().put(path, new JSONObject().put("email", s.optString("email"))
                    .put("tier", s.optString("tier")).put("recurring", recurring)
                    .put("termMonths", s.optInt("termMonths")).put("status", "active")
                    .put("startsAtMs", row == null ? now : row.optLong("startsAtMs"))
                    .put("endsAtMs", from + s.optInt("termMonths") * 30 * DAY_MS));
            StandInServer.records().put("/checkout/" + id + "/settled", true);
        }
        return (JSONObject) StandInServer.records().get(path);
    }

    // The ledger row for an email, after any paid checkout of that email has entered it.
    private static JSONObject row(String email) {
        try {
            JSONObject all = (JSONObject) StandInServer.records().get("/checkout");
            for (Iterator<String> it = all == null ? null : all.keys(); it != null && it.hasNext(); ) {
                String id = it.next();
                JSONObject s = all.getJSONObject(id);
                if (s.optBoolean("paid") && key(s.optString("email")).equals(key(email))) settle(id, s);
            }
            return (JSONObject) StandInServer.records().get("/memberships/" + key(email));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String key(String email) {
        return (email == null ? "" : email.trim().toLowerCase(Locale.US)).replaceAll("[.$#\\[\\]/]", ",");
    }

    static String token(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    private static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }
}
