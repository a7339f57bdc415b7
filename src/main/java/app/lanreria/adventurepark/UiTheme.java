/*
 * Keeps one of five theme names in the "park-ui" preferences and maps it to a style resource, a
 * background color, a card color and a text color. Every lookup passes through normalize, so any
 * unknown value acts as "white". apply colors an activity's window, root and web view, while
 * paintButton and paintDialog color views built in code.
 */
package app.lanreria.adventurepark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.WindowInsetsController;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

final class UiTheme {
    private UiTheme() {}

    /**
     * Calling equals on the literals makes a null theme fall back to "white" rather than fail.
     */
    static String normalize(String theme) {
        return "red".equals(theme) || "ocean".equals(theme) || "forest".equals(theme)
                || "lilac".equals(theme) ? theme : "white";
    }

    static String saved(Context context) {
        return normalize(context.getSharedPreferences("park-ui", Context.MODE_PRIVATE)
                .getString("theme", "white"));
    }

    static void save(Context context, String theme) {
        context.getSharedPreferences("park-ui", Context.MODE_PRIVATE)
                .edit().putString("theme", normalize(theme)).apply();
    }

    static int style(String theme) {
        switch (normalize(theme)) {
            case "red": return R.style.AppThemeRed;
            case "ocean": return R.style.AppThemeOcean;
            case "forest": return R.style.AppThemeForest;
            case "lilac": return R.style.AppThemeLilac;
            default: return R.style.AppTheme;
        }
    }

    static int background(String theme) {
        switch (normalize(theme)) {
            case "red": return Color.rgb(122, 24, 50);
            case "ocean": return Color.rgb(16, 61, 96);
            case "forest": return Color.rgb(18, 62, 44);
            case "lilac": return Color.rgb(60, 35, 95);
            default: return Color.WHITE;
        }
    }

    /**
     * Dialog surface color; each dark theme uses a slightly lighter shade of its background, while
     * white stays white.
     */
    static int card(String theme) {
        switch (normalize(theme)) {
            case "red": return Color.rgb(141, 32, 59);
            case "ocean": return Color.rgb(21, 81, 123);
            case "forest": return Color.rgb(28, 85, 58);
            case "lilac": return Color.rgb(81, 51, 119);
            default: return Color.WHITE;
        }
    }

    static int ink(String theme) {
        // Only the white theme gets dark text; every dark theme uses white.
        return "white".equals(normalize(theme)) ? Color.rgb(50, 31, 41) : Color.WHITE;
    }

    static void apply(Activity activity, FrameLayout root, WebView view) {
        String theme = saved(activity);
        activity.setTheme(style(theme));
        int background = background(theme);
        root.setBackgroundColor(background);
        view.setBackgroundColor(background);
        activity.getWindow().setStatusBarColor(background);
        activity.getWindow().setNavigationBarColor(background);
        View decor = activity.getWindow().getDecorView();
        // saved() has already normalized the name, so a plain comparison is enough.
        boolean light = "white".equals(theme);
        // Light bar flags ask for dark system icons on the white background; they are set here and
        // through the insets controller below so older and newer versions agree.
        decor.setSystemUiVisibility(light
                ? (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
                : 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Turns off the contrast scrim so the navigation bar shows the theme color as it is.
            activity.getWindow().setNavigationBarContrastEnforced(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = activity.getWindow().getInsetsController();
            if (controller != null) {
                int lightBars = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                // The mask covers both bits, so a dark theme clears them rather than leaving them
                // set.
                controller.setSystemBarsAppearance(light ? lightBars : 0, lightBars);
            }
        }
    }

    static void paintButton(Button button, String theme) {
        button.setTextColor(ink(theme));
        button.setBackgroundTintList(ColorStateList.valueOf(background(theme)));
    }

    static void paintDialog(AlertDialog dialog, String theme) {
        // getWindow() and getButton() can return null, the latter for any button the dialog lacks,
        // so each is checked before use.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(card(theme)));
        }
        for (int id : new int[]{DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(id);
            if (button != null) button.setTextColor(ink(theme));
        }
    }
}
