package lol.lishu.dopawave.eink;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * Serves finished downloads, read-only, as content://lol.lishu.dopawave.eink.downloads/NAME, NAME
 * being a plain file name in the app's download folder.
 */
public final class DownloadProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    private File file(Uri uri) throws FileNotFoundException { String name = uri.getLastPathSegment();
        if (name == null || uri.getPathSegments().size() != 1 || name.contains("/") || name.contains("\\")) throw new FileNotFoundException(uri.toString());
        File file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name); if (!file.isFile()) throw new FileNotFoundException(name); return file; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException { return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY); }
    @Override public String getType(Uri uri) { String name = String.valueOf(uri.getLastPathSegment()).toLowerCase(Locale.ROOT);
        if (name.endsWith(".zip")) return "application/zip"; if (name.endsWith(".audio")) return "audio/*";
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)); return type != null ? type : "application/octet-stream"; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        try { File file = file(uri); cursor.addRow(new Object[] { file.getName(), file.length() }); } catch (FileNotFoundException ignored) {} return cursor; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
