package com.brivemex.mixlike;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AppCheckout — the site side of app Premium checkout. The app asks the site to
 * open a Stripe Checkout Session for the app return URL, then asks the site to
 * confirm the payment. The returned cs_ id tells the confirm call which session
 * to check.
 *
 * Also covers membership status, cancellation, the Premium trial, super-fan
 * credits and the theme vote, all through the site's /actions API.
 */
public final class AppCheckout {

    public static final String SITE_BASE = "https://checkout-site.example";
    private static final String ACTIONS_URL = SITE_BASE + "/actions";

    /** Return URL the site hands to Stripe for the checkout. */
    public static final String RETURN_URL = SITE_BASE + "/app-return";

    private static final String PREFS = "spacish_checkout";
    private static final String KEY_SESSION = "pending_session_id";
    private static final String KEY_TIER = "pending_tier";
    private static final String KEY_TERM = "pending_term_months";
    private static final String KEY_OPT_IN = "pending_promo_opt_in";
    private static final String KEY_BILLING = "pending_billing";

    private static final Pattern SESSION_ID = Pattern.compile("cs_(test|live)_[A-Za-z0-9]+");

    private AppCheckout() {}

    /** Result of opening a checkout: the Stripe URL to open + the session id. */
    public static class CreateResult {
        public String checkoutUrl;
        public String sessionId;
        public int checkoutId;
    }

    /** Result of confirming a payment after the return. */
    public static class ConfirmResult {
        public boolean fulfilled;
        public String kind;
        public String message;
        /** Period end the site reports, epoch millis, or 0 if the payload did not
         *  carry one. */
        public long periodEndMs;
        /** Raw period-end string as the site sent it. */
        public String periodEnd;
    }

    /** Result of asking the site to mail or reveal a cancellation code. */
    public static class CancelCodeResult {
        public String status;
        public String email;
        public boolean delivered;
        public int expiresInSeconds;
        /** Code the site returned directly; null when absent or empty. */
        public String fallbackCode;
    }

    /** Result of cancelling at period end. */
    public static class CancelResult {
        public boolean cancelledAtPeriodEnd;
        /** Date through which the customer keeps Premium, epoch millis, 0 unknown. */
        public long accessUntilMs;
        public String accessUntil;
    }

    /** App Premium membership status as the site reports it. */
    public static class MembershipStatus {
        public boolean found;
        public boolean active;
        public String tier;
        public String status;
        public int termMonths;
        public boolean recurring;
        public long startsAtMs;
        public long endsAtMs;
        public String endsAt;
        /** Whether this membership is a trial. */
        public boolean isTrial;
        /** Trial end, epoch millis; 0 if unknown. */
        public long trialEndsAtMs;
        /** The account has already used its trial. False when unknown. */
        public boolean hasUsedTrial;
    }

    /** Result of starting an app Premium trial. */
    public static class TrialResult {
        public String status;
        public long trialEndsAtMs;
        /** Newly started this call. */
        public boolean started;
        /** Customer already used their trial. */
        public boolean alreadyUsed;
        /** Customer already holds app Premium. */
        public boolean alreadyMember;
        public String message;
    }

    /** The site's mobile theme vote: the question, its choices (ids are what the
     *  site stores; labels are what the customer reads), and the tallies. An
     *  empty question means no vote is open. */
    public static class ThemeVote {
        public String question = "";
        public List<String> choices = new ArrayList<>();
        public List<String> labels = new ArrayList<>();
        public List<Integer> counts = new ArrayList<>();
        /** The customer's own current choice id, or "" if they have not voted. */
        public String myChoice = "";
        public boolean active;
    }

    // ---------------------------------------------------------------- actions

    /** Open a site-hosted Stripe Checkout Session for the one-time buy path. */
    public static CreateResult createSession(String email, int tier, int termMonths) throws Exception {
        return createSession(email, tier, termMonths, "one_time");
    }

