/*
 * Keeps one integer under the key index in a private preferences file named after the app package
 * plus _blackbox, behind a lazily built singleton. Reads return 0 until setLastIndex has stored a
 * value.
 */
package com.nortetor.topxgungcs.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class BlackBoxPreference {

    private static BlackBoxPreference sInstance = null;
    private SharedPreferences sharedPreference = null;
    private String preferenceName = null;
    private static final String LAST_INDEX      = "index";

    private BlackBoxPreference(Context context) {
        preferenceName = context.getPackageName() + "_blackbox";
        sharedPreference = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    /**
     * Only the first caller's context opens the preferences. Contexts passed in later calls are
     * ignored.
     */
    public static synchronized BlackBoxPreference getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BlackBoxPreference(context);
        }
        return sInstance;
    }

    public int getLastIndex() {
        return sharedPreference.getInt(LAST_INDEX, 0);
    }

    public void setLastIndex(int value) {
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putInt(LAST_INDEX, value);
        // commit writes to storage synchronously, and its boolean result is not checked.
        editor.commit();
    }

}
