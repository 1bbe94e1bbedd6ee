/*
 * Dictation from the app's start: the native hold-to-talk button and the page's voice-start
 * navigation, over SpeechRecognizer as Robolectric's ShadowSpeechRecognizer plays it, with the
 * page's answers to the afMobile contract played by the test.
 */
package ar.com.drasavio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * The talk button is driven by raw touch events, and each script the app evaluates is answered in
 * the order the app asks. The recognizer under test is always the latest one
 * ShadowSpeechRecognizer recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private static final String TALK = "Mantené presionado para dictar";
    /**
     * This is the exact script that asks whether ticket "t-nativo" is still live. The !! turns the
     * && chain into a boolean, so the page answers "true" or "false".
     */
    private static final String LIVE = "!!(window.afMobile && afMobile.ticketLive(\"t-nativo\"))";

    /// The app started with its home page ready, a recognition service installed and, when
    /// asked, the microphone already granted.
    private static MainActivity ready(boolean mic) {
        // Registering a service for RecognitionService.SERVICE_INTERFACE lets the app find speech
        // recognition available on the device.
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.example.voz";
        service.serviceInfo.name = "com.example.voz.Reconocedor";
        MainActivity app = Shell.start();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognitionService.SERVICE_INTERFACE), service);
        // Granting before the first press means no permission request is made. ready(false) leaves
        // the permission ungranted for the request test.
        if (mic) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Shell.loadHome(app);
        return app;
    }

    private static void touch(MainActivity app, int action) {
        View talk = Shell.button(app, TALK);
        // Each touch is a single event at (1, 1) with the current time as both down and event
        // time. Idling afterwards runs any work it posted before the next check.
        talk.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(), action, 1, 1, 0));
        Shell.idle();
    }

    /// A native press answered by the page: a ticket, then that it is live.
    private static void press(MainActivity app) {
        touch(app, MotionEvent.ACTION_DOWN);
        // The press first asks the page for a ticket. The answer "\"t-nativo\"" is JSON, as
        // evaluateJavascript returns strings, and it is followed by the LIVE check.
        assertTrue(Shell.lastScript(app).contains("afMobile.nativeTicket()"));
        Shell.answer(Shell.find(app, WebView.class), "\"t-nativo\"");
        assertEquals(LIVE, Shell.lastScript(app));
        Shell.answer(Shell.find(app, WebView.class), "true");
    }

    private static Bundle heard(String text) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(List.of(text)));
        return results;
    }

    private static void assertShows(MainActivity app, String text) {
        assertTrue(Shell.screen(app).toString(), Shell.screen(app).contains(text));
    }

    @Test public void nativePressDeliversRecognizedText() {
        MainActivity app = ready(true);
        press(app);
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        // Ready-for-speech shows the speak prompt and asks LIVE again, and the "true" answer keeps
        // capture running.
        assertShows(app, "Hablá ahora.");
        assertEquals(LIVE, Shell.lastScript(app));
        Shell.answer(Shell.find(app, WebView.class), "true");
        // Releasing the button shows the processing text. The results then go to acceptNative with
        // both the text and the ticket, and the recognizer ends up destroyed.
        touch(app, MotionEvent.ACTION_UP);
        assertShows(app, "Micrófono detenido. Procesando lo que dijiste…");
        shadowOf(recognizer).triggerOnResults(heard("turno para el lunes"));
        assertEquals("afMobile.acceptNative(\"turno para el lunes\", \"t-nativo\")",
                Shell.lastScript(app));
        assertShows(app, AsrPolicy.RESULT_STATUS);
        assertTrue(shadowOf(recognizer).isDestroyed());
    }

    @Test public void ticketDeadDuringCaptureTurnsMicrophoneOff() {
        MainActivity app = ready(true);
        press(app);
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        assertEquals(LIVE, Shell.lastScript(app));
        // A "false" answer while capturing turns the microphone off and destroys the recognizer.
        // Results that arrive later are not delivered, and the page is only told voiceIdle.
        Shell.answer(Shell.find(app, WebView.class), "false");
        assertShows(app, "Micrófono apagado.");
        assertTrue(shadowOf(recognizer).isDestroyed());
        shadowOf(recognizer).triggerOnResults(heard("hola"));
        assertEquals("window.afMobile && afMobile.voiceIdle()", Shell.lastScript(app));
    }

    @Test public void webTicketDeliversRecognizedText() {
        MainActivity app = ready(true);
        WebView web = Shell.find(app, WebView.class);
        // The voice-start navigation carries its ticket in the query and is overridden. Its one
        // "true" answer lets a recognizer be created.
        assertTrue(Shell.client(web).shouldOverrideUrlLoading(web, Shell.request(
                "https://service.example/af-api/mobile/voice-start?ticket=t-web", true, true)));
        Shell.answer(web, "true");
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        // The voice-stop navigation for the same ticket ends capture as a release does, so the
        // results are tagged "t-web".
        Shell.client(web).shouldOverrideUrlLoading(web, Shell.request(
                "https://service.example/af-api/mobile/voice-stop?ticket=t-web", true, true));
        shadowOf(recognizer).triggerOnResults(heard("hola"));
        assertEquals("afMobile.acceptNative(\"hola\", \"t-web\")", Shell.lastScript(app));
    }

    @Test public void firstPressAsksForMicrophoneAndRefusalShowsDenied() {
        MainActivity app = ready(false);
        press(app);
        // The only permission requested is RECORD_AUDIO. A denied result shows DENIED, and no
        // recognizer is ever created.
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO),
                List.of(shadowOf(app).getLastRequestedPermission().requestedPermissions));
        app.onRequestPermissionsResult(shadowOf(app).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertShows(app, VoiceFlow.DENIED);
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test public void recognizerFailuresShowTheirMessages() {
        MainActivity app = ready(true);
        press(app);
        // ERROR_NO_MATCH only shows its message and opens no dialog.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
                .triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertShows(app, AsrPolicy.message(SpeechRecognizer.ERROR_NO_MATCH));
        assertNull(ShadowDialog.getLatestDialog());

        press(app);
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
                .triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED);
        // ERROR_LANGUAGE_NOT_SUPPORTED opens a dialog, and its positive button starts the voice
        // input settings screen.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(offer);
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shell.idle();
        assertEquals(android.provider.Settings.ACTION_VOICE_INPUT_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());

        press(app);
        // On the third press the recognizer never reports ready, and 10 s of clock brings up the
        // NO_READY message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertShows(app, AsrPolicy.message(AsrPolicy.NO_READY));
    }

    @Test public void pressNeedsReadyPageAndLiveTicket() {
        MainActivity app = Shell.start();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        touch(app, MotionEvent.ACTION_DOWN);
        // A press before the home page is ready shows NOT_READY and asks the page for nothing.
        assertShows(app, VoiceFlow.NOT_READY);
        Shell.loadHome(app);
        touch(app, MotionEvent.ACTION_DOWN);
        // A null ticket answer shows NEED_LOGIN, and releasing ends that press before the next
        // one.
        Shell.answer(Shell.find(app, WebView.class), "null");
        assertShows(app, VoiceFlow.NEED_LOGIN);
        touch(app, MotionEvent.ACTION_UP);
        touch(app, MotionEvent.ACTION_DOWN);
        Shell.answer(Shell.find(app, WebView.class), "\"t-vencido\"");
        // A ticket whose LIVE check answers false makes the app tell the page voiceIdle, and no
        // recognizer is ever created.
        Shell.answer(Shell.find(app, WebView.class), "false");
        assertEquals("window.afMobile && afMobile.voiceIdle()", Shell.lastScript(app));
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test public void tooShortPressIsCancelled() {
        MainActivity app = ready(true);
        press(app);
        // Releasing right after the press, before ready-for-speech, counts as too short. The hint
        // is shown, and the page is told voiceCancel, not voiceIdle.
        touch(app, MotionEvent.ACTION_UP);
        assertShows(app, "Grabación muy breve. Mantené presionado y esperá la señal para hablar.");
        assertEquals("window.afMobile && afMobile.voiceCancel()", Shell.lastScript(app));
    }
}
