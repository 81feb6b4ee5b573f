/*
 * Writes text to log files named by timestamp in a chosen directory, through one shared instance.
 * openLogFile closes any open file and creates a new one, writeFileContent opens a file on demand
 * and flushes after each write, and closeLogFile releases the writer. getRecordFiles lists
 * non-empty files whose names end in log and deletes every other entry in the directory.
 */
package com.nortetor.topxgungcs.utils;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BlackBoxWirter {


    private static BlackBoxWirter sInstance = new BlackBoxWirter();

    private BlackBoxWirter() {}

    public static BlackBoxWirter GetInstance() {
        return sInstance;
    }

    private File fileLog = null;
    private FileOutputStream fos = null;
    private PrintWriter pw = null;
    private String savePath;

    /**
     * Creates the directory and any missing parents. The mkdirs result is not checked.
     */
    public void setSavePath(String savePath) {
        this.savePath = savePath;
        File dir = new File(savePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public String getSavePath() {
        return this.savePath;
    }

    /**
     * Listing also deletes: each call removes empty files and files whose names do not end in log.
     * listFiles returns null when the path is not a readable directory, which gives an empty list.
     */
    public List<File> getRecordFiles() {
        File file = new File(getSavePath());
        File[] subFiles = file.listFiles();
        List<File> files = new ArrayList<>();
        if (subFiles != null) {
            for (File r : subFiles) {
                if (r.getName().endsWith("log") && r.length() > 0) {
                    files.add(r);
                } else {
                    r.delete();
                }
            }
        }
        return files;
    }

    /**
     * create or open log file
     */
    public void openLogFile(long timestamp, int index) {
        synchronized (this) {
            // A file still open is closed first, so one file and its writer are open at a time.
            closeLogFile();
            if (TextUtils.isEmpty(savePath)) {
                savePath  = Environment.getExternalStorageDirectory().getPath();
            }

            // Names follow the pattern year-month-day_hour-minute-second. Two files opened within
            // the same second share a title, and the else branch below separates them with the
            // index.
            SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd_HH-mm-ss", Locale.CHINA);
            Date date = new Date(timestamp);
            String title = formatter.format(date);
            String filePath = savePath + File.separator + title + ".log";
            fileLog = new File(filePath);
            try {

                if (!fileLog.exists()) {
                    fileLog.createNewFile();
                } else {
                    // The second try is title-index.log, for example title-0.log for index 0. If
                    // that name exists too, createNewFile returns false and the FileOutputStream
                    // below truncates the existing file.
                    filePath = savePath + File.separator + title + "-" + index + ".log";
                    fileLog = new File(filePath);
                    fileLog.createNewFile();
                }

                // The stream is opened without append, so the file starts empty.
                fos = new FileOutputStream(fileLog);
                pw = new PrintWriter(fos);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void closeLogFile() {
        synchronized (this) {
            try {
                if (pw != null) {
                    pw.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared so that a later write opens a new file instead of using the closed writer.
            fileLog = null;
            fos = null;
            pw = null;
        }
    }

    /**
     * write log to file
     */
    public void writeFileContent(String log) {
        // This check runs outside the lock. If the open file was deleted from disk, a new file is
        // opened with the current time and index 0.
        if (fileLog == null || !fileLog.exists()) {
            openLogFile(System.currentTimeMillis(), 0);
        }
        synchronized (this) {
            if (pw != null) {
                // Empty text is skipped only after a file has been ensured, so even an empty call
                // can create a file.
                if (log == null || log.isEmpty()) {
                    return;
                }
                // No line separator is added, so callers supply their own. The flush after each
                // write pushes the text to the file at once.
                pw.write(log.toCharArray());
                pw.flush();
            }
        }
    }

    private String getCurrentTime() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        return df.format(new Date());
    }


}
