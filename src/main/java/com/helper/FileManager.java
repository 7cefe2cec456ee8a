/*
 * Keeps the app's folder on external storage and copies files picked through a Uri into it.
 * createDirIfNotExists records in SettingsPreferences whether the folder exists. getPath turns a
 * Uri into a file path where it can find one. copyFileStream reads the Uri's content through the
 * content resolver, so it still works when getPath returns null.
 */
package com.helper;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The app's folder in external storage and the copying of picked files.
 */
public class FileManager {

    private SettingsPreferences prefs;

    public FileManager(Activity activity, SettingsPreferences prefs) {
        this.prefs = prefs;
    }

    /** Makes the folder dirName in external storage, where the logos are kept. */
    public void createDirIfNotExists(String dirName) {
        File dir = new File(Environment.getExternalStorageDirectory(), dirName);
        // isDirectory is tested first because mkdirs returns false for a folder that already
        // exists, so the flag is true if the folder was already there or was just made.
        prefs.setDirectoryCreated(dir.isDirectory() || dir.mkdirs());
    }

    /** The file path behind a file or media Uri, else null. */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            // Only the first row is read. try-with-resources closes the cursor on every path, and
            // a null cursor or a missing column falls through to null.
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (index >= 0) {
                        return cursor.getString(index);
                    }
                }
            }
        }
        return null;
    }

    /** Copies the document behind uri to destination. */
    public void copyFileStream(File destination, Uri uri, Context context) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            FileUtils.copyInputStreamToFile(in, destination);
        }
    }
}
