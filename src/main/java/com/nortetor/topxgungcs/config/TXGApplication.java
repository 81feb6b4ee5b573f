package com.nortetor.topxgungcs.config;

import android.app.Application;
import android.content.Context;

import com.liulishuo.filedownloader.FileDownloader;
import com.nortetor.gcssdk.service.TXGLinkManager;

/**
 * Holds the application context for static helpers such as TXGCache.
 */
public class TXGApplication extends Application {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the link manager starts, so anything it calls can already use getContext.
        context = getApplicationContext();
        // on the main thread: the link manager's handler binds to this looper
        TXGLinkManager.getIntance().onStartManager(this);
        FileDownloader.setup(this);
    }
}
