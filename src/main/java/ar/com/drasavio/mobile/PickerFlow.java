/*
 * Tracks camera and gallery picks, each finishing with one delivery to the handle its caller
 * passed in. Each open mints a request code from a counter, registers an Entry in outstanding and
 * makes it cur. A result is looked up by code and is honoured only if it belongs to cur. finish
 * clears cur and nulls the handle before delivering, so a request can deliver only once. supersede
 * runs before each new open: it ends the previous request with null and drops staged and delivered
 * files. snapshot and restore carry codes across process death; restored placeholders have a null
 * kind, so their results are consumed but never delivered. The entry points are synchronized on
 * the instance.
 */
package ar.com.drasavio.mobile;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

/// The incoming-image lifecycle state machine, pure.
///
/// Every camera or gallery launch gets its own request code, and a result is accepted only if it
/// belongs to the entry currently registered under that code, for the same attempt, kind and
/// document epoch. Each request finishes exactly once by delivering its value (or null) to its
/// handle.
final class PickerFlow {

    /**
     * Authority of this app's own capture URIs. cameraDone builds delivered URIs under it, and
     * galleryAllowed refuses it, so a gallery result cannot point back at those files.
     */
    static final String OWN_AUTHORITY = "ar.com.drasavio.mobile.capture";
    /// Bounds the number of codes accepted when restoring saved state.
    static final int MAX_SAVED = 4096;
    /// 0x4000 .. 0xFFFF: the range of request codes this flow hands out.
    static final int FIRST_CODE = 0x4000;
    /**
     * Codes are never reused: the counter stops after LAST_CODE, which allows 0xFFFF − 0x4000 + 1
     * = 49152 launches in total.
     */
    static final int LAST_CODE = 0xFFFF;

    enum Kind { CAMERA, GALLERY }

    interface Host {
        /**
         * Receives the handle given to the open call and either the chosen URIs or null.
         */
        void deliver(Object handle, String[] value);
        /// Checks the chosen gallery items and reports the verdict to the consumer.
        void validateGallery(PickerMedia media, String[] uris, Consumer<Boolean> verdict);
        void revoke(String uri);
        void message(String text);
    }

    /// What is handed to the launcher; the code is what must come back with the result.
    static final class Launch {
        final int code;
        final int attempt;
        final Kind kind;
        final String staging;
        final PickerMedia media;

        private Launch(int code, int attempt, Kind kind, String staging, PickerMedia media) {
            this.code = code;
            this.attempt = attempt;
            this.kind = kind;
            this.staging = staging;
            this.media = media;
        }
    }

    private final CaptureStore store;
    private final Host host;
    /**
     * Holds every code still awaiting a result, including superseded ones, so a late result is
     * consumed here without being delivered.
     */
    private final HashMap<Integer, Entry> outstanding = new HashMap<>();
    private int nextCode = FIRST_CODE;
    private int attempts;
    /**
     * Bumped whenever the current request changes: on begin, on invalidate and on the
     * camera-to-gallery fallback.
     */
    private int generation;
    /// Bumped by invalidate(); a result is refused unless its entry was created in the same epoch.
    private int document;
    private Entry cur;
    /// Final photos already delivered, dropped once the next pick supersedes them.
    private final ArrayList<String> finals = new ArrayList<>();

    PickerFlow(CaptureStore store, Host host) {
        this(store, host, null);
    }

    PickerFlow(CaptureStore store, Host host, int[] saved) {
        this.store = store;
        this.host = host;
        // A rejected snapshot closes the flow rather than starting fresh, because codes from the
        // lost state might still come back.
        if (saved != null && !restore(saved)) {
            // Corrupt or too long is closed, not truncated
            failClosed();
        }
    }

    private void failClosed() {
        // Moving nextCode past LAST_CODE makes allocate fail, so every later open is refused with
        // a message instead of reusing a code that might collide.
        nextCode = LAST_CODE + 1;
        attempts = 0;
        outstanding.clear();
    }

    /// Restores the saved codes; false when the saved list is malformed.
    private boolean restore(int[] saved) {
        // The header needs two ints, at most MAX_SAVED codes, nextCode within
        // FIRST_CODE..LAST_CODE+1 and a non-negative attempt count. Each code must be unique and
        // below the saved nextCode. For example, {0x4002, 3, 0x4000, 0x4001} is valid, but
        // {0x4002, 3, 0x4002} fails because 0x4002 was never issued.
        if (saved.length < 2 || saved.length > MAX_SAVED + 2 || saved[0] < FIRST_CODE
                || saved[0] > LAST_CODE + 1 || saved[1] < 0) {
            return false;
        }
        HashMap<Integer, Entry> rebuilt = new HashMap<>();
        for (int i = 2; i < saved.length; i++) {
            int code = saved[i];
            if (code < FIRST_CODE || code >= saved[0] || rebuilt.containsKey(code)) return false;
            // Placeholders have attempt −1, a null kind and no handle, so result() only removes
            // them.
            rebuilt.put(code, new Entry(code, -1, -1, null, null, null));
        }
        // The fields are assigned only after the whole array passes, so a rejected array leaves
        // them untouched for failClosed.
        nextCode = saved[0];
        attempts = saved[1];
        outstanding.putAll(rebuilt);
        return true;
    }

