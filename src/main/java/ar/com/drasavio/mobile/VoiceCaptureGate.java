/*
 * Gives each capture an id from a rising counter and a phase that can only increase, so callbacks
 * with an old id or an earlier phase are refused. begin issues the next id and resets the phase;
 * invalidate clears the active id.
 */
package ar.com.drasavio.mobile;

/**
 * Identity and monotonic phase of the current native capture, so stale
 * callbacks can be rejected.
 */
final class VoiceCaptureGate {
    static final int STARTING = 0;
    static final int LISTENING = 1;
    static final int SPEAKING = 2;
    static final int PROCESSING = 3;

    private long active = -1L;
    private long next = 0L;
    private int phase = STARTING;

    long begin() {
        active = ++next;
        phase = STARTING;
        return active;
    }

    boolean isActive(long id) { return id == active; }

    /** Rejects stale callbacks and lets the capture phase only advance. */
    boolean advance(long id, int newPhase) {
        // Equal phases are refused too: LISTENING followed by LISTENING returns false, while
        // LISTENING followed by SPEAKING returns true.
        if (id != active || newPhase <= phase) return false;
        phase = newPhase;
        return true;
    }

    int phase() { return phase; }

    void invalidate() {
        active = -1L;
        ++next;
    }
}
