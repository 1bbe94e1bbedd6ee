/*
 * Gathers the dictation policy as static constants and functions with no shared state. It sets the
 * time budgets and defines app-side error codes, which are negative so they never collide with
 * SpeechRecognizer's positive ERROR_* constants. It maps each code to a log label and a Spanish
 * user message, and marks which codes should offer voice settings. It also builds the diagnostic
 * line: attemptContext assembles the attempt details through mode, requestedLanguage and
 * safeToken. diagnostic then prefixes the code's name and the phaseName.
 */
package ar.com.drasavio.mobile;

import android.speech.SpeechRecognizer;

import java.util.Locale;

/** Pure SpeechRecognizer startup, timeout, and error policy. */
final class AsrPolicy {
    /**
     * Overall budget per dictation attempt; the TOTAL_TIMEOUT and PREP_TIMEOUT messages state "20
     * segundos", so change them together with this value.
     */
    static final long TOTAL_MS = 20_000L;
    static final long STARTUP_MS = 10_000L;
    /**
     * App-side codes pass through name, message and offerSettings alongside the platform codes.
     */
    static final int NO_PROVIDER = -1;
    static final int NO_READY = -2;
    static final int TOTAL_TIMEOUT = -3;
    static final int EMPTY_RESULT = -4;
    static final int START_FAILED = -5;
    static final int PREP_TIMEOUT = -6;
    static final String RESULT_STATUS = "Voz procesada. Revisá el resultado en pantalla.";

    enum Mode { CONFIGURED_SERVICE }

    private AsrPolicy() {}

    /**
     * attemptContext prints this value lowercased, as "configured_service", whatever the
     * arguments.
     */
    static Mode mode(int api, boolean available, boolean onDeviceAvailable) {
        // Always uses the recognizer service configured on the device.
        return Mode.CONFIGURED_SERVICE;
    }

    /**
     * Caps the wait for readiness at the remaining budget: 15000 ms left gives 10000, while 7000
     * left gives 7000.
     */
    static long startupDelay(long remainingMs) {
        return Math.min(STARTUP_MS, remainingMs);
    }

    /**
     * Stable uppercase labels for diagnostics; app-side codes carry the APP_ prefix and anything
     * unmapped becomes UNKNOWN.
     */
    static String name(int code) {
        switch (code) {
            case NO_PROVIDER: return "APP_NO_PROVIDER";
            case NO_READY: return "APP_NO_ONREADY";
            case TOTAL_TIMEOUT: return "APP_TOTAL_TIMEOUT";
            case EMPTY_RESULT: return "APP_EMPTY_RESULT";
            case START_FAILED: return "APP_START_FAILED";
            case PREP_TIMEOUT: return "APP_PREPARATION_TIMEOUT";
            case SpeechRecognizer.ERROR_AUDIO: return "AUDIO";
            case SpeechRecognizer.ERROR_CLIENT: return "CLIENT";
            case SpeechRecognizer.ERROR_NETWORK: return "NETWORK";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return "NETWORK_TIMEOUT";
            case SpeechRecognizer.ERROR_NO_MATCH: return "NO_MATCH";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "RECOGNIZER_BUSY";
            case SpeechRecognizer.ERROR_SERVER: return "SERVER";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "SPEECH_TIMEOUT";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "INSUFFICIENT_PERMISSIONS";
            case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS:
                return "TOO_MANY_REQUESTS";
            case SpeechRecognizer.ERROR_SERVER_DISCONNECTED:
                return "SERVER_DISCONNECTED";
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
                return "LANGUAGE_NOT_SUPPORTED";
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                return "LANGUAGE_UNAVAILABLE";
            case SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT:
                return "CANNOT_CHECK_SUPPORT";
            case SpeechRecognizer.ERROR_CANNOT_LISTEN_TO_DOWNLOAD_EVENTS:
                return "CANNOT_LISTEN_TO_DOWNLOAD_EVENTS";
            default: return "UNKNOWN";
        }
    }

