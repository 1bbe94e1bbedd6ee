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

    private final Host host;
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

    VoiceFlow(Host host) { this.host = host; }

    private boolean current(long id) { return id == attempt && attempt >= 0; }

    /**
     * Current attempt plus a ready page.  Every async callback re-checks through
     * here; a page that is no longer ready abandons the attempt.
     */
    private boolean ok(long id) {
        if (!current(id)) return false;
        if (!host.ready()) {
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
        gestureAt = host.now();
        ticket = null;
        released = false;
        long id = attempt;
        // The lambda holds its own id, so a watchdog from an older attempt finds current(id) false
        // and does nothing.
        watchdog = host.scheduleAttempt(() -> watchdogFired(id), AsrPolicy.TOTAL_MS);
        return attempt;
    }

    private void watchdogFired(long id) {
        if (!current(id)) return;
        watchdog = null;
        // The error code depends on whether a capture had begun.
        int code = capture >= 0 ? AsrPolicy.TOTAL_TIMEOUT : AsrPolicy.PREP_TIMEOUT;
        int currentPhase = captures.phase();
        invalidate(true);
        host.error(code, currentPhase);
    }

    boolean busy() { return attempt >= 0; }

    boolean captureActive(long id) { return captures.isActive(id); }

    /** Native press: obtains a ticket, then starts the attempt. */
    void nativePress() {
        if (busy()) return;
        if (!host.ready()) {
            host.status(NOT_READY);
            return;
        }
        long id = begin();
        host.beginNativeToken((String minted) -> {
            if (!ok(id)) return;
            if (minted == null) {
                // Never start a recognizer without a ticket.
                invalidate(false);
                host.status(NEED_LOGIN);
                return;
            }
            // Only the first token callback is used; a repeat finds ticket already set.
            if (ticket == null) {
                ticket = minted;
                liveThenStart(id, true);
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
            host.status("Micrófono detenido. Procesando lo que dijiste…");
            host.finishRecognizer();
        } else {
            invalidate(true);
            host.status("Grabación muy breve. Mantené presionado y esperá la señal para hablar.");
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
        if (minted == null || !host.ready()) return;
        // A repeated start for the in-flight ticket is ignored.
        if (busy() && minted.equals(ticket)) return;
        long id = begin();
        ticket = minted;
        liveThenStart(id, true);
    }

    /**
     * may is true on the first pass and false after a permission result, so the microphone is
     * requested at most once per attempt and a second refusal shows DENIED.
     */
    private void liveThenStart(long id, boolean may) {
        if (!ok(id)) return;
        host.isTicketLive(ticket, (Boolean live) -> {
            if (!ok(id)) return;
            // A dead ticket ends the attempt before any permission request.
            if (!live) {
                invalidate(false);
                return;
            }
            if (!host.micGranted()) {
                if (may) {
                    permAttempt = id;
                    host.requestMic();
                } else {
                    invalidate(true);
                    host.status(DENIED);
                }
                return;
            }
            start(id);
        });
    }

    /** Microphone permission result for the pending attempt. */
    void permission(boolean granted) {
        // Clearing permAttempt first means a duplicate result finds id < 0 and returns.
        long id = permAttempt;
        permAttempt = -1;
        if (id < 0 || !current(id) || !host.ready()) {
            // A result for the current attempt on a page that is no longer ready ends that attempt
            // with a web cancel; other stale results do nothing.
            if (id >= 0 && current(id)) invalidate(true);
            return;
        }
        if (!granted) {
            invalidate(true);
            host.status(DENIED);
            return;
        }
        // Goes back through the liveness check, so a ticket that expired during the prompt still
        // ends the attempt.
        liveThenStart(id, false);
    }

    private void start(long id) {
        if (!ok(id)) return;
        host.refreshContext();
        long budget = AsrPolicy.remaining(gestureAt, host.now());
        // When no time is left since the press, it fails with TOTAL_TIMEOUT before anything
        // starts.
        if (budget <= 0) {
            fail(id, AsrPolicy.TOTAL_TIMEOUT);
            return;
        }
        if (!host.providerAvailable()) {
            fail(id, AsrPolicy.NO_PROVIDER);
            return;
        }
        // The capture id and recognizerLive are set before startRecognizer, so a non-zero return
        // reaches invalidate with the recognizer marked for stopping.
        capture = captures.begin();
        recognizerLive = true;
        host.preparing();
        int started = host.startRecognizer(capture, ticket, budget);
        if (started != 0) fail(id, started);
    }

    private void fail(long id, int code) {
        if (!current(id)) return;
        int currentPhase = captures.phase();
        invalidate(true);
        host.error(code, currentPhase);
    }

    /** Native recognizer error or timeout for the given capture. */
    void failCapture(long id, int code) {
        if (!captures.isActive(id)) return;
        int currentPhase = captures.phase();
        invalidate(true);
        host.error(code, currentPhase);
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
        host.status("Micrófono apagado.");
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
        boolean deliverable = t != null && host.ready();
        invalidate(false);
        if (deliverable) host.acceptNative(text, t);
        else host.status(DELIVERY_LOST);
    }

    void invalidate(boolean cancelWeb) {
        Object w = watchdog;
        watchdog = null;
        if (w != null) host.cancelAttempt(w);
        attempt = -1;
        permAttempt = -1;
        ticket = null;
        capture = -1;
        captures.invalidate();
        // The flag is cleared before stopping, so a later invalidate does not stop the recognizer
        // a second time.
        boolean stop = recognizerLive;
        recognizerLive = false;
        if (stop) host.stopRecognizer();
        host.idle();
        if (cancelWeb) host.cancelWeb();
    }
}