    synchronized int generation() { return generation; }

    synchronized boolean pending() { return cur != null; }

    synchronized Kind pendingKind() { return cur == null ? null : cur.kind; }

    synchronized int outstandingCount() { return outstanding.size(); }

    /// The saved state: next code, attempt counter, then every outstanding code, restored ones
    /// included.
    synchronized int[] snapshot() {
        // Codes follow HashMap iteration order; restore does not depend on that order.
        int[] saved = new int[outstanding.size() + 2];
        saved[0] = nextCode;
        saved[1] = attempts;
        int next = 2;
        for (int code : outstanding.keySet()) saved[next++] = code;
        return saved;
    }

    /// Sweeps staging files left behind by an earlier process.
    synchronized void startup() { store.sweepOrphans(); }

    /// Opens the camera for a fresh attempt. Returns null — after delivering a null result and
    /// telling the person why — when no request code can be minted or the staging file
    /// cannot be created; the caller must not launch anything.
    synchronized Launch openCamera(Object handle) {
        // The previous request is answered with null before a new code is minted.
        supersede();
        Entry entry = begin(Kind.CAMERA, PickerMedia.PHOTO, handle);
        if (entry == null) return null;
        try {
            // If the staging file cannot be made, the code is unregistered and the handle gets
            // null, so nothing is left outstanding.
            entry.staging = store.newStaging();
        } catch (IOException | RuntimeException unavailable) {
            release(entry);
            finish(entry, null);
            host.message("No se pudo preparar la cámara. Probá elegir una foto de la galería.");
            return null;
        }
        return launchOf(entry);
    }

    synchronized Launch openGallery(Object handle, PickerMedia media) {
        supersede();
        Entry entry = begin(Kind.GALLERY, media, handle);
        return entry == null ? null : launchOf(entry);
    }

    /// Falls back to a photo from the gallery when the camera launch could not start.
    synchronized Launch cameraUnavailable(Launch launched) {
        // The launch must still be cur for the same code and attempt, and must be a camera launch;
        // otherwise it is stale and ignored.
        Entry entry = cur;
        if (entry == null || launched == null || entry.code != launched.code
                || entry.attempt != launched.attempt || entry.kind != Kind.CAMERA) return null;
        dropStaging(entry);
        release(entry);
        cur = null;
        // cur is cleared directly instead of through finish, so the handle is not delivered and
        // moves to the new gallery entry. If begin fails, begin itself delivers null to that
        // handle.
        generation++;
        Entry photo = begin(Kind.GALLERY, PickerMedia.PHOTO, entry.handle);
        // The old entry loses its handle, so it can never deliver anything.
        entry.handle = null;
        if (photo == null) return null;
        host.message("No hay una cámara disponible en este teléfono. Elegí una foto de la galería.");
        return launchOf(photo);
    }

    /// Only the request that is still current for its exact attempt may be failed.
    synchronized void openFailed(Launch launched) {
        Entry entry = cur;
        // A stale or already finished launch is ignored, so a late failure report cannot end a
        // newer request.
        if (entry == null || launched == null || entry.code != launched.code
                || entry.attempt != launched.attempt) return;
        dropStaging(entry);
        release(entry);
        finish(entry, null);
        host.message("No se pudo abrir la cámara ni la galería en este teléfono.");
    }

    /// Validates a launcher result against the registry and finishes the request exactly once.
    /// `uris` supplies the chosen content URIs of a gallery result; it is only asked when the
    /// result was successful.
    synchronized void result(int code, boolean ok, Supplier<String[]> uris) {
        // The code is removed first, so each code is answered at most once, even when the result
        // is rejected below.
        Entry entry = outstanding.remove(code);
        if (entry == null) return;
        Entry current = cur;
        // A result matches only if its entry is still the current one, from the same attempt
        // and document epoch
        if (current == null || current != entry || entry.kind == null
                || entry.attempt != current.attempt || entry.document != document
                || entry.kind != current.kind) return;
        if (entry.kind == Kind.CAMERA) {
            cameraDone(entry, ok);
        } else {
            // The URI supplier is called only for successful results.
            galleryDone(entry, ok, ok && uris != null ? uris.get() : null);
        }
    }

    private void cameraDone(Entry entry, boolean ok) {
        // The staging path is taken off the entry, so a later dropStaging cannot touch a file that
        // was already promoted or dropped.
        String staging = entry.staging;
        entry.staging = null;
        if (!ok) {
            host.revoke(staging);
            store.drop(staging);
            finish(entry, null);
            host.message("Foto cancelada.");
            return;
        }
        CaptureStore.Promotion promotion = store.promote(staging);
        // The staging URI is revoked whether promotion succeeded or not.
        host.revoke(staging);
        if (!promotion.ok()) {
            finish(entry, null);
            host.message(reasonText(promotion.reason));
            return;
        }
        // The token is kept so the next pick or an invalidate drops the final file.
        finals.add(promotion.token);
        finish(entry, new String[]{
                "content://" + OWN_AUTHORITY + CaptureStore.pathFor(promotion.token)
        });
    }

