/*
 * Records flight telemetry to CSV files through one shared instance that registers with EventBus
 * in onStart and takes messages on a background thread. A status monitor message tracks locked
 * versus unlocked; unlocking opens a new timestamped CSV and locking closes it. Packets with
 * control codes 0x41 to 0x4D are appended only while unlocked with a file open. A lost connection
 * closes the file, and a new connection reopens one if still unlocked; MsgAddOn3 text goes to a
 * separate log writer.
 */
package com.nortetor.gcssdk.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.nortetor.gcssdk.event.ClientConnectionFail;
import com.nortetor.gcssdk.event.ClientConnectionSuccess;
import com.nortetor.gcssdk.event.MessageEvent;
import com.nortetor.gcssdk.manager.FlightRecord;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgAddOn3;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgStatusMonitor;
import com.nortetor.gcssdk.utils.AddOnWirter;
import com.nortetor.gcssdk.utils.StorageUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FlightDataManager {
    private boolean isConnected = false;
    private static FlightDataManager instance;
    private FlightRecordCsv mFlightRecordCsv;
    private String curSaveName;
    /**
     * Starts true so nothing is recorded before a status message reports unlocked; onDestroy
     * resets it so a later onStart waits again.
     */
    private boolean curIsLocked = true;

    private String savePath;

    private Context mContext;

    /**
     * Lazy and unsynchronized; onStart must run before getCacheDir is used without a savePath,
     * since the default folder comes from mContext.
     */
    public static FlightDataManager getInstance() {
        if (instance == null) {
            instance = new FlightDataManager();
        }
        return instance;
    }

    public void onStart(Context context) {
        this.mContext = context;
        EventBus.getDefault().register(this);
    }

    public void setSavePath(String savePath){
        this.savePath = savePath;
    }

    public void onDestroy() {
        curIsLocked = true;
        EventBus.getDefault().unregister(this);
        if (mFlightRecordCsv != null) {
            mFlightRecordCsv.close();
            mFlightRecordCsv = null;
        }
    }

    public void onEventBackgroundThread(MessageEvent event) {
        if(event.getData()!=null && event.getData() instanceof MsgStatusMonitor){
            MsgStatusMonitor msgStatusMonitor = (MsgStatusMonitor)event.getData();
            boolean isLocked = msgStatusMonitor.hasLocked();
            // Acts only on a change, so the sequence locked, unlocked, unlocked, locked opens one
            // file and closes it once.
            if (curIsLocked != isLocked) {
                if (isLocked) {
                    Log.d("flightData", "locked");
                    if (mFlightRecordCsv != null) {
                        mFlightRecordCsv.close();
                        mFlightRecordCsv = null;
                    }
                } else {
                    Log.d("flightData", "start record");
                    createCsvFile();
                }
            }
            curIsLocked = isLocked;
        }else if(event.getData() instanceof MsgAddOn3){
            MsgAddOn3 msgAddOn3 = (MsgAddOn3)event.getData();
            if (msgAddOn3.nRecNo == 1 )
            {
                AddOnWirter.GetInstance().openLogFile();
            }
            AddOnWirter.GetInstance().writeFileContent(msgAddOn3.toString());
        }
        // telemetry packets are recorded only while unlocked
        if( event.getPacket().control>=0x41 && event.getPacket().control<=0x4d){
            // The null check covers an unlocked state whose file was closed by a disconnect; a
            // failed write is printed and that row is lost.
            if (!curIsLocked && mFlightRecordCsv!=null) {
                try {
                    mFlightRecordCsv.writeCsv(new FlightRecord(Calendar.getInstance().getTimeInMillis(), event.getData(), event.getPacket()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Leaves curIsLocked unchanged so that a later connection success can resume recording.
     */
    public void onEventBackgroundThread(ClientConnectionFail event) {
        Log.d("flightData", "disconnect");
        isConnected = false;
        if(mFlightRecordCsv!=null){
            mFlightRecordCsv.close();
            mFlightRecordCsv = null;
        }
    }

    public void onEventBackgroundThread(ClientConnectionSuccess event) {
        Log.d("flightData", "connected");
        isConnected = true;
        if(isConnected && !curIsLocked){
            createCsvFile();
        }
    }

    /**
     * Names the file by local time to the second, so two files created within the same second
     * share a path.
     */
    private void createCsvFile(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        curSaveName = dateFormat.format(new Date());
        mFlightRecordCsv = new FlightRecordCsv(getCacheDir() + "/" + curSaveName + ".csv");
    }

    /**
     * Returns only non-empty entries ending in csv; every other entry is passed to delete, and a
     * null listing gives an empty list.
     */
    public List<File> getRecordFiles() {
        File dir = new File(getCacheDir());
        File[] files = dir.listFiles();
        List<File> recordList = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith("csv") && file.length()>0) {
                    recordList.add(file);
                } else {
                    file.delete();
                }
            }
        }
        return recordList;
    }

    public void deleteAllRecord() {
        File dir = new File(getCacheDir());
        File[] files = dir.listFiles();
        for (File file : files) {
            file.delete();
        }
    }

    /**
     * Creates the folder on each call if absent; the default is a FlightRecord subfolder of the
     * StorageUtils cache directory.
     */
    public String getCacheDir() {
        if (TextUtils.isEmpty(savePath)) {
            String path = StorageUtils.getCacheDirectory(mContext).getPath();
            File file = new File(path + "/FlightRecord");
            if (!file.exists()) {
                file.mkdirs();
            }
            return file.getPath();
        } else {
            File file = new File(savePath);
            if (!file.exists()) {
                file.mkdirs();
            }
            return file.getPath();
        }
    }
}
