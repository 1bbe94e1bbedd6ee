/*
 * Checks whether a newer build of this app is published by fetching a small JSON manifest over
 * HTTPS and comparing its fields with the installed version code. isAvailable opens the connection
 * and hands it to readManifest. readManifest returns the body only if the status, content type,
 * size and a five-second overall time limit all pass. The body must then parse as exactly one JSON
 * object, and isNewer checks its fields. Every failure, including I/O, JSON and security
 * exceptions, yields false rather than an error.
 */
package ar.com.drasavio.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class ApkUpdateCheck {
    private static final String PACKAGE_NAME = "ar.com.drasavio.mobile";
    private static final String MANIFEST_URL = "https://updates.example/android/latest.json";
    private static final int MAX_BYTES = 2048;
    private static final int CONNECT_TIMEOUT_MS = 2000;
    private static final int READ_TIMEOUT_MS = 2000;
    private static final long MAX_ELAPSED_NS = TimeUnit.SECONDS.toNanos(5);
    /**
     * The version name must start with a digit and be 1 to 40 characters long in total.
     */
    private static final Pattern VERSION_NAME = Pattern.compile("[0-9][0-9A-Za-z.+_-]{0,39}");

    private ApkUpdateCheck() {
    }

    static boolean isAvailable(long currentVersionCode) {
        if (currentVersionCode <= 0) return false;
        try {
            HttpsURLConnection connection =
                    (HttpsURLConnection) new URL(MANIFEST_URL).openConnection();
            String body = readManifest(connection);
            if (body == null) return false;
            JSONTokener tokener = new JSONTokener(body);
            Object value = tokener.nextValue();
            // nextClean returns 0 only at end of input, so trailing content after the object, as
            // in "{}x", rejects the manifest.
            if (!(value instanceof JSONObject) || tokener.nextClean() != 0) return false;
            JSONObject metadata = (JSONObject) value;
            return isNewer(
                    metadata.opt("schemaVersion"),
                    metadata.opt("packageName"),
                    metadata.opt("versionCode"),
                    metadata.opt("versionName"),
                    currentVersionCode
            );
        } catch (IOException | JSONException | SecurityException ignored) {
            return false;
        }
    }

    static boolean isNewer(
            Object schemaVersion,
            Object packageName,
            Object remoteVersionCode,
            Object versionName,
            long currentVersionCode
    ) {
        // Every field must pass. With versionCode 42 and current 41 the result is true, but "42"
        // as a string maps to -1 through asLong and fails.
        return currentVersionCode > 0
                && asLong(schemaVersion) == 1L
                && PACKAGE_NAME.equals(packageName)
                && asLong(remoteVersionCode) > currentVersionCode
                && versionName instanceof String
                && VERSION_NAME.matcher((String) versionName).matches();
    }

    /**
     * Only boxed Integer or Long count. Doubles such as 42.0, strings and null map to -1, which
     * fails every comparison because the current code and schema must be positive.
     */
    private static long asLong(Object value) {
        if (value instanceof Integer || value instanceof Long) {
            return ((Number) value).longValue();
        }
        return -1L;
    }

    static String readManifest(HttpsURLConnection connection) {
        long started = System.nanoTime();
        try {
            // Redirects are not followed, so a 3xx reply fails the HTTP_OK check below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");
            // An unknown length (-1) passes this check; the read loop then enforces MAX_BYTES on
            // the bytes actually received.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK
                    || !isJson(connection.getContentType())
                    || connection.getContentLengthLong() > MAX_BYTES
                    || expired(started)) {
                return null;
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] chunk = new byte[512];
                int read;
                // The read timeout bounds each blocking read to two seconds, while expired
                // enforces the five-second total across all reads.
                while (!expired(started) && (read = input.read(chunk)) != -1) {
                    // For example, with 1800 bytes held, a 512-byte read gives 2312, which exceeds
                    // 2048, so the body is dropped.
                    if (output.size() + read > MAX_BYTES) return null;
                    output.write(chunk, 0, read);
                }
                if (expired(started)) return null;
                // A decoder from newDecoder reports malformed input, so invalid UTF-8 throws
                // CharacterCodingException, an IOException, and the method returns null.
                return StandardCharsets.UTF_8.newDecoder()
                        .decode(ByteBuffer.wrap(output.toByteArray())).toString();
            }
        } catch (IOException exception) {
            return null;
        } finally {
            // Runs on every path, including the early null returns.
            connection.disconnect();
        }
    }

    private static boolean isJson(String contentType) {
        // Parameters such as "; charset=utf-8" are stripped and the media type compared
        // case-insensitively.
        return contentType != null
                && "application/json".equalsIgnoreCase(contentType.split(";", 2)[0].trim());
    }

    private static boolean expired(long started) {
        // An interrupt counts as expiry, so a cancelled thread stops reading at the next check.
        return Thread.currentThread().isInterrupted()
                || System.nanoTime() - started >= MAX_ELAPSED_NS;
    }
}
