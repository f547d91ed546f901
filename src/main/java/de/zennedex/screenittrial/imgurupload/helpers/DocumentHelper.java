/*
 * Resolves a Uri to a filesystem path, directly for file Uris and through a MediaStore query for
 * content Uris.
 */
package de.zennedex.screenittrial.imgurupload.helpers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class DocumentHelper {

    /**
     * Dateipfad zu einer file-Uri oder einer content-Uri des MediaStore, sonst null.
     */
    public static String getPath(Context context, Uri uri) {
        // The scheme is compared without case, so FILE also matches.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    // Only the first row is read; an empty cursor falls through, and the method
                    // then returns null.
                    if (cursor.moveToFirst()) {
                        return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    }
                } finally {
                    // Closes the cursor on every path, including the early return and a
                    // missing-column exception.
                    cursor.close();
                }
            }
        }
        return null;
    }
}
