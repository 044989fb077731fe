package com.brivemex.mixlike;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The scrolling chat-topics strip.
 *
 * The topics come from the site's {@code listChatPinnedTopics} action, one per room, so whatever
 * the site pins is what this shows.
 *
 * Display is constant-speed: a topic wider than the strip travels the strip's width plus its own,
 * at a fixed pixels-per-second, so a longer topic takes longer to cross. A topic that fits is held
 * centred for a moment. After every topic the strip shows the YNK segment.
 */
public class TopicTicker {

    /**
     * One live topic, as the site reports it.
     */
    public static class Topic {
        /** The room this belongs to ("dancehall", "reggae", ...). */
        public final String room;
        /** Short label shown before the text ("DANCEHALL", "REGGAE", ...). */
        public final String label;
        /** The topic text itself. */
        public final String text;

        Topic(String room, String label, String text) {
            this.room = room;
            this.label = label;
            this.text = text;
        }
    }

    private static final String[] ROOM_ORDER = {"dancehall", "reggae", "music", "astrology"};

    /**
     * The label for a room. Unknown rooms get their id upper-cased rather than being skipped.
     */
    private static String labelFor(String room) {
        if ("dancehall".equals(room)) return "DANCEHALL";
        if ("reggae".equals(room)) return "REGGAE";
        if ("music".equals(room)) return "MUSIC";
        if ("astrology".equals(room)) return "ASTROLOGY";
        return room == null ? "" : room.toUpperCase();
    }

    /** Sort position for a room. Unknown rooms sort last. */
    private static int orderOf(String room) {
        for (int i = 0; i < ROOM_ORDER.length; i++) {
            if (ROOM_ORDER[i].equals(room)) return i;
        }
        return ROOM_ORDER.length;
    }

    /** The room's name as shown in the YNK label; unknown rooms get their first letter capitalised. */
    private static String displayNameFor(String room) {
        if ("dancehall".equals(room)) return "Dancehall";
        if ("reggae".equals(room)) return "Reggae";
        if ("music".equals(room)) return "Music";
        if ("astrology".equals(room)) return "Astrology";
        if (room != null && !room.isEmpty()) {
            return room.substring(0, 1).toUpperCase() + room.substring(1);
        }
        return "";
    }

    /** Callback for {@link #fetch}. Called on the main thread. */
    public interface Callback {
        void onTopics(List<Topic> topics);
    }

    private static final String SITE_URL = "https://ticker-host.example";

    /** The site's chat page for a room. */
    public static String chatUrl(String room) {
        return SITE_URL + "/#/chat/" + room;
    }

    public static String chatHomeUrl() {
        return SITE_URL + "/#/chat";
    }

