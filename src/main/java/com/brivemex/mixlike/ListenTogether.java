/*
 * Runs the client side of a shared listening session, where one phone hosts and others follow its
 * playback position through JSON actions posted to the site. Every call goes through postAction,
 * which wraps the action name and arguments, posts them with postJson and returns the reply's data
 * object or throws. startSession stores the host's code, token, kind, reference and room in
 * private preferences; the host-query methods and clearHost read and erase that same store.
 * Followers call getSession, then targetPositionMs, which uses the server clock returned with the
 * fetch to work out where the host is now.
 */
package com.brivemex.mixlike;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

/**
 * Listen-together client.
 *
 * The host never says "I am 2:31 in". They say "at server-time T, playback
 * was at 151s", and whether it is still playing. Anyone can compute the
 * host's position right now from that, no matter what time their phone
 * thinks it is \u2014 the fetch hands the server's clock back, and we keep
 * the offset.
 */
public final class ListenTogether {

  public static final String SITE = "https://listen-site.example";
  private static final String ACTIONS_URL = SITE + "/actions";

  public static final String DEFAULT_ROOM = "music";
  /**
   * Only these names count as rooms; normalizeRoom turns any other input into DEFAULT_ROOM.
   */
  public static final String[] ROOMS = {"music", "dancehall", "reggae", "astrology"};

  /**
   * Trims and lower-cases the input before matching, so "  Reggae " gives "reggae", while "jazz",
   * null or an empty string gives "music".
   */
  public static String normalizeRoom(String r) {
    String clean = r == null ? "" : r.trim().toLowerCase();
    for (String item : ROOMS) if (item.equals(clean)) return clean;
    return DEFAULT_ROOM;
  }

  public static String roomLabel(String r) {
    String clean = normalizeRoom(r);
    if ("dancehall".equals(clean)) return "Dancehall";
    if ("reggae".equals(clean)) return "Reggae";
    if ("astrology".equals(clean)) return "Astrology";
    return "Music";
  }

  /** Guesses the room from words in the title. */
  public static String roomForTitle(String title) {
    // Turns every run of characters other than a-z, 0-9 and '&' into one space, then pads both
    // ends so that each keyword only matches as a whole word. For example, "Reggaeton Nights"
    // becomes " reggaeton nights ", which does not contain " reggae " and so gives "music".
    // Dancehall is checked first, so a title with both words gives "dancehall".
    String s = title == null ? "" : title.toLowerCase().replaceAll("[^a-z0-9&]+", " ").trim().replaceAll("\\s+", " ");
    s = " " + s + " ";
    if (s.contains(" dancehall ") || s.contains(" soca ")) return "dancehall";
    if (s.contains(" reggae ")) return "reggae";
    return "music";
  }



  private ListenTogether() {}

  // =====================================================================
  // THE SESSION
  // =====================================================================

  private static final String PREFS = "spacish_listen_together";
  private static final String KEY_HOST_CODE  = "host_code";
  private static final String KEY_HOST_TOKEN = "host_token";
  private static final String KEY_HOST_KIND  = "host_kind";
  private static final String KEY_HOST_REF   = "host_ref";
  private static final String KEY_HOST_ROOM  = "host_room";
  private static final String KEY_LAST_ROOM  = "last_room";

  /**
   * room starts at DEFAULT_ROOM so the result holds a valid room even before startSession sets it.
   */
  public static class StartResult { public String code; public String hostToken; public String room = DEFAULT_ROOM; }

