/*
 * Hosts a web panel in a WebView under a fixed button that finishes the activity. Startup first
 * expires the session cookie through clearWeb and only then loads PanelPolicy.HOME, so the first
 * request cannot carry an earlier session. Every navigation and resource request is checked
 * against PanelPolicy, and the two CSV export URLs are sent to choose. choose stores the URL in
 * pending and the session cookie in scope, then opens a save dialog. onActivityResult consumes
 * both fields, checks the cookie again and streams the export into the chosen document on the
 * single io thread. The image chooser works the same way: the image field holds one WebView
 * callback until the PHOTO result returns.
 */
package ar.com.drasavio.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/// The private panel in a locked-down WebView with a fixed button back to the app. No
/// `@JavascriptInterface` is exposed; only the panel's own pages and its two CSV exports are let
/// through.
public final class PanelActivity extends Activity {

    /**
     * Request codes that let onActivityResult tell the save-document result from the image picker
     * result; the two values only need to differ.
     */
    private static final int CSV = 481;
    private static final int PHOTO = 482;
    /**
     * A single thread runs downloads one after another, off the UI thread. shutdownNow in
     * onDestroy interrupts a running copy, and the copy loop checks for that between reads.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private WebView view;
    /**
     * Session cookie pair captured when the save dialog opens. On return it is compared with the
     * live cookie, so a save started under one session is never fetched under another.
     */
    private String scope;
    /**
     * Export URL waiting for the save dialog to return; while it is non-null, choose ignores
     * further clicks.
     */
    private String pending;
    /**
     * WebView file-chooser callback waiting for the PHOTO result; while it is non-null, every new
     * chooser request is answered with null.
     */
    private ValueCallback<Uri[]> image;

