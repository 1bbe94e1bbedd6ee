/*
 * Static, stateless checks that PanelActivity uses. allowed filters every WebView request by path,
 * download maps exactly two export URLs to file names, and cookie extracts the session pair from a
 * cookie string.
 */
package ar.com.drasavio.mobile;

/// Pure policy of the panel activity: which URLs it may load, which it may save, and which
/// cookie carries the session.
final class PanelPolicy {

    static final String ORIGIN = "https://" + NavPolicy.HOST;
    static final String HOME = ORIGIN + "/?escritorio=1#movil";
    static final String ENTRY = ORIGIN + "/android/#panel";

    /// The only panel requests a WebView may perform; everything else answers 403
    static boolean allowed(String url) {
        // A null from NavPolicy.trustedPath refuses the URL outright.
        String p = NavPolicy.trustedPath(url);
        if (p == null) return false;
        // Raw '%' and double slashes are refused so a path has only one spelling
        if (p.contains("%") || p.contains("//")) return false;
        // The native API is not for the panel
        if (p.startsWith("/af-api/mobile")) return false;
        // Prefixes end in a slash, so "/app/x" passes but "/application" does not.
        // "/af-api/mobile…" was already refused above.
        return p.equals("/") || p.startsWith("/app/")
                || p.startsWith("/af-api/") || p.startsWith("/escritorio/");
    }

    /// The exact two URLs the panel downloads and their save names, or null for anything else
    static String download(String url) {
        // The match is exact, so any query string, fragment or trailing slash gives null.
        if ((ORIGIN + "/af-api/leads/export.csv").equals(url)) return "leads.csv";
        if ((ORIGIN + "/af-api/contacts/export.csv").equals(url)) return "contactos.csv";
        return null;
    }

    /// The session cookie pair out of a Cookie header, or null when it is missing or malformed
    static String cookie(String raw) {
        if (raw == null) return null;
        for (String part : raw.split(";")) {
            String p = part.trim();
            // For example, "a=1; __Host-af_session=abc" returns "__Host-af_session=abc". An empty
            // value or any character outside the class makes the part fail.
            if (p.matches("__Host-af_session=[a-zA-Z0-9_.=-]+")) return p;
        }
        return null;
    }
}
