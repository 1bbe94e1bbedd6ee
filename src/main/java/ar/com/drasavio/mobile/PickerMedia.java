/*
 * Maps a WebView file-chooser request onto one of three picker modes and then checks what comes
 * back. choose reads the accept tokens and the multiple and capture flags, and returns null when
 * the request is not a single photo, several photos or one MP4 video. Each mode then limits the
 * picked items through accepts, which checks type and byte size, and permits, which checks URI
 * count and uniqueness.
 */
package ar.com.drasavio.mobile;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Native contract for the WebView attachment picker: accept parsing and
 * type/size/count validation.
 */
enum PickerMedia {
    PHOTO("image/*", 1, 12_582_912L),
    PHOTOS("image/*", 10, 12_582_912L),
    VIDEO("video/mp4", 1, 104_857_600L);

    /**
     * Only VIDEO compares against this value; images are checked against IMAGE_MIME instead.
     */
    final String mime;
    /**
     * Most URIs permits allows: 1 for PHOTO and VIDEO, 10 for PHOTOS.
     */
    final int count;
    final long maxBytes;

    PickerMedia(String mime, int count, long maxBytes) {
        this.mime = mime;
        this.count = count;
        this.maxBytes = maxBytes;
    }

    /**
     * Chooser intent and validator share this token vocabulary.
     */
    private static final Set<String> IMAGE_MIME =
            Set.of("image/jpeg", "image/png", "image/webp");

    /**
     * Tokens treated as image requests, matched after lowercasing and trimming, so file extensions
     * count the same as MIME types.
     */
    private static final Set<String> IMAGE_ACCEPTS =
            Set.of("image/*", "image/jpeg", "image/png", "image/webp",
                    ".jpg", ".jpeg", ".png", ".webp");

    static PickerMedia choose(String[] acceptTypes, boolean multiple,
            boolean capture) {
        boolean images = false;
        boolean video = false;
        if (acceptTypes != null) {
            for (String entry : acceptTypes) {
                if (entry == null) continue;
                // One entry may hold several comma-separated tokens; for example "image/png, .JPG"
                // yields "image/png" and ".jpg".
                String[] tokens = entry.toLowerCase(Locale.ROOT).split(",");
                for (String raw : tokens) {
                    String token = raw.trim();
                    if (token.isEmpty()) continue;
                    if (IMAGE_ACCEPTS.contains(token)) {
                        images = true;
                    } else if (token.equals("video/mp4") || token.equals(".mp4")) {
                        video = true;
                    } else {
                        // Any other type or wildcard is not rewritten to an
                        // image/video picker.
                        return null;
                    }
                }
            }
        }
        if (video) {
            // Camera is image-only: a video request must not arrive through
            // media-capture.
            if (images || multiple || capture) return null;
            return VIDEO;
        }
        // Reached with image tokens or with none at all; for example, null acceptTypes with
        // multiple=true and capture=false gives PHOTOS.
        if (capture && multiple) return null;
        return multiple ? PHOTOS : PHOTO;
    }

    /**
     * Native-owned decodable image types.
     */
    String[] imageTypes() {
        // Builds a new array on each call, so a caller may change it without affecting the
        // validator.
        return new String[] { "image/jpeg", "image/png", "image/webp" };
    }

    boolean accepts(String type, long size) {
        // Size must be within 1..maxBytes inclusive; for PHOTO, 12_582_912 bytes passes and
        // 12_582_913 fails.
        if (type == null || size <= 0 || size > maxBytes) return false;
        // Video MIME matches exactly; images must be one of the decodable types.
        return this == VIDEO
                ? mime.equalsIgnoreCase(type)
                : IMAGE_MIME.contains(type.toLowerCase(Locale.ROOT));
    }

    /**
     * Checks the callback's URI count, that each is allowed, and that none repeats.
     */
    boolean permits(String[] uris) {
        if (uris == null || uris.length < 1 || uris.length > count) return false;
        // A repeat makes HashSet.add return false, so {a, a} fails even when a alone is allowed.
        Set<String> seen = new HashSet<>();
        for (String uri : uris) {
            if (!PickerFlow.galleryAllowed(uri) || !seen.add(uri)) return false;
        }
        return true;
    }
}
