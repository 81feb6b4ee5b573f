package com.nortetor.gcssdk.utils;

import android.util.Log;

/**
 * Debug log tagged with the simple name of a class; messages are String.format patterns.
 */
public class Logger {

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz.getSimpleName());
    }

    public void d(String format, Object... args) {
        // With no args the format is logged as it stands, so a lone '%' in a plain message does
        // not throw.
        Log.d(tag, args.length == 0 ? format : String.format(format, args));
    }
}
