package com.brivemex.mixlike;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Membership state: tiers, term pricing, checkout tokens and the locally
 * cached entitlement (SharedPreferences).
 *
 * There are three tiers:
 *   TIER_SUPERFAN = 3
 *   TIER_PREMIUM  = 2
 *   TIER_BASIC    = 1
 */
public class Unlimited {

  // Active membership: tier level, term (months), expiry timestamp, and opt-in flag.
  private static final String PREFS = "spacish_unlimited";
  private static final String KEY_ACTIVE = "active";
  private static final String KEY_TIER = "tier";                       // TIER_* constant
  private static final String KEY_TERM = "term_months";                // purchased length
  private static final String KEY_ENDS_AT = "ends_at";                 // epoch millis
  private static final String KEY_STARTED_AT = "started_at";           // epoch millis
  private static final String KEY_PROMO_OPT_IN = "promo_opt_in";       // user joined the promotions list
  private static final String KEY_PROMO_CODE = "promo_code";           // member's promo code
  private static final String KEY_HAS_USED_TRIAL = "has_used_trial";
  private static final String KEY_IS_TRIAL = "is_trial";
  private static final String KEY_TRIAL_ENDS_AT = "trial_ends_at";

  // Billing mode of the current membership: "recurring" or "one_time".
  private static final String KEY_BILLING = "billing";

  private static final long MONTH_MS = 2592000000L; // 30 days

  private static final String PROMO_CODES_URL = "https://promo-db.example/promo-codes";

  public static final int TIER_NONE = 0;
  public static final int TIER_BASIC = 1;
  public static final int TIER_PREMIUM = 2;
  public static final int TIER_SUPERFAN = 3;

  /** Human-readable tier name: "Basic" / "Premium" / "Superfan" / "None". */
  public static String tierName(int tier) {
    if (tier == TIER_SUPERFAN) return "Superfan";
    if (tier == TIER_PREMIUM) return "Premium";
    if (tier == TIER_BASIC) return "Basic";
    return "None";
  }

  /**
   * Compact tier string: "superfan" / "premium" / "basic". Empty = no tier.
   * Distinct from tierName (which is cosmetic).
   */
  public static String tierString(int tier) {
    if (tier == TIER_SUPERFAN) return "superfan";
    if (tier == TIER_PREMIUM) return "premium";
    if (tier == TIER_BASIC) return "basic";
    return "";
  }

  /** Parses a tier string ("basic" / "premium" / "superfan") back to the
   *  integer constant. Returns BASIC when the value is missing/unknown. */
  public static int tierFromString(String value) {
    if (value == null) return TIER_BASIC;
    if ("superfan".equalsIgnoreCase(value)) return TIER_SUPERFAN;
    if ("premium".equalsIgnoreCase(value)) return TIER_PREMIUM;
    return TIER_BASIC;
  }

  // Term options (months) and their discounts.
  // Basic    $4.99/mo  (base)
  // Premium  $12.99/mo (base)
  // Superfan $24.99/mo (base)
  // Discounts on prepay durations:
  //   3mo = 5% off, 6mo = 10% off, 9mo = 15% off, 12mo = 20% off
  public static final int[] TERMS = {1, 3, 6, 9, 12}; // months
  public static final int[] DISCOUNT_PCT = {0, 5, 10, 15, 20}; // % off total
  public static final int BASIC_BASE_CENTS = 499;
  public static final int PREMIUM_BASE_CENTS = 1299;
  public static final int SUPERFAN_BASE_CENTS = 2499;
  // Same as BASIC_BASE_CENTS. New code should use baseCents(tier).
  public static final int BASE_CENTS = BASIC_BASE_CENTS;

  // Totals in cents per tier and term { 1mo, 3mo, 6mo, 9mo, 12mo }.
  private static final int[][] TOTAL_CENTS = {
      { 499, 1422, 2695, 3817, 4790 }, // Basic
      { 1299, 3702, 7015, 9940, 12470 }, // Premium
      { 2499, 7122, 13495, 19117, 23990 } // Superfan
  };

