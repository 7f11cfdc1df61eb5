/*
 * File-name helpers: take the extension from a name, map a URL's extension to a MIME type through
 * the platform MimeTypeMap, and find a display name for a Uri. The name lookup tries the content
 * provider first and falls back to the last segment of the Uri path.
 */
package pt.pritedor.unicorn.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

public class FileUtils {
    /**
     * The result includes the dot and uses the last one, so "photo.tar.gz" gives ".gz". A null
     * name or a name with no dot gives an empty string.
     */
    public static String getExtension(String fileName) {
        String ext = "";
        if (fileName != null && fileName.lastIndexOf(".") >= 0) {
            ext = fileName.substring(fileName.lastIndexOf("."));
        }
        return ext;
    }

    /**
     * Returns null when MimeTypeMap does not know the extension.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    public static String getFileName(Context context, Uri uri) {
        String result = null;
        // Only content Uris are queried for OpenableColumns.DISPLAY_NAME, and the cursor is closed
        // in finally whether or not a row was read.
        if (uri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        // Used for non-content Uris, or when the query gave no name. For example, the path
        // "/storage/docs/report.pdf" becomes "report.pdf", and a path with no '/' is returned
        // whole.
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }
}