    private void galleryDone(Entry entry, boolean ok, String[] uris) {
        if (!ok || uris == null) {
            finish(entry, null);
            return;
        }
        // A verdict can come back through the callback, so finishGallery checks cur again; a
        // verdict arriving after supersede or invalidate is ignored.
        if (entry.media.permits(uris)) host.validateGallery(entry.media, uris, allowed ->
                finishGallery(entry, uris, allowed));
        else finishGallery(entry, uris, false);
    }

    private synchronized void finishGallery(Entry entry, String[] uris, boolean allowed) {
        if (cur != entry) return;
        finish(entry, allowed ? uris : null);
        if (!allowed) host.message(
                "La galería devolvió un archivo sin tipo o tamaño permitido.");
    }

    /// Abandons the current request together with its staging file, drops the delivered final
    /// photos, and starts a new document epoch so older results are refused.
    synchronized void invalidate() {
        generation++;
        // The new epoch makes result() refuse every entry created before this call.
        document++;
        Entry entry = cur;
        if (entry != null) {
            dropStaging(entry);
            finish(entry, null);
            host.message("La pantalla cambió antes de terminar. Volvé a elegir la foto.");
        }
        dropFinals();
    }

    private Entry begin(Kind kind, PickerMedia media, Object handle) {
        // allocate returns −1 once the code range is used up.
        int code = allocate();
        if (code < 0) {
            // Refusing is an outcome delivered to its holder, never a silent drop
            if (handle != null) host.deliver(handle, null);
            host.message("Hay demasiadas fotos pendientes. Cerrá la app y volvé a abrirla.");
            return null;
        }
        // attempts is pre-incremented, so real attempts start at 1 and never equal the
        // placeholders' −1.
        Entry entry = new Entry(code, ++attempts, document, kind, media, handle);
        outstanding.put(code, entry);
        cur = entry;
        generation++;
        return entry;
    }

    private int allocate() {
        if (nextCode > LAST_CODE) return -1;
        return nextCode++;
    }

    private Launch launchOf(Entry entry) {
        return new Launch(entry.code, entry.attempt, entry.kind, entry.staging, entry.media);
    }

    private void release(Entry entry) { outstanding.remove(entry.code); }

    private void supersede() {
        Entry previous = cur;
        if (previous != null) {
            dropStaging(previous);
            finish(previous, null);
        }
        dropFinals();
        store.expire();
    }

    private void dropStaging(Entry entry) {
        if (entry.staging != null) {
            host.revoke(entry.staging);
            store.drop(entry.staging);
            entry.staging = null;
        }
    }

    private void dropFinals() {
        for (String file : finals) store.drop(file);
        finals.clear();
    }

    private void finish(Entry entry, String[] uris) {
        // cur is cleared only if this entry is current; nulling the handle first makes a second
        // finish a no-op.
        if (cur == entry) cur = null;
        Object handle = entry.handle;
        entry.handle = null;
        if (handle != null) host.deliver(handle, uris);
    }

    static boolean galleryAllowed(String raw) {
        if (raw == null || raw.length() > 2048) return false;
        final URI uri;
        try { uri = new URI(raw); } catch (URISyntaxException rejected) { return false; }
        String authority = uri.getAuthority();
        return "content".equals(uri.getScheme()) && authority != null && !authority.isEmpty()
                && authority.indexOf('@') < 0 && !authority.equalsIgnoreCase(OWN_AUTHORITY);
    }

    /// Message for each refusal.
    static String reasonText(CaptureStore.Reason why) {
        // Any reason not listed falls back to the generic save failure message.
        return switch (why) {
            case NO_PHOTO -> "La cámara no entregó la foto. Volvé a tomarla.";
            case TOO_BIG -> "La foto es demasiado pesada. Probá con otra resolución.";
            case NOT_JPEG -> "La cámara no entregó una foto JPEG válida. Volvé a tomarla.";
            case BAD_DIMENSIONS -> "La foto tiene un tamaño no admitido. Volvé a tomarla.";
            default -> "No se pudo guardar la foto. Volvé a tomarla.";
        };
    }

    /**
     * code, attempt, document and kind identify the request; handle and staging change as the
     * request finishes.
     */
    private static final class Entry {
        final int code;
        final int attempt;
        final int document;
        final Kind kind;
        final PickerMedia media;
        Object handle;
        String staging;

        Entry(int code, int attempt, int document, Kind kind, PickerMedia media, Object handle) {
            this.code = code;
            this.attempt = attempt;
            this.document = document;
            this.kind = kind;
            this.media = media;
            this.handle = handle;
        }
    }
}
