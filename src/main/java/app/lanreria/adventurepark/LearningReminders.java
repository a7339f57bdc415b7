/*
 * Keeps the daily learning reminder's settings (enabled flag, minute of day, language, last
 * delivered day, permission-asked flag) in a private preferences file, and drives one repeating
 * alarm and one notification channel from them. save stores the settings and calls reschedule,
 * which cancels the pending broadcast to ReminderReceiver and, if reminders are enabled, arms it
 * again for the next trigger time. deliverDaily posts at most one reminder per local calendar day,
 * and only while appVisible is false; it always re-arms the alarm afterwards. preview posts the
 * same notification under its own id. All localized text picks German or English and falls back to
 * Arabic.
 */
package app.lanreria.adventurepark;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Owns the daily reminder preferences, alarm and notification channel. */
public final class LearningReminders {
  /**
   * Action set on the broadcast intent that reschedule hands to the alarm.
   */
  static final String ACTION = "app.lanreria.adventurepark.LEARNING_REMINDER";
  /**
   * Channel id shared by createChannel and the notification builder; notify recreates the channel
   * first, so it exists before anything is posted.
   */
  static final String CHANNEL = "learning_reminders";
  private static final String STORE = "learning-reminders";
  /**
   * DAILY_ID is at once the daily notification id, the alarm PendingIntent request code and the
   * content PendingIntent request code.
   */
  private static final int DAILY_ID = 804;
  /**
   * Used only as a notification id, so a preview never replaces or clears a posted daily reminder
   * through the daily id.
   */
  private static final int PREVIEW_ID = 805;
  /**
   * Set by MainActivity in onStart and onStop; as a static it exists only in process memory and
   * starts as false in a new process.
   */
  static boolean appVisible;