  /** Open a session and remember this phone as its host. */
  public static StartResult startSession(Context ctx, String email, String kind,
                       String mixId, String dropId, String title,
                       long positionMs, boolean playing, String room) throws Exception {
    JSONObject args = new JSONObject();
    if (email != null) args.put("email", email);
    args.put("kind", kind);
    if (mixId != null) args.put("mixId", mixId);
    if (dropId != null) args.put("dropId", dropId);
    if (title != null) args.put("title", title);
    args.put("positionMs", positionMs);
    args.put("playing", playing);
    // Sent only when the caller names a room, and always in normalized form.
    if (room != null) args.put("room", normalizeRoom(room));

    JSONObject out = postAction("startListenTogetherSession", args);
    StartResult r = new StartResult();
    r.code = out.optString("code", "");
    r.hostToken = out.optString("hostToken", "");
    // Throws before anything is saved, so a bad reply never overwrites a session already stored on
    // this phone.
    if (r.code.isEmpty() || r.hostToken.isEmpty())
      throw new Exception("The site answered in a way this app does not understand.");
    String foundRoom = out.optString("room", "");
    // The room comes from the first source that has one: the server's reply, then the caller's
    // room, then a guess from the title.
    if (foundRoom == null || foundRoom.trim().isEmpty()) foundRoom = (room != null ? normalizeRoom(room) : roomForTitle(title));
    foundRoom = normalizeRoom(foundRoom);
    r.room = foundRoom;

    // The drop id is stored ahead of the mix id as the host reference, and an empty string is
    // stored when neither is given. apply() writes in the background, so the values can be read
    // back at once but may reach disk later.
    prefs(ctx).edit()
      .putString(KEY_HOST_CODE, r.code)
      .putString(KEY_HOST_TOKEN, r.hostToken)
      .putString(KEY_HOST_KIND, kind)
      .putString(KEY_HOST_REF, dropId != null ? dropId : (mixId != null ? mixId : ""))
      .putString(KEY_HOST_ROOM, foundRoom)
      .putString(KEY_LAST_ROOM, foundRoom)
      .apply();
    return r;
  }

  public static class SessionInfo {
    public String code;
    public String hostName = "";
    public String kind = "";
    public String room = DEFAULT_ROOM;
    public String mixId;
    public String dropId;
    public String title = "";
    /**
     * anchorPositionMs and anchorAtMs form one pair: the playback position and the server time at
     * which it was true.
     */
    public long anchorPositionMs;
    public long anchorAtMs;
    public boolean playing;
    public long serverNowMs;
    public boolean ended;
    public boolean expired;
    public boolean found;
    /** Wall-clock moment we fetched this, to apply the clock offset. */
    public long fetchedAtMs;
  }

  public static SessionInfo getSession(String code) throws Exception {
    JSONObject args = new JSONObject();
    args.put("code", code);
    JSONObject out = postAction("getListenTogetherSession", args);
    SessionInfo s = new SessionInfo();
    // Taken after the reply arrives, so the clock offset built from it also includes the time the
    // reply spent in transit.
    s.fetchedAtMs = System.currentTimeMillis();
    s.found = out.optBoolean("found", false);
    s.code = code;
    // A missing session returns with every other field at its default, so callers must check found
    // first.
    if (!s.found) return s;
    s.hostName = out.optString("hostName", "");
    s.kind = out.optString("kind", "");
    s.room = normalizeRoom(out.optString("room", DEFAULT_ROOM));
    // The has and isNull checks keep a JSON null from becoming the text "null", which optString
    // would otherwise return.
    s.mixId = out.has("mixId") && !out.isNull("mixId") ? out.optString("mixId") : null;
    s.dropId = out.has("dropId") && !out.isNull("dropId") ? out.optString("dropId") : null;
    s.title = out.optString("title", "");
    s.anchorPositionMs = out.optLong("anchorPositionMs", 0);
    s.anchorAtMs = out.optLong("anchorAtMs", 0);
    s.playing = out.optBoolean("playing", false);
    // If the server sends no time, this falls back to fetchedAtMs, which makes the clock offset
    // zero.
    s.serverNowMs = out.optLong("serverNowMs", s.fetchedAtMs);
    s.ended = out.optBoolean("ended", false);
    s.expired = out.optBoolean("expired", false);
    return s;
  }

  /** Host-only: pushes the current position and play state. */
  public static void updateSession(String code, String hostToken, long positionMs, boolean playing) throws Exception {
    JSONObject args = new JSONObject();
    args.put("code", code);
    args.put("hostToken", hostToken);
    args.put("positionMs", positionMs);
    args.put("playing", playing);
    postAction("updateListenTogetherSession", args);
  }

