/*
 * The current week, which starts on Monday at 00:00 in the device's time zone: weekStartMs is
 * that moment in epoch ms, and weekKey names the week by that Monday's date (yyyy-MM-dd).
 */
package com.brivemex.mixlike;

import java.util.Calendar;
import java.util.Locale;

public final class WeekUtil {

    private WeekUtil() {}

    public static long weekStartMs() {
        return monday().getTimeInMillis();
    }

    public static String weekKey() {
        Calendar c = monday();
        return String.format(Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    private static Calendar monday() {
        Calendar c = Calendar.getInstance();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Steps back a day at a time, so a daylight-saving day is still one calendar day.
        while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) c.add(Calendar.DAY_OF_MONTH, -1);
        return c;
    }
}
