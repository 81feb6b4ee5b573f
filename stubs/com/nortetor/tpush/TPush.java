// Stand-in for the push service's client library (no push server here): it reads the extras a
// push notification puts on the intent that opens the app and hands them to the listener.
package com.nortetor.tpush;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TPush {

    /** What the push names: e.g. "update" or "firmware". */
    public static final String EXTRA_MSG_ID = "msgId";
    /** The push's data as JSON text (optional). */
    public static final String EXTRA_DATA = "data";

    public interface OnPushOpenedListener {
        /**
         * @return true when the app went where the push leads
         */
        boolean onOpen(String msgId, JSONObject data);
    }

    /**
     * Calls the listener when the intent carries a push (a msgId); the data is empty when the
     * intent has none or it is not a JSON object.
     */
    public static void parseExtraData(Context context, Intent intent, OnPushOpenedListener listener) {
        String msgId = intent.getStringExtra(EXTRA_MSG_ID);
        if (TextUtils.isEmpty(msgId)) {
            return;
        }
        JSONObject data = new JSONObject();
        String json = intent.getStringExtra(EXTRA_DATA);
        if (json != null) {
            try {
                data = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        listener.onOpen(msgId, data);
    }
}
