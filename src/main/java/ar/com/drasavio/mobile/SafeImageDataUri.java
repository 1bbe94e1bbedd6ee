/*
 * Turns an inline data: URI into decoded image bytes only if the header names PNG, JPEG or WebP
 * with base64, the payload decodes, fits within MAX_BYTES and starts with the matching signature.
 * Every failure yields null.
 */
package ar.com.drasavio.mobile;

import java.util.Base64;

/** Parses base64 PNG, JPEG or WebP data URIs. */
final class SafeImageDataUri {
    /**
     * The 2 MiB cap on decoded bytes; it also sets the limit on encoded length.
     */
    static final int MAX_BYTES = 2 * 1024 * 1024;

    static final class Image {
        final String mime;
        final byte[] bytes;

        Image(String mime, byte[] bytes) {
            this.mime = mime;
            this.bytes = bytes;
        }
    }

    /** Data-saver is checked before any decoding. */
    static Image parseSubresource(boolean dataSaverEnabled, String uri) {
        return dataSaverEnabled ? null : parse(uri);
    }

    /** Accepts only canonical non-empty strict base64. */
    static Image parse(String uri) {
        if (uri == null || !uri.startsWith("data:")) return null;
        int comma = uri.indexOf(',');
        // Exactly one comma is allowed, and the header between "data:" and the comma must match
        // one case exactly, so extra parameters or uppercase letters are refused.
        if (comma < 0 || uri.indexOf(',', comma + 1) >= 0) return null;
        String mime;
        switch (uri.substring(5, comma)) {
            case "image/png;base64": mime = "image/png"; break;
            case "image/jpeg;base64": mime = "image/jpeg"; break;
            case "image/webp;base64": mime = "image/webp"; break;
            default: return null;
        }
        String encoded = uri.substring(comma + 1);
        // Pre-check the encoded 4/3*MAX bound so oversized payloads are never decoded.
        if (encoded.isEmpty() || encoded.length() > ((MAX_BYTES + 2) / 3) * 4) return null;
        byte[] bytes;
        try {
            // The basic decoder throws IllegalArgumentException on characters outside the base64
            // alphabet, such as whitespace, and that exception becomes null.
            bytes = Base64.getDecoder().decode(encoded);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
        if (bytes.length == 0 || bytes.length > MAX_BYTES
                || !signatureMatches(mime, bytes)) return null;
        return new Image(mime, bytes);
    }

    /** Declared MIME and leading bytes must agree. */
    private static boolean signatureMatches(String mime, byte[] b) {
        if ("image/png".equals(mime)) {
            return b.length >= 8 && (b[0] & 0xff) == 0x89 && b[1] == 0x50
                    && b[2] == 0x4e && b[3] == 0x47 && b[4] == 0x0d
                    && b[5] == 0x0a && b[6] == 0x1a && b[7] == 0x0a;
        }
        if ("image/jpeg".equals(mime)) {
            return b.length >= 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8
                    && (b[2] & 0xff) == 0xff;
        }
        // Any other MIME, which parse only lets through as WebP, compares bytes 0-3 and 8-11;
        // bytes 4-7 are not compared.
        return b.length >= 12 && b[0] == 0x52 && b[1] == 0x49 && b[2] == 0x46
                && b[3] == 0x46 && b[8] == 0x57 && b[9] == 0x45
                && b[10] == 0x42 && b[11] == 0x50;
    }
}
