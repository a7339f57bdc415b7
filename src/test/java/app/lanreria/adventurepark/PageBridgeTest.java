/*
 * Robolectric tests that call MainActivity's NourAndroid bridge by name through Page.call and
 * check what each call leaves behind. They cover saved theme colours, reminder language, backups
 * written through the document picker, file chooser answers and speech results sent back into the
 * page as JavaScript. Speech outcomes are read from the last evaluated script, whose exact form
 * assertDispatched fixes.
 */
package app.lanreria.adventurepark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with its own started activity
     * and WebView.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final WebView web = Page.webView(activity);
    /**
     * Used to grant or deny RECORD_AUDIO and to make activity starts check for a matching handler.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Test
    public void themeIsSavedPaintedAndKept() throws Exception {
        Page.call(activity, "setUiTheme", "ocean");
        int ocean = UiTheme.background("ocean");
        assertEquals("ocean", UiTheme.saved(activity));
        assertEquals(ocean, ((ColorDrawable) ((View) web.getParent()).getBackground()).getColor());
        assertEquals(ocean, shadowOf(web).getBackgroundColor());
        assertEquals(ocean, activity.getWindow().getStatusBarColor());

        // A second activity must take the status bar colour from the saved theme alone, with no
        // bridge call.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ocean, next.getWindow().getStatusBarColor());

        // An unknown theme name falls back to white, which replaces the saved ocean.
        Page.call(next, "setUiTheme", "purple");
        assertEquals("white", UiTheme.saved(next));
        assertEquals(UiTheme.background("white"), next.getWindow().getStatusBarColor());
    }

    @Test
    public void languageRenamesTheChannelAndLocalisesMessages() throws Exception {
        Page.call(activity, "setUiLanguage", "de");
        assertEquals("de", LearningReminders.language(activity));
        // The channel name is read back from NotificationManager, so the existing channel must be
        // renamed, not only the texts.
        assertEquals("Lernerinnerungen", activity.getSystemService(NotificationManager.class)
                .getNotificationChannel(LearningReminders.CHANNEL).getName().toString());

        // With no picker installed the chooser is answered with nothing and the app says so.
        app.checkActivities(true);
        List<Uri[]> answers = new ArrayList<>();
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null);
        // With activity checks on and no picker installed, the chooser must answer once with null
        // so the page is not left waiting, and the toast follows the language just set.
        assertEquals(Collections.singletonList(null), answers);
        assertEquals("Die Dateiauswahl ist nicht verfügbar.", ShadowToast.getTextOfLatestToast());

        Page.call(activity, "setUiLanguage", "fr");
        // An unsupported code is stored as the fallback "ar".
        assertEquals("ar", LearningReminders.language(activity));
    }

    @Test
    public void saveProgressWritesTheBackupToTheChosenFile() throws Exception {
        String backup = "{\"schema\":1,\"profiles\":[{\"name\":\"Lina\"},{\"name\":\"Omar\"}]}";
        // Staging file written before the picker opens; it must exist only while the picker is
        // pending.
        File staged = new File(activity.getFilesDir(), "progress-export.json");
        File chosen = File.createTempFile("backup", ".json");

        Page.call(activity, "saveProgress", backup, "en");
        Intent picker = startedForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The suggested title joins the profile names from the backup with hyphens and ends with
        // -Progress.json.
        assertEquals("Lina-Omar-Progress.json", picker.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        assertArrayEquals(backup.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(chosen.toPath()));
        assertEquals("Progress backup saved.", ShadowToast.getTextOfLatestToast());
        assertFalse(staged.exists());

        Page.call(activity, "saveProgress", backup, "en");
        // A content URI with no provider behind it makes the write fail, which must end in the
        // error toast.
        shadowOf(activity).receiveResult(startedForResult(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://nowhere/backup.json")));
        assertEquals("The backup could not be saved. Try again.", ShadowToast.getTextOfLatestToast());

        Page.call(activity, "saveProgress", backup, "en");
        assertTrue(staged.exists());
        // Cancelling must also delete the staged file, so no export is left behind.
        shadowOf(activity).receiveResult(startedForResult(), Activity.RESULT_CANCELED, null);
        assertFalse(staged.exists());
    }

    @Test
    public void invalidBackupsAreRefusedBeforeThePicker() throws Exception {
        // Text that is not JSON, a schema other than 1, and an empty profile list must each be
        // refused.
        for (String invalid : new String[] {"{not json", "{\"schema\":2,\"profiles\":[{}]}", "{\"schema\":1,\"profiles\":[]}"}) {
            // Cleared each round so the toast checked comes from this input.
            ShadowToast.reset();
            Page.call(activity, "saveProgress", invalid, "en");
            assertEquals(invalid, "The backup could not be prepared.", ShadowToast.getTextOfLatestToast());
            assertNull(invalid, shadowOf(activity).getNextStartedActivityForResult());
        }
    }

    @Test
    public void fileChooserHandsTheChosenFileToThePage() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        Uri file = Uri.parse("content://documents/backup.json");

        // A second chooser while one is pending must end the first with null, so only the second
        // callback gets the file.
        chrome.onShowFileChooser(web, first::add, null);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, startedForResult().getAction());
        chrome.onShowFileChooser(web, second::add, null);
        assertEquals(Collections.singletonList(null), first);
        shadowOf(activity).receiveResult(startedForResult(), Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, second.get(0));

        chrome.onShowFileChooser(web, first::add, null);
        shadowOf(activity).receiveResult(startedForResult(), Activity.RESULT_CANCELED, null);
        // The cancelled picker adds a second null.
        assertEquals(Arrays.asList(null, null), first);
    }

    @Test
    public void speechIsHeardInTheMappedLanguageAndDispatched() throws Exception {
        // Without a registered recognition service, startSpeech answers service-not-allowed, as
        // the next test shows.
        installRecognizer();
        app.grantPermissions(Manifest.permission.RECORD_AUDIO);

        Page.call(activity, "startSpeech", 7, "en-GB");
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // The page's en-GB reaches the recognizer as en-US, so page tags go through a mapping.
        assertEquals("en-US", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("say \"hi\"")));
        recognizer.triggerOnResults(results);
        // Results reach the page through the main looper, so it is idled before reading the
        // script.
        ShadowLooper.idleMainLooper();
        // Quotes in the heard text are escaped inside a string literal, and the call is guarded so
        // nothing runs if the page lacks NourNativeSpeech.
        assertEquals("window.NourNativeSpeech && window.NourNativeSpeech.dispatch(7,\"result\",\"say \\\"hi\\\"\");",
                shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void speechErrorsAndEndedSessions() throws Exception {
        Page.call(activity, "startSpeech", 1, "ar");
        assertDispatched(1, "service-not-allowed");

        installRecognizer();
        app.denyPermissions(Manifest.permission.RECORD_AUDIO);
        Page.call(activity, "startSpeech", 2, "de");
        // Denying the requested microphone permission must report not-allowed for request 2.
        Page.answerPermission(activity, PackageManager.PERMISSION_DENIED);
        assertDispatched(2, "not-allowed");

        app.grantPermissions(Manifest.permission.RECORD_AUDIO);
        Page.call(activity, "startSpeech", 3, "de");
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        ShadowLooper.idleMainLooper();
        assertDispatched(3, "no-speech");

        // A stopped session and one replaced by a newer request dispatch nothing.
        Page.call(activity, "startSpeech", 4, "de");
        // Each startSpeech makes a new recognizer, so it is captured at once to fire errors on
        // that session later.
        SpeechRecognizer stopped = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Page.call(activity, "stopSpeech", 4);
        shadowOf(stopped).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        Page.call(activity, "startSpeech", 5, "de");
        SpeechRecognizer replaced = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Page.call(activity, "startSpeech", 6, "de");
        shadowOf(replaced).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        ShadowLooper.idleMainLooper();
        // Still request 3's dispatch: errors from stopped session 4 and replaced session 5 are
        // dropped.
        assertDispatched(3, "no-speech");

        // Stopping the activity ends live session 6 and tells the page it was aborted.
        controller.pause().stop();
        assertDispatched(6, "aborted");
    }

    @Test
    public void backAsksThePageFirst() {
        activity.onBackPressed();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.nourAndroidBack()"));
        // "true" means the page handled back, so the activity stays; "false" lets it finish.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    private Intent startedForResult() {
        // Each call takes one queued launch off the queue.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void installRecognizer() {
        ComponentName service = new ComponentName("org.example.speech", "org.example.speech.Recognizer");
        PackageManager packages = activity.getPackageManager();
        shadowOf(packages).addServiceIfNotPresent(service);
        // Discovery goes by the RecognitionService intent filter, not by the component name.
        shadowOf(packages).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    private void assertDispatched(int id, String error) {
        // For example id 2 and not-allowed expect dispatch(2,"error","not-allowed") behind the
        // same guard.
        assertEquals("window.NourNativeSpeech && window.NourNativeSpeech.dispatch(" + id + ",\"error\",\"" + error + "\");",
                shadowOf(web).getLastEvaluatedJavascript());
    }
}