  // In-memory registries of pending checkouts. Tokens remember the tier
  // and duration the user selected when they tapped a button.
  private static final Map<String, int[]> pendingTokens = new HashMap<String, int[]>();
  private static final Map<String, Integer> pendingRecurringTokens = new HashMap<String, Integer>();

  /** Returns the base price in cents for the given tier. */
  public static int baseCents(int tier) {
    if (tier == TIER_SUPERFAN) return SUPERFAN_BASE_CENTS;
    if (tier == TIER_PREMIUM) return PREMIUM_BASE_CENTS;
    return BASIC_BASE_CENTS;
  }

  /**
   * Price (in cents) for the given tier and term, taken from TOTAL_CENTS.
   * Terms outside TERMS fall back to
   * baseCents(tier) × months × (100 − percentOff) / 100, rounded.
   */
  public static int priceCents(int tier, int months) {
    int tierIdx = (tier == TIER_SUPERFAN) ? 2 : (tier == TIER_PREMIUM) ? 1 : 0;

    // Table lookup by months
    for (int i = 0; i < TERMS.length; i++) {
      if (TERMS[i] == months) {
        return TOTAL_CENTS[tierIdx][i];
      }
    }

    // Fallback: compute with discount
    int pct = 0;
    for (int i = 0; i < TERMS.length; i++) {
      if (TERMS[i] == months)
        pct = DISCOUNT_PCT[i];
    }
    return ((baseCents(tier) * months * (100 - pct)) + 50) / 100;
  }

  /** Price for a term on the Basic tier. */
  public static int priceCents(int months) {
    return priceCents(TIER_BASIC, months);
  }

  /**
   * Human label for one term option: "1 month — $T/month" or
   * "N months — $T (P% off)". Money reads in $D.CC form.
   */
  public static String priceLabel(int tier, int months) {
    int total = priceCents(tier, months);
    String money = "$" + (total / 100) + "." + String.format("%02d", total % 100);

    if (months == 1) {
      return "1 month — " + money + "/month";
    }

    int pct = 0;
    for (int i = 0; i < TERMS.length; i++) {
      if (TERMS[i] == months)
        pct = DISCOUNT_PCT[i];
    }
    return months + " months — " + money + " (" + pct + "% off)";
  }

  /** Label for a term on the Basic tier. */
  public static String priceLabel(int months) {
    return priceLabel(TIER_BASIC, months);
  }

  /** Label for a specific tier and term: "Pay $X.YZ". */
  public static String payLabel(int tier, int months) {
    int total = priceCents(tier, months);
    return "Pay $" + (total / 100) + "." + String.format("%02d", total % 100);
  }

  /** Pay label for a term on the Basic tier. */
  public static String payLabel(int months) {
    return payLabel(TIER_BASIC, months);
  }

  /** Button label for the recurring monthly subscription on a tier's
   *  base price. */
  public static String monthlyPayLabel(int tier) {
    int total = baseCents(tier);
    return "Pay $" + (total / 100) + "." + String.format("%02d", total % 100) + "/month";
  }

  /** Registers a pending checkout for the given tier and term and
   *  returns its token string. */
  public static synchronized String beginCheckout(int tier, int months) {
    String token = UUID.randomUUID().toString();
    int tierVal = (tier == TIER_PREMIUM || tier == TIER_SUPERFAN) ? tier : TIER_BASIC;
    pendingTokens.put(token, new int[] { tierVal, months });
    return token;
  }

  /** Registers a pending checkout for the Basic tier. */
  public static synchronized String beginCheckout(int months) {
    return beginCheckout(TIER_BASIC, months);
  }

