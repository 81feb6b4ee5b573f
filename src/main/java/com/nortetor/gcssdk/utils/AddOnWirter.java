/*
 * Writes text lines to timestamped log files inside one save directory, through a single eagerly
 * created instance. setSavePath picks and creates the directory. writeFileContent opens a file on
 * demand, appends each line with CRLF and flushes it at once. closeLogFile releases the writer so
 * that the next write starts a new file. getRecordFiles lists the finished non-empty logs and
 * deletes everything else in the directory.
 */
package com.nortetor.gcssdk.utils;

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

public class AddOnWirter {

    private FileOutputStream fos;
    private File fileLog = null;
    private PrintWriter pw;
    private static AddOnWirter sInstance = new AddOnWirter();
    /**
     * Number of writeFileContent calls since the last newly created file, counted whether or not a
     * writer was open; closeLogFile compares it with 2.
     */
    private int logSize;
    /**
     * Directory for the logs; when it is empty or null, openLogFile falls back to the external
     * storage root and stores that path here.
     */
    private String savePath;
    public static AddOnWirter GetInstance() {
        return sInstance;
    }

    private AddOnWirter() {
        fos = null;
        pw = null;
        logSize = 0;
    }

    /**
     * mkdirs also creates missing parent directories; its result is ignored, so a directory that
     * cannot be created shows up only when files are written.
     */
    public void setSavePath(String path) {
        savePath = path;
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public String getSavePath() {
        return savePath;
    }

    /**
     * savePath must already be set, by setSavePath or an earlier openLogFile, because new
     * File(null) throws NullPointerException. listFiles returns null for a path that is not a
     * readable directory, which gives an empty list.
     */
    public List<File> getRecordFiles() {
        File file = new File(getSavePath());
        File[] files = file.listFiles();
        List<File> recordList = new ArrayList<>();
        if (files != null) {
            for (File record : files) {
                // The suffix test matches ".log" and also any other name that ends in those three
                // letters; non-matching and empty entries are deleted as a side effect.
                if (record.getName().endsWith("log") && record.length() > 0) {
                    recordList.add(record);
                } else {
                    record.delete();
                }
            }
        }
        return recordList;
    }

    public  void openLogFile() {
        synchronized (this) {

            if (TextUtils.isEmpty(savePath)) {
                savePath = Environment.getExternalStorageDirectory().getPath();
            }
            // The name is the local time as yyyy-MM-dd_HH-mm-ss plus ".log", so two opens within
            // the same second resolve to the same path.
            String filePath = savePath + File.separator + getCurrentTime()+".log";

            fileLog = new File(filePath);
            try {
                // An already existing file is left unopened, and the writer from any earlier open
                // stays in use; a new file closes the earlier writer.
                if (!fileLog.exists()) {
                    fileLog.createNewFile();
                    if (pw != null) {
                        pw.close();
                    }
                    fos = new FileOutputStream(fileLog);
                    pw = new PrintWriter(fos);
                    logSize = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void closeLogFile() {
        synchronized (this) {
            try {
                if (pw!=null) {
                    pw.close();
                }
                if (fos!=null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }finally{
                // The file is closed first and then removed if exactly two lines were written to
                // it.
                if(logSize == 2 && fileLog!=null && fileLog.exists()){
                    fileLog.delete();
                }
                // The next write opens a new file.
                pw = null;
                fos = null;
                fileLog = null;
            }

        }
    }

    public void writeFileContent(String content) {
        // A file is opened lazily on the first write, after a close, or when the current file has
        // vanished from disk. Null content also triggers an open, and StringBuffer then appends it
        // as the text "null".
        if(fileLog == null || !fileLog.exists() || content == null){
            openLogFile();
        }
        synchronized (this) {
            StringBuffer logContent = new StringBuffer();
            logContent.append(content).append("\r\n");
            if (pw!=null&&logContent!=null) {
                pw.write(logContent.toString().toCharArray());
                pw.flush();
            }
            logSize++;
        }
    }

    private  String getCurrentTime() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");//设置日期格式
        return df.format(new Date());// new Date()为获取当前系统时间
    }

}