    /** Open a site-hosted Stripe Checkout Session. billing = "recurring" starts a
     *  recurring subscription; otherwise the one-time buy path runs with termMonths.
     *  Tiers other than 2 and 3 are sent as tier 1. */
    public static CreateResult createSession(String email, int tier, int termMonths,
                                             String billing) throws Exception {
        JSONObject args = new JSONObject();
        args.put("kind", "app_membership");
        args.put("returnUrl", RETURN_URL);
        args.put("email", email);
        args.put("tier", Unlimited.tierString(tier != 2 && tier != 3 ? 1 : tier));
        args.put("billing", "recurring".equals(billing) ? "recurring" : "one_time");
        if (!"recurring".equals(billing)) {
            args.put("termMonths", termMonths);
        }
        JSONObject data = postAction("createStripeCheckout", args);
        CreateResult r = new CreateResult();
        r.checkoutUrl = data.optString("checkoutUrl", "");
        r.checkoutId = data.optInt("checkoutId", 0);
        if (r.checkoutUrl.isEmpty()) {
            throw new Exception("The site started a checkout but gave no payment link.");
        }
        Matcher m = SESSION_ID.matcher(r.checkoutUrl);
        if (!m.find()) {
            throw new Exception("Stripe's checkout link did not carry a session id.");
        }
        r.sessionId = m.group();
        return r;
    }

    /** Ask the site whether this Checkout Session was paid and fulfilled. */
    public static ConfirmResult confirmSession(String sessionId) throws Exception {
        JSONObject args = new JSONObject();
        args.put("sessionId", sessionId);
        JSONObject data = postAction("confirmStripeCheckout", args);
        ConfirmResult r = new ConfirmResult();
        r.fulfilled = data.optBoolean("fulfilled", false);
        r.kind = data.optString("kind", "");
        r.message = data.optString("message", "");
        r.periodEndMs = parsePeriodEnd(data);
        r.periodEnd = periodEndString(data);
        return r;
    }

    /** Request a cancellation code for this account email. */
    public static CancelCodeResult requestCancelCode(String email) throws Exception {
        JSONObject args = new JSONObject();
        args.put("email", email);
        JSONObject data = postAction("requestAppCancelCode", args);
        CancelCodeResult r = new CancelCodeResult();
        r.status = data.optString("status", "");
        r.email = data.optString("email", email);
        r.delivered = data.optBoolean("delivered", false);
        r.expiresInSeconds = data.optInt("expiresInSeconds", 0);
        r.fallbackCode = data.isNull("fallbackCode") ? null : data.optString("fallbackCode", null);
        if (r.fallbackCode != null && r.fallbackCode.isEmpty()) r.fallbackCode = null;
        return r;
    }

    /** Cancel the subscription with a cancellation code (null is sent as JSON null). */
    public static CancelResult cancelSubscription(String email, String code) throws Exception {
        JSONObject args = new JSONObject();
        args.put("email", email);
        if (code != null) args.put("code", code); else args.put("code", JSONObject.NULL);
        JSONObject data = postAction("cancelAppSubscription", args);
        CancelResult r = new CancelResult();
        r.cancelledAtPeriodEnd = data.optBoolean("cancelledAtPeriodEnd", false);
        r.accessUntil = data.optString("accessUntil", "");
        if (r.accessUntil.isEmpty()) r.accessUntil = data.optString("periodEnd", "");
        r.accessUntilMs = parseDateMs(r.accessUntil);
        if (r.accessUntilMs == 0) r.accessUntilMs = data.optLong("accessUntilMs", 0);
        if (r.accessUntilMs == 0) r.accessUntilMs = data.optLong("periodEndMs", 0);
        return r;
    }

    /** Cancel without passing an explicit code. */
    public static CancelResult cancelSubscription(String email) throws Exception {
        return cancelSubscription(email, null);
    }

