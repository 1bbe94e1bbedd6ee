/*
 * Drives one WebView page load through LOADING, READY and FAILED, using a generation counter so
 * late probes and timers from an earlier load do nothing. startLoad bumps the generation, arms a
 * 20 s watchdog and waits for pageStarted; pageFinished asks the Host to probe, and probeResult
 * either marks READY, re-probes after 500 ms, or fails after MAX_PROBES incomplete answers.
 * Network, HTTP and SSL errors go through fail, which keeps the first failure code; renderer loss
 * and WebView unavailability go through lost, which also marks the view lost so retry recreates it
 * instead of reloading.
 */
package ar.com.drasavio.mobile;

/** Deterministic WebView load state machine with idempotent failure handling. */
final class LoadController {
    enum State { LOADING, READY, FAILED }

    interface Host {
        void probe(long generation);
        void render(State state, String message);
        void loadHome();
        void recreateWebView();
    }

    interface Scheduler {
        Object postDelayed(Runnable task, long delayMs);
        void cancel(Object handle);
    }

    static final long WATCHDOG_MS = 20_000L;
    static final long PROBE_DELAY_MS = 500L;
    static final int MAX_PROBES = 4;

    private final Scheduler scheduler;
    private final Host host;
    private State state = State.LOADING;
    /**
     * Empty while not failed; otherwise a code that userMessage turns into text.
     */
    private String failure = "";
    private long generation;
    /**
     * True from startLoad until the first pageStarted; while set, finish, probe and error
     * callbacks are ignored.
     */
    private boolean awaitingStart;
    private int probes;
    private Object watchdog;
    private boolean webViewLost;

    LoadController(Scheduler scheduler, Host host) {
        this.scheduler = scheduler;
        this.host = host;
    }

    State state() { return state; }
    String failureCode() { return failure; }
    long generation() { return generation; }
    boolean canVoice() { return state == State.READY; }

    /**
     * Clears the failure code and webViewLost, since a load starts only on a usable view, and
     * returns the new generation for the caller's probes.
     */
    long startLoad() {
        webViewLost = false;
        generation++;
        awaitingStart = true;
        probes = 0;
        failure = "";
        state = State.LOADING;
        arm();
        host.render(state, "");
        return generation;
    }

    /** @return false when the WebView is lost or the load has already failed. */
    boolean pageStarted() {
        if (webViewLost || state == State.FAILED) return false;
        if (awaitingStart) {
            awaitingStart = false;
            return true;
        }
        // An unrequested page start needs a new probe before readiness is restored.
        generation++;
        // The probe count restarts, so the new generation gets all four attempts.
        probes = 0;
        state = State.LOADING;
        arm();
        host.render(state, "");
        return true;
    }

    void pageFinished(boolean trustedTopLevel) {
        // Probing begins only after the requested start, while still LOADING, and only for a
        // trusted top-level finish.
        if (awaitingStart || state != State.LOADING || !trustedTopLevel) return;
        host.probe(generation);
    }

    /**
     * With MAX_PROBES of 4, the first three incomplete answers each schedule a re-probe and the
     * fourth fails with page_incomplete; a stale generation is ignored.
     */
    void probeResult(long completedGeneration, boolean complete) {
        if (completedGeneration != generation || state != State.LOADING || awaitingStart) return;
        if (complete) {
            cancelWatchdog();
            state = State.READY;
            host.render(state, "");
            return;
        }
        probes++;
        if (probes >= MAX_PROBES) {
            fail("page_incomplete");
            return;
        }
        // The re-probe handle is not kept; the lambda instead rechecks generation and state when
        // it runs.
        scheduler.postDelayed(() -> {
            if (completedGeneration == generation && state == State.LOADING && !awaitingStart)
                host.probe(completedGeneration);
        }, PROBE_DELAY_MS);
    }

    boolean networkError(boolean mainFrame, int code) {
        if (!mainFrame || awaitingStart || state == State.FAILED) return false;
        // For example, code -2 produces "net-2"; the method returns true only when it has just
        // failed the load.
        fail("net" + code);
        return true;
    }

    boolean httpError(boolean mainFrame, int statusCode) {
        // Statuses below 400 are ignored; 404 becomes "http404".
        if (!mainFrame || statusCode < 400 || awaitingStart || state == State.FAILED) return false;
        fail("http" + statusCode);
        return true;
    }

    void sslError() {
        // fail itself ignores an already failed load, so repeated SSL errors keep the first code.
        if (!awaitingStart) fail("ssl");
    }

    void rendererGone(boolean crash) {
        lost(crash ? "renderer_crash" : "renderer_killed");
    }

    void webViewUnavailable() {
        lost("webview_unavailable");
    }

    void retry() {
        if (state != State.FAILED) return;
        // A lost view is recreated and the state stays FAILED, since no load is started here.
        if (webViewLost) host.recreateWebView();
        else {
            startLoad();
            host.loadHome();
        }
    }

    /**
     * Unlike fail, this overwrites any earlier failure code, and bumping generation makes pending
     * probes and the watchdog stale.
     */
    private void lost(String code) {
        webViewLost = true;
        generation++;
        awaitingStart = false;
        cancelWatchdog();
        state = State.FAILED;
        failure = code;
        host.render(state, code);
    }

    private void fail(String code) {
        if (state == State.FAILED) return;
        cancelWatchdog();
        state = State.FAILED;
        failure = code;
        host.render(state, code);
    }

    private void arm() {
        cancelWatchdog();
        // The watchdog captures the generation it was armed for and times out only if that load is
        // still LOADING.
        long armed = generation;
        watchdog = scheduler.postDelayed(() -> {
            if (armed == generation && state == State.LOADING) fail("timeout");
        }, WATCHDOG_MS);
    }

    private void cancelWatchdog() {
        if (watchdog != null) {
            scheduler.cancel(watchdog);
            watchdog = null;
        }
    }

    /**
     * Matched by exact code or prefix, with http checked before net; "http404" yields 404 and
     * "net-2" yields -2, and any unknown code gets the generic text.
     */
    static String userMessage(String code) {
        if (code.equals("timeout")) return "La página tardó más de 20 segundos en cargar.";
        if (code.equals("page_incomplete")) return "La página cargó pero está incompleta (falta el ingreso o la voz).";
        if (code.equals("ssl")) return "No se pudo validar HTTPS. No se abrió la app.";
        if (code.startsWith("http")) return "El servidor respondió con error HTTP " + code.substring(4) + ".";
        if (code.startsWith("net")) return "No se pudo conectar con service.example (código de red "
                + code.substring(3) + ").";
        if (code.startsWith("renderer")) return "El motor web del sistema se cerró. Reintentá para reiniciar la vista.";
        if (code.equals("webview_unavailable")) return "No se pudo iniciar el WebView del sistema. Actualizá Android System WebView.";
        return "No se pudo cargar la página.";
    }
}
