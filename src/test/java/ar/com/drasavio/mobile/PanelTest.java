/*
 * The panel as the shell opens it on /android/: its page, request filter, confirm dialog and back
 * button, the CSV exports against the stand-in server, and its image chooser.
 */
package ar.com.drasavio.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PanelTest {
    /**
     * Cookie prefix signIn sets on the panel's origin.
     */
    private static final String SESSION = "__Host-af_session=";
    /**
     * The leads export, a main-frame navigation the panel turns into a save dialog.
     */
    private static final String LEADS = PanelPolicy.ORIGIN + "/af-api/leads/export.csv";

    /// The panel as the shell starts it when the page navigates to /android/.
    private static PanelActivity open() {
        // The shell's own client gets the navigation to /android/, and the panel is built from the
        // intent the shell then started.
        MainActivity app = Shell.start();
        WebView web = Shell.find(app, WebView.class);
        Shell.client(web).shouldOverrideUrlLoading(web,
                Shell.request(PanelPolicy.ORIGIN + "/android/", true, true));
        PanelActivity panel = Robolectric.buildActivity(PanelActivity.class,
                shadowOf(app).getNextStartedActivityForResult().intent).setup().get();
        // Runs posted tasks so the panel's first load settles before the test looks.
        Shell.idle();
        return panel;
    }

    private static void signIn(String session) {
        CookieManager.getInstance().setCookie(PanelPolicy.ORIGIN + "/", SESSION + session);
    }

    /**
     * A session cookie present before the panel opens is gone afterwards, and the WebView is on
     * PanelPolicy.HOME.
     */
    @Test public void panelExpiresSessionThenLoadsHome() {
        signIn("vieja");
        PanelActivity panel = open();
        WebView web = Shell.find(panel, WebView.class);
        assertEquals(PanelPolicy.HOME, web.getUrl());
        assertNull(PanelPolicy.cookie(
                CookieManager.getInstance().getCookie(PanelPolicy.ORIGIN + "/")));
        WebViewClient client = Shell.client(web);
        // A plain script under /app/ gets null, so the WebView fetches it itself.
        assertNull(client.shouldInterceptRequest(web,
                Shell.request(PanelPolicy.ORIGIN + "/app/panel.js", false, false)));
        // A foreign host, an API path, a path outside /app/, a doubled slash and a percent-encoded
        // name are each refused with 403.
        for (String url : List.of("https://tracker.example/p.js",
                PanelPolicy.ORIGIN + "/af-api/mobile/voice-start", PanelPolicy.ORIGIN + "/otra",
                PanelPolicy.ORIGIN + "/app//x.js", PanelPolicy.ORIGIN + "/app/a%20b.js")) {
            assertEquals(url, 403, client.shouldInterceptRequest(web,
                    Shell.request(url, true, false)).getStatusCode());
        }
        // A main-frame navigation to the origin's root is consumed by the panel, not loaded.
        assertTrue(client.shouldOverrideUrlLoading(web,
                Shell.request(PanelPolicy.ORIGIN + "/", true, true)));
        // The back button finishes the panel.
        Shell.button(panel, "‹  Volver a la app").performClick();
        assertTrue(panel.isFinishing());
    }

    @Test public void confirmAsksTheUser() {
        PanelActivity panel = open();
        WebView web = Shell.find(panel, WebView.class);
        List<Boolean> answered = new java.util.ArrayList<>();
        JsResult.ResultReceiver receiver = r -> answered.add(r.getResult());
        // The confirm is handled by the panel, which shows a dialog whose negative button reads
        // Cancelar.
        assertTrue(shadowOf(web).getWebChromeClient().onJsConfirm(web, PanelPolicy.HOME,
                "¿Borrar el lead?", new JsResult(receiver)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cancelar", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // Accepting the dialog reports true to the page once, after the main looper runs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shell.idle();
        assertEquals(List.of(true), answered);
        JsResult foreign = new JsResult(receiver);
        // A confirm from another origin is cancelled.
        shadowOf(web).getWebChromeClient().onJsConfirm(web, "https://otro.example/",
                "¿Seguro?", foreign);
        assertTrue(shadowOf(foreign).wasCancelled());
    }

    /// A click on the leads export, the save dialog answered with a document; returns the bytes
    /// the document received, once a toast tells the end.
    private static byte[] export(PanelActivity panel) throws Exception {
        WebView web = Shell.find(panel, WebView.class);
        // The export navigation is consumed and opens a save dialog for a document titled
        // leads.csv.
        assertTrue(Shell.client(web).shouldOverrideUrlLoading(web, Shell.request(LEADS, true, true)));
        IntentForResult save = shadowOf(panel).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        assertEquals("leads.csv", save.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri document = Uri.parse("content://documentos.example/leads.csv");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The chosen document's stream is captured, so the test can read exactly what the panel
        // wrote.
        shadowOf(panel.getContentResolver()).registerOutputStream(document, written);
        // Toasts counted before the answer, so the wait ends on a toast shown after it.
        int toasts = ShadowToast.shownToastCount();
        // The server runs only while the download happens, after the save dialog has been
        // answered.
        StandInServer server = StandInServer.start(Path.of("stubs/data"));
        try {
            shadowOf(panel).receiveResult(save.intent, Activity.RESULT_OK,
                    new Intent().setData(document));
            Shell.await(() -> ShadowToast.shownToastCount() > toasts);
        } finally {
            server.stop();
        }
        return written.toByteArray();
    }

    /**
     * Signs in after open, since opening the panel drops any session already present.
     */
    @Test public void exportSavesTheSessionsCsv() throws Exception {
        PanelActivity panel = open();
        signIn("s3ss10n-demo");
        byte[] saved = export(panel);
        assertEquals("CSV guardado.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/data/leads.csv")), saved);
    }

    /**
     * Without a session the export stops with a toast and opens no save dialog.
     */
    @Test public void exportRefusedWithoutKnownSession() throws Exception {
        PanelActivity panel = open();
        WebView web = Shell.find(panel, WebView.class);
        Shell.client(web).shouldOverrideUrlLoading(web, Shell.request(LEADS, true, true));
        assertEquals("Volvé a ingresar al panel.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(panel).getNextStartedActivityForResult());

        // With a session the server does not know, the dialog opens but nothing is written and the
        // failure toast asks to discard the file.
        signIn("desconocida");
        assertEquals(0, export(panel).length);
        assertEquals("No se pudo completar la descarga. Descartá el archivo e intentá de nuevo.",
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * A second chooser while one is pending is answered null at once and starts no second pick.
     */
    @Test public void imageChooserReturnsThePickedImage() {
        PanelActivity panel = open();
        WebView web = Shell.find(panel, WebView.class);
        PickerTest.Answers first = new PickerTest.Answers();
        PickerTest.Answers second = new PickerTest.Answers();
        // The panel's chooser accepts null params.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, first, null);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, second, null);
        assertEquals(1, second.got.size());
        assertNull(second.got.get(0));
        IntentForResult pick = shadowOf(panel).getNextStartedActivityForResult();
        assertEquals("image/*", pick.intent.getType());
        // The first chooser stays unanswered until the pick result arrives.
        assertFalse(first.got.size() > 0);
        // The picked image reaches the first chooser unchanged.
        shadowOf(panel).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://fotos.example/a.png")));
        assertArrayEquals(new Uri[]{Uri.parse("content://fotos.example/a.png")}, first.got.get(0));
    }
}
