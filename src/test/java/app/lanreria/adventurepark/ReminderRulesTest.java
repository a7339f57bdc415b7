/*
 * Robolectric tests for reminder rules that need no activity: the next trigger time across a clock
 * change, checks on stored minutes of the day, and no preview posted while notifications are
 * blocked.
 */
package app.lanreria.adventurepark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReminderRulesTest {
    /**
     * A fixed zone keeps results independent of the machine's zone and puts a clock change on the
     * next day.
     */
    private static final TimeZone BERLIN = TimeZone.getTimeZone("Europe/Berlin");
    /** 2026-03-28 08:00 in Berlin, the day before clocks go forward. */
    private static final long MARCH_28_0800 = 1774681200000L;
    private static final long HOUR = 3_600_000L;

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void nextTriggerKeepsTheWallClockTime() {
        // From 08:00 a target of 08:30 is later the same day, half an hour away.
        assertEquals(MARCH_28_0800 + HOUR / 2, ReminderTime.nextTrigger(MARCH_28_0800, 8 * 60 + 30, BERLIN));
        // An exact match goes to tomorrow, which is an hour shorter: 23 hours, still at 08:00.
        assertEquals(MARCH_28_0800 + 23 * HOUR, ReminderTime.nextTrigger(MARCH_28_0800, 8 * 60, BERLIN));
        // Minutes of the day run from 0 to 1439, so 1440 and -1 are refused.
        assertThrows(IllegalArgumentException.class, () -> ReminderTime.nextTrigger(MARCH_28_0800, 24 * 60, BERLIN));
        assertThrows(IllegalArgumentException.class, () -> ReminderTime.nextTrigger(MARCH_28_0800, -1, BERLIN));
    }

    @Test
    public void storedTimesAreChecked() {
        // The bad minute throws before anything is saved, so the reminder stays off.
        assertThrows(IllegalArgumentException.class, () -> LearningReminders.save(app, true, 1440, "en"));
        assertFalse(LearningReminders.enabled(app));

        app.getSharedPreferences("learning-reminders", Context.MODE_PRIVATE).edit().putInt("minute", 1440).apply();
        // A bad stored value is not thrown on but read as the default 17:00, which is 1020
        // minutes.
        assertEquals(17 * 60, LearningReminders.minuteOfDay(app));
    }

    @Test
    public void nothingIsPostedWhenNotificationsAreBlocked() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        LearningReminders.createChannel(app);
        NotificationChannel blocked = manager.getNotificationChannel(LearningReminders.CHANNEL);
        // Re-creating the fetched channel with importance none blocks this channel alone while the
        // permission stays granted.
        blocked.setImportance(NotificationManager.IMPORTANCE_NONE);
        manager.createNotificationChannel(blocked);
        assertFalse(LearningReminders.preview(app, "en"));

        manager.deleteNotificationChannel(LearningReminders.CHANNEL);
        // With the channel deleted and notifications off for the app, preview must still refuse
        // and post nothing.
        shadowOf(manager).setNotificationsEnabled(false);
        assertFalse(LearningReminders.preview(app, "en"));
        assertEquals(0, shadowOf(manager).size());
    }
}