  private LearningReminders() {}

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
  }

  static String language(Context context) {
    return preferences(context).getString("language", "ar");
  }

  static void setLanguage(Context context, String value) {
    // Any value other than "de" or "en", null included, is stored as "ar". The channel is
    // recreated because creating an existing channel id updates its visible name and description.
    if (!"de".equals(value) && !"en".equals(value)) value = "ar";
    preferences(context).edit().putString("language", value).apply();
    createChannel(context);
  }

  static boolean enabled(Context context) {
    return preferences(context).getBoolean("enabled", false);
  }

  static int minuteOfDay(Context context) {
    int value = preferences(context).getInt("minute", 17 * 60);
    // Stored values outside 0..1439 fall back to the default 17 * 60 = 1020, which is 17:00.
    return value >= 0 && value < 1440 ? value : 17 * 60;
  }

  /**
   * Rejects the minute before anything is written. The language is stored as given, and text()
   * reads any value other than "de" or "en" as Arabic.
   */
  static void save(Context context, boolean enabled, int minute, String language) {
    if (minute < 0 || minute >= 1440) {
      throw new IllegalArgumentException("Invalid time");
    }
    preferences(context).edit()
        .putBoolean("enabled", enabled)
        .putInt("minute", minute)
        .putString("language", language)
        .apply();
    // Turning reminders off also removes any daily or preview notification already shown.
    if (!enabled) {
      context.getSystemService(NotificationManager.class).cancel(DAILY_ID);
      context.getSystemService(NotificationManager.class).cancel(PREVIEW_ID);
    }
    // apply() updates the in-memory preferences at once, so reschedule already reads the new
    // enabled flag and minute.
    reschedule(context);
  }

  static boolean permissionGranted(Context context) {
    // Below Android 13 there is no runtime notification permission, so it counts as granted.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED;
  }

  static boolean askedPermission(Context context) {
    return preferences(context).getBoolean("permissionAsked", false);
  }

  static void setPermissionAsked(Context context, boolean value) {
    preferences(context).edit().putBoolean("permissionAsked", value).apply();
  }

  static boolean canNotify(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
    return permissionGranted(context)
        && manager.areNotificationsEnabled()
        && (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
  }

  static String text(String language, String ar, String en, String de) {
    // For example, text("fr", a, e, d) returns a, the Arabic string.
    return "de".equals(language) ? de : "en".equals(language) ? en : ar;
  }

  static void createChannel(Context context) {
    String language = language(context);
    NotificationChannel channel = new NotificationChannel(CHANNEL,
        text(language, "تذكيرات التعلّم", "Learning reminders", "Lernerinnerungen"),
        NotificationManager.IMPORTANCE_DEFAULT);
    channel.setDescription(text(language, "تذكير يومي لطيف في الوقت الذي تختاره",
        "A gentle daily reminder at your chosen time",
        "Eine freundliche tägliche Erinnerung zu deiner gewählten Zeit"));
    // The channel is silent and does not vibrate.
    channel.setSound(null, null);
    channel.enableVibration(false);
    context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }

  static void reschedule(Context context) {
    AlarmManager alarms = context.getSystemService(AlarmManager.class);
    // Same request code, component and action as any earlier alarm, so this PendingIntent matches
    // it and cancel removes it; cancelling first leaves at most one alarm after a time change or
    // disable.
    PendingIntent operation = PendingIntent.getBroadcast(context, DAILY_ID,
        new Intent(context, ReminderReceiver.class).setAction(ACTION),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    alarms.cancel(operation);
    if (!enabled(context)) return;
    // Fires even in Doze, though not at an exact time. ReminderTime computes the trigger from the
    // current time, the stored minute and the device time zone.
    alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
        ReminderTime.nextTrigger(System.currentTimeMillis(), minuteOfDay(context),
            TimeZone.getDefault()), operation);
  }

  static void deliverDaily(Context context) {
    if (!enabled(context)) return;
    try {
      // Day key in device local time; Locale.ROOT keeps the digits ASCII whatever the user's
      // locale.
      String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
      // Short-circuits: notify runs only when the app is hidden and today has no delivery yet.
      // lastDay is written only after a successful post, so a skipped or failed attempt does not
      // mark the day.
      boolean delivered = !appVisible && !day.equals(preferences(context).getString("lastDay", ""))
          && notify(context, false);
      if (delivered) {
        preferences(context).edit().putString("lastDay", day).apply();
      }
    } finally {
      // Always schedule the next reminder, even if delivering this one failed.
      reschedule(context);
    }
  }

  /**
   * Stores the language first, so both channel and text use it. Posts regardless of the enabled
   * flag and lastDay.
   */
  static boolean preview(Context context, String language) {
    setLanguage(context, language);
    return notify(context, true);
  }

  static void clearDaily(Context context) {
    context.getSystemService(NotificationManager.class).cancel(DAILY_ID);
  }

  /**
   * Returns false when the permission, the app-level switch or the channel blocks posting, and
   * when posting throws SecurityException.
   */
  private static boolean notify(Context context, boolean preview) {
    createChannel(context);
    if (!canNotify(context)) return false;
    String language = language(context);
    String[] arabic = new String[] {
      "حان وقت المغامرة مع لينا وعمر!",
      "هيا نتعلّم معًا ونكتشف فكرة جديدة.",
      "هل أنت مستعدّ للغز اليوم؟ اختر محطّتك!",
      "رحلة قصيرة في مدينة الألعاب تنتظرك."
    };
    String[] english = new String[] {
      "Time for an adventure with Lina and Omar!",
      "Let's learn together and discover something new.",
      "Ready for a new puzzle? Choose your station!",
      "A little trip through the adventure park is waiting for you."
    };
    String[] german = new String[] {
      "Zeit für ein Abenteuer mit Lina und Omar!",
      "Lass uns zusammen lernen und etwas Neues entdecken.",
      "Bereit für ein neues Rätsel? Wähle deine Station!",
      "Eine kleine Reise durch den Abenteuerpark wartet auf dich."
    };
    // Cycles through the four messages by day of year, for example day 1 gives index 0 and day 46
    // gives 45 % 4 = 1.
    int index = (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - 1) % 4;
    String body = text(language, arabic[index], english[index], german[index]);
    // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a new
    // one.
    Intent open = new Intent(context, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent content = PendingIntent.getActivity(context, DAILY_ID, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification notification = new Notification.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(text(language, "مغامرة جديدة تنتظرك",
            "A new adventure is waiting!", "Ein neues Abenteuer wartet!"))
        .setContentText(body)
        .setStyle(new Notification.BigTextStyle().bigText(body))
        .setContentIntent(content)
        .setAutoCancel(true)
        .setColor(Color.rgb(185, 34, 65))
        .setCategory(Notification.CATEGORY_REMINDER)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .build();
    // Catches the case where permission is lost between canNotify and posting.
    try {
      context.getSystemService(NotificationManager.class)
          .notify(preview ? PREVIEW_ID : DAILY_ID, notification);
      return true;
    } catch (SecurityException missingPermission) {
      return false;
    }
  }
}
