/*
 * Drives one push-to-talk dictation attempt through a Host. A native press first fetches a ticket,
 * while a web start arrives with one. Both paths begin an attempt with a 20-second watchdog, check
 * that the ticket is live, ask for the microphone at most once, and then start the recognizer
 * under a capture id from VoiceCaptureGate. Attempt callbacks are matched by attempt id,
 * recognizer callbacks by capture id, and web messages by ticket. invalidate is the shared
 * teardown the ending paths use.
 */
package ar.com.drasavio.mobile;

import java.util.function.Consumer;

/**
 * One native dictation attempt.  It owns attempt validity, the session-ticket
 * handoff, and the captured recognizer instance.
 */
final class VoiceFlow {
    /**
     * Calls into the platform side; startRecognizer returns 0 on success, and any other value is
     * reported as the error code.
     */
    interface Host {
        long now();

        boolean ready();

        void refreshContext();

        boolean micGranted();

        boolean providerAvailable();

        void preparing();

        /** Passes null when no ticket could be obtained. */
        void beginNativeToken(Consumer<String> onToken);

        void requestMic();

        void isTicketLive(String ticket, Consumer<Boolean> onLive);

        int startRecognizer(long captureId, String ticket, long timeoutMs);

        void finishRecognizer();

        void stopRecognizer();

        void idle();

        void cancelWeb();

        void status(String message);

        void error(int code, int phase);

        void acceptNative(String text, String ticket);

        Object scheduleAttempt(Runnable task, long timeoutMs);

        void cancelAttempt(Object token);
    }

    static final String DELIVERY_LOST =
            "No se pudo entregar la transcripción. Podés escribir.";

    static final String NOT_READY = "Esperá a que cargue la página.";
    static final String NEED_LOGIN = "Ingresá y elegí Mensajes o Marketing primero.";
    static final String DENIED =
            "Permiso denegado (código INSUFFICIENT_PERMISSIONS). "
            + "Podés escribir.";

    private final Host h;
    private final VoiceCaptureGate captures = new VoiceCaptureGate();
    /**
     * Id of the live attempt, or -1 when idle; ids count up from 1 through nextAttempt.
     */
    private long attempt = -1;
    private long nextAttempt = 0;
    private long permAttempt = -1;
    /**
     * Time of the press, from which AsrPolicy.remaining computes the recognizer's time budget.
     */
    private long gestureAt = 0;
    private long capture = -1;
    private String ticket = null;
    private boolean released = false;
    /**
     * True from startRecognizer until invalidate, which stops the recognizer only while this flag
     * is set.
     */
    private boolean recognizerLive = false;
    private Object watchdog = null;

    VoiceFlow(Host host) { h = host; }

    private boolean current(long id) { return id == attempt && attempt >= 0; }

    /**
     * Current attempt plus a ready page.  Every async callback re-checks through
     * here; a page that is no longer ready abandons the attempt.
     */
    private boolean ok(long id) {
        if (!current(id)) return false;
        if (!h.ready()) {
            invalidate(true);
            return false;
        }
        return true;
    }

    private long begin() {
        // Any previous attempt is torn down, without cancelling the web side, before the new id is
        // issued.
        invalidate(false);
        attempt = ++nextAttempt;
        gestureAt = h.now();
        ticket = null;
        released = false;
        long a = attempt;
        // The lambda holds its own id, so a watchdog from an older attempt finds current(a) false
        // and does nothing.
        watchdog = h.scheduleAttempt(() -> watchdogFired(a), AsrPolicy.TOTAL_MS);
        return attempt;
    }

    private void watchdogFired(long a) {
        if (!current(a)) return;
        watchdog = null;
        // The error code depends on whether a capture had begun.
        int code = capture >= 0 ? AsrPolicy.TOTAL_TIMEOUT : AsrPolicy.PREP_TIMEOUT;
        int currentPhase = captures.phase();
        invalidate(true);
        h.error(code, currentPhase);
    }

    boolean busy() { return attempt >= 0; }

    boolean captureActive(long id) { return captures.isActive(id); }

    /** Native press: obtains a ticket, then starts the attempt. */
    void nativePress() {
        if (busy()) return;
        if (!h.ready()) {
            h.status(NOT_READY);
            return;
        }
        long b = begin();
        h.beginNativeToken((String minted) -> {
            if (!ok(b)) return;
            if (minted == null) {
                // Never start a recognizer without a ticket.
                invalidate(false);
                h.status(NEED_LOGIN);
                return;
            }
            // Only the first token callback is used; a repeat finds ticket already set.
            if (ticket == null) {
                ticket = minted;
                liveThenStart(b, true);
            }
        });
    }

    /** End of the press. */
    void release() {
        if (!busy() || released) return;
        released = true;
        // A phase past STARTING means the recognizer has reported progress. A release before that,
        // or before any recognizer started, counts as too short and cancels the attempt along with
        // the web side.
        if (recognizerLive && captures.phase() != VoiceCaptureGate.STARTING) {
            // Release is a stop signal: the recognizer finishes and the
            // ticket is kept so the result can still be delivered.
            captures.advance(capture, VoiceCaptureGate.PROCESSING);
            h.status("Micrófono detenido. Procesando lo que dijiste…");
            h.finishRecognizer();
        } else {
            invalidate(true);
            h.status("Grabación muy breve. Mantené presionado y esperá la señal para hablar.");
        }
    }

