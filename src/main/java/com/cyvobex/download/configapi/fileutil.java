package com.cyvobex.download.configapi;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class fileutil {
    /**
     * Turns a file:// or content:// Uri into a file path. A content Uri without a file behind it is
     * copied into the cache dir under its display name. Returns null when nothing can be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file Uri's path is returned as is, without the existence check used for content Uris.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Any other scheme, such as http, yields null.
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        String path = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // A limit of 2 keeps later colons in the second part: "primary:Movies/a:b.mp4" splits
            // into "primary" and "Movies/a:b.mp4".
            String[] split = docId.split(":", 2);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // Only the primary volume is mapped; ids for other volumes leave path null and
                // fall through to the cache copy.
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    path = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                // A "raw:" id carries the path itself; substring(4) strips the four prefix
                // characters.
                if (docId.startsWith("raw:")) {
                    path = docId.substring(4);
                } else if (docId.matches("\\d+")) {
                    path = getDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId)), null, null);
                }
            } else if ("com.android.providers.media.documents".equals(authority) && split.length > 1) {
                // Only the image, video and audio types have a media table here; other types give
                // null and end in the cache copy.
                Uri contentUri = "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : "audio".equals(split[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : null;
                if (contentUri != null) {
                    path = getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                }
            }
        } else {
            path = getDataColumn(context, uri, null, null);
        }
        // A derived path is used only if a file exists there; a stale or unreadable _data value
        // falls back to copying.
        if (path != null && new File(path).exists()) {
            return path;
        }
        return copyToCache(context, uri);
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] args) {
        // try-with-resources closes the cursor; query may return null, which the next check
        // covers.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, args, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // getColumnIndex gives -1 when the provider lacks the column, so null is returned
                // instead of reading index -1.
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (Exception e) {
            // the provider has no _data column
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Column 0 is DISPLAY_NAME, the only column in the projection.
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without a display name the last path segment is used; with neither, nothing can be
        // named, so null.
        if (name == null && (name = uri.getLastPathSegment()) == null) {
            return null;
        }
        // getName keeps only the last segment, so "a/b.torrent" becomes cache/b.torrent.
        // FileOutputStream truncates any earlier file of that name.
        File file = new File(context.getCacheDir(), new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
