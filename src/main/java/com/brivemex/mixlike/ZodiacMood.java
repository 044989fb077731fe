/*
 * Computes a date-based mood score from a Calendar in the default timezone. The sun sign for the
 * month and day picks a baseline; a hashed per-week offset and a fixed weekday offset are added,
 * and the sum is clamped to [0.05, 1]. signFor is a table lookup, weekSwing a bit-mixing hash, and
 * bandName turns a score into a label. dayKey gives a per-day integer key from the same calendar.
 */
package com.brivemex.mixlike;

import java.util.Calendar;

/**
 * Zodiac day mood — a fun "mood of the day" derived from the date. This is
 * folk-astrological flavor, NOT science.
 *
 * Scoring is a pure function of the given time (local timezone).
 */
public final class ZodiacMood {

    private ZodiacMood() {}

    /** 12 signs, index 0..11 starting Aries. */
    public static final int ARIES = 0, TAURUS = 1, GEMINI = 2, CANCER = 3,
            LEO = 4, VIRGO = 5, LIBRA = 6, SCORPIO = 7,
            SAGITTARIUS = 8, CAPRICORN = 9, AQUARIUS = 10, PISCES = 11;

    // Indexed by month-1: the day of that month on which SIGN_STARTED[month-1]
    // begins, e.g. Aquarius starts Jan 20, Pisces starts Feb 19, …
    private static final int[] SIGN_START_DAY =
            {20, 19, 21, 20, 21, 21, 23, 23, 23, 23, 22, 22};
    /**
     * Paired index for index with SIGN_START_DAY; both must stay in month order for signFor.
     */
    private static final int[] SIGN_STARTED =
            {AQUARIUS, PISCES, ARIES, TAURUS, GEMINI, CANCER,
             LEO, VIRGO, LIBRA, SCORPIO, SAGITTARIUS, CAPRICORN};

    /** A stable per-sign baseline mood. */
    private static final float[] SIGN_MOOD = {
            0.80f, 0.55f, 0.75f, 0.40f, 0.90f, 0.50f, // fire, earth, air, water, fire, earth
            0.70f, 0.35f, 0.85f, 0.45f, 0.65f, 0.30f  // air, water, fire, earth, air, water
    };

    /** Small day-of-week swing in [-0.06, +0.07], indexed by Calendar.DAY_OF_WEEK. */
    private static final float[] WEEKDAY_SWING = {
            0.00f,  // (unused 0)
            0.06f,  // Sunday
            -0.06f, // Monday
            0.03f,  // Tuesday
            0.04f,  // Wednesday
            0.07f,  // Thursday
            0.05f,  // Friday
            -0.05f  // Saturday
    };

    /** Sun sign for a month (1..12) and day-of-month. */
    public static int signFor(int month, int day) {
        // Out-of-range months are clamped to 1..12 rather than rejected; day is not checked.
        if (month < 1) month = 1;
        if (month > 12) month = 12;
        int m = month - 1;
        // The sign starting this month, or else the one that started the month before.
        if (day >= SIGN_START_DAY[m]) return SIGN_STARTED[m];
        // (month + 10) % 12 is the previous month's index, wrapping month 1 to 11; e.g. month 2,
        // day 10 is below 19, so it returns SIGN_STARTED[0], Aquarius.
        return SIGN_STARTED[(month + 10) % 12];
    }

    /** Unique key for a calendar day in the local timezone: year*1000 + dayOfYear. */
    public static long dayKey(long epochMillis) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(epochMillis);
        // Day of year is at most 366, so multiplying the year by 1000 keeps keys distinct and
        // ordered; day 45 of year Y gives Y*1000 + 45.
        return cal.get(java.util.Calendar.YEAR) * 1000L
                + cal.get(java.util.Calendar.DAY_OF_YEAR);
    }

    /**
     * Mood in [0.05,1] for a given moment (local timezone): sign baseline +
     * per-week wobble + weekday swing. The wobble is a deterministic hash of
     * the week's year and week-of-year so every day in the same week shares it.
     */
    public static float moodForDay(long epochMillis) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(epochMillis);
        int month = cal.get(java.util.Calendar.MONTH) + 1;
        int day = cal.get(java.util.Calendar.DAY_OF_MONTH);
        int sign = signFor(month, day);
        int weekYear = cal.getWeekYear();
        int week = cal.get(java.util.Calendar.WEEK_OF_YEAR);
        int dow = cal.get(java.util.Calendar.DAY_OF_WEEK);

        // Week number and year come from the same Calendar, so every day that shares both values
        // gets the same wobble.
        float wobble = weekSwing(weekYear, week);
        float mood = SIGN_MOOD[sign] + wobble + WEEKDAY_SWING[dow];
        if (mood < 0.05f) mood = 0.05f;
        // The upper clamp matters: Leo at 0.90, plus a wobble near 0.10 and Thursday's 0.07, would
        // reach 1.07.
        if (mood > 1.0f) mood = 1.0f;
        return mood;
    }

    /** Deterministic per-week wobble in [-0.10, 0.10) from (year, week). */
    private static float weekSwing(int weekYear, int week) {
        // Mixes the combined year and week through xor-shifts and multiplies; int overflow wraps
        // and is part of the mixing.
        int h = (weekYear * 100 + week) ^ 0x9e3779b9;
        h ^= (h >>> 16);
        h *= 0x21f0aaad;
        h ^= (h >>> 15);
        h *= 0x735a2d97;
        h ^= (h >>> 15);
        // map to [-1,1) then scale to ±0.10
        float unit = ((h >>> 8) / (float) (1 << 24)) * 2f - 1f; // [-1,1)
        // h >>> 8 keeps the top 24 bits, an integer in [0, 2^24), so dividing by 2^24 gives [0,1)
        // before the shift to [-1,1).
        return unit * 0.10f;
    }

    /** Band name for a mood value. */
    public static String bandName(float mood) {
        // Thresholds are checked from highest down, so each band takes values from its bound up to
        // the next one; anything below 0.35 is DIM.
        if (mood >= 0.80f) return "JOYFUL";
        if (mood >= 0.65f) return "BRIGHT";
        if (mood >= 0.50f) return "STEADY";
        if (mood >= 0.35f) return "QUIET";
        return "DIM";
    }
}