  /**
   * Grants membership when a purchase token resolves, with optional promo code opt-in.
   *
   * Consumes a token, extends the expiry from the higher of "now" or the current
   * ends_at (stacking), records the purchased term, and preserves the original
   * subscription date. Manages the promo code: creates or reuses it if opted-in,
   * removes it if opted-out.
   *
   * @param context       Android context for SharedPreferences access.
   * @param token         Token from beginCheckout; determines tier and duration.
   * @param promoOptIn    Whether the member joins promotions.
   * @return              True if membership was granted; false if token was invalid.
   */
  public static synchronized boolean grant(Context context, String token, boolean promoOptIn) {
    int[] tt = pendingTokens.remove(token);
    if (tt == null || tt.length < 2 || tt[1] <= 0)
      return false;
    int tier = tt[0];
    int months = tt[1];
    try {
      SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      long now = System.currentTimeMillis();
      long base = sp.getLong(KEY_ENDS_AT, 0);
      if (!(sp.getBoolean(KEY_ACTIVE, false) && base > now))
        base = now;
      long newEnds = base + months * MONTH_MS;

      // Manage promo code lifecycle: create or reuse existing.
      String existingPromo = sp.getString(KEY_PROMO_CODE, null);
      String promoCode = null;
      if (promoOptIn) {
        promoCode = (existingPromo != null) ? existingPromo : newPromoCode();
      }

      SharedPreferences.Editor ed = sp.edit()
          .putBoolean(KEY_ACTIVE, true)
          .putInt(KEY_TIER, tier)
          .putString("tier_string", tierString(tier))
          .putLong(KEY_ENDS_AT, newEnds)
          .putInt(KEY_TERM, months)
          .putLong(KEY_STARTED_AT, sp.getLong(KEY_STARTED_AT, now))
          .putBoolean(KEY_PROMO_OPT_IN, promoOptIn);
      if (promoCode != null)
        ed.putString(KEY_PROMO_CODE, promoCode);
      else
        ed.remove(KEY_PROMO_CODE);
      recordOwnerEmail(context, ed);
      ed.apply();

      if (promoOptIn && promoCode != null && existingPromo == null) {
        // New code created; register it.
        syncPromoCode(promoCode);
      }
      if (existingPromo != null && (!promoOptIn || promoCode == null || !existingPromo.equals(promoCode))) {
        // Opting out or code changing; remove old code.
        removePromoCode(existingPromo);
      }

      // Admin counter ping so the admin page reflects the new/extended sale.
      try {
        AdminStats.recordSubscriber(context, tier, months, sp.getLong(KEY_STARTED_AT, now));
      } catch (Throwable ign) {
      }
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  // Token registry for recurring (monthly subscription) checkouts. Stores
  // only the tier — no months.
  public static synchronized String beginCheckoutRecurring(int tier) {
    String token = UUID.randomUUID().toString();
    int tierVal = (tier == TIER_PREMIUM || tier == TIER_SUPERFAN) ? tier : TIER_BASIC;
    pendingRecurringTokens.put(token, tierVal);
    return token;
  }


  /**
   * Activates a recurring monthly subscription.
   *
   * Validates the recurring checkout token, activates the subscription,
   * registers it for the admin stats, and manages the promo code.
   *
   * @param context       Android context.
   * @param token         Recurring checkout token (from `beginCheckoutRecurring`).
   * @param endsAtMs      Membership expiry; one month from now when not in the future.
   * @param promoOptIn    Whether the member joins promotions.
   * @return              True if grant succeeded; false if token invalid.
   */
  public static synchronized boolean grantRecurring(Context context, String token, long endsAtMs,
      boolean promoOptIn) {
    Integer tier = pendingRecurringTokens.remove(token);
    if (tier == null)
      return false;
    try {
      SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      long now = System.currentTimeMillis();
      long newEnds = endsAtMs > now ? endsAtMs : now + MONTH_MS;

      // Manage promo code lifecycle: create or reuse existing.
      String existingPromo = sp.getString(KEY_PROMO_CODE, null);
      String promoCode = null;
      if (promoOptIn) {
        promoCode = (existingPromo != null) ? existingPromo : newPromoCode();
      }

      SharedPreferences.Editor ed = sp.edit()
          .putBoolean(KEY_ACTIVE, true)
          .putInt(KEY_TIER, tier)
          .putString("tier_string", tierString(tier))
          .putLong(KEY_ENDS_AT, newEnds)
          .putInt(KEY_TERM, 1) // recurring subscription is 1 month
          .putLong(KEY_STARTED_AT, sp.getLong(KEY_STARTED_AT, now))
          .putString(KEY_BILLING, BILLING_RECURRING)
          .putBoolean(KEY_CANCELLED_AT_PERIOD_END, false)
          .putBoolean(KEY_PROMO_OPT_IN, promoOptIn);
      if (promoCode != null)
        ed.putString(KEY_PROMO_CODE, promoCode);
      else
        ed.remove(KEY_PROMO_CODE);
      recordOwnerEmail(context, ed);
      ed.apply();

      if (promoOptIn && promoCode != null && existingPromo == null) {
        // New code created; register it.
        syncPromoCode(promoCode);
      }
      if (existingPromo != null && (!promoOptIn || promoCode == null || !existingPromo.equals(promoCode))) {
        // Opting out or code changing; remove old code.
        removePromoCode(existingPromo);
      }

      // Admin counter ping so the admin page reflects the new/renewed sale.
      try {
        AdminStats.recordSubscriber(context, tier, 1, sp.getLong(KEY_STARTED_AT, now));
      } catch (Throwable ign) {
      }
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  public static synchronized boolean grantFromServer(Context context, int tier,
      long endsAtMs, int termMonths, boolean recurring, boolean cancelledAtPeriodEnd,
      long startedAtMs) {
    return grantFromServer(context, tier, endsAtMs, termMonths, recurring, cancelledAtPeriodEnd,
        startedAtMs, false, 0, false);
  }

  /** Server-ledger grant, including trial state. */
  public static synchronized boolean grantFromServer(Context context, int tier,
      long endsAtMs, int termMonths, boolean recurring, boolean cancelledAtPeriodEnd,
      long startedAtMs, boolean isTrial, long trialEndsAtMs, boolean hasUsedTrial) {
    if (endsAtMs <= System.currentTimeMillis()) return false;
    int normalizedTier = (tier == TIER_PREMIUM || tier == TIER_SUPERFAN) ? tier : TIER_BASIC;
    try {
      SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      long now = System.currentTimeMillis();
      recordTrialState(context, hasUsedTrial, isTrial, trialEndsAtMs);

      // An active membership lasting at least as long is kept; only its tier may be raised.
      if (sp.getBoolean(KEY_ACTIVE, false) && sp.getLong(KEY_ENDS_AT, 0) >= endsAtMs) {
        if (normalizedTier > sp.getInt(KEY_TIER, TIER_BASIC)) {
          sp.edit().putInt(KEY_TIER, normalizedTier).putString("tier_string", tierString(normalizedTier)).apply();
        }
        return true;
      }
      SharedPreferences.Editor ed = sp.edit()
          .putBoolean(KEY_ACTIVE, true)
          .putInt(KEY_TIER, normalizedTier)
          .putString("tier_string", tierString(normalizedTier))
          .putLong(KEY_ENDS_AT, endsAtMs)
          .putInt(KEY_TERM, termMonths > 0 ? termMonths : 1)
          .putLong(KEY_STARTED_AT, startedAtMs > 0 ? startedAtMs : sp.getLong(KEY_STARTED_AT, now))
          .putString(KEY_BILLING, recurring ? BILLING_RECURRING : BILLING_ONE_TIME)
          .putBoolean(KEY_CANCELLED_AT_PERIOD_END, cancelledAtPeriodEnd);
      recordOwnerEmail(context, ed);
      ed.apply();
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  /** Optional completion callback for a server restore run off the UI thread. */
  public interface RestoreListener {
    void onRestored(boolean restored);
  }

  /**
   * Restores access from the server's membership status for the given email
   * and caches the latest state locally. Runs on a background thread; the
   * callback arrives on main.
   */
  public static void restoreFromServer(Context context, String email,
      final RestoreListener listener) {
    final Context appCtx = context.getApplicationContext();
    final String address = email == null ? "" : email.trim();
    new Thread(new Runnable() {
      public void run() {
        final boolean ok = restoreFromServerNow(appCtx, address);
        if (listener != null) {
          try {
            Handler main = new Handler(Looper.getMainLooper());
            main.post(new Runnable() {
              public void run() {
                try { listener.onRestored(ok); } catch (Throwable ignored) {}
              }
            });
          } catch (Throwable ignored) {}
        }
      }
    }).start();
  }

  /** Fire-and-forget restore entry point. */
  public static void restoreFromServer(Context context, String email) {
    restoreFromServer(context, email, null);
  }

  /**
   * Synchronous server restore. Never call this on the main thread.
   * Returns false for an empty email; admins always succeed.
   */
  private static boolean restoreFromServerNow(Context context, String email) {
    try {
      if (email.isEmpty()) return false;
      if (isAdmin(context)) return true;

      AppCheckout.MembershipStatus status = AppCheckout.getMembershipStatus(email);
      if (status == null) return false;
      recordTrialState(context, status.hasUsedTrial, status.isTrial, status.trialEndsAtMs);
      if (!status.active || status.endsAtMs <= 0) return false;
      return grantFromServer(context, tierFromString(status.tier), status.endsAtMs,
          status.termMonths, status.recurring,
          "cancelling".equalsIgnoreCase(status.status),
          status.startsAtMs, status.isTrial, status.trialEndsAtMs, status.hasUsedTrial);
    } catch (Throwable t) {
      return false;
    }
  }


  /** Billing mode: [recurring or one-time]. */
  public static final String BILLING_RECURRING = "recurring";
  public static final String BILLING_ONE_TIME = "one_time";

  public static String billing(Context context) {
    try {
      return BILLING_RECURRING.equals(
          context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
              .getString(KEY_BILLING, BILLING_ONE_TIME))
          ? BILLING_RECURRING : BILLING_ONE_TIME;
    } catch (Throwable t) {
      return BILLING_ONE_TIME;
    }
  }

  public static boolean isRecurring(Context context) {
    return BILLING_RECURRING.equals(billing(context));
  }

  /** Set when a recurring subscription is cancelled but runs until ends_at. */
  private static final String KEY_CANCELLED_AT_PERIOD_END = "cancelled_at_period_end";

  public static boolean isCancelledAtPeriodEnd(Context context) {
    try {
      return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .getBoolean(KEY_CANCELLED_AT_PERIOD_END, false);
    } catch (Throwable t) { return false; }
  }

  /** Marks an active subscription as cancelled-at-period-end — access continues
   *  until ends_at passes. A positive periodEndMs replaces ends_at. No-op when
   *  no active membership exists. */
  public static void markCancelledAtPeriodEnd(Context context, long periodEndMs) {
    try {
      SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      if (!sp.getBoolean(KEY_ACTIVE, false)) return;
      long safePeriodEnd = periodEndMs > 0 ? periodEndMs : sp.getLong(KEY_ENDS_AT, 0);
      sp.edit()
          .putBoolean(KEY_CANCELLED_AT_PERIOD_END, true)
          .putLong(KEY_ENDS_AT, safePeriodEnd)
          .apply();
    } catch (Throwable ignored) {}
  }

  /** True while a member is currently active and within their term. */
  public static boolean isActive(Context context) {
    try {
      SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      return sp.getBoolean(KEY_ACTIVE, false)
          && sp.getLong(KEY_ENDS_AT, 0) > System.currentTimeMillis();
    } catch (Throwable t) {
      return false;
    }
  }

  /** Returns the active member's tier, or TIER_NONE when inactive/expired. */
  public static int tier(Context context) {
    try {
      SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      if (sp.getBoolean(KEY_ACTIVE, false)
          && sp.getLong(KEY_ENDS_AT, 0) > System.currentTimeMillis()) {
        if (!sp.contains(KEY_TIER))
          return TIER_PREMIUM; // active membership without a stored tier counts as Premium
        int t = sp.getInt(KEY_TIER, TIER_BASIC);
        if (t == TIER_SUPERFAN)
          return TIER_SUPERFAN;
        if (t == TIER_PREMIUM)
          return TIER_PREMIUM;
        return TIER_BASIC;
      }
      return TIER_NONE;
    } catch (Throwable t) {
      return TIER_NONE;
    }
  }

  /** True when the active membership is Premium-tier or better. */
  public static boolean isPremium(Context context) {
    int t = tier(context);
    return t == TIER_PREMIUM || t == TIER_SUPERFAN;
  }

  /** True when the active membership is Superfan. */
  public static boolean isSuperfan(Context context) {
    return tier(context) == TIER_SUPERFAN;
  }

  /**
   * Stored tier string, or the string for the current tier when none is stored.
   */
  public static String rawTierString(Context context) {
    try {
      String s = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .getString("tier_string", null);
      if (s != null && !s.isEmpty()) return s;
    } catch (Throwable ignored) {}
    return tierString(tier(context));
  }

  /**
   * Records trial facts. Entitlement and one-time-use are separated so an
   * ended trial still counts as used.
   */
  public static void recordTrialState(Context context, boolean used, boolean trial,
      long trialEndsAtMs) {
    try {
      SharedPreferences.Editor ed = context
          .getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
      if (used || trial) ed.putBoolean(KEY_HAS_USED_TRIAL, true);
      ed.putBoolean(KEY_IS_TRIAL, trial);
      if (trialEndsAtMs > 0) ed.putLong(KEY_TRIAL_ENDS_AT, trialEndsAtMs);
      ed.apply();
    } catch (Throwable ignored) {}
  }

  /** True while the current active membership is a trial. */
  public static boolean isTrial(Context context) {
    try {
      return isActive(context) && context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .getBoolean(KEY_IS_TRIAL, false);
    } catch (Throwable ignored) { return false; }
  }

  /** Trial end, falling back to ends_at when none is stored. */
  public static long trialEndsAt(Context context) {
    try {
      SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      long trialEnds = sp.getLong(KEY_TRIAL_ENDS_AT, 0);
      return trialEnds > 0 ? trialEnds : endsAt(context);
    } catch (Throwable ignored) { return 0; }
  }

  /** Whether a trial has ever been used. */
  public static boolean hasUsedTrial(Context context) {
    try {
      return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .getBoolean(KEY_HAS_USED_TRIAL, false);
    } catch (Throwable ignored) { return false; }
  }

  /** True when the active membership is Basic-tier. */
  public static boolean isBasic(Context context) {
    return tier(context) == TIER_BASIC;
  }

  /** Human-readable tier name for display: "Basic" / "Premium" / "Superfan" / "None". */
  public static String tierName(Context context) {
    return tierName(tier(context));
  }

  /** Admin access as decided by SysTGuard. */
  public static boolean isAdmin(Context context) {
    try {
      return SysTGuard.adminAllowed(context);
    } catch (Throwable ignored) { return false; }
  }

  /** True when the user has a valid membership OR is an admin. */
  public static boolean hasAccess(Context context) {
    return isActive(context) || isAdmin(context);
  }

  /** True when the user has Premium tier OR is an admin. */
  public static boolean hasPremium(Context context) {
    return isPremium(context) || isAdmin(context);
  }

  /** True when user should NOT see ads: Premium tier members OR admins.
   *  Basic users still see ads. */
  public static boolean isAdFree(Context context) {
    if (isPremium(context)) return true;
    try {
      return UserProfile.isAdmin(context);
    } catch (Throwable t) { return false; }
  }

  /** Expiry timestamp (epoch millis), or 0 if no membership. */
  public static long endsAt(Context context) {
    try {
      return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .getLong(KEY_ENDS_AT, 0);
    } catch (Throwable t) {
      return 0;
    }
  }

  /** Whether this member agreed to take part in member promotions. */
  public static boolean promoOptIn(Context context) {
    try {
      return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .getBoolean(KEY_PROMO_OPT_IN, false);
    } catch (Throwable t) {
      return false;
    }
  }

  /** The promo code given to an opted-in member, or null. */
  public static String promoCode(Context context) {
    try {
      return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .getString(KEY_PROMO_CODE, null);
    } catch (Throwable t) {
      return null;
    }
  }

  /** Clears local membership immediately and removes the promo code. */
  public static void cancel(Context context) {
    try {
      SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      String code = sp.getString(KEY_PROMO_CODE, null);
      boolean wasActive = sp.getBoolean(KEY_ACTIVE, false);
      sp.edit()
          .putBoolean(KEY_ACTIVE, false)
          .putInt(KEY_TIER, TIER_NONE)
          .putLong(KEY_ENDS_AT, 0)
          .putBoolean(KEY_PROMO_OPT_IN, false)
          .remove(KEY_PROMO_CODE)
          .apply();
      if (code != null)
        removePromoCode(code);
      // Tell the admin stats that a previously active member cancelled.
      if (wasActive) {
        AdminStats.cancelSubscriber(context);
      }
    } catch (Throwable ignored) {
    }
  }

  /** Email of the account that owns this device's membership. */
  private static final String KEY_OWNER_EMAIL = "owner_email";

  /** Stamps the signed-in account's email onto the membership prefs so a
   *  later sign-in can recognize a different account. Called on every
   *  activation path; does nothing when no email is known.
   */
  private static void recordOwnerEmail(Context context,
      SharedPreferences.Editor ed) {
    try {
      String email = UserProfile.getEmail(context);
      if (email != null && !email.trim().isEmpty()) {
        ed.putString(KEY_OWNER_EMAIL, email.trim());
      }
    } catch (Throwable ignored) {}
  }

  /** The account that this device's membership belongs to. Empty when no
   *  owner has been recorded. */
  public static String ownerEmail(Context context) {
    try {
      String s = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .getString(KEY_OWNER_EMAIL, "");
      return s == null ? "" : s.trim();
    } catch (Throwable t) {
      return "";
    }
  }

  /**
   * Cross-account reconciliation on sign-in. If a membership is active and
   * belongs to a DIFFERENT account than `signingInEmail`, the local
   * membership is dropped.
   *
   * Returns true iff an active membership may be kept for this account.
   *
   * @param context         Context for prefs.
   * @param signingInEmail  The email of the account now signing in.
   */
  public static boolean reconcileSignIn(Context context, String signingInEmail) {
    try {
      if (!isActive(context)) return false; // no membership — nothing to protect
      String owner = ownerEmail(context);
      String incoming = signingInEmail == null
          ? "" : signingInEmail.trim();
      if (owner.isEmpty()) {
        // No owner recorded yet: the signing-in account becomes the owner.
        if (!incoming.isEmpty())
          context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
              .edit().putString(KEY_OWNER_EMAIL, incoming).apply();
        return true;
      }
      if (owner.equalsIgnoreCase(incoming)) return true; // same account back
      // Different account: wipe locally only.
      clearLocalOnly(context);
      return false;
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * Strict check on sign-up: an active membership is kept only if it was
   * recorded for the signing-up account. Unlike {@link #reconcileSignIn},
   * a membership without a recorded owner is wiped too.
   *
   * @param context          Context for prefs.
   * @param signingUpEmail   The email being used to sign up (may be null).
   * @return                 true only if an active membership belongs to
   *                         this account.
   */
  public static boolean reconcileSignUp(Context context, String signingUpEmail) {
    try {
      if (!isActive(context)) return false; // no membership to keep
      String owner = ownerEmail(context);
      String email = signingUpEmail == null ? "" : signingUpEmail.trim();
      if (!owner.isEmpty() && owner.equalsIgnoreCase(email)) return true; // same account
      // Membership here belongs to someone else (or has no owner): wipe locally.
      clearLocalOnly(context);
      return false;
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * Local wipe — drops the membership fields including owner_email so
   * the next sign-in becomes the fresh owner, and removes the promo code.
   */
  private static void clearLocalOnly(Context context) {
    try {
      SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      String code = sp.getString(KEY_PROMO_CODE, null);
      sp.edit()
          .putBoolean(KEY_ACTIVE, false)
          .putInt(KEY_TIER, TIER_NONE)
          .putLong(KEY_ENDS_AT, 0)
          .putInt(KEY_TERM, 0)
          .putLong(KEY_STARTED_AT, 0L)
          .remove(KEY_BILLING)
          .remove("tier_string")
          .putBoolean(KEY_IS_TRIAL, false)
          .putBoolean(KEY_CANCELLED_AT_PERIOD_END, false)
          .putBoolean(KEY_PROMO_OPT_IN, false)
          .remove(KEY_PROMO_CODE)
          .remove(KEY_OWNER_EMAIL)
          .apply();
      if (code != null)
        removePromoCode(code);
    } catch (Throwable ignored) {
    }
  }

  private static String newPromoCode() {
    final String alpha = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"; // no 0/O/1/I confusion
    SecureRandom r = new SecureRandom();
    StringBuilder sb = new StringBuilder("SPACISH-");
    for (int i = 0; i < 4; i++)
      sb.append(alpha.charAt(r.nextInt(alpha.length())));
    return sb.toString();
  }

  /** Registers a promo code in the promo-codes store on a background thread. */
  public static void syncPromoCode(final String code) {
    if (code == null) return;
    new Thread(new Runnable() {
      public void run() {
        HttpURLConnection conn = null;
        try {
          String key = URLEncoder.encode(code, "UTF-8");
          conn = (HttpURLConnection) new URL(PROMO_CODES_URL + "/" + key + ".json").openConnection();
          conn.setConnectTimeout(8000);
          conn.setReadTimeout(8000);
          conn.setRequestMethod("PUT");
          conn.setDoOutput(true);
          conn.setRequestProperty("Content-Type", "application/json");
          byte[] body = ("{\"addedAt\":" + System.currentTimeMillis() + "}").getBytes("UTF-8");
          conn.setFixedLengthStreamingMode(body.length);
          conn.getOutputStream().write(body);
          conn.getOutputStream().flush();
          conn.getInputStream().close();
        } catch (Throwable ignored) {
        } finally {
          if (conn != null) conn.disconnect();
        }
      }
    }).start();
  }

  /** Deletes a promo code from the promo-codes store on a background thread. */
  public static void removePromoCode(final String code) {
    if (code == null) return;
    new Thread(new Runnable() {
      public void run() {
        HttpURLConnection conn = null;
        try {
          String key = URLEncoder.encode(code, "UTF-8");
          conn = (HttpURLConnection) new URL(PROMO_CODES_URL + "/" + key + ".json").openConnection();
          conn.setConnectTimeout(8000);
          conn.setReadTimeout(8000);
          conn.setRequestMethod("DELETE");
          conn.getInputStream().close();
        } catch (Throwable ignored) {
        } finally {
          if (conn != null) conn.disconnect();
        }
      }
    }).start();
  }

  /** Fetches all registered promo codes, sorted. Blocking; empty on failure. */
  public static List<String> fetchPromoCodes() {
    List<String> codes = new ArrayList<String>();
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(PROMO_CODES_URL + ".json").openConnection();
      conn.setConnectTimeout(8000);
      conn.setReadTimeout(8000);
      conn.setRequestMethod("GET");
      InputStream in = conn.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int n;
      while ((n = in.read(buf)) != -1)
        out.write(buf, 0, n);
      in.close();
      String body = out.toString("UTF-8");
      if (body != null && !body.trim().equals("null") && !body.trim().isEmpty()) {
        Iterator<String> keys = new JSONObject(body).keys();
        while (keys.hasNext())
          codes.add(keys.next());
        Collections.sort(codes);
      }
    } catch (Throwable ignored) {
    } finally {
      if (conn != null) conn.disconnect();
    }
    return codes;
  }
}
