/*
 * Classifies URLs for the WebView shell. trustedPath accepts only https URLs whose authority
 * equals HOST and whose path has no dot segment, encoded dot or backslash. mainFrame maps exact
 * trusted paths to a page or voice action, and subresourceAllowed admits only a few path prefixes.
 * Any URL that is not trusted or not listed yields BLOCK or false.
 */
package ar.com.drasavio.mobile;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Fail-closed URL policy for the WebView shell. */
final class NavPolicy {
    enum Action {
        ALLOW_PAGE,
        VOICE_START,
        VOICE_STOP,
        VOICE_CANCEL,
        OPEN_ANDROID_PAGE,
        BLOCK
    }

    /**
     * Compared case-insensitively against the whole authority, so subdomains and ports never
     * match.
     */
    static final String HOST = "service.example";

    // Deliberately narrow: no userinfo, port or backslash is accepted in the authority.
    private static final Pattern URL = Pattern.compile(
            "^https://([^/?#@:\\\\]*)(/[^?#]*)?(\\?[^#]*)?(#.*)?$",
            Pattern.CASE_INSENSITIVE);

    private NavPolicy() {}

    /** Returns the path of a trusted https:// URL, or null unless trusted. */
    static String trustedPath(String url) {
        if (url == null) return null;
        Matcher m = URL.matcher(url);
        if (!m.matches() || !HOST.equalsIgnoreCase(m.group(1))) return null;
        // A missing path counts as "/", which mainFrame blocks; query and fragment are not part of
        // the path, so "/mobile.html?x=1" is still ALLOW_PAGE.
        String path = m.group(2) == null ? "/" : m.group(2);
        // Reject encoded dot segments before any normalization could hide them.
        if (path.toLowerCase(Locale.ROOT).contains("%2e") || path.indexOf('\\') >= 0) return null;
        // The -1 limit keeps trailing empty segments, and both "/a/./b" and "/a/.." are rejected.
        for (String segment : path.split("/", -1)) {
            if (segment.equals("..") || segment.equals(".")) return null;
        }
        return path;
    }

    static boolean trusted(String url) {
        return trustedPath(url) != null;
    }

    /**
     * Exact matches only: "/mobile.html/" is blocked, and "/android/" needs its trailing slash.
     */
    static Action mainFrame(String url) {
        String path = trustedPath(url);
        if (path == null) return Action.BLOCK;
        if (path.equals("/af-api/mobile/voice-stop")) return Action.VOICE_STOP;
        if (path.equals("/af-api/mobile/voice-cancel")) return Action.VOICE_CANCEL;
        if (path.equals("/af-api/mobile/voice-start")) return Action.VOICE_START;
        if (path.equals("/mobile.html")) return Action.ALLOW_PAGE;
        if (path.equals("/android/")) return Action.OPEN_ANDROID_PAGE;
        return Action.BLOCK;
    }

    /**
     * Prefix checks include the trailing slash, so "/app" alone or "/application" is refused.
     */
    static boolean subresourceAllowed(String url) {
        String path = trustedPath(url);
        return path != null
                && (path.equals("/mobile.html")
                || path.startsWith("/app/")
                || path.startsWith("/af-api/mobile/"));
    }
}
