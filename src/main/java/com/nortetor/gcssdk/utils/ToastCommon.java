/*
 * Shows one centred toast at a time, using the custom toast_common layout, through a lazily
 * created shared instance. Each new message cancels the toast shown before it.
 */
package com.nortetor.gcssdk.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nortetor.gcssdk.R;

public class ToastCommon {
    private static ToastCommon toastCommom;
    private Toast toast;

    private ToastCommon() {

    }

    public static ToastCommon getInstance() {
        if (toastCommom == null) {
            toastCommom = new ToastCommon();
        }
        return toastCommom;
    }

    public void show(Context context, int resId) {
        String message = context.getResources().getString(resId);
        show(context, message);
    }

    public void show(Context context, String tvString) {
        // Cancelling first makes the new message replace the one on screen instead of queueing
        // behind it. The following null check therefore always passes.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        if (toast == null) {
            View layout = LayoutInflater.from(context).inflate(R.layout.toast_common, null);
            TextView text = (TextView) layout.findViewById(R.id.tv_message);
            text.setText(tvString);
            toast = new Toast(context);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            // Messages longer than 20 characters get the long duration: 21 characters give
            // LENGTH_LONG, 20 give LENGTH_SHORT.
            if (tvString.length() > 20) {
                toast.setDuration(Toast.LENGTH_LONG);
            } else {
                toast.setDuration(Toast.LENGTH_SHORT);
            }
            toast.setView(layout);
        }
        toast.show();
    }
}
