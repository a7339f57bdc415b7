/*
 * Robolectric tests for daily learning reminders as the user meets them: the settings dialog
 * opened from the bridge, the notification permission flow, the test notification, and the alarm
 * that posts only while the app is hidden. They also cover re-arming after boot. Dialogs are
 * driven through their rows and buttons, and the main looper is idled after each click so posted
 * work finishes before the checks. Alarm and notification state is read from shadows of the
 * application's services.
 */
package app.lanreria.adventurepark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReminderJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests expect alarms set and notifications posted by the activity or by receivers to show
     * up on these application shadows.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    @Test
    public void settingsArmAndCancelTheDailyAlarm() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = openSettings(activity, "en");
        assertEquals("Learning reminders", shadowOf(dialog).getTitle().toString());
        // Row 1 turns the reminder on from off, and row 2 opens a TimePickerDialog.
        row(dialog, 1).performClick();
        row(dialog, 2).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 30);
        click(picker, DialogInterface.BUTTON_POSITIVE);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Your daily adventure reminder is on.", ShadowToast.getTextOfLatestToast());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // Compares minutes of day in the default zone, so 7:30 gives 450; the date is left out
        // because the trigger may fall today or tomorrow.
        assertEquals(7 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());

        // Cancel keeps the reminder on.
        dialog = openSettings(activity, "en");
        row(dialog, 1).performClick();
        // The negative button discards the toggled switch.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(LearningReminders.enabled(activity));

        dialog = openSettings(activity, "en");
        // The test button posts at once, before anything is saved.
        row(dialog, 3).performClick();
        assertEquals(1, notifications.size());
        row(dialog, 1).performClick();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(LearningReminders.enabled(activity));
        // Saving with the switch off cancels the alarm and also removes the test notification
        // posted just before.
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(0, notifications.size());
    }

    @Test
    public void enablingAsksForTheNotificationPermission() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] notify = {Manifest.permission.POST_NOTIFICATIONS};

        saveEnabled(activity);
        // Page.answerPermission routes the answer back with this request code.
        assertEquals(104, shadowOf(activity).getLastRequestedPermission().requestCode);
        Page.answerPermission(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("You can enable reminders later in settings.", ShadowToast.getTextOfLatestToast());
        assertFalse(LearningReminders.enabled(activity));

        // Asked before and no rationale: only the settings can allow it now.
        saveEnabled(activity);
        // Asked once already and with no rationale, the second save offers a dialog whose positive
        // button opens the app's notification settings.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // With a rationale the permission is asked again, and granting it saves the reminder on
        // and arms the alarm.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(notify[0], true);
        saveEnabled(activity);
        shadowOf(app).grantPermissions(notify);
        Page.answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(LearningReminders.enabled(activity));
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void testReminderPostsNowAndSavesNothing() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The test button is used without saving, so nothing is stored and no alarm is set.
        row(openSettings(activity, "en"), 3).performClick();
        assertEquals(1, notifications.size());
        assertEquals("A new adventure is waiting!",
                notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertFalse(LearningReminders.enabled(activity));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void dailyReminderPostsOnceADayWhileTheAppIsHidden() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // 8 * 60 is 08:00 as a minute of the day; it is saved before launch.
        LearningReminders.save(app, true, 8 * 60, "en");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        // In the foreground the alarm posts nothing but arms the next one.
        fireAlarm();
        assertEquals(0, notifications.size());
        assertNotNull(alarms.peekNextScheduledAlarm());

        // Once the activity stops, the app counts as hidden and the next firing posts.
        controller.pause().stop();
        fireAlarm();
        assertEquals(1, notifications.size());
        Notification daily = notifications.getAllNotifications().get(0);
        // The content intent opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(daily.contentIntent).getSavedIntent().getComponent().getClassName());
        controller.start();
        // Returning to the foreground clears the posted reminder.
        assertEquals(0, notifications.size());

        controller.stop();
        // Hidden again, this firing posts nothing, matching one post a day, yet still arms the
        // next alarm.
        fireAlarm();
        assertEquals(0, notifications.size());
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void bootRearmsAnEnabledReminder() {
        // Only the enabled flag is stored and no activity starts, so the alarm can come only from
        // the boot broadcast.
        app.getSharedPreferences("learning-reminders", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    private AlertDialog openSettings(MainActivity activity, String language) throws Exception {
        Page.call(activity, "configureReminders", language);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The dialog's rows: explanation, switch, time button, test button. */
    private static View row(AlertDialog dialog, int index) {
        // The dialog's view is a scroll container whose first child holds the rows.
        ViewGroup scroll = (ViewGroup) shadowOf(dialog).getView();
        return ((ViewGroup) scroll.getChildAt(0)).getChildAt(index);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the work a click posts before the caller's checks.
        ShadowLooper.idleMainLooper();
    }

    private void saveEnabled(MainActivity activity) throws Exception {
        AlertDialog dialog = openSettings(activity, "en");
        ((Switch) row(dialog, 1)).setChecked(true);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private void fireAlarm() {
        // Fires whichever alarm is next, so an alarm must already be scheduled.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
    }
}