    /** Read the current app Premium membership for this email. */
    public static MembershipStatus getMembershipStatus(String email) throws Exception {
        JSONObject args = new JSONObject();
        args.put("email", email);
        JSONObject data = postAction("getAppMembershipStatus", args);
        MembershipStatus r = new MembershipStatus();
        r.found = data.optBoolean("found", false);
        r.active = data.optBoolean("active", false);
        r.tier = data.optString("tier", "");
        r.status = data.optString("status", "");
        r.termMonths = data.optInt("termMonths", 0);
        r.recurring = data.optBoolean("recurring", false);
        r.startsAtMs = data.optLong("startsAtMs", 0);
        r.endsAtMs = data.optLong("endsAtMs", 0);
        if (r.endsAtMs == 0) r.endsAtMs = parseDateMs(data.optString("endsAt", ""));
        r.endsAt = data.optString("endsAt", "");
        // Trial fields, read under several key shapes; a trial without its own
        // end falls back to the membership end.
        r.isTrial = data.optBoolean("isTrial", false);
        r.hasUsedTrial = data.optBoolean("hasUsedTrial", false) || data.optBoolean("trialUsed", false);
        r.trialEndsAtMs = data.optLong("trialEndsAtMs", 0);
        if (r.trialEndsAtMs == 0) r.trialEndsAtMs = parseDateMs(data.optString("trialEndsAt", ""));
        if (r.isTrial && r.trialEndsAtMs == 0) r.trialEndsAtMs = r.endsAtMs;
        return r;
    }

    /** Start the app Premium trial for this email and report the outcome. */
    public static TrialResult startAppPremiumTrial(String email) throws Exception {
        JSONObject args = new JSONObject();
        args.put("email", email);
        JSONObject data = postAction("startAppPremiumTrial", args);
        TrialResult r = new TrialResult();
        r.status = data.optString("status", "");
        r.message = data.optString("message", "");
        // The outcome may come as flags or as a status string; accept several shapes.
        String st = r.status.toLowerCase(java.util.Locale.US);
        r.started = data.optBoolean("started", false) || data.optBoolean("trialStarted", false)
                || "started".equals(st) || "active".equals(st) && data.optBoolean("isTrial", false);
        r.alreadyUsed = data.optBoolean("alreadyUsed", false)
                || data.optBoolean("hasUsedTrial", false) && !r.started
                || "already_used".equals(st) || "already-used".equals(st) || "used".equals(st);
        r.alreadyMember = data.optBoolean("alreadyMember", false)
                || "already_member".equals(st) || "already-member".equals(st) || "member".equals(st);
        r.trialEndsAtMs = data.optLong("trialEndsAtMs", 0);
        if (r.trialEndsAtMs == 0) r.trialEndsAtMs = parseDateMs(data.optString("trialEndsAt", ""));
        if (r.trialEndsAtMs == 0) r.trialEndsAtMs = data.optLong("endsAtMs", 0);
        return r;
    }

    /** The site's super-fan names, in site order. Accepts a bare array under
     *  "data" (of names or objects) or an object wrapping one under a common key;
     *  only non-blank names are returned. */
    public static List<String> listSuperfanCredits() throws Exception {
        JSONObject root = postActionRoot("listSuperfanCredits", new JSONObject());
        List<String> names = new ArrayList<>();
        JSONArray list = null;
        Object payload = root.opt("data");
        if (payload instanceof JSONArray) {
            list = (JSONArray) payload;
        } else if (payload instanceof JSONObject) {
            JSONObject obj = (JSONObject) payload;
            String[] keys = new String[] {"names", "credits", "superfans", "list", "items"};
            for (String k : keys) {
                Object v = obj.opt(k);
                if (v instanceof JSONArray) { list = (JSONArray) v; break; }
            }
        }
        if (list == null) return names;
        for (int i = 0; i < list.length(); i++) {
            Object item = list.opt(i);
            if (item instanceof String) {
                String s = (String) item;
                if (!s.trim().isEmpty()) names.add(s.trim());
            } else if (item instanceof JSONObject) {
                JSONObject obj = (JSONObject) item;
                String name = obj.optString("name", "");
                if (name.isEmpty()) name = obj.optString("displayName", "");
                if (!name.trim().isEmpty()) names.add(name.trim());
            }
        }
        return names;
    }

    /** Read the site's current mobile theme vote. The email is sent only when
     *  non-blank. An empty question means no vote is open. */
    public static ThemeVote getThemeVote(String email) throws Exception {
        JSONObject args = new JSONObject();
        if (email != null && !email.trim().isEmpty()) {
            args.put("email", email.trim());
        }
        return parseThemeVote(postAction("getThemeVote", args));
    }

