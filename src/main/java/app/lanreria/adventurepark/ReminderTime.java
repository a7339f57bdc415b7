/*
 * Pure date arithmetic with no Android dependency, taking the current time and zone as arguments.
 */
package app.lanreria.adventurepark;

import java.util.Calendar;
import java.util.TimeZone;

/** Computes the next daily reminder time for a given minute of the day. */
public final class ReminderTime {
    private ReminderTime() {}

    public static long nextTrigger(long nowMillis, int minuteOfDay, TimeZone timeZone) {
        // Accepts 0 to 1439 minutes since midnight.
        if (minuteOfDay < 0 || minuteOfDay >= 24 * 60) {
            throw new IllegalArgumentException("Invalid reminder time");
        }
        Calendar next = Calendar.getInstance(timeZone);
        next.setTimeInMillis(nowMillis);
        setTimeOfDay(next, minuteOfDay);
        // A time equal to now counts as past, so it moves to tomorrow. At 20:00 with 1110, today's
        // 18:30 has passed and the result is tomorrow at 18:30.
        if (next.getTimeInMillis() <= nowMillis) {
            // Adds a calendar day in the given zone, so a clock change keeps the local time of
            // day.
            next.setTimeInMillis(nowMillis);
            next.add(Calendar.DAY_OF_MONTH, 1);
            setTimeOfDay(next, minuteOfDay);
        }
        return next.getTimeInMillis();
    }

    private static void setTimeOfDay(Calendar calendar, int minuteOfDay) {
        calendar.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
        calendar.set(Calendar.MINUTE, minuteOfDay % 60);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