  public static void endSession(String code, String hostToken) throws Exception {
    JSONObject args = new JSONObject();
    args.put("code", code);
    args.put("hostToken", hostToken);
    postAction("endListenTogetherSession", args);
  }

  private static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** The join code of the room this phone is currently hosting, or null. */
  public static String hostCode(Context ctx) {
    // Any failure reading preferences is treated as not hosting.
    try { return prefs(ctx).getString(KEY_HOST_CODE, null); } catch (Throwable e) { return null; }
  }

  public static String hostToken(Context ctx) {
    try { return prefs(ctx).getString(KEY_HOST_TOKEN, null); } catch (Throwable e) { return null; }
  }

  /** Whether this phone hosts a session for the given mix or drop id. */
  public static boolean isHosting(Context ctx, String curatedId) {
    try {
      String c = prefs(ctx).getString(KEY_HOST_CODE, null);
      if (c == null || c.isEmpty()) return false;
      String ref = prefs(ctx).getString(KEY_HOST_REF, "");
      // A null curatedId is compared as an empty string, so it matches a session that was started
      // with neither a mix id nor a drop id.
      return (ref != null ? ref : "").equals(curatedId == null ? "" : curatedId);
    } catch (Throwable e) { return false; }
  }

  /** Whether this phone hosts a radio session. */
  public static boolean isHostingRadio(Context ctx) {
    try {
      String c = prefs(ctx).getString(KEY_HOST_CODE, null);
      return c != null && !c.isEmpty() && "radio".equals(prefs(ctx).getString(KEY_HOST_KIND, ""));
    } catch (Throwable e) { return false; }
  }

  public static void clearHost(Context ctx) {
    try {
      // KEY_LAST_ROOM is deliberately kept, so lastRoom still works after hosting ends.
      prefs(ctx).edit().remove(KEY_HOST_CODE).remove(KEY_HOST_TOKEN).remove(KEY_HOST_KIND).remove(KEY_HOST_REF).remove(KEY_HOST_ROOM).apply();
    } catch (Throwable ignored) {}
  }


  /** The room attached to the session this phone is currently hosting. */
  public static String hostRoom(Context ctx) {
    // Returns an empty string rather than DEFAULT_ROOM when nothing is stored.
    try { String r = prefs(ctx).getString(KEY_HOST_ROOM, null); return r != null ? r : ""; }
    catch (Throwable e) { return ""; }
  }

  /** The room of the last session started on this phone. */
  public static String lastRoom(Context ctx) {
    try { return normalizeRoom(prefs(ctx).getString(KEY_LAST_ROOM, DEFAULT_ROOM)); }
    catch (Throwable e) { return DEFAULT_ROOM; }
  }

  /** Fire-and-forget end of the hosted session. */
  public static void endHostSessionAsync(final Context ctx) {
    final String code = hostCode(ctx);
    final String token = hostToken(ctx);
    // The local host state is cleared before the network call, so this phone stops acting as host
    // even if the end request fails or never runs.
    clearHost(ctx);
    if (code == null || token == null) return;
    new Thread(new Runnable() { @Override public void run() {
      // Failures are ignored; the server is simply not told about the end.
      try { endSession(code, token); } catch (Throwable ignored) {}
    }}).start();
  }

  // =====================================================================
  // TARGET POSITION \u2014 the heart of it.
  // =====================================================================

  /** Where the host is RIGHT NOW, on a clock every device agrees on. */
  public static long targetPositionMs(SessionInfo s) {
    if (s == null) return 0;
    // When paused, the host stays at the anchor, and negative values are clamped to zero.
    if (!s.playing) return Math.max(0, s.anchorPositionMs);
    // Shift our wall clock onto the server's via the offset measured on fetch.
    long offset = s.serverNowMs - s.fetchedAtMs;
    long hostWallNow = System.currentTimeMillis() + offset;
    // Worked example: the server time is 1,000,500 at a fetch made at 1,000,000, giving an offset
    // of 500. At a local time of 1,003,000 the server time is 1,003,500. With the anchor at
    // 1,001,500 and a position of 151,000, the host is at 151,000 + 2,000 = 153,000.
    return Math.max(0, s.anchorPositionMs + (hostWallNow - s.anchorAtMs));
  }