    /** Cast the customer's theme vote and return the tally the site echoes, or
     *  null if the answer carries no vote or cannot be read. */
    public static ThemeVote castThemeVote(String email, String choice) throws Exception {
        JSONObject args = new JSONObject();
        args.put("email", email);
        args.put("choice", choice);
        JSONObject data = postAction("castThemeVote", args);
        try {
            ThemeVote parsed = parseThemeVote(data);
            // An answer with neither a question nor choices carries no vote.
            if (parsed.question.isEmpty() && parsed.choices.isEmpty()) {
                return null;
            }
            return parsed;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static ThemeVote parseThemeVote(JSONObject data) {
        ThemeVote v = new ThemeVote();
        if (data == null) return v;
        JSONObject poll = data.optJSONObject("vote");
        if (poll == null) poll = data;
        v.question = poll.optString("question", "");
        v.myChoice = poll.optString("myChoice", "");
        if (v.myChoice.isEmpty()) v.myChoice = poll.optString("choice", "");
        v.active = poll.optBoolean("active", !v.question.isEmpty());
        JSONObject counts = poll.optJSONObject("counts");
        JSONArray opts = poll.optJSONArray("options");
        if (opts == null) opts = poll.optJSONArray("choices");
        if (opts != null) {
            for (int i = 0; i < opts.length(); i++) {
                Object option = opts.opt(i);
                String id = "", label = "";
                int count = -1;
                if (option instanceof String) {
                    id = (String) option;
                    label = id;
                } else if (option instanceof JSONObject) {
                    JSONObject o = (JSONObject) option;
                    id = o.optString("id", "");
                    if (id.isEmpty()) id = o.optString("choice", "");
                    if (id.isEmpty()) id = o.optString("value", "");
                    label = o.optString("label", "");
                    if (label.isEmpty()) label = o.optString("text", "");
                    if (label.isEmpty()) label = o.optString("name", "");
                    if (label.isEmpty()) label = id;
                    if (id.isEmpty()) id = label;
                    count = o.optInt("count", o.optInt("votes", -1));
                }
                if (id.isEmpty()) continue;
                if (count < 0 && counts != null) count = counts.optInt(id, 0);
                v.choices.add(id);
                v.labels.add(label);
                v.counts.add(count < 0 ? 0 : count);
            }
        }
        return v;
    }

    // ----------------------------------------------------- pending persistence

    /** Persist which Checkout Session is in flight so a later return can still
     *  reconcile it. */
    public static void savePending(Context context, String sessionId, int tier, int termMonths,
                                   boolean promoOptIn) {
        savePending(context, sessionId, tier, termMonths, promoOptIn, "one_time");
    }

    /** Persist the in-flight Checkout Session plus which billing type was chosen. */
    public static void savePending(Context context, String sessionId, int tier, int termMonths,
                                   boolean promoOptIn, String billing) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            prefs.edit()
                 .putString(KEY_SESSION, sessionId)
                 .putInt(KEY_TIER, tier)
                 .putInt(KEY_TERM, termMonths)
                 .putBoolean(KEY_OPT_IN, promoOptIn)
                 .putString(KEY_BILLING, "recurring".equals(billing) ? "recurring" : "one_time")
                 .apply();
        } catch (Throwable ignored) {}
    }

    public static class Pending {
        public String sessionId;
        public int tier;
        public int termMonths;
        public boolean optIn;
        public String billing;
    }

    /** The pending session, or null if none is stored. */
    public static Pending loadPending(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String sessionId = prefs.getString(KEY_SESSION, null);
            if (sessionId == null || sessionId.isEmpty()) return null;
            Pending p = new Pending();
            p.sessionId = sessionId;
            p.tier = prefs.getInt(KEY_TIER, 1);
            p.termMonths = prefs.getInt(KEY_TERM, 1);
            p.optIn = prefs.getBoolean(KEY_OPT_IN, false);
            p.billing = "recurring".equals(prefs.getString(KEY_BILLING, "one_time")) ? "recurring" : "one_time";
            return p;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Forget the pending session. */
    public static void clearPending(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            prefs.edit().remove(KEY_SESSION).remove(KEY_TIER).remove(KEY_TERM).remove(KEY_OPT_IN).remove(KEY_BILLING).apply();
        } catch (Throwable ignored) {}
    }

    // ---------------------------------------------------------------- internals

