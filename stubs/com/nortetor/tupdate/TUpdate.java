// Stand-in for the app-update service's client library (no update server here): every check
// finds that the running version is the latest.
package com.nortetor.tupdate;

import com.nortetor.tupdate.callback.UpdateCheckCB;

public class TUpdate {

    /**
     * The silent check at start: with nothing newer there is nothing to show.
     */
    public static void checkAuto() {
    }

    /**
     * A check the user asked for: reports its start, then that there is no update.
     */
    public static void check(UpdateCheckCB callback) {
        callback.onCheckStart();
        callback.noUpdate();
    }
}