    /**
     * Fetch the pinned topics from the site and hand them to the callback on the main thread, in
     * the order the strip cycles through rooms: dancehall, reggae, music, astrology.
     *
     * Always calls back, even when the site is unreachable — with an empty list.
     */
    public static void fetch(final Callback cb) {
        new Thread(new Runnable() {
            @Override public void run() {
                final List<Topic> out = new ArrayList<Topic>();
                try {
                    JSONObject data = postAction("listChatPinnedTopics", new JSONObject());
                    JSONArray arr = data.optJSONArray("topics");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject t = arr.optJSONObject(i);
                            if (t == null) continue;
                            String room = t.optString("room", "");
                            String text = t.optString("topic", "").trim();
                            if (room.isEmpty() || text.isEmpty()) continue;
                            out.add(new Topic(room, labelFor(room), text));
                        }
                    }
                } catch (Throwable ignored) {
                    // Leave out empty: a failed fetch shows up as "no topics".
                }
                Collections.sort(out, new Comparator<Topic>() {
                    @Override public int compare(Topic a, Topic b) {
                        return orderOf(a.room) - orderOf(b.room);
                    }
                });
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() {
                        if (cb != null) cb.onTopics(out);
                    }
                });
            }
        }, "topic-ticker-fetch").start();
    }

    /** Post an action to the site and return its "data" object, or throw on an error reply. */
    private static JSONObject postAction(String action, JSONObject args) throws Exception {
        JSONObject body = new JSONObject();
        body.put("action", action);
        body.put("args", args);
        String text = postJson(SITE_URL + "/actions", body.toString());
        JSONObject env = new JSONObject(text);
        if (env.has("error")) throw new Exception(env.optString("error", "site error"));
        if (!env.has("data")) throw new Exception("unexpected site answer");
        return env.getJSONObject("data");
    }

    /** POST a JSON body and return the reply text; throws on a non-2xx status. */
    private static String postJson(String url, String body) throws Exception {
        HttpURLConnection conn = null;
        String text;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            byte[] bytes = body.getBytes("UTF-8");
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream os = conn.getOutputStream();
            os.write(bytes);
            os.flush();
            os.close();
            int code = conn.getResponseCode();
            InputStream in;
            if (code >= 200 && code < 300) {
                in = conn.getInputStream();
            } else {
                in = conn.getErrorStream();
            }
            text = in == null ? "" : readAll(in);
            if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
        } finally {
            if (conn != null) conn.disconnect();
        }
        return text;
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        while (true) {
            int n = in.read(chunk);
            if (n == -1) break;
            buf.write(chunk, 0, n);
        }
        in.close();
        return buf.toString("UTF-8");
    }

    private final Activity activity;
    private final View strip;
    private final TextView textView;
    private final View ynkGroup;
    private final YnkTickerFigure ynkFigure;
    private final TextView ynkText;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private List<Topic> topics = new ArrayList<Topic>();
    private int index = 0;

    private boolean running = false;
    private int generation = 0;
    private Runnable pendingAdvance = null;

    /*
     * Which room the YNK label currently names — remembered so the label is built once per room
     * rather than re-spanned on every lap.
     */
    private String ynkLabelRoom = null;

    /*
     * Whether ynkLabelRoom has been set yet, so that a null room still counts as written.
     */
    private boolean ynkLabelRoomSet = false;

    public TopicTicker(final Activity activity, View strip, TextView textView,
                       View ynkGroup, YnkTickerFigure ynkFigure, TextView ynkText) {
        this.activity = activity;
        this.strip = strip;
        this.textView = textView;
        this.ynkGroup = ynkGroup;
        this.ynkFigure = ynkFigure;
        this.ynkText = ynkText;
        // Write the label up front so the YNK text is never blank before its first segment.
        setYnkLabel(null);
    }

    /**
     * The YNK label: "YNK • Let’s chat — Room", or "YNK • Let’s chat" without a room, with the
     * "YNK • " prefix in bold gold. Skipped when the room has not changed since the last call.
     */
    private void setYnkLabel(String room) {
        if (ynkText == null) return;
        if (ynkLabelRoomSet && (room == null ? ynkLabelRoom == null : room.equals(ynkLabelRoom))) return;
        ynkLabelRoomSet = true;
        ynkLabelRoom = room;
        String name = (room != null && !room.isEmpty()) ? "Let\u2019s chat \u2014 " + room : "Let\u2019s chat";
        SpannableString label = new SpannableString("YNK \u2022 " + name);
        int gold = activity.getResources().getColor(R.color.gold);
        label.setSpan(new ForegroundColorSpan(gold), 0, "YNK \u2022 ".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        label.setSpan(new StyleSpan(Typeface.BOLD), 0, "YNK \u2022 ".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ynkText.setText(label);
    }

    /**
     * How many steps one full cycle of the ticker has: one per topic, and one
     * for the YNK segment that follows each topic.
     */
    private int entryCount() {
        return topics.isEmpty() ? 0 : topics.size() * 2;
    }

    /** True when the ticker is currently showing the YNK segment. */
    public boolean isYnkCurrent() {
        if (topics.isEmpty()) return false;
        return (index % entryCount()) % 2 == 1;
    }

    /**
     * The topic the current YNK segment follows. Null when the ticker is not on YNK.
     */
    public Topic ynkTopic() {
        if (!isYnkCurrent()) return null;
        int cycle = entryCount();
        int step = index % cycle;
        return topics.get(((step + cycle) - 1) % cycle / 2 % topics.size());
    }

    /**
     * The room of the YNK segment up right now, or null when the ticker is not showing one.
     */
    public String ynkRoom() {
        Topic t = ynkTopic();
        return t == null ? null : t.room;
    }

    /** Replace the topics shown. An empty list hides the strip. */
    public void setTopics(List<Topic> newTopics) {
        generation++;
        topics = newTopics == null ? new ArrayList<Topic>() : newTopics;
        index = 0;
        if (topics.isEmpty()) {
            // Hiding the strip does not stop the figure's wave, so stop it explicitly.
            if (ynkFigure != null) ynkFigure.stopWave();
            if (ynkGroup != null) ynkGroup.setVisibility(View.GONE);
            strip.setVisibility(View.GONE);
        } else {
            strip.setVisibility(View.VISIBLE);
            if (running) showCurrent();
        }
    }

    /** True when there are topics to show at all. */
    public boolean hasTopics() {
        return !topics.isEmpty();
    }

    /**
     * The room that the strip is currently showing. Null when the ticker is on the YNK segment.
     */
    public String currentRoom() {
        if (topics.isEmpty() || isYnkCurrent()) return null;
        return topics.get((index % entryCount()) / 2).room;
    }

    /** Begin cycling. Does nothing when already running. */
    public void start() {
        if (running) return;
        running = true;
        generation++;
        if (!topics.isEmpty()) showCurrent();
    }

    /** Stop cycling and cancel any in-flight animation. */
    public void stop() {
        running = false;
        generation++;
        handler.removeCallbacksAndMessages(null);
        pendingAdvance = null;
        try { textView.animate().cancel(); } catch (Throwable ignored) {}
        try { if (ynkGroup != null) ynkGroup.animate().cancel(); } catch (Throwable ignored) {}
        // Stop the figure's wave too.
        if (ynkFigure != null) ynkFigure.stopWave();
    }

    private void scheduleAdvance(final int gen, long delayMs) {
        cancelPendingAdvance();
        pendingAdvance = new Runnable() {
            @Override public void run() { advance(gen); }
        };
        handler.postDelayed(pendingAdvance, delayMs);
    }

    private void cancelPendingAdvance() {
        if (pendingAdvance != null) {
            handler.removeCallbacks(pendingAdvance);
            pendingAdvance = null;
        }
    }

    private void advance(int gen) {
        if (!running || gen != generation || topics.isEmpty()) return;
        index = (index + 1) % entryCount();
        showCurrent();
    }

    private void showCurrent() {
        if (topics.isEmpty()) return;
        final int gen = generation;
        cancelPendingAdvance();

        // After every topic the strip turns to YNK instead.
        if (isYnkCurrent()) {
            showYnk(gen);
            return;
        }

        // Leaving YNK: silence the wave so it does not carry on animating behind the topic.
        if (ynkFigure != null) ynkFigure.stopWave();
        if (ynkGroup != null) ynkGroup.setVisibility(View.GONE);
        textView.setVisibility(View.VISIBLE);

        Topic topic = topics.get((index % entryCount()) / 2);
        String prefix = topic.label + " \u2022 ";
        SpannableString label = new SpannableString(prefix + topic.text);
        // The label prefix is bold gold.
        int gold = activity.getResources().getColor(R.color.gold);
        label.setSpan(new ForegroundColorSpan(gold), 0, prefix.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        label.setSpan(new StyleSpan(Typeface.BOLD), 0, prefix.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(label);

        // Reset, then measure on the next frame — the width is not final until layout has run.
        textView.animate().cancel();
        textView.setTranslationX(0f);

        strip.post(new Runnable() {
            @Override public void run() {
                if (!running || gen != generation) return;
                float stripW = strip.getWidth();
                float textW = textView.getPaint().measureText(textView.getText().toString());
                if (stripW <= 0) {
                    // Not laid out yet — try again shortly rather than animating from nowhere.
                    handler.postDelayed(this, 250);
                    return;
                }
                if (textW > stripW) {
                    // Constant speed: the same pixels-per-second for every topic, so the duration
                    // falls out of how far the text has to travel.
                    float density = activity.getResources().getDisplayMetrics().density;
                    long duration = (long) (((stripW + textW)
                            / (PX_PER_SEC * density)) * 1000f);
                    textView.setTranslationX(stripW);
                    textView.animate()
                            .translationX(-textW)
                            .setDuration(duration)
                            .start();
                    // Advance once this topic has cleared the strip.
                    scheduleAdvance(gen, duration);
                } else {
                    // Short enough to sit still: centre it, hold it, then move on.
                    textView.setTranslationX((stripW - textW) / 2f);
                    scheduleAdvance(gen, HOLD_MS);
                }
            }
        });
    }

    /**
     * Show the YNK segment: the group slides across the strip exactly as the topics do,
     * and the figure waves beside it.
     */
    private void showYnk(final int gen) {
        if (ynkGroup == null) {
            // No YNK view to draw — skip straight to the next entry.
            advance(gen);
            return;
        }
        textView.setVisibility(View.GONE);
        // Name the room of the topic this segment follows.
        Topic t = ynkTopic();
        setYnkLabel(t == null ? null : displayNameFor(t.room));
        ynkGroup.setVisibility(View.VISIBLE);
        ynkGroup.animate().cancel();
        ynkGroup.setTranslationX(0f);
        if (ynkFigure != null) ynkFigure.startWave();

        strip.post(new Runnable() {
            @Override public void run() {
                if (!running || gen != generation) return;
                float stripW = strip.getWidth();
                if (stripW <= 0) {
                    handler.postDelayed(this, 250);
                    return;
                }
                // Measure the group (icon + label) so it crosses at the same constant speed a topic does.
                ynkGroup.measure(
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(strip.getHeight(), View.MeasureSpec.EXACTLY));
                float groupW = ynkGroup.getMeasuredWidth();
                if (groupW > stripW) {
                    float density = activity.getResources().getDisplayMetrics().density;
                    long duration = (long) (((stripW + groupW)
                            / (PX_PER_SEC * density)) * 1000f);
                    ynkGroup.setTranslationX(stripW);
                    ynkGroup.animate().translationX(-groupW).setDuration(duration).start();
                    scheduleAdvance(gen, duration);
                } else {
                    ynkGroup.setTranslationX((stripW - groupW) / 2f);
                    scheduleAdvance(gen, HOLD_MS);
                }
            }
        });
    }

    /** How long an element is left on screen when it does not need to scroll to be read. */
    private static final long HOLD_MS = 4500;

    /*
     * Density-independent pixels the text moves per second, regardless of its length. Shared by
     * topics and the YNK segment.
     */
    private static final float PX_PER_SEC = 90f;
}