    /**
     * NETWORK and NETWORK_TIMEOUT share one message; any code without a case gets the generic
     * fallback.
     */
    static String message(int code) {
        switch (code) {
            case NO_PROVIDER:
                return "El teléfono no tiene un servicio de dictado configurado. Elegí uno en los ajustes de voz o escribí.";
            case NO_READY:
                return "El servicio de dictado no confirmó que estuviera listo a tiempo. Revisá sus ajustes o escribí.";
            case TOTAL_TIMEOUT:
                return "Se cumplieron los 20 segundos. Podés volver a pulsar o escribir.";
            case EMPTY_RESULT:
                return "El servicio no devolvió texto. Podés intentar una vez más o escribir.";
            case START_FAILED:
                return "No se pudo iniciar el dictado. Podés escribir.";
            case PREP_TIMEOUT:
                return "La página o el permiso del micrófono no respondieron en 20 segundos y se canceló. Podés volver a pulsar o escribir.";
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "El servicio de dictado necesita conexión y no respondió. Podés escribir.";
            case SpeechRecognizer.ERROR_AUDIO:
                return "No se pudo acceder al audio. Revisá que otra app no use el micrófono; podés escribir.";
            case SpeechRecognizer.ERROR_SERVER:
                return "El servicio de dictado del teléfono falló. Podés escribir.";
            case SpeechRecognizer.ERROR_CLIENT:
                return "La captura fue cancelada. Podés intentarlo de nuevo o escribir.";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "No se detectó voz a tiempo. Podés volver a pulsar o escribir.";
            case SpeechRecognizer.ERROR_NO_MATCH:
                return "No se reconoció voz. Podés intentar una vez más o escribir.";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "El reconocedor está ocupado. Esperá y volvé a pulsar, o escribí.";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "El permiso del micrófono fue revocado. Activálo en Ajustes o escribí.";
            case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS:
                return "El servicio de dictado recibió demasiadas solicitudes. Esperá un rato o escribí.";
            case SpeechRecognizer.ERROR_SERVER_DISCONNECTED:
                return "El servicio de dictado se desconectó. Probá de nuevo o escribí.";
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
                return "El servicio de dictado no admite el idioma configurado. Revisá el idioma de entrada por voz o escribí.";
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                return "El idioma está soportado pero no instalado en el servicio de dictado. Descargalo en los ajustes de dictado o escribí.";
            case SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT:
                return "El servicio de dictado no pudo comprobar el idioma. Revisá sus ajustes o escribí.";
            case SpeechRecognizer.ERROR_CANNOT_LISTEN_TO_DOWNLOAD_EVENTS:
                return "El servicio de dictado no pudo seguir la descarga del idioma. Revisá sus ajustes o escribí.";
            default:
                return "Error de dictado no identificado. Podés escribir.";
        }
    }

    /** Whitelisted ASCII diagnostics only; other characters are dropped. */
    static String safeToken(CharSequence value) {
        // Null becomes empty. The output stops at 80 kept characters, and dropped ones do not
        // count; for example "es-AR\n<x>" yields "es-ARx".
        CharSequence source = value == null ? "" : value;
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < source.length() && token.length() < 80; i++) {
            char ch = source.charAt(i);
            // The ASCII bound is needed because isLetterOrDigit also accepts non-ASCII letters
            // such as 'é'.
            if (ch < 128 && (Character.isLetterOrDigit(ch) || ch == ':'
                    || ch == '_' || ch == '-' || ch == '.' || ch == ' '
                    || ch == '/')) token.append(ch);
        }
        return token.toString();
    }

    /**
     * Phases 0 to 3 have labels; any other value prints "?".
     */
    static String phaseName(int phase) {
        switch (phase) {
            case VoiceCaptureGate.STARTING: return "arrancando";
            case VoiceCaptureGate.LISTENING: return "listo";
            case VoiceCaptureGate.SPEAKING: return "voz";
            case VoiceCaptureGate.PROCESSING: return "procesando";
            default: return "?";
        }
    }

    /**
     * Because requestedLanguage returns null, the language part always shows the system tag. For
     * api 30, available true, service null, 2 providers and tag "es-AR" the result is "modo
     * configured_service · idioma del servicio (sistema es-AR) · servicio predeterminado no
     * visible · proveedores 2 · disponible true".
     */
    static String attemptContext(int api, boolean available, boolean onDevice,
                                 String service, int providers, String requestedLang) {
        String lang = requestedLanguage(requestedLang);
        return "modo " + mode(api, available, onDevice).name().toLowerCase(Locale.ROOT)
                + " \u00b7 idioma " + (lang == null ? "del servicio (sistema "
                + safeToken(requestedLang) + ")" : safeToken(lang))
                + " \u00b7 servicio " + (service == null || service.isEmpty()
                ? "predeterminado no visible" : safeToken(service))
                + " \u00b7 proveedores " + (providers < 0 ? "?" : providers)
                + " \u00b7 disponible " + available
                + (api >= 31 ? " \u00b7 onDevice(info) " + onDevice : "");
    }

    /**
     * The context is appended as given, not filtered; for code -2 in phase 0 the prefix reads
     * "código -2 APP_NO_ONREADY · fase arrancando".
     */
    static String diagnostic(int code, int phase, String context) {
        return "c\u00f3digo " + code + " " + name(code) + " \u00b7 fase "
                + phaseName(phase) + " \u00b7 " + context;
    }

    /**
     * True only for codes the user can address in the dictation service's settings: language
     * support, disconnection, missing provider or no readiness. Network, audio and permission
     * codes return false.
     */
    static boolean offerSettings(int code) {
        return code == SpeechRecognizer.ERROR_SERVER_DISCONNECTED
                || code == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
                || code == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
                || code == SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT
                || code == SpeechRecognizer.ERROR_CANNOT_LISTEN_TO_DOWNLOAD_EVENTS
                || code == NO_PROVIDER || code == NO_READY;
    }

    /** No language is requested; the service's own setting applies. */
    static String requestedLanguage(String systemTag) {
        return null;
    }

    static long remaining(long startedAt, long now) {
        // For example, started at 1000 and now at 16000 leaves 5000. Past 21000 the result clamps
        // to 0, so startupDelay never receives a negative value.
        long remaining = TOTAL_MS - (now - startedAt);
        return remaining < 0L ? 0L : remaining;
    }
}