  // =====================================================================
  // SHARING
  // =====================================================================

  public static String inviteText(String title, String mixId, String room) {
    // A null or blank title is shown as "a mix", and other titles are trimmed.
    String t = (title == null || title.trim().isEmpty()) ? "a mix" : title.trim();
    // Gives both an app deep link and a web link, each built from mixId; the web part matches
    // webLink.
    return "\uD83C\uDFA7 Listen with me in the " + roomLabel(room) + " room on Spacish \u2014 " + t
        + "\nOpen in the app: spacish://listen/" + mixId
        + "\nOr on the web: " + SITE + "/#/listen/" + mixId;
  }

  public static String webLink(String mixId) { return SITE + "/#/listen/" + mixId; }

  /**
   * Find the mix by title in your saved list. Returns null if it is not there.
   */
  public static Mixtape findByTitleNormalized(Context ctx, String title) {
    if (title == null) return null;
    try {
      String target = normalizeTitle(title);
      // A title made only of punctuation normalizes to an empty string and matches nothing.
      if (target.isEmpty()) return null;
      List<Mixtape> mixes = MixtapeStore.load(ctx);
      if (mixes == null) return null;
      for (Mixtape m : mixes) {
        if (m == null) continue;
        // The first saved mix whose normalized title matches is returned, and any exception while
        // loading gives null.
        if (target.equals(normalizeTitle(m.title))) return m;
      }
    } catch (Throwable ignored) {}
    return null;
  }

  public static String normalizeTitle(String s) {
    if (s == null) return "";
    // Unlike roomForTitle, this also drops '&'. For example, "Summer  Vibes!!" becomes "summer
    // vibes".
    return s.toLowerCase().replaceAll("[^a-z0-9]+", " ").trim().replaceAll("\\s+", " ");
  }

  // =====================================================================
  // HTTP
  // =====================================================================

  private static JSONObject postAction(String action, JSONObject args) throws Exception {
    JSONObject body = new JSONObject();
    body.put("action", action);
    body.put("args", args);
    String text = postJson(ACTIONS_URL, body.toString());
    // A reply that is not JSON makes this constructor throw, and that exception reaches the
    // caller.
    JSONObject out = new JSONObject(text);
    if (out.has("error")) {
      String msg = out.optString("error", "");
      // An empty error text is replaced with a general message.
      throw new Exception(msg.isEmpty() ? "The site could not do that." : msg);
    }
    if (!out.has("data")) throw new Exception("The site answered in a way this app does not understand.");
    return out.getJSONObject("data");
  }

  private static String postJson(String url, String body) throws Exception {
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "application/json");
      // The connect timeout is 15 seconds and the read timeout is 20 seconds; on expiry the
      // exception reaches the caller.
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(20000);
      conn.setDoOutput(true);
      byte[] b = body.getBytes("UTF-8");
      // The body length is known ahead of time, so the request is streamed with a fixed length
      // instead of being buffered.
      conn.setFixedLengthStreamingMode(b.length);
      OutputStream os = conn.getOutputStream();
      os.write(b); os.flush(); os.close();
      int code = conn.getResponseCode();
      // The error body is read for non-2xx replies too, so postAction can surface the server's own
      // error message.
      InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
      if (is == null) throw new Exception("The site did not answer.");
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      int n;
      while ((n = is.read(chunk)) != -1) buf.write(chunk, 0, n);
      is.close();
      return new String(buf.toByteArray(), "UTF-8");
    } finally {
      // Runs on both success and failure, so the connection is always released.
      if (conn != null) conn.disconnect();
    }
  }

}
