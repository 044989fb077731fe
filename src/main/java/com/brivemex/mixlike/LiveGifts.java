/*
 * Holds the fixed list of twelve gifts and sends one to the live room. byId finds a gift in ALL.
 * sendGift first saves the gift as this member's sign in private preferences, then posts two
 * records, a gift and a chat line, through Rtdb. It combines their two callbacks into one result
 * for the caller. displayName supplies the sender name used in both records.
 */
package com.brivemex.mixlike;

import android.content.Context;

import org.json.JSONObject;

/**
 * The gift catalogue: one gift per zodiac sign, each with an id, symbol,
 * name, motif and three colours.
 */
public class LiveGifts {

  public static class Gift {
    public final String id, symbol, name, motif;
    public final int colorA, colorB, colorC;
    Gift(String id, String symbol, String name, String motif,
         String a, String b, String c) {
      this.id = id; this.symbol = symbol; this.name = name; this.motif = motif;
      this.colorA = parse(a); this.colorB = parse(b); this.colorC = parse(c);
    }
    /**
     * Skips the first character (the '#'), parses the rest as hex and forces full opacity. For
     * example, "#ff3d2e" gives 0xFFFF3D2E. Any failure, such as null or bad hex, returns the fixed
     * fallback colour instead of throwing.
     */
    private static int parse(String hex) {
      try { return 0xFF000000 | (int) Long.parseLong(hex.substring(1), 16); }
      catch (Throwable t) { return 0xFFD4AF37; }
    }
  }

  public static final int PRICE_CENTS = 100;   // $1.00
  public static final int CREATOR_SHARE_PCT = 80;
  /**
   * The two shares add up to 100.
   */
  public static final int HOST_SHARE_PCT    = 20;

  /**
   * Ids must be unique, because byId returns the first match in array order.
   */
  public static final Gift[] ALL = {
    new Gift("aries",       "\u2648", "Aries",       "Ember Ram",        "#ff3d2e","#ff8a3d","#ffd166"),
    new Gift("taurus",      "\u2649", "Taurus",      "Steady Bull",      "#2e7d32","#66bb6a","#c8e6c9"),
    new Gift("gemini",      "\u264a", "Gemini",      "Twin Spark",       "#f9a825","#fdd835","#fff9c4"),
    new Gift("cancer",      "\u264b", "Cancer",      "Moon Tide",        "#5c6bc0","#7986cb","#c5cae9"),
    new Gift("leo",         "\u264c", "Leo",         "Solar Mane",       "#ff9f1c","#ffcf3f","#fff3b0"),
    new Gift("virgo",       "\u264d", "Virgo",       "Harvest Light",    "#8d6e63","#a1887f","#d7ccc8"),
    new Gift("libra",       "\u264e", "Libra",       "Balance",          "#ec407a","#f48fb1","#fce4ec"),
    new Gift("scorpio",     "\u264f", "Scorpio",     "Venom Star",       "#5b1039","#e5383b","#ff8fa3"),
    new Gift("sagittarius", "\u2650", "Sagittarius", "Sky Archer",       "#7b2ff7","#ff7a18","#ffd166"),
    new Gift("capricorn",   "\u2651", "Capricorn",   "Mountain Climb",   "#546e7a","#78909c","#cfd8dc"),
    new Gift("aquarius",    "\u2652", "Aquarius",    "Water Bearer",     "#26c6da","#4dd0e1","#e0f7fa"),
    new Gift("pisces",      "\u2653", "Pisces",      "Legendary Tide",   "#061c4f","#0fb5a8","#ffd700"),
  };

  public static Gift byId(String id) {
    if (id == null) return null;
    for (Gift g : ALL) if (g.id.equals(id)) return g;
    return null;
  }

  // --- "My Sign" \u2014 the last gift this member sent ----------

  private static final String PREFS = "spacish_live";
  private static final String KEY_MY_SIGN = "my_sign";

  public static String mySign(Context ctx) {
    try { return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_MY_SIGN, null); }
    catch (Throwable t) { return null; }
  }

  public static void setMySign(Context ctx, String giftId) {
    try { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_MY_SIGN, giftId).apply(); }
    catch (Throwable ignored) {}
  }

  // --- Sending ----------------------------------------------------------

  /**
   * Fire a gift at the live room. In this test mode it writes the gift and a
   * chat line to the room; the callback gets true only if both writes worked.
   */
  public static void sendGift(Context ctx, String giftId, final Rtdb.DoneCallback cb) {
    final Gift g = byId(giftId);
    // A missing context or unknown id reports false right away and sends nothing.
    if (ctx == null || g == null) { if (cb != null) cb.onDone(false); return; }
    try {
      // The sign is saved before posting, so it is kept even if both posts fail.
      setMySign(ctx, giftId);
      String name = displayName(ctx);
      long at = System.currentTimeMillis();

      JSONObject gift = new JSONObject();
      gift.put("from", name); gift.put("sign", g.id); gift.put("at", at);
      gift.put("creatorShareCents", CREATOR_SHARE_PCT);
      gift.put("hostShareCents", HOST_SHARE_PCT);
      gift.put("testMode", true);

      // Each array has one slot per post. The first callback to arrive fills slot 0 and the second
      // fills slot 1, whichever post it came from.
      final boolean[] done = new boolean[2]; final boolean[] ok = new boolean[2];
      final Rtdb.DoneCallback both = new Rtdb.DoneCallback() {
        @Override public void onDone(boolean s) {
          // The lock keeps the two slots consistent if the callbacks arrive at the same time. Only
          // the second arrival calls cb, with true only when both posts returned a non-null id.
          synchronized (done) {
            if (!done[0]) { done[0] = true; ok[0] = s; return; }
            if (!done[1]) { done[1] = true; ok[1] = s; if (cb != null) cb.onDone(ok[0] && ok[1]); }
          }
        }
      };
      Rtdb.post("/live/gifts", gift.toString(), new Rtdb.StringCallback() {
        // A null id counts as a failed write.
        @Override public void onResult(String id) { both.onDone(id != null); }
      });

      JSONObject chat = new JSONObject();
      chat.put("kind", "gift"); chat.put("name", name); chat.put("sign", g.id); chat.put("at", at);
      Rtdb.post("/live/chat", chat.toString(), new Rtdb.StringCallback() {
        @Override public void onResult(String id) { both.onDone(id != null); }
      });
    } catch (Throwable t) { if (cb != null) cb.onDone(false); }
  }

  public static String displayName(Context ctx) {
    try {
      String n = UserProfile.getName(ctx);
      // A non-blank profile name is used, trimmed. Otherwise the text before the first '@' of the
      // email is used, and otherwise "Fan".
      if (n != null && !n.trim().isEmpty()) return n.trim();
      String em = UserProfile.getEmail(ctx);
      if (em != null && em.contains("@")) return em.substring(0, em.indexOf('@'));
      return "Fan";
    } catch (Throwable t) { return "Fan"; }
  }
}
