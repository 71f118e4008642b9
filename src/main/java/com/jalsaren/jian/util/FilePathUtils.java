/*
 * Resolves a URI picked from a document or content provider to a file-system path. Document URIs
 * are split by authority: external storage builds the path directly, while downloads and media
 * query the "_data" column through the shared dataColumn helper. Other content URIs query "_data"
 * directly, and file URIs give their own path. Any case not handled returns null.
 */
package com.jalsaren.jian.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a picked file's URI into a file path.
 */
public class FilePathUtils {

    // Android 4.4+ 的文档 URI（外部存储、下载、媒体），其他 content URI 查 _data 列
    public static String getPath(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String authority = uri.getAuthority();
            String id = DocumentsContract.getDocumentId(uri);
            // A document id such as "primary:DCIM/a.mp4" splits into the volume or type,
            // "primary", and the rest, "DCIM/a.mp4".
            String[] split = id.split(":");
            if ("com.android.externalstorage.documents".equals(authority)) {
                // Only the primary volume is mapped, for example to the storage root +
                // "/DCIM/a.mp4"; ids on other volumes fall through to null.
                if ("primary".equalsIgnoreCase(split[0]))
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                return dataColumn(context, contentUri, null, null);
            } else if ("com.android.providers.media.documents".equals(authority)) {
                Uri contentUri = null;
                if ("image".equals(split[0]))
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                else if ("video".equals(split[0]))
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                else if ("audio".equals(split[0]))
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // An id such as "video:42" queries the video table for _id=42.
                return dataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            return queryDataPath(context, uri);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    // content URI 的 _data 列
    public static String queryDataPath(Context context, Uri uri) {
        return dataColumn(context, uri, null, null);
    }

    /**
     * Reads the "_data" column of the first matching row, or returns null when there is no row or
     * the query fails.
     */
    private static String dataColumn(Context context, Uri uri, String selection, String[] args) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, args, null);
            if (cursor != null && cursor.moveToFirst())
                return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed in every case, including after the early return.
            if (cursor != null)
                cursor.close();
        }
        return null;
    }
}
