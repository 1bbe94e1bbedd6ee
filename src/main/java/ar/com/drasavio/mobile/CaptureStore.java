/*
 * Keeps captured photos as files under a canonical root, split into a writable staging directory
 * and a read-only final directory, each file named by a random 32-hex token. newStaging creates an
 * empty staging file, and access hands out that file for the allowed open modes. promote copies a
 * staging file to a fresh final token, checks its size, JPEG signature and dimensions through the
 * injected Bounds, and removes the staging entry. Tokens exist only in the in-memory live and born
 * maps: expire drops entries older than EXPIRY_MS, and sweepOrphans deletes files that no map
 * entry claims. Every method that reads or changes the maps is synchronized on the instance.
 */
package ar.com.drasavio.mobile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lifecycle custody for captured photos. Tokens are opaque and valid
 * only while the in-memory mapping holds them.
 */
final class CaptureStore {
    /**
     * Byte cap of 24 MiB, which is 25,165,824 bytes, enforced while copying in promote and again
     * in validate.
     */
    static final long MAX_BYTES = 24L * 1024L * 1024L;
    static final int MIN_SIDE = 16;
    /**
     * Per-side and total-pixel caps are independent: 10,000 x 7,000 passes MAX_SIDE on both sides
     * but fails MAX_PIXELS at 70,000,000.
     */
    static final long MAX_SIDE = 12_000L;
    static final long MAX_PIXELS = 64_000_000L;
    /**
     * Thirty minutes, which is 1,800,000 ms, measured from the born stamp and not from the last
     * access.
     */
    static final long EXPIRY_MS = 30L * 60L * 1000L;

    /**
     * Time source for born stamps and expiry; shared wires it to System.currentTimeMillis.
     */
    interface Clock { long now(); }

    interface Bounds { /** Returns [width,height], or null when undecodable. */ int[] read(File file); }

    enum Kind { STAGING, FINAL }

    /**
     * NONE is the only success value; every other value explains why promote produced no final
     * token.
     */
    enum Reason { NONE, NO_PHOTO, TOO_BIG, NOT_JPEG, BAD_DIMENSIONS, IO }

    /**
     * Every return in promote sets token only when reason is NONE, so callers should check ok
     * before reading token.
     */
    static final class Promotion {
        final Reason reason;
        final String token;

        Promotion(Reason reason, String token) {
            this.reason = reason;
            this.token = token;
        }

        boolean ok() {
            return reason == Reason.NONE;
        }
    }

    /**
     * Whole-string match on lowercase hex only, so uppercase tokens or extra path text yield no
     * token; pathFor builds the same shape.
     */
    private static final Pattern PATH = Pattern.compile("/capture/([0-9a-f]{32})\\.jpg");
    private static final SecureRandom RNG = new SecureRandom();
    private static CaptureStore shared;

    private final File root;
    private final File stagingDir;
    private final File finalDir;
    private final Bounds bounds;
    private final Clock clock;
    /**
     * live and born are kept in step: each put into live is paired with a born stamp, and drop
     * removes both.
     */
    private final Map<String, Kind> live = new HashMap<>();
    private final Map<String, Long> born = new HashMap<>();

    /**
     * A root that canonicalizes to a different directory replaces the instance, which discards the
     * old token maps; when the root is unchanged, the bounds argument is ignored.
     */
    static synchronized CaptureStore shared(File dir, Bounds bounds) {
        if (shared == null || !shared.root.equals(canon(dir)))
            shared = new CaptureStore(dir, bounds, System::currentTimeMillis);
        return shared;
    }

    CaptureStore(File root, Bounds bounds, Clock clock) {
        this.root = canon(root);
        this.bounds = bounds;
        this.clock = clock;
        stagingDir = new File(this.root, "staging");
        finalDir = new File(this.root, "final");
        stagingDir.mkdirs();
        finalDir.mkdirs();
    }

    private static File canon(File f) {
        // If canonicalization fails, the absolute path is used, so two spellings of one directory
        // may then compare unequal.
        try { return f.getCanonicalFile(); } catch (IOException e) { return f.getAbsoluteFile(); }
    }

    static String tokenFromPath(String path) {
        if (path == null) return null;
        Matcher m = PATH.matcher(path);
        return m.matches() ? m.group(1) : null;
    }

    static String pathFor(String token) {
        return "/capture/" + token + ".jpg";
    }

