/*
 * Robolectric tests that start MainActivity and check what a launch leaves behind: the loaded
 * page, the bridge, the themed background, the reminder channel and an armed alarm. They also
 * check how the WebView client answers resource requests and navigation. Each test builds its own
 * activity with setup() and finds the WebView through Page.webView.
 */
package app.lanreria.adventurepark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {
    /**
     * Page served from the assets host; the second test changes its file name and its port to
     * build requests that must fail.
     */
    private static final String PAGE = "https://appassets.androidplatform.net/index.html";

    @Test
    public void launchShowsThePageWithTheSavedThemeAndArmsTheReminder() {
        Context context = RuntimeEnvironment.getApplication();
        // Preferences are written before the activity is built, so the launch must pick up the
        // stored theme and the enabled reminder flag.
        context.getSharedPreferences("park-ui", Context.MODE_PRIVATE).edit().putString("theme", "forest").apply();
        context.getSharedPreferences("learning-reminders", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).apply();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        WebView web = Page.webView(activity);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("NourAndroid"));
        // The theme is expected as a plain ColorDrawable on the WebView's parent view.
        assertEquals(UiTheme.background("forest"), ((ColorDrawable) ((View) web.getParent()).getBackground()).getColor());
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel(LearningReminders.CHANNEL));
        // The alarm is expected only because the enabled flag was stored above.
        assertNotNull(shadowOf(activity.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void onlyLocalPagesAreServed() throws Exception {
        WebView web = Page.webView(Robolectric.buildActivity(MainActivity.class).setup().get());
        WebViewClient client = shadowOf(web).getWebViewClient();

        // The served bytes must match the asset file, read by a path relative to the module
        // directory.
        try (InputStream page = client.shouldInterceptRequest(web, request(PAGE)).getData()) {
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/index.html")), page.readAllBytes());
        }
        // A missing local file still gets a response, only without data; another host or port gets
        // a 404 with an empty stream.
        WebResourceResponse missing = client.shouldInterceptRequest(web, request(PAGE.replace("index", "missing")));
        assertNull(missing.getData());
        for (String other : new String[] {"https://example.com/index.html", "https://appassets.androidplatform.net:8443/index.html"}) {
            WebResourceResponse response = client.shouldInterceptRequest(web, request(other));
            assertEquals(404, response.getStatusCode());
            assertEquals(-1, response.getData().read());
        }
        // true keeps the navigation out of the WebView, while the local page is let through.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/")));
        assertFalse(client.shouldOverrideUrlLoading(web, request(PAGE)));
    }

    /**
     * A proxy whose every method returns the parsed Uri, so the tests rely on the client reading
     * only getUrl.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(AppLaunchTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }
}