    /** Parse a period-end value from the confirm payload into epoch millis,
     *  or 0 if absent/unparseable. Checks a few likely key shapes. */
    private static long parsePeriodEnd(JSONObject data) {
        String[] keys = new String[] { "periodEnd", "currentPeriodEnd", "period_end", "current_period_end", "accessUntil", "access_until" };
        for (String key : keys) {
            String raw = data.optString(key, "");
            if (raw == null || raw.isEmpty()) continue;
            long ms = parseDateMs(raw);
            if (ms > 0) return ms;
        }
        long numeric = data.optLong("periodEndMs", 0);
        if (numeric > 0) return numeric;
        numeric = data.optLong("currentPeriodEndMs", 0);
        if (numeric > 0) return numeric;
        return 0;
    }

    private static String periodEndString(JSONObject data) {
        String[] keys = new String[] { "periodEnd", "currentPeriodEnd", "period_end", "current_period_end", "accessUntil", "access_until" };
        for (String key : keys) {
            String raw = data.optString(key, "");
            if (raw != null && !raw.isEmpty()) return raw;
        }
        return "";
    }

    /** Parse an ISO-8601 date/time (in UTC) or a bare epoch number (seconds or
     *  millis) into epoch millis; returns 0 on failure. */
    static long parseDateMs(String raw) {
        if (raw == null) return 0;
        String value = raw.trim();
        if (value.isEmpty()) return 0;
        try {
            long numeric = Long.parseLong(value);
            if (numeric > 1_000_000_000_000L) return numeric;
            if (numeric > 1_000_000_000L) return numeric * 1000L;
        } catch (NumberFormatException ignored) {}
        String[] formats = new String[] {
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
        };
        for (String format : formats) {
            try {
                java.text.SimpleDateFormat parser = new java.text.SimpleDateFormat(format, Locale.US);
                parser.setTimeZone(TimeZone.getTimeZone("UTC"));
                parser.setLenient(false);
                java.util.Date d = parser.parse(value);
                if (d != null) return d.getTime();
            } catch (Exception ignored) {}
        }
        return 0;
    }

    /** POST an action to the site and return the inner `data` object, surfacing the
     *  site's own `error` message. */
    private static JSONObject postAction(String action, JSONObject args) throws Exception {
        JSONObject root = new JSONObject();
        root.put("action", action);
        root.put("args", args);
        String responseBody = postJson(ACTIONS_URL, root.toString());

        JSONObject json = new JSONObject(responseBody);
        if (json.has("error")) {
            String error = json.optString("error", "");
            throw new Exception(error.isEmpty() ? "The site could not do that." : error);
        }
        if (!json.has("data")) {
            throw new Exception("The site answered in a way this app does not understand.");
        }
        return json.getJSONObject("data");
    }

    /** Like postAction but returns the root body. Surfaces the site's own `error`
     *  the same way. */
    private static JSONObject postActionRoot(String action, JSONObject args) throws Exception {
        JSONObject root = new JSONObject();
        root.put("action", action);
        root.put("args", args);
        String responseBody = postJson(ACTIONS_URL, root.toString());

        JSONObject json = new JSONObject(responseBody);
        if (json.has("error")) {
            String error = json.optString("error", "");
            throw new Exception(error.isEmpty() ? "The site could not do that." : error);
        }
        return json;
    }

    private static String postJson(String url, String jsonBody) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            byte[] body = jsonBody.getBytes("UTF-8");
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.flush();
            out.close();

            int code = conn.getResponseCode();
            InputStream in = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            String responseBody = in == null ? "" : readAll(in);

            if (code < 200 || code >= 300) {
                String siteError = null;
                try {
                    JSONObject err = new JSONObject(responseBody);
                    if (err.has("error")) siteError = err.optString("error", null);
                } catch (Throwable ignored) {}
                throw new Exception((siteError != null && !siteError.isEmpty())
                    ? siteError
                    : "The site could not be reached (HTTP " + code + ").");
            }
            return responseBody;
        } catch (Exception e) {
            if (e instanceof UnknownHostException || e instanceof java.net.SocketTimeoutException
                    || e instanceof java.io.IOException) {
                throw new Exception("Could not reach the site — check your connection and try again.");
            }
            throw e;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toString("UTF-8");
    }
}
