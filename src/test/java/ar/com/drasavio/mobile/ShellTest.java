/*
 * The WebView shell's jobs, from the app's start: the home page's load and its failures, the
 * navigation and request filter, data: images and the update check against the stand-in server.
 */
package ar.com.drasavio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInServer;

/**
 * Each test starts MainActivity through Shell and then plays the WebView's side by hand: page
 * events, answers to evaluated scripts and fake requests. Screen checks match the exact Spanish
 * strings the activity shows, so a changed label breaks these assertions.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    @Test public void homeLoadsThenIsReady() {
        MainActivity app = Shell.start();
        WebView web = Shell.find(app, WebView.class);
        // At start the WebView already points at HOME and the loading label is up, before any page
        // event is played.
        assertEquals(MainActivity.HOME, web.getUrl());
        assertTrue(Shell.screen(app).contains("Cargando…"));
        Shell.loadHome(app);
        // loadHome answers the last evaluated script with "true". If lastScript is still PROBE
        // after that answer, the probe was the script handed over after onPageFinished, and the
        // "true" answer started no further script.
        assertEquals(MainActivity.PROBE, Shell.lastScript(app));
        assertFalse(Shell.screen(app).contains("Cargando…"));
        assertFalse(Shell.screen(app).contains("Reintentar"));
    }

    @Test public void failedLoadShowsMessageAndRetryLoadsAgain() {
        MainActivity app = Shell.start();
        WebView web = Shell.find(app, WebView.class);
        WebViewClient client = Shell.client(web);
        client.onPageStarted(web, MainActivity.HOME, null);
        // A main-frame HTTP 500 on HOME puts up the failure message, which includes the status
        // code.
        client.onReceivedHttpError(web, Shell.request(MainActivity.HOME, true, false),
                new WebResourceResponse("text/html", "UTF-8", 500, "Error", null, null));
        assertTrue(Shell.screen(app).contains("El servidor respondió con error HTTP 500."));
        // Moving the WebView to about:blank first gives the next assertion its meaning: HOME
        // afterwards can only come from the Reintentar button reloading it.
        web.loadUrl("about:blank");
        Shell.button(app, "Reintentar").performClick();
        assertEquals(MainActivity.HOME, web.getUrl());
        assertTrue(Shell.screen(app).contains("Cargando…"));
        // The retried load clears the error only once a full good load has been played again.
        Shell.loadHome(app);
        assertFalse(Shell.screen(app).contains("Reintentar"));
    }

    @Test public void pageThatNeverCompletesFails() {
        MainActivity app = Shell.start();
        WebView web = Shell.find(app, WebView.class);
        Shell.client(web).onPageStarted(web, MainActivity.HOME, null);
        Shell.client(web).onPageFinished(web, MainActivity.HOME);
        // Each round answers the probe "false" and advances the main looper clock by 500 ms, so
        // any delayed re-probe can fire. After MAX_PROBES such rounds, the page_incomplete message
        // must be shown.
        for (int i = 0; i < LoadController.MAX_PROBES; i++) {
            Shell.answer(web, "false");
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // userMessage maps the failure key to its screen text, so this test follows that mapping
        // instead of a copied string.
        assertTrue(Shell.screen(app).contains(LoadController.userMessage("page_incomplete")));
    }

    @Test public void slowLoadTimesOut() {
        MainActivity app = Shell.start();
        Shell.client(Shell.find(app, WebView.class))
                .onPageStarted(Shell.find(app, WebView.class), MainActivity.HOME, null);
        // Only onPageStarted is played. Advancing the clock by 20 s with no finish trips the load
        // timeout, and its message states the same 20 seconds.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(Shell.screen(app).contains("La página tardó más de 20 segundos en cargar."));
    }

    @Test public void lostRendererIsRecreatedOnRetry() {
        MainActivity app = Shell.start();
        WebView web = Shell.find(app, WebView.class);
        // didCrash returning true reports the renderer as crashed, and the shell shows the
        // renderer_crash message with a Reintentar button.
        Shell.client(web).onRenderProcessGone(web, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        });
        assertTrue(Shell.screen(app).contains(LoadController.userMessage("renderer_crash")));
        Shell.button(app, "Reintentar").performClick();
        // The WebView is looked up again because retry replaces it. The new instance loads HOME
        // and the loading label returns.
        WebView fresh = Shell.find(app, WebView.class);
        assertNotSame(web, fresh);
        assertEquals(MainActivity.HOME, fresh.getUrl());
        assertTrue(Shell.screen(app).contains("Cargando…"));
    }

    @Test public void loadOnRecreatedViewIsProbed() {
        List<String> calls = new ArrayList<>();
        // The scheduler hands each task back as its own handle and never runs it, and the host
        // only records probe and recreate calls. Only the order of these calls is observed.
        LoadController load = new LoadController(new LoadController.Scheduler() {
            @Override public Object postDelayed(Runnable task, long delayMs) { return task; }
            @Override public void cancel(Object handle) {}
        }, new LoadController.Host() {
            @Override public void probe(long generation) { calls.add("probe"); }
            @Override public void render(LoadController.State s, String message) {}
            @Override public void loadHome() {}
            @Override public void recreateWebView() { calls.add("recreate"); }
        });
        // After rendererGone(true) and retry, the controller asks the host to recreate the
        // WebView.
        load.rendererGone(true);
        load.retry();
        load.startLoad();
        // The load started on the recreated view must still accept pageStarted, which returns
        // true, and pageFinished(true) must lead to a probe, giving recreate then probe.
        assertTrue(load.pageStarted());
        load.pageFinished(true);
        assertEquals(List.of("recreate", "probe"), calls);
    }

    @Test public void androidPageOpensPanelAndOtherPagesDoNotLoad() {
        MainActivity app = Shell.start();
        WebView web = Shell.find(app, WebView.class);
        WebViewClient client = Shell.client(web);
        // HOME with a query string stays in the WebView, because false means the load is not
        // overridden.
        assertFalse(client.shouldOverrideUrlLoading(web,
                Shell.request(MainActivity.HOME + "?x=1", true, true)));
        // The /android/ path is taken over (true) and opens PanelActivity instead of loading in
        // the WebView.
        assertTrue(client.shouldOverrideUrlLoading(web,
                Shell.request("https://service.example/android/", true, true)));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PanelActivity.class.getName(), opened.getComponent().getClassName());
        // A different host, a path whose ".." would resolve to /android/, and plain http on the
        // same host are each overridden. The null next activity afterwards shows that none of them
        // started anything.
        for (String url : List.of("https://evil.example/mobile.html",
                "https://service.example/app/../android/", "http://service.example/mobile.html")) {
            assertTrue(url, client.shouldOverrideUrlLoading(web, Shell.request(url, true, true)));
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void refusedSubresourcesGet403() {
        MainActivity app = Shell.start();
        WebView web = Shell.find(app, WebView.class);
        WebViewClient client = Shell.client(web);
        // A null result means the WebView fetches the request itself, as it does for a script
        // under /app/.
        assertNull(client.shouldInterceptRequest(web,
                Shell.request("https://service.example/app/main.js", false, false)));
        // Another host, a path that only begins with the letters "app", and the /android/ page
        // requested as a subresource each get a 403 response instead.
        for (String url : List.of("https://tracker.example/pixel.gif",
                "https://service.example/application.js", "https://service.example/android/")) {
            WebResourceResponse refused = client.shouldInterceptRequest(web,
                    Shell.request(url, false, false));
            assertEquals(url, 403, refused.getStatusCode());
        }
    }

    @Test public void dataImagesServedOnlyWhenValid() throws Exception {
        MainActivity app = Shell.start();
        WebView web = Shell.find(app, WebView.class);
        WebViewClient client = Shell.client(web);
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
        // A valid base64 PNG in a data: URL is served by the client with the image/png type.
        WebResourceResponse served = client.shouldInterceptRequest(web,
                Shell.request("data:image/png;base64," + png, false, false));
        assertEquals("image/png", served.getMimeType());
        // Reading the first byte of the body shows that image bytes come back, not just headers.
        assertEquals(0x89, served.getData().read());
        // Prepending four characters to the same payload makes it fail the check, and it is
        // refused with 403.
        WebResourceResponse refused = client.shouldInterceptRequest(web,
                Shell.request("data:image/png;base64,AAAA" + png, false, false));
        assertEquals(403, refused.getStatusCode());
        // With background data restricted (Data Saver on), even the valid image is refused.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setRestrictBackgroundStatus(
                ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        assertEquals(403, client.shouldInterceptRequest(web,
                Shell.request("data:image/png;base64," + png, false, false)).getStatusCode());
    }

    @Test public void userToldOnlyOfHigherPublishedVersion() throws Exception {
        // A published version 4, above the app's 3, shows the note, while 2, below it, does not.
        assertEquals(List.of(true, false), List.of(updateNoteShown(4), updateNoteShown(2)));
    }

    @Test public void updateManifestMustBeExact() throws Exception {
        Path data = Files.createTempDirectory("standin");
        StandInServer server = StandInServer.start(data);
        List<Boolean> found = new ArrayList<>();
        try {
            // Only the first manifest is accepted. A versionCode given as a string, a different
            // packageName, trailing text after the object, and the exact object followed by 2048
            // spaces are each rejected.
            for (String manifest : List.of(
                    "{\"schemaVersion\": 1, \"packageName\": \"ar.com.drasavio.mobile\","
                            + " \"versionCode\": 4, \"versionName\": \"1.3\"}",
                    "{\"schemaVersion\": 1, \"packageName\": \"ar.com.drasavio.mobile\","
                            + " \"versionCode\": \"4\", \"versionName\": \"1.3\"}",
                    "{\"schemaVersion\": 1, \"packageName\": \"com.otra.app\","
                            + " \"versionCode\": 4, \"versionName\": \"1.3\"}",
                    "{\"schemaVersion\": 1, \"packageName\": \"ar.com.drasavio.mobile\","
                            + " \"versionCode\": 4, \"versionName\": \"1.3\"}x",
                    "{\"schemaVersion\": 1, \"packageName\": \"ar.com.drasavio.mobile\","
                            + " \"versionCode\": 4, \"versionName\": \"1.3\"}"
                            + " ".repeat(2048))) {
                // Each case overwrites latest.json in the directory the server was started on,
                // then asks isAvailable with the app's versionCode 3.
                Files.writeString(data.resolve("latest.json"), manifest);
                found.add(ApkUpdateCheck.isAvailable(3));
            }
        } finally {
            // The finally block stops the server even when a write or a check throws partway
            // through the loop.
            server.stop();
        }
        assertEquals(List.of(true, false, false, false, false), found);
    }

    /// Starts the app with the stand-in publishing the given versionCode (the app's is 3).
    private static boolean updateNoteShown(int published) throws Exception {
        Path data = Files.createTempDirectory("standin");
        // For published = 4 this writes versionCode 4 with versionName "1.4".
        Files.writeString(data.resolve("latest.json"), "{\"schemaVersion\": 1, \"packageName\":"
                + " \"ar.com.drasavio.mobile\", \"versionCode\": " + published
                + ", \"versionName\": \"1." + published + "\"}");
        StandInServer server = StandInServer.start(data);
        try {
            MainActivity app = Shell.start();
            String note = "Hay una versión nueva de la app publicada. Actualizala para seguir al día.";
            // settles makes up to 60 tries of 50 ms, about 3 s, idling the main looper between
            // tries. For version 2 it waits out all tries and returns false.
            return Shell.settles(() -> Shell.screen(app).contains(note), 60);
        } finally {
            server.stop();
        }
    }
}
