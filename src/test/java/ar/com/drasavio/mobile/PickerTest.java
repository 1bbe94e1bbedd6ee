/*
 * Attachments from the app's start: the page's file chooser answered from the camera, through
 * CaptureProvider, or from the gallery, with the camera app and the gallery played by the test.
 */
package ar.com.drasavio.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    /// What the chooser's callback received: one entry per delivery, null for a null answer.
    static final class Answers implements ValueCallback<Uri[]> {
        /**
         * One entry per call, so a size of 1 proves the chooser was answered exactly once.
         */
        final List<Uri[]> got = new ArrayList<>();
        @Override public void onReceiveValue(Uri[] value) { got.add(value); }
    }

    /// A gallery app's documents: a .png path is image/png, anything else image/gif, 2 KiB each.
    public static final class Gallery extends ContentProvider {
        /**
         * Type is judged only by the path's ending, so every non-.png document counts as a GIF.
         */
        @Override public String getType(Uri uri) {
            return uri.getPath().endsWith(".png") ? "image/png" : "image/gif";
        }
        /**
         * Every query returns one row holding 2048 in its only column, whichever column was asked
         * for.
         */
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{2048L});
            return cursor;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    }

    /// The page's file input: accept types, multiple and capture, as the WebView hands them on.
    private static Answers choose(Activity app, String accept, boolean multiple, boolean capture) {
        // Each call opens a new chooser on the same WebView with its own Answers.
        Answers answers = new Answers();
        WebView web = Shell.find(app, WebView.class);
        // Only mode, accept types and capture matter to MainActivity's chooser; the rest return
        // null.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers,
                new WebChromeClient.FileChooserParams() {
                    @Override public int getMode() { return multiple ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
                    @Override public String[] getAcceptTypes() { return new String[]{accept}; }
                    @Override public boolean isCaptureEnabled() { return capture; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                    @Override public Intent createIntent() { return null; }
                });
        return answers;
    }

    /**
     * Registering a handler for the capture intent makes resolveActivity find a camera;
     * Shell.start alone has none.
     */
    private static MainActivity withCamera() {
        MainActivity app = Shell.start();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camara";
        camera.activityInfo.name = "com.example.camara.Disparo";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        return app;
    }

    /// The camera app's side: writes the bytes into the URI it was given, then answers.
    private static void shoot(MainActivity app, byte[] photo, int result) throws Exception {
        // Takes the intent the shell launched and checks it asks the camera for a photo.
        IntentForResult launched = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, launched.intent.getAction());
        // The photo is written through the app's own content resolver into the output URI, as a
        // camera app would.
        Uri output = launched.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        try (OutputStream out = app.getContentResolver().openOutputStream(output, "w")) {
            out.write(photo);
        }
        // The result carries no data; the photo reaches the app only through the output URI.
        shadowOf(app).receiveResult(launched.intent, result, null);
        // Runs the tasks posted while the result is handled.
        Shell.idle();
    }

    private static byte[] image(String format) throws Exception {
        return image(format, 32);
    }

    /**
     * Height is always 24; width 32 by default, while the width 8 case is refused as an
     * unsupported size.
     */
    private static byte[] image(String format, int width) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, 24, BufferedImage.TYPE_INT_RGB), format, bytes);
        return bytes.toByteArray();
    }

    /**
     * The first URI starts the ClipData and the rest are appended, which is the form uris reads
     * for a multiple pick.
     */
    private static Intent picked(String... uris) {
        Intent data = new Intent();
        ClipData clip = ClipData.newRawUri(null, Uri.parse(uris[0]));
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(Uri.parse(uris[i])));
        data.setClipData(clip);
        return data;
    }

    /**
     * The delivered URI is served by CaptureProvider under a 32-hex-digit name ending in .jpg,
     * with the same bytes the camera wrote.
     */
    @Test public void cameraPhotoIsDeliveredAndServedReadOnly() throws Exception {
        MainActivity app = withCamera();
        Answers answers = choose(app, "image/*", false, true);
        byte[] photo = image("jpg");
        shoot(app, photo, Activity.RESULT_OK);
        Uri delivered = answers.got.get(0)[0];
        assertTrue(delivered.toString(), delivered.toString().matches(
                "content://ar\\.com\\.drasavio\\.mobile\\.capture/capture/[0-9a-f]{32}\\.jpg"));
        try (InputStream in = app.getContentResolver().openInputStream(delivered)) {
            assertArrayEquals(photo, in.readAllBytes());
        }
        // Opening the delivered URI for writing throws FileNotFoundException, so it is served
        // read-only.
        assertThrows(FileNotFoundException.class,
                () -> app.getContentResolver().openOutputStream(delivered, "w"));
    }

    /**
     * A cancelled shot, a PNG written in place of a JPEG and an 8-pixel-wide JPEG each answer the
     * page with a single null and leave their own text on screen.
     */
    @Test public void cameraFailuresDeliverNullWithTheirText() throws Exception {
        MainActivity app = withCamera();
        Answers cancelled = choose(app, "image/*", false, true);
        shoot(app, image("jpg"), Activity.RESULT_CANCELED);
        assertEquals(1, cancelled.got.size());
        assertNull(cancelled.got.get(0));
        assertTrue(Shell.screen(app).contains("Foto cancelada."));

        Answers png = choose(app, "image/*", false, true);
        shoot(app, image("png"), Activity.RESULT_OK);
        assertNull(png.got.get(0));
        assertTrue(Shell.screen(app).contains(
                "La cámara no entregó una foto JPEG válida. Volvé a tomarla."));

        Answers narrow = choose(app, "image/*", false, true);
        shoot(app, image("jpg", 8), Activity.RESULT_OK);
        assertNull(narrow.got.get(0));
        assertTrue(Shell.screen(app).contains(
                "La foto tiene un tamaño no admitido. Volvé a tomarla."));
    }

    /**
     * With capture requested, PDF and MP4 accept types are each answered null once and nothing is
     * launched.
     */
    @Test public void unsupportedChooserIsAnsweredNull() {
        MainActivity app = withCamera();
        for (String accept : List.of("application/pdf", "video/mp4")) {
            Answers answers = choose(app, accept, false, true);
            assertEquals(accept, 1, answers.got.size());
            assertNull(answers.got.get(0));
        }
        // No activity was started for either chooser.
        assertNull(shadowOf(app).getNextStartedActivityForResult());
    }

    /**
     * Without a camera the capture request opens the document picker and tells the user why.
     */
    @Test public void noCameraFallsBackToGallery() {
        MainActivity app = Shell.start();
        choose(app, "image/*", false, true);
        IntentForResult launched = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, launched.intent.getAction());
        assertTrue(Shell.screen(app).contains(
                "No hay una cámara disponible en este teléfono. Elegí una foto de la galería."));
    }

    /**
     * A multiple pick accepting PNG and .jpg allows several documents, and both PNGs are delivered
     * in the order picked.
     */
    @Test public void galleryDeliversOnlyAllowedTypes() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, "fotos.example");
        MainActivity app = Shell.start();
        Answers two = choose(app, "image/png,.jpg", true, false);
        IntentForResult launched = shadowOf(app).getNextStartedActivityForResult();
        assertTrue(launched.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        shadowOf(app).receiveResult(launched.intent, Activity.RESULT_OK,
                picked("content://fotos.example/a.png", "content://fotos.example/b.png"));
        // The gallery check runs on the io thread, so the test waits for the answer.
        Shell.await(() -> !two.got.isEmpty());
        assertEquals(List.of(Uri.parse("content://fotos.example/a.png"),
                Uri.parse("content://fotos.example/b.png")), List.of(two.got.get(0)));

        Answers gif = choose(app, "image/*", false, false);
        launched = shadowOf(app).getNextStartedActivityForResult();
        shadowOf(app).receiveResult(launched.intent, Activity.RESULT_OK,
                picked("content://fotos.example/c.gif"));
        Shell.await(() -> !gif.got.isEmpty());
        assertNull(gif.got.get(0));
        assertTrue(Shell.screen(app).contains(
                "La galería devolvió un archivo sin tipo o tamaño permitido."));
    }

    /**
     * A gallery answer naming the app's own capture, with the c of capture percent-encoded in the
     * authority, is refused with null.
     */
    @Test public void galleryRefusesOwnCaptureUnderEncodedAuthority() throws Exception {
        MainActivity camera = withCamera();
        Answers shot = choose(camera, "image/*", false, true);
        shoot(camera, image("jpg"), Activity.RESULT_OK);
        String own = shot.got.get(0)[0].toString().replace(".capture/", ".%63apture/");
        MainActivity app = Shell.start();
        Answers answers = choose(app, "image/*", false, false);
        IntentForResult launched = shadowOf(app).getNextStartedActivityForResult();
        shadowOf(app).receiveResult(launched.intent, Activity.RESULT_OK, picked(own));
        Shell.await(() -> !answers.got.isEmpty());
        assertNull(answers.got.get(0));
    }

    /**
     * After recreation the saved request code comes back, so a result for the old chooser is
     * consumed without reaching the new one.
     */
    @Test public void recreatedPickerConsumesLateResult() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, "fotos.example");
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        choose(controller.get(), "image/*", false, false);
        int late = shadowOf(controller.get()).getNextStartedActivityForResult().requestCode;
        MainActivity app = controller.recreate().get();
        Answers fresh = choose(app, "image/*", false, false);
        // The late code belongs to the activity before recreation.
        app.onActivityResult(late, Activity.RESULT_OK, picked("content://fotos.example/a.png"));
        Shell.idle();
        // The fresh chooser has received nothing from the late result.
        assertTrue(fresh.got.isEmpty());
        int code = shadowOf(app).getNextStartedActivityForResult().requestCode;
        // The fresh chooser's own code delivers its pick.
        app.onActivityResult(code, Activity.RESULT_OK, picked("content://fotos.example/b.png"));
        Shell.await(() -> !fresh.got.isEmpty());
        assertEquals(Uri.parse("content://fotos.example/b.png"), fresh.got.get(0)[0]);
    }
}
