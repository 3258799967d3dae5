/*
 * Turns a Uri returned by a picker into a filesystem path, or null when it cannot. A file Uri
 * gives its path directly, and a document Uri is resolved by its authority. Any other content Uri
 * is looked up through its _data column by getDataColumn, which the media-documents branch also
 * uses.
 */
package com.pelvelor.qz;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

//根据选择器返回的 uri 得到文件在设备上的路径
public class GetPathFromUri {
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // The limit of 2 splits only at the first colon, so "primary:Download/d.jpg" gives
            // "primary" and "Download/d.jpg", and any later colons stay in the path part.
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            if (split.length < 2) {
                return null;
            }
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // Any volume id other than primary falls through to the null return below.
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                Uri contentUri = null;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                if (contentUri != null) {
                    // For example, the document id "video:42" queries the video collection with
                    // _id=42.
                    return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                }
            }
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            // An empty result gives null. A provider without a _data column makes
            // getColumnIndexOrThrow throw. The finally block closes the cursor on every path.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow("_data")) : null;
        } finally {
            cursor.close();
        }
    }
}