    /**
     * The toast is skipped once the activity is finishing or destroyed, because io-thread and
     * WebView callbacks can arrive after onDestroy.
     */
    private void say(String s) {
        if (!isDestroyed() && !isFinishing()) Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    /// Expires the session cookie; the callback runs once it is gone, so every loadUrl placed
    /// behind it cannot send the old cookie
    private void clearWeb(ValueCallback<Boolean> done) {
        // An empty value with Max-Age=0 deletes the cookie. The __Host- prefix requires Secure and
        // Path=/ with no Domain, so those attributes are repeated here.
        CookieManager.getInstance().setCookie(PanelPolicy.ORIGIN + "/", "__Host-af_session=; "
                + "Secure; HttpOnly; Path=/; Max-Age=0", done);
    }

    /// The locked-down settings of the panel's WebView, which the app's shell shares
    static void lockDown(WebView view) {
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // No HTTP cache
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // FLAG_SECURE blocks screenshots and keeps the panel out of the recent-apps thumbnail.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(0xFF100A1D);
        // System-bar insets are applied as padding so the button and WebView stay clear of the
        // status and navigation bars; w is returned unconsumed.
        box.setOnApplyWindowInsetsListener((v, w) -> {
            v.setPadding(w.getSystemWindowInsetLeft(), w.getSystemWindowInsetTop(),
                    w.getSystemWindowInsetRight(), w.getSystemWindowInsetBottom());
            return w;
        });
        Button back = new Button(this);
        back.setText("‹  Volver a la app");
        back.setAllCaps(false);
        back.setBackgroundColor(0xFF301D50);
        back.setTextColor(0xFFFFFFFF);
        back.setOnClickListener(v -> finish());
        box.addView(back, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view = new WebView(this);
        // A height of 0 with weight 1 makes the WebView fill the height the button leaves.
        box.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(box);
        lockDown(view);
        view.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                String url = req.getUrl().toString();
                // The panel's own CSV buttons; apart from the home page nothing else may load
                if (req.isForMainFrame() && req.hasGesture() && PanelPolicy.download(url) != null) {
                    choose(url);
                    return true;
                }
                // Every subframe navigation is cancelled, so only main-frame loads reach the HOME
                // check below.
                if (!req.isForMainFrame()) return true;
                // The comparison is an exact string match, so only HOME including "#movil"
                // proceeds; for example, ORIGIN + "/" returns true and is dropped.
                if (PanelPolicy.HOME.equals(url)) return false;
                return true;
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView v,
                    WebResourceRequest req) {
                String url = req.getUrl().toString();
                // Every request passes through here, including scripts, images and XHR. A refused
                // one gets an empty 403 response instead of reaching the network. Returning null
                // lets the WebView load normally.
                if (!PanelPolicy.allowed(url)) {
                    return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
                            Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                }
                // Top-level loads are limited to the home page and the CSV exports
                if (req.isForMainFrame() && !url.equals(PanelPolicy.HOME)
                        && !url.equals(PanelPolicy.HOME.split("#")[0])
                        && PanelPolicy.download(url) == null) {
                    return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
                            Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                }
                return null;
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest req,
                    WebResourceError e) {
                // Only main-frame failures are reported; failed subresources stay silent.
                if (req.isForMainFrame()) say("No se pudo cargar el panel. Revisá tu conexión"
                        + " y volvé a abrirlo.");
            }
        });
        view.setWebChromeClient(new WebChromeClient() {
            // The panel's confirms would otherwise be silent no-ops
            @Override public boolean onJsConfirm(WebView v, String url, String msg,
                    JsResult result) {
                // A confirm from a page outside the policy is cancelled without any dialog. The
                // cancel listener makes sure the JsResult is resolved even when the dialog is
                // dismissed, so the page's confirm() always returns.
                if (!PanelPolicy.allowed(url)) { result.cancel(); return true; }
                new AlertDialog.Builder(PanelActivity.this).setMessage(msg)
                        .setPositiveButton("Confirmar", (d, w) -> result.confirm())
                        .setNegativeButton("Cancelar", (d, w) -> result.cancel())
                        .setOnCancelListener(d -> result.cancel()).show();
                return true;
            }
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                // One chooser at a time, and only for the panel's own pages
                if (image != null || !PanelPolicy.allowed(v.getUrl())) {
                    // Returning true commits to answering the callback, so a refusal answers null
                    // at once.
                    callback.onReceiveValue(null);
                    return true;
                }
                // The callback is stored before launching so onActivityResult can find it. The
                // catch clears it again, so a failed launch does not block later choosers.
                image = callback;
                try {
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
                            // Only documents available on the device
                            .putExtra(Intent.EXTRA_LOCAL_ONLY, true), PHOTO);
                } catch (RuntimeException none) {
                    image = null;
                    callback.onReceiveValue(null);
                    say("No hay selector de fotos disponible.");
                }
                return true;
            }
        });
        // Downloads the WebView starts itself follow the same rule: only the two exports reach
        // choose, and anything else only gets a message.
        view.setDownloadListener((url, ua, cd, mime, n) -> {
            if (PanelPolicy.download(url) != null) {
                choose(url);
            } else {
                say("Para esta descarga usá el navegador.");
            }
        });
        // Wipe any leftover session first, then load once no old cookie can be sent
        clearWeb(gone -> {
            // The cookie callback can arrive after the user has left, so the load is skipped in
            // that case.
            if (!isFinishing() && !isDestroyed()) view.loadUrl(PanelPolicy.HOME);
        });
    }

    /// The current session cookie pair, or null when there is none
    private String webCookie() {
        // Reads the cookie string for the origin and keeps only the session pair, as
        // PanelPolicy.cookie defines it.
        return PanelPolicy.cookie(CookieManager.getInstance().getCookie(PanelPolicy.ORIGIN + "/"));
    }

    private void choose(String url) {
        // Only one save runs at a time; a second click while the dialog is open does nothing.
        if (pending != null) return;
        String proposed = PanelPolicy.download(url);
        if (proposed == null) return;
        // The cookie is captured now so the later fetch uses exactly this session. With no session
        // the user is asked to sign in again, and no dialog opens.
        scope = webCookie();
        if (scope == null) {
            say("Volvé a ingresar al panel.");
            return;
        }
        pending = url;
        try {
            // EXTRA_TITLE proposes leads.csv or contactos.csv as the file name, taken from
            // PanelPolicy.download.
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("text/csv")
                    .putExtra(Intent.EXTRA_TITLE, proposed), CSV);
        } catch (RuntimeException nope) {
            // Nothing was fetched or written yet
            scope = null;
            pending = null;
            say("No se pudo abrir el selector de archivos.");
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only content:// results are accepted
        Uri result = resultCode == RESULT_OK && data != null ? data.getData() : null;
        if (result != null && !"content".equals(result.getScheme())) result = null;
        // image is cleared before the callback runs, so a chooser reopened from inside the
        // callback is not refused as a duplicate. A PHOTO result with no waiting callback falls
        // through to the CSV check and returns.
        if (requestCode == PHOTO && image != null) {
            ValueCallback<Uri[]> waiting = image;
            image = null;
            waiting.onReceiveValue(result != null ? new Uri[]{result} : null);
            return;
        }
        // The pending choice is consumed whatever the result
        if (requestCode != CSV) return;
        // The fields are copied and cleared before any check, so every CSV result, including a
        // cancelled or rejected one, frees choose for the next click.
        String url = pending;
        String marker = scope;
        scope = null;
        pending = null;
        if (result == null || url == null || marker == null
                || PanelPolicy.download(url) == null || !marker.equals(webCookie())) {
            return;
        }
        // The lambda needs an effectively final copy of result.
        Uri target = result;
        io.execute(() -> {
            HttpURLConnection http = null;
            try {
                http = (HttpURLConnection) new URL(url).openConnection();
                http.setConnectTimeout(10_000);
                http.setReadTimeout(30_000);
                http.setUseCaches(false);
                // Redirects are not followed. A 3xx is not 200 and fails below, so the cookie is
                // sent only to the export URL itself.
                http.setInstanceFollowRedirects(false);
                // Only the captured session pair is sent as the cookie.
                http.setRequestProperty("Cookie", marker);
                http.setRequestProperty("Accept", "text/csv");
                // The response must pass three checks: status 200; a media type of text/csv,
                // ignoring parameters (a missing header becomes "null" through String.valueOf and
                // fails); and a Content-Disposition that exactly matches the expected name, such
                // as attachment; filename="leads.csv" for the leads export.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK
                        || !"text/csv".equalsIgnoreCase(String.valueOf(
                                http.getContentType()).split(";")[0])
                        || !("attachment; filename=\"" + PanelPolicy.download(url) + "\"")
                                .equals(http.getHeaderField("Content-Disposition"))) {
                    throw new IOException();
                }
                try (InputStream in = http.getInputStream();
                        OutputStream out = getContentResolver().openOutputStream(target, "wt")) {
                    if (out == null) throw new IOException();
                    byte[] buf = new byte[16384];
                    int size;
                    long wrote = 0;
                    while ((size = in.read(buf)) != -1) {
                        // Checked on every chunk, so shutdownNow from onDestroy stops the copy at
                        // the next read.
                        if (Thread.currentThread().isInterrupted()) throw new IOException();
                        out.write(buf, 0, size);
                        wrote += size;
                    }
                    // An empty body is rejected. When the server declared a length, it must match
                    // the bytes written exactly; -1 means unknown and skips that check. For
                    // example, a declared length of 5000 with only 4096 bytes received fails.
                    if (wrote == 0
                            || http.getContentLengthLong() >= 0
                            && http.getContentLengthLong() != wrote) {
                        throw new IOException();
                    }
                }
                // Toasts must be shown from the UI thread.
                runOnUiThread(() -> say("CSV guardado."));
            } catch (Exception lost) {
                // A partial file is not removed here; the user is told to discard it
                runOnUiThread(() -> say("No se pudo completar la descarga. Descartá el archivo"
                        + " e intentá de nuevo."));
            } finally {
                // The connection is disconnected on the success path and the failure path alike.
                if (http != null) http.disconnect();
            }
        });
    }

    @Override protected void onDestroy() {
        // An open chooser is answered so the WebView is not left waiting.
        if (image != null) image.onReceiveValue(null);
        scope = null;
        pending = null;
        // Interrupts a running download; queued ones never start.
        io.shutdownNow();
        view.stopLoading();
        view.destroy();
        // The session is expired on exit so it does not outlive the activity. No callback is
        // needed because nothing is chained after it.
        clearWeb(null);
        super.onDestroy();
    }
}