    /**
     * Sixteen random bytes give 32 lowercase hex characters, the form PATH and drop both require;
     * %02x on a Byte prints negative values as two unsigned digits.
     */
    private static String newToken() {
        byte[] b = new byte[16];
        RNG.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private File file(Kind k, String tok) {
        return new File(k == Kind.STAGING ? stagingDir : finalDir, tok + ".jpg");
    }

    /**
     * True only when the canonical parent is exactly the canonical dir and f itself is not a
     * symbolic link; an IOException counts as outside.
     */
    private boolean inside(File f, File dir) {
        try {
            File c = f.getCanonicalFile();
            return c.getParentFile() != null
                    && c.getParentFile().equals(dir.getCanonicalFile())
                    && !isLink(f);
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean isLink(File f) {
        return Files.isSymbolicLink(f.toPath());
    }

    synchronized String newStaging() throws IOException {
        // Expiring first prunes stale tokens before a new one is added.
        expire();
        String token = newToken();
        // createNewFile returns false when the name already exists, so an existing file is never
        // handed out under a new token.
        if (!file(Kind.STAGING, token).createNewFile()) throw new IOException("collision");
        live.put(token, Kind.STAGING);
        born.put(token, clock.now());
        return token;
    }

    synchronized Kind kind(String token) {
        return token == null ? null : live.get(token);
    }

    /**
     * Returns null for an unknown token, a null mode, a missing file or a file outside its
     * directory; final files allow only "r", staging files the five listed modes.
     */
    synchronized File access(String token, String mode) {
        Kind k = kind(token);
        if (k == null || mode == null) return null;
        File f = file(k, token);
        File dir = k == Kind.STAGING ? stagingDir : finalDir;
        if (!f.isFile() || !inside(f, dir)) return null;
        if (k == Kind.FINAL) return mode.equals("r") ? f : null;
        switch (mode) {
            case "r", "w", "rw", "wt", "rwt" -> { return f; }
            default -> { return null; }
        }
    }

    /**
     * Returns -1 both for an unknown token and for a registered token whose file is gone.
     */
    synchronized long length(String token) {
        Kind k = kind(token);
        if (k == null) return -1;
        File f = file(k, token);
        return f.isFile() ? f.length() : -1;
    }

    /**
     * The copy stops once the running count passes MAX_BYTES, so a 24 MiB plus one byte source is
     * never fully written before TOO_BIG is returned.
     */
    synchronized Promotion promote(String token) {
        if (kind(token) != Kind.STAGING) return new Promotion(Reason.NO_PHOTO, null);
        File src = file(Kind.STAGING, token);
        String finalTok = newToken();
        File dst = file(Kind.FINAL, finalTok);
        long n = 0;
        boolean tooBig = false;
        try {
            if (!inside(src, stagingDir) || !src.isFile() || src.length() == 0) {
                drop(token);
                return new Promotion(Reason.NO_PHOTO, null);
            }
            // If the final name is already taken, the result is IO and the staging entry is left
            // in place.
            if (!dst.createNewFile()) return new Promotion(Reason.IO, null);
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
                byte[] buffer = new byte[16 * 1024];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    n += count;
                    if (n > MAX_BYTES) { tooBig = true; break; }
                    out.write(buffer, 0, count);
                }
            }
            // The staging entry is dropped only after both streams have closed.
            drop(token);
            if (tooBig) {
                dst.delete();
                return new Promotion(Reason.TOO_BIG, null);
            }
            Reason reason = validate(dst);
            if (reason != Reason.NONE) {
                dst.delete();
                return new Promotion(reason, null);
            }
            // The file is made read-only before its token becomes visible through live.
            dst.setReadOnly();
            live.put(finalTok, Kind.FINAL);
            born.put(finalTok, clock.now());
            return new Promotion(Reason.NONE, finalTok);
        } catch (IOException | RuntimeException e) {
            dst.delete();
            drop(token);
            return new Promotion(Reason.IO, null);
        }
    }

    /**
     * Checks run from cheapest to dearest: length, then the three signature bytes FF D8 FF, then
     * decoding the bounds.
     */
    Reason validate(File f) throws IOException {
        long n = f.length();
        if (n == 0) return Reason.NO_PHOTO;
        if (n > MAX_BYTES) return Reason.TOO_BIG;
        byte[] magic = new byte[3];
        try (InputStream in = new FileInputStream(f)) {
            // A file shorter than three bytes, or a short first read, is reported as NOT_JPEG.
            if (in.read(magic) != magic.length) return Reason.NOT_JPEG;
        }
        if ((magic[0] & 0xff) != 0xff || (magic[1] & 0xff) != 0xd8 || (magic[2] & 0xff) != 0xff) {
            return Reason.NOT_JPEG;
        }
        int[] dimensions = bounds.read(f);
        if (dimensions == null || dimensions.length != 2
                || dimensions[0] < MIN_SIDE || dimensions[1] < MIN_SIDE
                || dimensions[0] > MAX_SIDE || dimensions[1] > MAX_SIDE
                || (long) dimensions[0] * dimensions[1] > MAX_PIXELS) {
            return Reason.BAD_DIMENSIONS;
        }
        return Reason.NONE;
    }

    /**
     * Map entries are removed even for unknown tokens; a file is deleted only for a registered
     * token of 32 lowercase hex characters.
     */
    synchronized void drop(String token) {
        Kind k = live.remove(token);
        born.remove(token);
        if (k != null && token != null && token.matches("[0-9a-f]{32}")) {
            File f = file(k, token);
            if (inside(f, k == Kind.STAGING ? stagingDir : finalDir) || f.isFile()) f.delete();
        }
    }

    synchronized void dropAllStaging() {
        // Keys are copied first because drop removes entries from live while the loop runs.
        for (String t : new ArrayList<>(live.keySet()))
            if (live.get(t) == Kind.STAGING) drop(t);
    }

    synchronized void dropAllFinal() {
        for (String t : new ArrayList<>(live.keySet()))
            if (live.get(t) == Kind.FINAL) drop(t);
    }

    /**
     * The comparison is strict, so an entry exactly 1,800,000 ms old survives until the next call.
     */
    synchronized void expire() {
        long cut = clock.now();
        for (String t : new ArrayList<>(live.keySet()))
            if (cut - born.get(t) > EXPIRY_MS) drop(t);
    }

    synchronized int sweepOrphans() {
        int deleted = 0;
        for (Kind k : Kind.values()) {
            File[] files = (k == Kind.STAGING ? stagingDir : finalDir).listFiles();
            if (files == null) continue;
            for (File f : files) {
                String name = f.getName();
                // The .jpg suffix is stripped before lookup; names without it are looked up whole;
                // directories and links are skipped.
                if (name.endsWith(".jpg")) name = name.substring(0, name.length() - 4);
                if (!live.containsKey(name) && f.isFile() && !isLink(f) && f.delete()) deleted++;
            }
        }
        return deleted;
    }
}
