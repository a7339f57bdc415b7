/*
 * Builds and runs a reminder settings dialog that applies the chosen language and the saved theme
 * to a wrapped context, then lets the user switch a daily reminder on or off, pick a minute of the
 * day and send a test notification. Both the test button and Save with the switch on go through
 * requestAction, which on Android 13 and later may ask for the notification permission and park
 * the request in fields. The host activity must pass the permission result to onPermissionResult
 * so that completeAction can finish the parked request. Saving with the switch off stores the time
 * at once, with no permission check.
 */
package app.lanreria.adventurepark;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public final class ReminderDialog {
    /**
     * Request code passed to requestPermissions so the matching result can be routed back to
     * onPermissionResult.
     */
    static final int REQUEST_PERMISSION = 104;

    private final Activity activity;
    /**
     * Read by text() to pick one of the three translations, and replaced in show() by the stored
     * language.
     */
    private String language = "ar";
    /**
     * Parked-request state: previewPending picks a test over a save, permissionPending marks an
     * outstanding permission request, and pendingMinute holds the minute to save.
     */
    private boolean previewPending;
    private boolean permissionPending;
    private int pendingMinute;

    ReminderDialog(Activity activity) { this.activity = activity; }

    void show(String selectedLanguage) {
        // Stores the selection, then reads the stored language back, so every string and save uses
        // what LearningReminders keeps rather than the raw argument.
        LearningReminders.setLanguage(activity, selectedLanguage);
        language = LearningReminders.language(activity);
        // Copies the activity configuration with the chosen locale, so views and dialogs built
        // from the themed context, the time picker included, use that language and its layout
        // direction.
        Configuration languageConfig = new Configuration(activity.getResources().getConfiguration());
        languageConfig.setLocale(new Locale(language));
        String theme = UiTheme.saved(activity);
        ContextThemeWrapper themed = new ContextThemeWrapper(activity, UiTheme.style(theme));
        // The override has to be applied before the wrapper's resources are first used, which is
        // why it comes before any view is created.
        themed.applyOverrideConfiguration(languageConfig);
        // Twenty density-independent pixels in pixels: at density 2.0 this is 40, with 20 used as
        // the top padding.
        int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        LinearLayout body = new LinearLayout(themed);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(pad, pad / 2, pad, 0);
        TextView explanation = new TextView(themed);
        explanation.setText(text("تذكير لطيف مرة في اليوم قرب الوقت الذي تختاره. يمكنك إيقافه متى شئت.",
                "A gentle daily reminder near your chosen time. You can turn it off whenever you like.",
                "Eine freundliche tägliche Erinnerung ungefähr zur gewählten Zeit. Du kannst sie jederzeit ausschalten."));
        explanation.setTextSize(16);
        body.addView(explanation);

        Switch enabled = new Switch(themed);
        enabled.setText(text("تذكير يومي بالمغامرة", "Daily adventure reminder", "Tägliche Abenteuer-Erinnerung"));
        enabled.setTextSize(16);
        enabled.setPadding(0, pad, 0, pad);
        enabled.setChecked(LearningReminders.enabled(activity));
        body.addView(enabled);

        // One-element array so the listeners can update the choice; it holds minutes since
        // midnight, for example 1110 for 18:30.
        final int[] minute = new int[]{LearningReminders.minuteOfDay(activity)};
        Button time = new Button(themed);
        time.setAllCaps(false);
        time.setTextSize(16);
        time.setText(timeLabel(minute[0]));
        UiTheme.paintButton(time, theme);
        time.setOnClickListener(v -> {
            // Opens at the current choice split back into hour and minute, in 24-hour mode; 1110
            // opens at 18 and 30.
            TimePickerDialog picker = new TimePickerDialog(themed,
                    (pickerView, hour, selectedMinute) -> {
                        // 7:45 becomes 7 * 60 + 45 = 465.
                        minute[0] = hour * 60 + selectedMinute;
                        time.setText(timeLabel(minute[0]));
                    }, minute[0] / 60, minute[0] % 60, true);
            picker.show();
            // Painting comes after show() because the dialog's buttons exist only once it is
            // shown.
            UiTheme.paintDialog(picker, theme);
        });
        body.addView(time, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button preview = new Button(themed);
        preview.setAllCaps(false);
        preview.setTextSize(16);
        preview.setText(text("تجربة التنبيه", "Test reminder", "Erinnerung testen"));
        UiTheme.paintButton(preview, theme);
        // Uses the minute currently picked, but previewPending is true, so nothing is saved.
        preview.setOnClickListener(v -> requestAction(true, minute[0]));
        body.addView(preview, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(themed);
        scroll.addView(body);
        AlertDialog dialog = new AlertDialog.Builder(themed)
                .setTitle(text("تذكيرات التعلّم", "Learning reminders", "Lernerinnerungen"))
                .setView(scroll)
                .setPositiveButton(text("حفظ", "Save", "Speichern"), (d, which) -> {
                    // Enabling goes through the permission flow, so the save only happens later in
                    // completeAction.
                    if (enabled.isChecked()) requestAction(false, minute[0]);
                    else {
                        // Disabling needs no permission, so it saves at once with enabled false.
                        LearningReminders.save(activity, false, minute[0], language);
                        toast(text("حُفظت إعدادات التذكير.", "Reminder settings saved.", "Erinnerungseinstellungen gespeichert."));
                    }
                })
                .setNegativeButton(text("إلغاء", "Cancel", "Abbrechen"), null)
                .create();
        dialog.show();
        UiTheme.paintDialog(dialog, theme);
    }

    /**
     * Locale.US keeps Western digits in every language; 465 formats as "07:45".
     */
    private String timeLabel(int minute) {
        return text("وقت التذكير", "Reminder time", "Erinnerungszeit") + "  "
                + String.format(Locale.US, "%02d:%02d", minute / 60, minute % 60);
    }

    /**
     * The request is stored in fields before any branch because the permission path returns early
     * and resumes in onPermissionResult. Below Android 13, or when the permission is already
     * granted, it checks canNotify and either shows the settings prompt or completes.
     */
    private void requestAction(boolean preview, int minute) {
        previewPending = preview;
        pendingMinute = minute;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !LearningReminders.permissionGranted(activity)) {
            // A request made earlier with no rationale now offered means the system is unlikely to
            // show the prompt again, so the user is sent to settings instead.
            if (LearningReminders.askedPermission(activity) && !activity.shouldShowRequestPermissionRationale(
                    Manifest.permission.POST_NOTIFICATIONS)) {
                showSystemSettings();
                return;
            }
            permissionPending = true;
            // Recorded before the request so the next attempt can tell a repeated denial from a
            // first request.
            LearningReminders.setPermissionAsked(activity, true);
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_PERMISSION);
            return;
        }
        if (!LearningReminders.canNotify(activity)) {
            showSystemSettings();
            return;
        }
        completeAction();
    }

    void onPermissionResult(int[] results) {
        // Ignores results when no request from this dialog is outstanding, and clears the flag so
        // a result is handled only once.
        if (!permissionPending) return;
        permissionPending = false;
        // An empty result array means the request was cancelled, so the asked flag is reset and
        // the next attempt asks again instead of going to settings.
        if (results.length == 0) LearningReminders.setPermissionAsked(activity, false);
        // Checks the real grant state rather than reading the results array.
        if (LearningReminders.permissionGranted(activity)) completeAction();
        else toast(text("يمكنك تفعيل التنبيهات لاحقًا من الإعدادات.",
                "You can enable reminders later in settings.",
                "Du kannst Benachrichtigungen später in den Einstellungen erlauben."));
    }

    private void completeAction() {
        if (previewPending) {
            // The boolean from preview picks the success message or the advice to check phone
            // settings.
            toast(LearningReminders.preview(activity, language)
                    ? text("أُرسل تنبيه تجريبي. افتح لوحة التنبيهات لرؤيته.",
                    "Test reminder sent. Open your notification panel to see it.",
                    "Testerinnerung gesendet. Du findest sie in deinen Benachrichtigungen.")
                    : text("تحقّق من السماح بالتنبيهات في إعدادات الهاتف.",
                    "Check notification access in your phone settings.",
                    "Prüfe die Benachrichtigungseinstellungen deines Telefons."));
        } else {
            // Saves with the minute captured when the request was made, not any later picker
            // change.
            LearningReminders.save(activity, true, pendingMinute, language);
            toast(text("فُعّل تذكير المغامرة اليومي.", "Your daily adventure reminder is on.",
                    "Deine tägliche Abenteuer-Erinnerung ist aktiviert."));
        }
    }

    private void showSystemSettings() {
        new AlertDialog.Builder(activity)
                .setMessage(text("اسمح بتنبيهات التطبيق من إعدادات الهاتف، ثم اختر وقت التذكير.",
                        "Allow this app's notifications in your phone settings, then choose your reminder time.",
                        "Erlaube die Benachrichtigungen dieser App in den Telefoneinstellungen und wähle dann deine Erinnerungszeit."))
                .setPositiveButton(text("فتح الإعدادات", "Open settings", "Einstellungen öffnen"), (d, which) -> {
                    // Opens this app's own notification settings page, selected by package name.
                    Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                    activity.startActivity(intent);
                })
                .setNegativeButton(text("لاحقًا", "Later", "Später"), null)
                .show();
    }

    private String text(String ar, String en, String de) {
        return LearningReminders.text(language, ar, en, de);
    }

    private void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
