/*
 * The WebView shell the app starts with. It loads HOME in a WebView locked down like the panel's
 * and joins the app's parts to it: LoadController drives the load (this activity is its Host and
 * its main-looper Scheduler), NavPolicy and SafeImageDataUri filter every navigation and request,
 * VoiceFlow dictates over SpeechRecognizer, PickerFlow answers the page's file chooser from the
 * camera or the gallery, and ApkUpdateCheck runs once at start on the io thread. The page takes
 * part through window.afMobile (README): ready, nativeTicket, ticketLive, acceptNative, voiceIdle
 * and voiceCancel. Each WebView gets its own LoadController, so a recreated view starts afresh.
 */
package ar.com.drasavio.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/// The app's start: the page in a locked-down WebView, a retry for a failed load, a status line
/// and the hold-to-talk button.
public final class MainActivity extends Activity implements LoadController.Host,
        LoadController.Scheduler, VoiceFlow.Host, PickerFlow.Host {

    /**
     * The page every new WebView loads through loadHome; its host comes from NavPolicy, the same
     * policy that filters navigations.
     */
    static final String HOME = "https://" + NavPolicy.HOST + "/mobile.html";
    /// Asks the page whether it loaded whole, with its sign-in and voice parts.
    static final String PROBE = "!!(document.readyState === 'complete' && window.afMobile"
            + " && afMobile.ready())";
    /**
     * Request code for the microphone request; onRequestPermissionsResult forwards an answer to
     * VoiceFlow only when it carries this code.
     */
    private static final int MIC = 1;
    /**
     * Bundle key under which picker.snapshot() is saved in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String PICKER = "picker";

    /**
     * Backs the Scheduler: load timers, attempt timers and recognizer startup timers are all
     * posted here, and onDestroy clears every pending one with removeCallbacksAndMessages(null).
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /// Update check and gallery checks, one after another, off the UI thread.
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Root column; the WebView is inserted into it at index 2, between the retry button and the
     * note line.
     */
    private LinearLayout box;
    private TextView state;
    private Button retry;
    private TextView note;
    private WebView web;
    /**
     * Replaced on every newWebView, so it always names the controller of the newest WebView, even
     * one that failed to be created.
     */
    private LoadController load;
    private VoiceFlow voice;
    private PickerFlow picker;
    /**
     * Null whenever no recognizer is running; stopRecognizer cancels, destroys and clears it.
     */
    private SpeechRecognizer recognizer;
    /// The last AsrPolicy.attemptContext, logged with each dictation error.
    private String asrContext = "";

    /**
     * Order matters: voice and picker must exist before newWebView, because the WebView's client
     * and chooser call into both.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(0xFF100A1D);
        state = new TextView(this);
        state.setTextColor(0xFFFFFFFF);
        retry = new Button(this);
        retry.setText("Reintentar");
        // The lambda reads the load field when clicked, not when built, so after recreateWebView a
        // retry goes to the newest controller.
        retry.setOnClickListener(v -> load.retry());
        note = new TextView(this);
        note.setTextColor(0xFFFFFFFF);
        Button talk = new Button(this);
        talk.setText("Mantené presionado para dictar");
        talk.setAllCaps(false);
        talk.setBackgroundColor(0xFF301D50);
        talk.setTextColor(0xFFFFFFFF);
        // DOWN starts native dictation; UP and CANCEL both release it, so a gesture the system
        // takes away still ends the capture.
        talk.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) voice.nativePress();
            else if (e.getActionMasked() == MotionEvent.ACTION_UP
                    || e.getActionMasked() == MotionEvent.ACTION_CANCEL) voice.release();
            // Returning false leaves the touch to the Button's own handling as well.
            return false;
        });
        box.addView(state);
        box.addView(retry);
        box.addView(note);
        box.addView(talk);
        setContentView(box);
        // Built before the WebView, so ready and every other VoiceFlow.Host call has a voice flow
        // to report to.
        voice = new VoiceFlow(this);
        // After process death the saved codes come back, so late results are consumed unseen.
        picker = new PickerFlow(CaptureProvider.store(this), this,
                saved == null ? null : saved.getIntArray(PICKER));
        picker.startup();
        newWebView();
        // Read on the UI thread and captured by value, so the io task only calls the update check
        // and never touches the package manager.
        long installed = installedVersion();
        // Only a positive answer changes the note, and it does so through runOnUiThread; a
        // negative or failed check leaves the note as it is.
        io.execute(() -> {
            if (ApkUpdateCheck.isAvailable(installed)) runOnUiThread(() -> note.setText(
                    "Hay una versión nueva de la app publicada. Actualizala para seguir al día."));
        });
    }

    /**
     * versionCode is deprecated, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    private long installedVersion() {
        try {
            // Our own package missing from the package manager yields 0, which is the installed
            // version the update check then receives.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException none) {
            return 0;
        }
    }

    /// A new controller and WebView, then the home page; a WebView that can't be made fails the
    /// load with webViewUnavailable.
    private void newWebView() {
        // The new controller is stored in load before the WebView exists, so a failed construction
        // still leaves load pointing at a controller that knows the load failed.
        LoadController controller = new LoadController(this, this);
        load = controller;
        try {
            // Any RuntimeException from the WebView constructor becomes a failed load instead of a
            // crash.
            web = new WebView(this);
        } catch (RuntimeException unavailable) {
            // With web null, js becomes a no-op and recreateWebView skips removing and destroying
            // the view.
            web = null;
            controller.webViewUnavailable();
            return;
        }
        // Height 0 with weight 1 lets the WebView take whatever height the other four views leave.
        box.addView(web, 2, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // The WebView gets the same lockdown settings the panel applies to its own.
        PanelActivity.lockDown(web);
        // The client is bound to this controller, so callbacks from an older WebView still report
        // to the controller made with it, not to a newer one in load.
        web.setWebViewClient(client(controller));
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                // PickerMedia.choose yields null for an accept list it cannot serve; the unit
                // tests see application/pdf and video/mp4 with capture answered null.
                PickerMedia media = PickerMedia.choose(params.getAcceptTypes(),
                        params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE,
                        params.isCaptureEnabled());
                // A chooser that cannot be served is answered with null at once, so the page's
                // input is released.
                if (media == null) callback.onReceiveValue(null);
                // choose gives a capture request only as one photo
                else if (params.isCaptureEnabled()) camera(picker.openCamera(callback));
                else gallery(picker.openGallery(callback, media));
                // True takes over the chooser; the callback is then answered later, through
                // deliver or by PickerFlow's own handling.
                return true;
            }
        });
        // The controller is told a load began before loadHome hands the URL to the WebView.
        controller.startLoad();
        loadHome();
    }

    private WebViewClient client(LoadController controller) {
        return new WebViewClient() {
            // Only main-frame navigations go through navigate; subframe navigations return false
            // and load, and their requests still pass shouldInterceptRequest.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                return req.isForMainFrame() && navigate(req.getUrl());
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView v,
                    WebResourceRequest req) {
                // data: URLs are answered from the parsed bytes; a URL SafeImageDataUri rejects,
                // with Data Saver taken into account, gets the empty 403.
                String url = req.getUrl().toString();
                if (url.startsWith("data:")) {
                    SafeImageDataUri.Image image =
                            SafeImageDataUri.parseSubresource(dataSaver(), url);
                    return image == null ? blocked() : new WebResourceResponse(image.mime, null,
                            new ByteArrayInputStream(image.bytes));
                }
                // Null lets the WebView fetch the request itself; anything NavPolicy refuses gets
                // the empty 403.
                return NavPolicy.subresourceAllowed(url) ? null : blocked();
            }
            @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
                // The page that held the chooser is gone
                picker.invalidate();
                controller.pageStarted();
            }
            @Override public void onPageFinished(WebView v, String url) {
                // The controller learns whether the finished URL is a page NavPolicy allows, not
                // just that some page finished.
                controller.pageFinished(
                        NavPolicy.mainFrame(url) == NavPolicy.Action.ALLOW_PAGE);
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest req,
                    WebResourceError e) {
                // Errors from every frame reach the controller, which receives isForMainFrame to
                // weigh them.
                controller.networkError(req.isForMainFrame(), e.getErrorCode());
            }
            @Override public void onReceivedHttpError(WebView v, WebResourceRequest req,
                    WebResourceResponse response) {
                controller.httpError(req.isForMainFrame(), response.getStatusCode());
            }
            @Override public void onReceivedSslError(WebView v, SslErrorHandler handler,
                    SslError e) {
                // The certificate error is refused, so the load never proceeds past it, and the
                // controller records the failure.
                handler.cancel();
                controller.sslError();
            }
            @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                // True keeps the app process running after the renderer is lost; didCrash tells
                // the controller whether it crashed or was killed.
                controller.rendererGone(d.didCrash());
                return true;
            }
        };
    }

    /// True when the navigation is handled here and must not load.
    private boolean navigate(Uri url) {
        // Returns false only for ALLOW_PAGE, which lets the WebView load it; each other action is
        // consumed, and default blocks every action not listed.
        switch (NavPolicy.mainFrame(url.toString())) {
            case ALLOW_PAGE: return false;
            // The ticket comes from the URL's query and is null when the parameter is missing.
            case VOICE_START: voice.webStart(url.getQueryParameter("ticket")); return true;
            case VOICE_STOP: voice.webStop(url.getQueryParameter("ticket")); return true;
            case VOICE_CANCEL: voice.webCancel(url.getQueryParameter("ticket")); return true;
            // The panel opens as its own activity; this page stays loaded underneath.
            case OPEN_ANDROID_PAGE: startActivity(new Intent(this, PanelActivity.class)); return true;
            default: return true;
        }
    }

    private boolean dataSaver() {
        // A missing ConnectivityManager counts as Data Saver off.
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        return connectivity != null && connectivity.getRestrictBackgroundStatus()
                == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    private static WebResourceResponse blocked() {
        // Status 403 with an empty body, used for every request the filters refuse.
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    private void js(String script, ValueCallback<String> answer) {
        // Without a WebView the script is dropped and its answer callback is never called.
        if (web != null) web.evaluateJavascript(script, answer);
    }

    /// The string an evaluateJavascript answer holds, or null for anything else.
    private static String jsString(String json) {
        try {
            // evaluateJavascript answers with JSON; a null answer is read as JSON null. Example:
            // "\"abc\"" gives abc, while "null", "42" and "\"\"" all give null.
            Object value = new JSONTokener(json == null ? "null" : json).nextValue();
            return value instanceof String && !((String) value).isEmpty() ? (String) value : null;
        } catch (JSONException malformed) {
            return null;
        }
    }

    // LoadController.Host and Scheduler

    @Override public void probe(long generation) {
        // The controller is captured now, so an answer arriving after a recreate goes to the
        // controller that asked, along with its generation.
        LoadController controller = load;
        // PROBE coerces with !!, so the answer is the JSON text true or false, and only true
        // counts as ready.
        js(PROBE, answer -> controller.probeResult(generation, "true".equals(answer)));
    }

    @Override public void render(LoadController.State s, String code) {
        // FAILED shows the controller's message for the code, LOADING shows a loading text, and
        // every other state shows nothing.
        state.setText(s == LoadController.State.FAILED ? LoadController.userMessage(code)
                : s == LoadController.State.LOADING ? "Cargando…" : "");
        // The status line disappears only in READY; the retry button shows only in FAILED.
        state.setVisibility(s == LoadController.State.READY ? View.GONE : View.VISIBLE);
        retry.setVisibility(s == LoadController.State.FAILED ? View.VISIBLE : View.GONE);
    }

    @Override public void loadHome() {
        web.loadUrl(HOME);
    }

    @Override public void recreateWebView() {
        // The old view is detached and destroyed before newWebView makes a fresh view with a fresh
        // controller.
        if (web != null) {
            box.removeView(web);
            web.destroy();
        }
        newWebView();
    }

    /**
     * The Runnable itself is the handle, which cancel casts back; posting the same Runnable twice
     * means one cancel removes both.
     */
    @Override public Object postDelayed(Runnable task, long delayMs) {
        main.postDelayed(task, delayMs);
        return task;
    }

    @Override public void cancel(Object handle) {
        main.removeCallbacks((Runnable) handle);
    }

    // VoiceFlow.Host

    @Override public long now() { return SystemClock.elapsedRealtime(); }

    /**
     * Asks the current controller, so dictation waits on the load of the newest WebView.
     */
    @Override public boolean ready() { return load.canVoice(); }

    /**
     * Gathers the recognition setup into asrContext, which error later logs with each failure.
     */
    @Override public void refreshContext() {
        int api = Build.VERSION.SDK_INT;
        String service;
        try {
            // A SecurityException reading this setting leaves the service null rather than failing
            // the attempt.
            service = Settings.Secure.getString(getContentResolver(), "voice_recognition_service");
        } catch (SecurityException hidden) {
            service = null;
        }
        // The && short-circuits, so isOnDeviceRecognitionAvailable is called only on API 31 and
        // later.
        asrContext = AsrPolicy.attemptContext(api, SpeechRecognizer.isRecognitionAvailable(this),
                api >= 31 && SpeechRecognizer.isOnDeviceRecognitionAvailable(this), service,
                getPackageManager().queryIntentServices(
                        new Intent(RecognitionService.SERVICE_INTERFACE), 0).size(),
                Locale.getDefault().toLanguageTag());
    }

    @Override public boolean micGranted() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override public boolean providerAvailable() {
        return SpeechRecognizer.isRecognitionAvailable(this);
    }

    @Override public void preparing() { status("Preparando el micrófono…"); }

    /**
     * jsString turns a missing bridge, a non-string or an empty string into a null token for
     * VoiceFlow.
     */
    @Override public void beginNativeToken(Consumer<String> onToken) {
        js("window.afMobile ? afMobile.nativeTicket() : null",
                answer -> onToken.accept(jsString(answer)));
    }

    @Override public void requestMic() {
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MIC);
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions,
            int[] results) {
        // An empty results array, as from an interrupted request, counts as refused.
        if (code == MIC) voice.permission(results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED);
    }

    @Override public void isTicketLive(String ticket, Consumer<Boolean> onLive) {
        // JSONObject.quote writes the ticket as a quoted, escaped string literal, so its quotes
        // and backslashes stay inside the argument.
        js("!!(window.afMobile && afMobile.ticketLive(" + JSONObject.quote(ticket) + "))",
                answer -> onLive.accept("true".equals(answer)));
    }

    /**
     * Returns 0 once listening has started, or START_FAILED when creating, binding or starting the
     * recognizer throws.
     */
    @Override public int startRecognizer(long captureId, String ticket, long timeoutMs) {
        try {
            recognizer = SpeechRecognizer.createSpeechRecognizer(this);
            recognizer.setRecognitionListener(listener(captureId, ticket));
            recognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM));
        } catch (RuntimeException failed) {
            return AsrPolicy.START_FAILED;
        }
        // The startup timer is never removed here; VoiceFlow gets the capture id and decides
        // whether it still applies, and onDestroy clears it with the rest.
        main.postDelayed(() -> voice.startupExpired(captureId),
                AsrPolicy.startupDelay(timeoutMs));
        return 0;
    }

    /// Each progress report also asks the page whether the capture's ticket still holds.
    private RecognitionListener listener(long id, String ticket) {
        // Every callback carries this capture's id, so VoiceFlow can tell which capture a late
        // callback belongs to.
        return new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle params) {
                // The prompt is shown only when VoiceFlow accepts the progress for this capture.
                if (voice.progress(id, VoiceCaptureGate.LISTENING)) status("Hablá ahora.");
                checkTicket(id, ticket);
            }
            @Override public void onBeginningOfSpeech() {
                voice.progress(id, VoiceCaptureGate.SPEAKING);
                checkTicket(id, ticket);
            }
            @Override public void onEndOfSpeech() {
                voice.progress(id, VoiceCaptureGate.PROCESSING);
                checkTicket(id, ticket);
            }
            @Override public void onError(int code) { voice.failCapture(id, code); }
            @Override public void onResults(Bundle results) {
                // Only the first hypothesis is used; a null Bundle or an empty or missing list
                // reports null.
                ArrayList<String> texts = results == null ? null
                        : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                voice.results(id, texts == null || texts.isEmpty() ? null : texts.get(0));
            }
            // Levels, audio buffers, partial results and events are not used.
            @Override public void onRmsChanged(float db) {}
            @Override public void onBufferReceived(byte[] buffer) {}
            @Override public void onPartialResults(Bundle partial) {}
            @Override public void onEvent(int type, Bundle params) {}
        };
    }

    /// A ticket the page no longer accepts ends the capture while it is still the active one.
    private void checkTicket(long id, String ticket) {
        // The page answers asynchronously, and by then another capture may be active, hence the
        // captureActive check before ending this one.
        isTicketLive(ticket, live -> {
            if (!live && voice.captureActive(id)) voice.ticketGone(id);
        });
    }

    @Override public void finishRecognizer() {
        // Asks the recognizer to finish and deliver results; stopRecognizer instead cancels and
        // discards it.
        if (recognizer != null) recognizer.stopListening();
    }

    @Override public void stopRecognizer() {
        if (recognizer == null) return;
        recognizer.cancel();
        recognizer.destroy();
        recognizer = null;
    }

    /**
     * Guarded by window.afMobile, so a page without the bridge evaluates to a falsy value instead
     * of throwing.
     */
    @Override public void idle() { js("window.afMobile && afMobile.voiceIdle()", null); }

    @Override public void cancelWeb() { js("window.afMobile && afMobile.voiceCancel()", null); }

    @Override public void status(String message) { note.setText(message); }

    /**
     * The message goes to the note and the diagnostic, with the last asrContext, to the log; the
     * settings dialog appears only for codes AsrPolicy marks.
     */
    @Override public void error(int code, int phase) {
        status(AsrPolicy.message(code));
        Log.w("MainActivity", AsrPolicy.diagnostic(code, phase, asrContext));
        if (AsrPolicy.offerSettings(code)) {
            new AlertDialog.Builder(this).setMessage(AsrPolicy.message(code))
                    .setPositiveButton("Ajustes de voz", (d, w) -> voiceSettings())
                    .setNegativeButton("Cerrar", null).show();
        }
    }

    private void voiceSettings() {
        try {
            // A device with no voice input settings screen throws here, and the user gets a status
            // line instead.
            startActivity(new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS));
        } catch (RuntimeException none) {
            status("No se pudieron abrir los ajustes de voz.");
        }
    }

    @Override public void acceptNative(String text, String ticket) {
        // Both strings are passed as quoted, escaped literals through JSONObject.quote.
        js("afMobile.acceptNative(" + JSONObject.quote(text) + ", " + JSONObject.quote(ticket)
                + ")", null);
        status(AsrPolicy.RESULT_STATUS);
    }

    /**
     * Attempt timers share the main-looper handler with load timers.
     */
    @Override public Object scheduleAttempt(Runnable task, long timeoutMs) {
        return postDelayed(task, timeoutMs);
    }

    @Override public void cancelAttempt(Object token) { cancel(token); }

    // PickerFlow.Host and its launches

    static Uri captureUri(String token) {
        return Uri.parse("content://" + CaptureProvider.AUTHORITY + CaptureStore.pathFor(token));
    }

    private void camera(PickerFlow.Launch launch) {
        // A null launch means PickerFlow has nothing to start and has dealt with the callback
        // itself.
        if (launch == null) return;
        // The camera gets read and write grants on the staging URI only, which revoke takes back.
        Intent shot = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, captureUri(launch.staging))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // No activity can take the capture intent, so PickerFlow turns the launch into a gallery
        // launch.
        if (shot.resolveActivity(getPackageManager()) == null) {
            gallery(picker.cameraUnavailable(launch));
        } else {
            start(shot, launch);
        }
    }

    private void gallery(PickerFlow.Launch launch) {
        if (launch == null) return;
        PickerMedia media = launch.media;
        // Videos ask for their one MIME type, images for the types PickerMedia lists; several
        // documents may be picked only for PHOTOS.
        start(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(media.mime)
                .putExtra(Intent.EXTRA_MIME_TYPES, media == PickerMedia.VIDEO
                        ? new String[]{media.mime} : media.imageTypes())
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, media == PickerMedia.PHOTOS), launch);
    }

    private void start(Intent intent, PickerFlow.Launch launch) {
        try {
            // launch.code is the request code onActivityResult hands back to PickerFlow; a launch
            // that throws is reported with openFailed.
            startActivityForResult(intent, launch.code);
        } catch (RuntimeException failed) {
            picker.openFailed(launch);
        }
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // The URIs are passed as a supplier, so the result Intent is parsed only when PickerFlow
        // asks for it.
        picker.result(code, result == RESULT_OK, () -> uris(data));
    }

    private static String[] uris(Intent data) {
        if (data == null) return null;
        // A multiple pick comes back in ClipData, which wins over getData; a single pick may come
        // only through getData.
        ClipData clip = data.getClipData();
        if (clip == null) return data.getData() == null ? null
                : new String[]{data.getData().toString()};
        String[] all = new String[clip.getItemCount()];
        // String.valueOf turns an item with no URI into the text null, which the gallery check
        // then has to judge.
        for (int i = 0; i < all.length; i++) all[i] = String.valueOf(clip.getItemAt(i).getUri());
        return all;
    }

    @SuppressWarnings("unchecked")
    @Override public void deliver(Object handle, String[] value) {
        Uri[] uris = null;
        if (value != null) {
            uris = new Uri[value.length];
            for (int i = 0; i < value.length; i++) uris[i] = Uri.parse(value[i]);
        }
        ((ValueCallback<Uri[]>) handle).onReceiveValue(uris);
    }

    @Override public void validateGallery(PickerMedia media, String[] uris,
            Consumer<Boolean> verdict) {
        // Runs on io because type and size query other apps' providers; the verdict returns on the
        // UI thread.
        io.execute(() -> {
            boolean all = true;
            for (String uri : uris) {
                Uri item = Uri.parse(uri);
                // Each URI must pass, and the loop still checks the rest after a failure; an empty
                // array passes.
                all &= media.accepts(type(item), size(item));
            }
            // Copied into a final local so the UI-thread lambda can capture it.
            boolean allowed = all;
            runOnUiThread(() -> verdict.accept(allowed));
        });
    }

    private String type(Uri uri) {
        try {
            // A provider that throws yields a null type, which PickerMedia.accepts then receives.
            return getContentResolver().getType(uri);
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    private long size(Uri uri) {
        // A missing cursor, no row or a null size column all give -1; try-with-resources closes
        // the cursor, and a null cursor is allowed there.
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.SIZE},
                null, null, null)) {
            return c != null && c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : -1;
        } catch (RuntimeException unreadable) {
            return -1;
        }
    }

    @Override public void revoke(String token) {
        // Takes back both grants the camera launch gave on this staging URI.
        revokeUriPermission(captureUri(token), Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    @Override public void message(String text) { note.setText(text); }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // PickerFlow's pending codes survive recreation and are read back in onCreate.
        out.putIntArray(PICKER, picker.snapshot());
    }

    @Override protected void onDestroy() {
        // Voice and picker are invalidated first, then io and every handler callback stop, and the
        // WebView is destroyed last.
        voice.invalidate(false);
        picker.invalidate();
        io.shutdownNow();
        main.removeCallbacksAndMessages(null);
        if (web != null) web.destroy();
        super.onDestroy();
    }
}
