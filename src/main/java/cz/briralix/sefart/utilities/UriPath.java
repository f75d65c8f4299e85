/*
 * Turns a picture or video URI into a file path: a file: URI gives its own path, a content: URI
 * gives the data column its provider returns, and anything else gives null.
 */
package cz.briralix.sefart.utilities;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * File system path of a picked picture or video, for the APIs that take a path (ExifInterface,
 * MediaExtractor).
 */
public class UriPath {

    /**
     * The path of a file: URI, or the data column the content resolver gives for a content: URI;
     * null where there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            // try-with-resources closes the cursor; a null cursor or one with no rows falls
            // through to null.
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    // getColumnIndex returns -1 when the provider left the column out.
                    if (column >= 0) {
                        return cursor.getString(column);
                    }
                }
            } catch (RuntimeException e) {
                // a provider without a data column refuses the projection
                return null;
            }
        }
        return null;
    }
}
