package com.nortetor.topxgungcs.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;

/**
 * Downloads the new app version named by the "download_url" extra and offers to install it.
 */
public class DownloadRecommdAppService extends Service {

    public static final String EXTRA_DOWNLOAD_URL = "download_url";

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final File apk = new File(getExternalCacheDir(), "update.apk");
        FileDownloader.getImpl().create(intent.getStringExtra(EXTRA_DOWNLOAD_URL))
                .setPath(apk.getPath())
                .setListener(new FileDownloadSampleListener() {
                    @Override
                    protected void completed(BaseDownloadTask task) {
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(install);
                        stopSelf(startId);
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        e.printStackTrace();
                        stopSelf(startId);
                    }
                }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
