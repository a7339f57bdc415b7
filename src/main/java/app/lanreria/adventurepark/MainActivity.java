/*
 * Shows the app's bundled web pages in a WebView served from the assets origin, and links them to
 * native features through a JavaScript bridge: theme, reminder dialog, UI language, progress
 * export and speech recognition. Requests outside that origin get an empty 404 and navigations
 * away from it are blocked. File picking for the page goes through onShowFileChooser and
 * onActivityResult. Export writes the JSON to an internal file first and copies it once the user
 * picks a target document. Speech is tracked by speechId so that only the latest request reports
 * back to the page; lifecycle methods update LearningReminders.appVisible and release the
 * recognizer and WebView.
 */
package app.lanreria.adventurepark;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Default host of WebViewAssetLoader; isLocal checks the same host.
   */
  private static final String ORIGIN = "https://appassets.androidplatform.net/";
  /**
   * Request codes for onActivityResult and onRequestPermissionsResult; MICROPHONE must differ from
   * ReminderDialog.REQUEST_PERMISSION, which is checked first.
   */
  private static final int OPEN_PROGRESS = 101;
  private static final int SAVE_PROGRESS = 102;
  private static final int MICROPHONE = 103;

  private WebView webView;
  /**
   * Chooser callback waiting for a result; WebView expects each one to be answered exactly once,
   * with null meaning nothing was chosen.
   */
  private ValueCallback<Uri[]> fileCallback;
  private ReminderDialog reminderDialog;
  private SpeechRecognizer recognizer;
  /**
   * -1 means no speech request is active.
   */
  private int speechId = -1;
  private String speechLanguage = "ar-SA";
  /**
   * Selects the language of toast messages; updated by setUiLanguage and exportProgress.
   */
  private String uiLanguage = "ar";
  private FrameLayout appRoot;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Theme is set before super.onCreate so the window is built with it.
    setTheme(UiTheme.style(UiTheme.saved(this)));
    super.onCreate(savedInstanceState);
    reminderDialog = new ReminderDialog(this);
    LearningReminders.createChannel(this);
    // Re-arms the alarm from stored settings on each launch; reschedule cancels first, so launches
    // do not stack alarms.
    LearningReminders.reschedule(this);
    webView = new WebView(this);
    webView.setBackgroundColor(Color.WHITE);
    appRoot = new FrameLayout(this);
    appRoot.setBackgroundColor(Color.WHITE);
    appRoot.addView(webView, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(appRoot);
    configureInsets(appRoot);

    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(false);
    settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    settings.setTextZoom(100);
    settings.setDomStorageEnabled(true);
    // Disk file URLs are disabled; pages come through the asset loader instead.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setMediaPlaybackRequiresUserGesture(true);
    // Bridge methods run on a WebView background thread, so each one posts its work to the UI
    // thread.
    webView.addJavascriptInterface(new NativeActions(), "NourAndroid");

    final WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
        .addPathHandler("/", new WebViewAssetLoader.AssetsPathHandler(this))
        .build();
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Only local URLs reach the asset loader. Everything else, and any local path it cannot
        // serve, gets an empty 404, so the page cannot load network resources.
        if (isLocal(request.getUrl())) {
          WebResourceResponse response = loader.shouldInterceptRequest(request.getUrl());
          if (response != null) return response;
        }
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
            Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels navigation to any non-local URL.
        return !isLocal(request.getUrl());
      }
    });
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
          FileChooserParams params) {
        // An earlier chooser still waiting is answered with null before it is replaced.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = callback;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES,
                new String[] {"application/json", "text/plain", "application/octet-stream"});
        try {
          startActivityForResult(intent, OPEN_PROGRESS);
        } catch (ActivityNotFoundException missing) {
          fileCallback.onReceiveValue(null);
          fileCallback = null;
          notifyUser("تعذّر فتح منتقي الملفات.", "The file picker is unavailable.",
              "Die Dateiauswahl ist nicht verfügbar.");
        }
        // Returning true tells WebView this code owns the callback, even when the picker failed to
        // start.
        return true;
      }
    });
    webView.loadUrl(ORIGIN + "index.html");
  }

  private static boolean isLocal(Uri uri) {
    return "https".equals(uri.getScheme())
        && "appassets.androidplatform.net".equals(uri.getHost())
        && (uri.getPort() == -1 || uri.getPort() == 443);
  }

  private void configureInsets(FrameLayout root) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Draw edge to edge and pad the root by the system bar, cutout and keyboard insets.
      getWindow().setDecorFitsSystemWindows(false);
      root.setOnApplyWindowInsetsListener((view, insets) -> {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
            | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        // CONSUMED stops the insets from reaching the WebView, so the padding is not applied
        // twice.
        return WindowInsets.CONSUMED;
      });
      root.requestApplyInsets();
    }
    UiTheme.apply(this, root, webView);
  }

  private File exportFile() { return new File(getFilesDir(), "progress-export.json"); }

  /**
   * Rejects data over 2,000,000 UTF-8 bytes, a schema other than 1, an empty profiles array, or
   * text that is not valid JSON; every failure ends in one toast.
   */
  private void exportProgress(String progress, String language) {
    uiLanguage = language;
    try {
      byte[] data = progress.getBytes(StandardCharsets.UTF_8);
      JSONObject save = new JSONObject(progress);
      if (data.length > 2_000_000 || save.getInt("schema") != 1
          || save.getJSONArray("profiles").length() == 0) {
        throw new IllegalArgumentException("Invalid progress");
      }
      // Staged on internal storage because the target URI only arrives later in onActivityResult.
      try (OutputStream output = new FileOutputStream(exportFile())) { output.write(data); }
      Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE)
          .setType("application/json")
          .putExtra(Intent.EXTRA_TITLE, "Lina-Omar-Progress.json");
      startActivityForResult(intent, SAVE_PROGRESS);
    } catch (Exception error) {
      notifyUser("تعذّر تجهيز نسخة التقدّم.", "The backup could not be prepared.",
          "Die Sicherung konnte nicht vorbereitet werden.");
    }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent intent) {
    super.onActivityResult(request, result, intent);
    if (request == OPEN_PROGRESS && fileCallback != null) {
      // A cancel or an empty result passes null, which the page sees as nothing chosen.
      Uri uri = result == RESULT_OK && intent != null ? intent.getData() : null;
      fileCallback.onReceiveValue(uri == null ? null : new Uri[] {uri});
      fileCallback = null;
    }
    if (request == SAVE_PROGRESS) {
      if (result == RESULT_OK && intent != null && intent.getData() != null) {
        try {
          byte[] data = Files.readAllBytes(exportFile().toPath());
          try (OutputStream output = getContentResolver()
              .openOutputStream(intent.getData(), "wt")) {
            if (output == null) throw new IllegalStateException("No output");
            output.write(data);
          }
          notifyUser("حُفظت نسخة التقدّم.", "Progress backup saved.",
              "Der Fortschritt wurde gesichert.");
        } catch (Exception error) {
          notifyUser("تعذّر حفظ النسخة. حاول مجددًا.",
              "The backup could not be saved. Try again.",
              "Die Sicherung konnte nicht gespeichert werden. Versuche es erneut.");
        }
      }
      // The staged file is deleted whether the save worked, failed or was cancelled.
      exportFile().delete();
    }
  }

  private void requestSpeech(int id, String language) {
    // Cancelling also resets speechId, which is then set to the new id.
    cancelSpeech();
    speechId = id;
    // For example "en-GB" maps to "en-US", "de-AT" to "de-DE", and null or "fr" to "ar-SA".
    speechLanguage = language == null ? "ar-SA"
        : language.startsWith("de") ? "de-DE"
            : language.startsWith("en") ? "en-US" : "ar-SA";
    if (!SpeechRecognizer.isRecognitionAvailable(this)) {
      finishSpeech(id, "error", "service-not-allowed");
      return;
    }
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      // The flow continues in onRequestPermissionsResult, using the stored speechId.
      requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, MICROPHONE);
    } else {
      beginSpeech(id);
    }
  }

  @Override
  public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(request, permissions, results);
    // The reminder dialog asks for the notification permission with this request code.
    if (request == ReminderDialog.REQUEST_PERMISSION) {
      reminderDialog.onPermissionResult(results);
      return;
    }
    // The grant result is ignored if stopSpeech or onStop already cleared the request.
    if (request == MICROPHONE && speechId != -1) {
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
        beginSpeech(speechId);
      } else {
        finishSpeech(speechId, "error", "not-allowed");
      }
    }
  }

  private void beginSpeech(int id) {
    try {
      recognizer = SpeechRecognizer.createSpeechRecognizer(this);
      // Every ending path goes through finishSpeech, which drops callbacks for ids that are no
      // longer current.
      recognizer.setRecognitionListener(new RecognitionListener() {
        @Override public void onReadyForSpeech(Bundle params) {}
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float rmsdB) {}
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEndOfSpeech() {}
        @Override public void onError(int error) {
          // Insufficient permissions maps to "not-allowed"; every other error code maps to
          // "no-speech".
          finishSpeech(id, "error", error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS
              ? "not-allowed" : "no-speech");
        }
        @Override public void onResults(Bundle results) {
          ArrayList<String> values =
              results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
          if (values == null || values.isEmpty()) finishSpeech(id, "error", "no-speech");
          else finishSpeech(id, "result", values.get(0));
        }
        @Override public void onPartialResults(Bundle partialResults) {}
        @Override public void onEvent(int eventType, Bundle params) {}
      });
      Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
          .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
          .putExtra(RecognizerIntent.EXTRA_LANGUAGE, speechLanguage)
          .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
          .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
      recognizer.startListening(speech);
    } catch (Exception unavailable) {
      finishSpeech(id, "error", "service-not-allowed");
    }
  }

  private void finishSpeech(int id, String type, String text) {
    // cancelSpeech clears speechId, so each request dispatches at most once.
    if (speechId != id) return;
    cancelSpeech();
    // JSONObject.quote turns both strings into escaped JavaScript string literals; the call does
    // nothing if the page has not defined window.NourNativeSpeech.
    String script = "window.NourNativeSpeech && window.NourNativeSpeech.dispatch(" + id + ","
        + JSONObject.quote(type) + "," + JSONObject.quote(text) + ");";
    webView.evaluateJavascript(script, null);
  }

  private void cancelSpeech() {
    speechId = -1;
    if (recognizer != null) {
      recognizer.cancel();
      // destroy releases the recognizer's connection to the recognition service.
      recognizer.destroy();
      recognizer = null;
    }
  }

  /** Localize the small set of native feedback messages to the selected app UI language. */
  private void notifyUser(String ar, String en, String de) {
    String text = "de".equals(uiLanguage) ? de : "en".equals(uiLanguage) ? en : ar;
    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
  }

  @Override
  public void onBackPressed() {
    // evaluateJavascript returns a JSON-encoded result, so only a literal true from the page's
    // handler keeps the activity open; false, null or a missing handler falls back to the default
    // back action.
    webView.evaluateJavascript("window.nourAndroidBack ? window.nourAndroidBack() : false",
        value -> { if (!"true".equals(value)) MainActivity.super.onBackPressed(); });
  }

  @Override
  protected void onPause() {
    webView.onPause();
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    webView.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // While the app is visible deliverDaily posts nothing, and any shown daily reminder is
    // removed.
    LearningReminders.appVisible = true;
    LearningReminders.clearDaily(this);
  }

  @Override
  protected void onStop() {
    LearningReminders.appVisible = false;
    // A pending speech request is reported to the page as "aborted".
    if (speechId != -1) finishSpeech(speechId, "error", "aborted");
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    cancelSpeech();
    // A pending chooser is answered before the WebView goes away.
    if (fileCallback != null) fileCallback.onReceiveValue(null);
    webView.removeJavascriptInterface("NourAndroid");
    webView.destroy();
    super.onDestroy();
  }

  private final class NativeActions {
    @JavascriptInterface
    public void setUiTheme(String key) {
      runOnUiThread(() -> {
        UiTheme.save(MainActivity.this, key);
        UiTheme.apply(MainActivity.this, appRoot, webView);
      });
    }

    @JavascriptInterface
    public void configureReminders(String source) {
      runOnUiThread(() -> reminderDialog.show(source));
    }

    @JavascriptInterface
    public void setUiLanguage(String language) {
      runOnUiThread(() -> {
        LearningReminders.setLanguage(MainActivity.this, language);
        // Reads the value back, so uiLanguage gets the normalized "de", "en" or "ar".
        uiLanguage = LearningReminders.language(MainActivity.this);
      });
    }

    @JavascriptInterface
    public void saveProgress(String data, String lang) {
      runOnUiThread(() -> exportProgress(data, lang));
    }

    @JavascriptInterface
    public void startSpeech(int id, String language) {
      runOnUiThread(() -> requestSpeech(id, language));
    }

    @JavascriptInterface
    public void stopSpeech(int id) { runOnUiThread(() -> { if (speechId == id) cancelSpeech(); }); }
  }
}
