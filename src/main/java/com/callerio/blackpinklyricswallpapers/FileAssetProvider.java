/*
 * Read-only content provider that serves files from the app's assets. The asset path is the URI
 * path without its leading slash. getType and query always describe the file as image/jpeg. The
 * open calls return the asset's descriptor, and query builds a single row with the name, the size
 * when known, the MIME type and the _data value. Delete, update and insert change nothing.
 */
package com.callerio.blackpinklyricswallpapers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {

    private static final String DISPLAY_NAME = OpenableColumns.DISPLAY_NAME;
    private static final String FILE_SIZE = OpenableColumns.SIZE;

    private static String getUnableToOpenMessage(Uri uri) {
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    /**
     * Extra columns, beyond the OpenableColumns pair, that query adds to its single result row.
     */
    private static final String MIME_TYPE = "mime_type";
    private static final String FILE_PATH = "_data";

    private AssetManager assetManager;

    @Override
    public boolean onCreate() {
        assetManager = getContext().getAssets();

        return true;
    }

    /**
     * Delete and update report 0 rows affected, and insert returns null.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // The type is the same for every URI; the path is not checked.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Drops the leading "/", so a URI path of "/img/a.jpg" becomes the asset path "img/a.jpg".
        String fileName = uri.getPath().substring(1);

        if (fileName != null) {
            try {
                // openFd throws an IOException for an asset stored compressed as well as for a
                // missing one; both cases end in the FileNotFoundException below.
                return assetManager.openFd(fileName);
            } catch (IOException ioException) {
            }
        }

        throw new FileNotFoundException(getUnableToOpenMessage(uri));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        String fileName = uri.getPath().substring(1);

        if (fileName != null) {
            try {
                return assetManager.openFd(fileName);
            } catch (IOException ioException) {
            }
        }

        throw new FileNotFoundException(getUnableToOpenMessage(uri));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Stays 0 when the asset can't be opened, so a missing file and an empty one look the
        // same.
        long fileLength = 0;

        String fileName = uri.getPath().substring(1);

        if (fileName != null) {
            try {
                AssetFileDescriptor assetFileDescriptor = assetManager.openFd(fileName);

                if (assetFileDescriptor != null) {
                    fileLength = assetFileDescriptor.getLength();

                    try {
                        // The descriptor is opened only to read its length, so it is closed here.
                        assetFileDescriptor.close();
                    } catch (IOException ioException) {
                    }
                }
            } catch (IOException ioException) {
            }
        }

        String[] columns = new String[] { DISPLAY_NAME, FILE_SIZE, MIME_TYPE, FILE_PATH };

        // The size column is dropped whenever the length is 0, which gives 3 columns to match the
        // 3-value row below instead of 4.
        if (fileLength == 0) {
            columns = new String[] { DISPLAY_NAME, MIME_TYPE, FILE_PATH };
        }

        MatrixCursor result = new MatrixCursor(columns);

        // Both the display name and _data come from the last path segment, so "/img/a.jpg" gives
        // "a.jpg" for each.
        Object[] data = new Object[] { uri.getLastPathSegment(), fileLength,
                "image/jpeg", uri.getLastPathSegment() };

        if (fileLength == 0) {
            data = new Object[] { uri.getLastPathSegment(), "image/jpeg",
                    uri.getLastPathSegment() };
        }

        result.addRow(data);

        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