    /** Web-owned press: correlation is by ticket. */
    void webStop(String minted) {
        if (minted != null && minted.equals(ticket)) release();
    }

    void webCancel(String minted) {
        if (minted != null && minted.equals(ticket)) invalidate(true);
    }

    void webStart(String minted) {
        if (minted == null || !h.ready()) return;
        // A repeated start for the in-flight ticket is ignored.
        if (busy() && minted.equals(ticket)) return;
        long b = begin();
        ticket = minted;
        liveThenStart(b, true);
    }

    /**
     * may is true on the first pass and false after a permission result, so the microphone is
     * requested at most once per attempt and a second refusal shows DENIED.
     */
    private void liveThenStart(long b, boolean may) {
        if (!ok(b)) return;
        String minting = ticket;
        h.isTicketLive(minting, (Boolean live) -> {
            if (!ok(b)) return;
            // A dead ticket ends the attempt before any permission request.
            if (!live) {
                invalidate(false);
                return;
            }
            if (!h.micGranted()) {
                if (may) {
                    permAttempt = b;
                    h.requestMic();
                } else {
                    invalidate(true);
                    h.status(DENIED);
                }
                return;
            }
            start(b);
        });
    }

    /** Microphone permission result for the pending attempt. */
    void permission(boolean granted) {
        // Clearing permAttempt first means a duplicate result finds p < 0 and returns.
        long p = permAttempt;
        permAttempt = -1;
        if (p < 0 || !current(p) || !h.ready()) {
            // A result for the current attempt on a page that is no longer ready ends that attempt
            // with a web cancel; other stale results do nothing.
            if (p >= 0 && current(p)) invalidate(true);
            return;
        }
        if (!granted) {
            invalidate(true);
            h.status(DENIED);
            return;
        }
        // Goes back through the liveness check, so a ticket that expired during the prompt still
        // ends the attempt.
        liveThenStart(p, false);
    }

    private void start(long b) {
        if (!ok(b)) return;
        h.refreshContext();
        long budget = AsrPolicy.remaining(gestureAt, h.now());
        // When no time is left since the press, it fails with TOTAL_TIMEOUT before anything
        // starts.
        if (budget <= 0) {
            fail(b, AsrPolicy.TOTAL_TIMEOUT);
            return;
        }
        if (!h.providerAvailable()) {
            fail(b, AsrPolicy.NO_PROVIDER);
            return;
        }
        // The capture id and recognizerLive are set before startRecognizer, so a non-zero return
        // reaches invalidate with the recognizer marked for stopping.
        capture = captures.begin();
        recognizerLive = true;
        long captureId = capture;
        h.preparing();
        int started = h.startRecognizer(captureId, ticket, budget);
        if (started != 0) fail(b, started);
    }

    private void fail(long b, int code) {
        if (!current(b)) return;
        int currentPhase = captures.phase();
        invalidate(true);
        h.error(code, currentPhase);
    }

    /** Native recognizer error or timeout for the given capture. */
    void failCapture(long id, int code) {
        if (!captures.isActive(id)) return;
        int currentPhase = captures.phase();
        invalidate(true);
        h.error(code, currentPhase);
    }

    /** Startup timeout; only fails a capture that made no progress. */
    void startupExpired(long id) {
        // Once any progress is reported the phase leaves STARTING, and this timer no longer fails
        // the capture.
        if (!captures.isActive(id) || captures.phase() != VoiceCaptureGate.STARTING) return;
        failCapture(id, AsrPolicy.NO_READY);
    }

    /** Recognizer progress for a capture. */
    boolean progress(long id, int newPhase) {
        return captures.advance(id, newPhase);
    }

    /** The capture's ticket is no longer valid. */
    void ticketGone(long id) {
        if (!captures.isActive(id)) return;
        invalidate(false);
        h.status("Micrófono apagado.");
    }

    /** Single terminal completion; cleanup precedes delivery. */
    void results(long id, String text) {
        if (!captures.isActive(id)) return;
        // Empty or whitespace-only text counts as a failure with EMPTY_RESULT, not as a delivery.
        if (text == null || text.trim().isEmpty()) {
            failCapture(id, AsrPolicy.EMPTY_RESULT);
            return;
        }
        // Ticket and readiness are read before invalidate clears the ticket, so delivery uses the
        // ticket the capture ran under, after cleanup is done.
        String t = ticket;
        boolean deliverable = t != null && h.ready();
        invalidate(false);
        if (deliverable) h.acceptNative(text, t);
        else h.status(DELIVERY_LOST);
    }

    void invalidate(boolean cancelWeb) {
        Object w = watchdog;
        watchdog = null;
        if (w != null) h.cancelAttempt(w);
        attempt = -1;
        permAttempt = -1;
        ticket = null;
        capture = -1;
        captures.invalidate();
        // The flag is cleared before stopping, so a later invalidate does not stop the recognizer
        // a second time.
        boolean stop = recognizerLive;
        recognizerLive = false;
        if (stop) h.stopRecognizer();
        h.idle();
        if (cancelWeb) h.cancelWeb();
    }
}
