package com.nortetor.gcssdk.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the SDK keeps its files.
 */
public class StorageUtils {

    /** The external cache directory when storage is mounted, else the internal one. */
    public static File getCacheDirectory(Context context) {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalCacheDir();
        }
        // getExternalCacheDir can give null even when storage is mounted, so the internal cache is
        // the fallback.
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir;
    }
}
