package com.nortetor.topxgungcs.utils;

import android.content.Context;
import android.net.Uri;

public class FileUtil {

    /**
     * The file path of a file:// or content:// URI.
     *
     * @return the path, or null when the URI names no file
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        return FileUtils.getPath(context, uri);
    }
}
