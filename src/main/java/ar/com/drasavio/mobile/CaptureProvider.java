/*
 * Serves captured photos to other apps through content URIs under AUTHORITY, finding each one by a
 * token parsed from the URI path. The photos are held in a CaptureStore rooted at the no-backup
 * "capture" directory. getType, query and openFile all resolve the token through token(), so a URI
 * with another authority, a query or a fragment is refused. Per-mode access decisions are left to
 * CaptureStore.access. Inserts, updates and deletes always throw.
 */
package ar.com.drasavio.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Read-only provider serving captured photos by token. */
public final class CaptureProvider extends ContentProvider {
    static final String AUTHORITY = "ar.com.drasavio.mobile.capture";

    /**
     * Each provider call resolves the store from the current context, passing bounds as the
     * function used to read image dimensions.
     */
    static CaptureStore store(Context context) {
        return CaptureStore.shared(new File(context.getNoBackupFilesDir(), "capture"),
                CaptureProvider::bounds);
    }

    /**
     * inJustDecodeBounds reads only the header without allocating pixels; a file that cannot be
     * decoded leaves non-positive sizes, giving null.
     */
    static int[] bounds(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options.outWidth > 0 && options.outHeight > 0
                ? new int[]{options.outWidth, options.outHeight} : null;
    }

    private String token(Uri uri) {
        return uri == null || !AUTHORITY.equals(uri.getAuthority())
                || uri.getQuery() != null || uri.getFragment() != null
                ? null : CaptureStore.tokenFromPath(uri.getEncodedPath());
    }

    @Override public String getType(Uri uri) {
        String token = token(uri);
        // Any known token reports image/jpeg, whatever kind it has.
        return token != null && store(getContext()).kind(token) != null
                ? "image/jpeg" : null;
    }

    @Override public Cursor query(Uri uri, String[] columns, String selection,
                                  String[] args, String order) {
        String token = token(uri);
        if (token == null) return null;
        long length = store(getContext()).length(token);
        // A negative length means the store does not know the token.
        if (length < 0) return null;
        // A null projection defaults to the display-name and size columns. Unknown columns get
        // null, and the display name is always "foto.jpg".
        if (columns == null) columns = new String[] {"_display_name", "_size"};
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            row[i] = "_display_name".equals(columns[i]) ? "foto.jpg"
                    : "_size".equals(columns[i]) ? length : null;
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        String token = token(uri);
        // A malformed URI and refused access throw the same message, so a caller cannot tell them
        // apart.
        if (token == null) throw new FileNotFoundException("denied");
        File file = store(getContext()).access(token, mode);
        if (file == null) throw new FileNotFoundException("denied");
        // parseMode throws IllegalArgumentException for an unrecognised mode string.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * No setup is needed here because the store is resolved on each call.
     */
    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only provider");
    }
    @Override public int update(Uri uri, ContentValues values, String selection,
                                String[] args) {
        throw new UnsupportedOperationException("read-only provider");
    }
    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only provider");
    }
}
