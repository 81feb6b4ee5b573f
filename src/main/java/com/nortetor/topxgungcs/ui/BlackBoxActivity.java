/*
 * Lists the CSV flight logs kept under a BlackBox folder on external storage, lets the user share
 * them, and pulls new records from the connected flight controller's black box. A sync is a chain
 * of bus events handled on the main thread. Confirming the attention dialog sends a connect
 * request, and the connect reply asks for the last index. Index content replies are collected for
 * up to MAX_SYNC_SIZE recent indexes, and the user picks records from them. Each picked record is
 * fetched as its size and then as numbered packages. Each finished record goes into
 * recordInfoQueue, where WriterThread parses it, writes a CSV and a Pos text file, and posts to
 * refreshHandler so the list is rebuilt. syncFlag is shared by the handlers and the writer: while
 * it is false, replies are dropped, and the writer stops once the queue is empty.
 */
package com.nortetor.topxgungcs.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortetor.gcssdk.event.ConnectBlackBoxEvent;
import com.nortetor.gcssdk.event.GetBlackBoxDataContentEvent;
import com.nortetor.gcssdk.event.GetBlackBoxDataSizeEvent;
import com.nortetor.gcssdk.event.GetBlackBoxIndexContentEvent;
import com.nortetor.gcssdk.event.GetBlackBoxIndexEvent;
import com.nortetor.gcssdk.manager.FlightRecord;
import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.protocol.operationalorder.MsgConnection;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgAddOn3;
import com.nortetor.gcssdk.service.FlightRecordCsv;
import com.nortetor.gcssdk.service.TXGLinkManager;
import com.nortetor.gcssdk.utils.CommonUtil;
import com.nortetor.gcssdk.utils.ToastCommon;
import com.nortetor.topxgungcs.R;
import com.nortetor.topxgungcs.base.TXGBTBaseActivity;
import com.nortetor.topxgungcs.config.TXGCache;
import com.nortetor.topxgungcs.ui.view.TitleBar;
import com.nortetor.topxgungcs.utils.BlackBoxDataParser;
import com.nortetor.topxgungcs.utils.BlackBoxWirter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class BlackBoxActivity extends TXGBTBaseActivity {
    /**
     * Compared with each parsed record's type in parseDataAndWriteLog; matching records that carry
     * a positive nRecNo are written to the Pos text file.
     */
    private static final int X4D_SYMBOL=77;
    private final static String TAG = "BLACKBOX";

    /**
     * createFolder makes this root folder and its Flight and Pos children. Flight holds the CSV
     * logs that the list shows, and Pos holds the position text files.
     */
    private String rootDirPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "BlackBox";
    private String flightDataPath = rootDirPath + File.separator + "Flight";
    private String posDataPath = rootDirPath + File.separator + "Pos";
    /**
     * Loaded in initUI and shown with "/BlackBox/Flight" appended.
     */
    private String savePathTip = null;

    TextView tvNoData,tvSavePath;
    Button btnSyncData;
    ListView lvData;
    AlertDialog allRecordDialog;
    String curFlightControllerType;
    /**
     * Rebuilt by searchDataFiles and read by position in DataItemAdapter and in the share
     * listener.
     */
    private ArrayList<File> lstFiles = new ArrayList<File>();
    private DataItemAdapter itemAdapter = null;

    private ProgressDialog syncProgressDlg = null;
    /**
     * Starts as the last index the black box reports and counts down with each index content
     * reply, so it always holds the index just requested.
     */
    private int blackboxLastIndex = 0;
    /**
     * Number of index replies still to collect, capped at MAX_SYNC_SIZE.
     */
    private int totalIndexSize = 0;
    /**
     * Index of the record being downloaded; it is sent with every size and content request.
     */
    private int curBlackBoxIndex = 0;
    /**
     * Number of records the user picked; syncedDataSize counts the ones done, and the progress
     * title shows synced+1 over this total.
     */
    private int totalSyncDataSize = 0;
    private int syncedDataSize = 0;
    /**
     * Creation time of the record being downloaded, taken from its index entry; the writer uses it
     * to name the CSV and Pos files.
     */
    private long lCurrentDataCreateTimestamp = 0;

    /**
     * Package count of the current record as set by calcPackageSize; sendPackageNo is the next
     * package to request and starts at 1.
     */
    private int totalPackageSize = 0;
    private int sendPackageNo = 1;

    /**
     * Holds two packages' bytes before they become one hex line. It is allocated on the first
     * content reply at twice that reply's length and is cleared after each pair.
     */
    private ByteBuffer dataByteBuffer = null;
    /**
     * Hex lines of the current record; they are copied into a LogFileDetail once all packages are
     * in, then cleared before the next record.
     */
    private ArrayList<String> lstBlackBoxData = new ArrayList<String>();
    /**
     * Only this many of the newest indexes are offered in the selection dialog.
     */
    private static final int MAX_SYNC_SIZE = 10;
    private int retryTime = 5;
    /**
     * Set true when the user confirms the attention dialog. Every event handler returns early
     * while it is false, and WriterThread loops while it is true or records are queued.
     */
    private AtomicBoolean syncFlag = new AtomicBoolean(false);
    /**
     * Created for the first finished record of a sync and reused for the rest; it is set back to
     * null only after a join on cancel or on a new sync.
     */
    private WriterThread writerThread = null;
    /**
     * Hands finished records from the main-thread event handlers to WriterThread;
     * LinkedBlockingQueue allows offer and poll from different threads.
     */
    private LinkedBlockingQueue<LogFileDetail> recordInfoQueue = new LinkedBlockingQueue<LogFileDetail>();



    /**
     * One downloaded record as queued for the writer: its black-box index, its creation time and
     * the hex lines built from its packages.
     */
    private class LogFileDetail {
        public int index = 0;
        public long timestamp = 0;
        public ArrayList<String> content = null;
    }
    /**
     * Index entries for the selection dialog, newest first because indexes are requested counting
     * down from the last one; the dialog's positions index into this list.
     */
    private ArrayList<GetBlackBoxIndexContentEvent> allIndexContent = new ArrayList<GetBlackBoxIndexContentEvent>();
    /**
     * Created on the main thread, so the rescan runs there. WriterThread sends an empty message
     * after each parsed record, and the folder is read again so new CSV files appear.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(itemAdapter != null) {
                searchDataFiles();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_box);
        curFlightControllerType = TXGCache.getFlightControllerType();

        // initUI scans before createFolder runs, so on a first start the Flight folder is missing
        // and the no-data tip shows.
        initUI();
        createFolder();
    }

    private void initUI() {
        TitleBar titleBar = (TitleBar)findViewById(R.id.title_bar);
        titleBar.setOnBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Must exist before searchDataFiles runs, since that method calls notifyDataSetChanged on
        // it.
        itemAdapter = new DataItemAdapter(this);
        lvData = (ListView)findViewById(R.id.lvData);
        lvData.setAdapter(itemAdapter);

        btnSyncData = (Button)findViewById(R.id.btnSync);
        btnSyncData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncBlackBoxData();
            }
        });

        savePathTip = this.getString(R.string.black_box_data_savepath);
        tvSavePath = (TextView)findViewById(R.id.tv_savepath_text);
        tvSavePath.setText(savePathTip + "/BlackBox/Flight");

        tvNoData = (TextView)findViewById(R.id.tvNoDataTips);
        tvNoData.setText(getString(R.string.no_flight_data));

        searchDataFiles();
    }



    /**
     * mkdir creates one level only, so the root is made before its two children; the results are
     * not checked.
     */
    private void createFolder() {
        File fileDir = new File(rootDirPath);
        if (!fileDir.exists()) {
            fileDir.mkdir();
        }

        File file = new File(flightDataPath);
        if (!file.exists()) {
            file.mkdir();
        }
        File posFile = new File(posDataPath);
        if (!posFile.exists()) {
            posFile.mkdir();
        }
    }

    /**
     * Each match is inserted at position 0, so the list shows files in the reverse of the order
     * listFiles returns, and File does not promise that order to be sorted.
     */
    private void searchDataFiles() {
        lstFiles.clear();
        // 飞控日志
        String filepath = flightDataPath;
        String suffix = "csv";
        // 遍历某个文件夹的指定后缀的文件
        File file = new File(filepath);
        // A plain file or a missing path leaves the list empty, which shows the no-data tip below.
        if (!file.isFile()) {
            if (file.exists()) {
                BBFileFilter fileFilter = new BBFileFilter(suffix);
                File[] files = file.listFiles(fileFilter);
                if (files != null && files.length > 0) {
                    for (File f : files) {
                        lstFiles.add(0, f);
                    }
                }
            }
        }

        itemAdapter.notifyDataSetChanged();
        if (lstFiles.isEmpty()) {
            tvNoData.setVisibility(View.VISIBLE);
            lvData.setVisibility(View.GONE);
        } else {
            tvNoData.setVisibility(View.GONE);
            lvData.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks the largest 1024-step unit the size fits under and prints it with two decimals; e.g.
     * 1536 bytes gives 1536/1024 = "1.50KB". A directory gives "" and a missing file gives "0KB".
     */
    private String getFileSize(File file) {
        String result = "";
        if (file.exists() && file.isFile()) {
            long length = file.length();
            DecimalFormat df = new DecimalFormat("#0.00");

            if (length < 1024) {
                result = df.format((double) length) + "Byte";
            } else if (length < 1024 * 1024) {
                result = df.format((double) length / 1024) + "KB";
            } else if (length < 1024 * 1024 * 1024) {
                result = df.format((double) length / (1024 * 1024))
                        + "MB";
            } else {
                result = df.format((double) length
                        / (1024 * 1024 * 1024)) + "GB";
            }
        } else if (file.exists() && file.isDirectory()) {
            result = "";
        } else {
            result = "0KB";
        }
        return result;
    }


    /**
     * Shows each entry of lstFiles as its name and formatted size; the share icon opens a chooser
     * that sends the file as a stream.
     */
    private class DataItemAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        public DataItemAdapter(Context ctx) {
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return lstFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A row is inflated only when nothing is recycled. The holder caches its child views,
            // and the share listener is attached once per inflated row.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_blackbox_data, null);

                holder.tvTitle = (TextView)convertView.findViewById(R.id.tv_file_name);
                holder.tvSize = (TextView)convertView.findViewById(R.id.tv_size);
                holder.btnShare = (ImageView)convertView.findViewById(R.id.iv_share);

                holder.btnShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 行视图会被复用，位置从按钮的tag中读取
                        File curFile = lstFiles.get((Integer) v.getTag());

                        Intent share_intent = new Intent(Intent.ACTION_SEND);
                        share_intent.setType("*/*");
                        share_intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(curFile));
                        // The subject is the resource text followed by the file name up to its
                        // first dot.
                        share_intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.flight_record) + curFile.getName().split("\\.")[0]);
                        share_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(Intent.createChooser(share_intent, getString(R.string.share)));
                    }
                });

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            // Must be set on every call, for recycled rows too, because the share listener reads
            // the row position from this tag.
            holder.btnShare.setTag(position);

            File file = lstFiles.get(position);
            String title = file.getName();
            holder.tvTitle.setText(title);
            holder.tvSize.setText(getFileSize(file));

            return convertView;
        }

    }

    private final class ViewHolder {
        public TextView tvTitle, tvSize;
        public ImageView btnShare;
    }


    /**
     * The dialog object is reused across syncs. Each call resets its title, sets progress 0 of 100
     * in the horizontal style, makes it non-cancelable and gives it one cancel button.
     */
    private void showSyncProgressDlg() {
        if (null == syncProgressDlg) {
            syncProgressDlg = new ProgressDialog(this);
        }
        syncProgressDlg.setTitle(R.string.sync_black_box_data_tip);
        syncProgressDlg.setProgress(0);
        syncProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        syncProgressDlg.setMax(100);
        syncProgressDlg.setCancelable(false);
        syncProgressDlg.setButton(this.getString(R.string.cancle), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing the flag first makes replies still in flight be ignored and lets the
                // writer leave its loop once the queue drains, so the join below can return.
                syncFlag.set(false);
                if(writerThread != null && writerThread.isAlive() && !writerThread.isInterrupted()){
                    try {
                        // join runs on the UI thread and waits for the records already queued to
                        // be parsed and written.
                        writerThread.join();
                        writerThread = null;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Turns the heartbeat back on, since startDownloadData turned it off.
                reStartCheckFccStatus();
                dialog.cancel();
            }
        });
        syncProgressDlg.show();
    }

    /**
     * Shows which record is being fetched as done+1 over total and restarts the bar for it; e.g.
     * with 3 picked and 1 done, the title ends "(2/3)".
     */
    private void setSyncProgressDialogMessage() {
        if(null != syncProgressDlg){
            String message = this.getString(R.string.sync_black_box_data_tip) + "(" + (syncedDataSize+1) + "/" + totalSyncDataSize + ")";
            syncProgressDlg.setTitle(message);
            syncProgressDlg.setProgress(0);
        }
    }

    /**
     * Values outside 0 to 100 are dropped. getNextPackageData computes the percent before it
     * checks for more packages, so for 4 packages the step after the last gives 125 and is
     * skipped.
     */
    private void updateProgress(int percent) {
        if(percent < 0 || 100 < percent){
            return;
        }

        syncProgressDlg.setProgress(percent);
    }

    private void dismissSyncProgressDlg() {
        if (null != syncProgressDlg) {
            // Cancelling the dialog also clears syncFlag, which ends the writer loop once the
            // queue is empty.
            syncProgressDlg.cancel();
            syncFlag.set(false);
        }
    }

    /**
     * Confirming starts a fresh sync: link checks off, any earlier writer finished, state reset
     * and the connect request sent. The reply comes back in
     * onEventMainThread(ConnectBlackBoxEvent).
     */
    private void showAttentionDialog(){
        new android.app.AlertDialog.Builder(this)
                .setTitle(null)
                .setMessage(getString(R.string.attention_to_sync_data_message))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //强制取消心跳
                        TXGLinkManager.getIntance().setHeartBeatActive(false);
                        //停止心跳检测
                        TXGLinkManager.getIntance().setStatusCheckActive(false);
                        TXGLinkManager.getIntance().sendTXGLinkMessage(new MsgConnection(0),null);
                        // An earlier writer is stopped by clearing the flag and joined, so it
                        // writes its queued records before the flag is set true again for this
                        // sync.
                        if(writerThread != null){
                            syncFlag.set(false);
                            try {
                                writerThread.join();
                                writerThread = null;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        stopCheckFccStatus();
                        // Must be true before connectBlackBox, since every reply handler checks it
                        // first.
                        syncFlag.set(true);
                        showProgressDialog();
                        // Reset so the index count and the dialog list start empty; checkedRecords
                        // is cleared too, so picks from an earlier dialog are not fetched again.
                        blackboxLastIndex = 0;
                        totalIndexSize = 0;
                        allIndexContent.clear();
                        checkedRecords.clear();
                        TXGLinkManager.getIntance().connectBlackBox(true);
                    }
                })
                .show();
    }


    private void syncBlackBoxData() {
        //未连接飞控时提示，否则显示同步黑匣子数据的提示对话框
        if (!TXGLinkManager.getIntance().isConected()){
            Toast.makeText(BlackBoxActivity.this, getString(R.string.fcc_no_connected), Toast.LENGTH_SHORT).show();
            return;
        }



        showAttentionDialog();
    }
    /**
     * Turns off the heartbeat and the status check and sends MsgConnection(0);
     * reStartCheckFccStatus below turns both back on and sends MsgConnection().
     */
    private void stopCheckFccStatus() {
        //强制取消心跳
        TXGLinkManager.getIntance().setHeartBeatActive(false);
        //停止心跳检测
        TXGLinkManager.getIntance().setStatusCheckActive(false);
        TXGLinkManager.getIntance().sendTXGLinkMessage(new MsgConnection(0),null);
    }
    private void reStartCheckFccStatus(){
        //开启心跳
        TXGLinkManager.getIntance().setHeartBeatActive(true);
        //启动心跳检测
        TXGLinkManager.getIntance().setStatusCheckActive(true);
        TXGLinkManager.getIntance().sendTXGLinkMessage(new MsgConnection(),null);
    }
    /**
     * On success, asks for the last index. On failure, closes the wait dialog, restores the link
     * checks and shows a toast.
     */
    public void onEventMainThread(final ConnectBlackBoxEvent event) {
        boolean ret = event.getResult();
        if (ret) {
            // A reply that arrives after a cancel is ignored, and nothing is restored here.
            if (!syncFlag.get()) {
                Log.w(TAG,"After connect, sync operation has been canceled.");
                return;
            } else {
                TXGLinkManager.getIntance().sendRequestLastIndex(true);
            }
        } else {
            dismissProgressDialog();

            //开始检测FCC状态
            reStartCheckFccStatus();
            Toast.makeText(BlackBoxActivity.this, getString(R.string.black_box_request_failure), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * The count of indexes to fetch is capped at MAX_SYNC_SIZE. With last index 25, totalIndexSize
     * becomes 10 and the chain requests 25 down to 16. A last index of 0 ends the sync with a
     * toast.
     */
    public void onEventMainThread(GetBlackBoxIndexEvent event) {
        boolean ret = event.getRetCode();
        if (ret) {
            if (!syncFlag.get()) {
                Log.w(TAG,"After get last index, sync operation has been canceled.");
                return;
            }
            blackboxLastIndex = event.getLastIndex();
            if (0 != blackboxLastIndex) {
                if (blackboxLastIndex > MAX_SYNC_SIZE) {
                    totalIndexSize = MAX_SYNC_SIZE;
                } else {
                    totalIndexSize = blackboxLastIndex;
                }
                // The index content requests form a chain: each reply to
                // onEventMainThread(GetBlackBoxIndexContentEvent) requests the next lower index
                // until totalIndexSize reaches 1.
                TXGLinkManager.getIntance().sendRequestIndexContent(blackboxLastIndex);
            } else {
                Log.w(TAG,"The black box's last index is 0, no data to be sync.");

                dismissProgressDialog();

                //开始检测FCC状态
                reStartCheckFccStatus();
                Toast.makeText(BlackBoxActivity.this, getString(R.string.black_box_no_data), Toast.LENGTH_SHORT).show();
            }
        } else {
            dismissProgressDialog();
            //开始检测FCC状态
            reStartCheckFccStatus();
            Toast.makeText(BlackBoxActivity.this, getString(R.string.black_box_request_failure), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Entries ticked in the selection dialog, in tick order. It is cleared when a new sync is
     * confirmed and read through curRecordIndex during the download.
     */
    private List<GetBlackBoxIndexContentEvent> checkedRecords=new ArrayList<GetBlackBoxIndexContentEvent>();
    public void onEventMainThread(GetBlackBoxIndexContentEvent event) {
        boolean ret = event.getRetCode();
        if (ret) {
            if (!syncFlag.get()) {
                Log.w(TAG,"After get index content, sync operation has been canceled.");
                return;
            }
            allIndexContent.add(event);
            event.getDataSize();
            // totalIndexSize is decremented after each reply except the one that sees 1, so a
            // count of N gives N entries; e.g. last index 3 collects indexes 3, 2 and 1.
            if (1 == totalIndexSize) {
                // Once the last entry is in, the wait dialog closes and the link checks run again
                // while the user chooses records.
                dismissProgressDialog();

                this.showAllRecordDialog();
                //开始检测FCC状态
                reStartCheckFccStatus();
            } else {
                totalIndexSize--;
                blackboxLastIndex--;
                int nextIndex = blackboxLastIndex;
                TXGLinkManager.getIntance().sendRequestIndexContent(nextIndex);
            }
        } else {
            dismissProgressDialog();
            reStartCheckFccStatus();
            ToastCommon.getInstance().show(this, R.string.black_box_request_failure);
        }
    }

    /**
     * Each row reads "index:yyyy-MM-dd HH:mm:ss" in the device time zone, and none starts checked.
     * The listener's which matches positions in allIndexContent because records was filled in the
     * same order.
     */
    private void showAllRecordDialog() {
        AlertDialog.Builder builder=new AlertDialog.Builder(BlackBoxActivity.this);
        builder.setTitle(R.string.please_select_sycn_files);
        int size = allIndexContent.size();
        String records[]=new String[size];
        boolean checkedStatus[]=new boolean[size];
        int i=0;
        String timestamp;
        for (GetBlackBoxIndexContentEvent ev:allIndexContent) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
            Date date = new Date(ev.getTimestamp());
            timestamp = simpleDateFormat.format(date);
            records[i]=ev.getIndex() + ":" + timestamp;
            checkedStatus[i]=false;
            i++;
        }
        builder.setMultiChoiceItems(records, checkedStatus, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    // ArrayList.remove(Object) removes the first equal entry, so unticking takes
                    // the entry back out.
                    checkedRecords.add(allIndexContent.get(which));
                } else {
                    checkedRecords.remove(allIndexContent.get(which));
                }
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // With nothing ticked, only a toast shows and no download starts.
                if(checkedRecords.size()<1){
                    ToastCommon.getInstance().show(getApplicationContext(), R.string.please_select_sycn_files);
                }else{
                    startDownloadData(checkedRecords);
                }
            }
        });
        builder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        allRecordDialog = builder.show();
    }

    /**
     * Resets the per-sync counters and asks for the first picked record's size. After that, the
     * size and content handlers below drive each record through size, packages and then the next
     * record.
     */
    private void startDownloadData(List<GetBlackBoxIndexContentEvent> checkedRecords) {
        showSyncProgressDlg();
        // Dropped so that the first content reply allocates it again.
        dataByteBuffer = null;
        lstBlackBoxData.clear();
        sendPackageNo = 1;
        syncedDataSize = 0;
        totalSyncDataSize = checkedRecords.size();
        setSyncProgressDialogMessage();
        curRecordIndex=0;
        curBlackBoxIndex = checkedRecords.get(curRecordIndex).getIndex();
        //停止FCC状态检测
        stopCheckFccStatus();
        TXGLinkManager.getIntance().sendRequestDataSize(curBlackBoxIndex);
    }

    /**
     * Position in checkedRecords of the record being fetched; it advances together with
     * syncedDataSize.
     */
    private int curRecordIndex;
    /**
     * A size of 0 counts the record as synced without queuing anything and moves on to the next
     * one, or ends the sync if it was the last. Any other size sets the package count and requests
     * package 1.
     */
    public void onEventMainThread(GetBlackBoxDataSizeEvent event) {
        boolean ret = event.getRetCode();
        if (ret) {
            if (!syncFlag.get()) {
                Log.w(TAG,"After get data size, sync operation has been canceled.");
                return;
            }

            // Updated on every size reply, so the title names the record about to be fetched.
            setSyncProgressDialogMessage();
            int dataSize = event.getDataSize();
            if (0 == dataSize) {
                curRecordIndex++;
                syncedDataSize++;
                if (syncedDataSize<totalSyncDataSize) {
                    curBlackBoxIndex = checkedRecords.get(curRecordIndex).getIndex();
                    Log.w(TAG,"Received one black box data, receiving next data:" + curBlackBoxIndex);

                    lCurrentDataCreateTimestamp = checkedRecords.get(curRecordIndex).getTimestamp();
                    totalPackageSize = 0;
                    sendPackageNo = 1;
                    retryTime = 5;
                    lstBlackBoxData.clear();

                    TXGLinkManager.getIntance().sendRequestDataSize(curBlackBoxIndex);
                }
                else {
                    Log.w(TAG,"Received all black box data, sync finished.");
                    //开始检测FCC状态
                    reStartCheckFccStatus();
                    dismissSyncProgressDlg();
                }
            } else {
                calcPackageSize(dataSize);
                Log.w(TAG,"Will receive package size:" + totalPackageSize);
                lCurrentDataCreateTimestamp = checkedRecords.get(curRecordIndex).getTimestamp();
                TXGLinkManager.getIntance().sendRequestDataContent(curBlackBoxIndex, sendPackageNo);
            }
        } else {
            // A failed size reply ends the whole sync, not only this record.
            dismissSyncProgressDlg();
            //开始检测FCC状态
            reStartCheckFccStatus();
            ToastCommon.getInstance().show(this, R.string.black_box_request_failure);
        }
    }

    /**
     * Size 0 gives 0 packages, 1 to 127 give 1, 128 gives (128+127)/128 = 1, and 129 gives 2.
     */
    private void calcPackageSize(int size) {
        if (0 == size) {
            totalPackageSize = 0;
        } else if (size > 0 && size < 128) {
            totalPackageSize = 1;
        } else {
            // A last partial package counts as one, as below 128: 300 bytes gives 3 packages, the
            // last of 44 bytes.
            totalPackageSize = (size + 127) / 128;
        }
    }

    /**
     * The flag is checked before the result, so late replies after a cancel are dropped. Parity
     * below uses sendPackageNo, the number last requested, not the number in the reply.
     */
    public void onEventMainThread(GetBlackBoxDataContentEvent event) {
        if (!syncFlag.get()) {
            Log.w(TAG,"After get some data content, sync operation has been canceled.");
            return;
        }
        boolean ret = event.getRetCode();
        if (ret) {
            byte[] content = event.getDataContent();
            Log.w(TAG ,"**********  This package content:" + CommonUtil.bytesToHexString(content));
            if (null == dataByteBuffer) {
                dataByteBuffer = ByteBuffer.allocate(2*content.length);
            }
            try{
                dataByteBuffer.put(content);
            }catch(Exception e) {
                e.printStackTrace();
            }
            //每两个子包合并为一行数据
            if (0 == (sendPackageNo%2) ) {
                // array() returns the whole backing array whatever the position, so each line is
                // the full allocated length: two packages sized like the first one.
                String lineContent = CommonUtil.bytesToHexString(dataByteBuffer.array());
                Log.w(TAG, "RECEIVE THIS LENGTH:" + lineContent.length() + " End with D8D8:" + lineContent.endsWith("d8d8") + " content:" + lineContent);
                lstBlackBoxData.add(lineContent);
                // clear resets only position and limit; the old bytes stay until the next pair
                // overwrites them.
                dataByteBuffer.clear();
            }
            getNextPackageData(event.getPackageNo());
        } else {
            //失败时也继续请求下一个包
            getNextPackageData(event.getPackageNo());
        }
    }

    /**
     * The next number is the reply's number plus one, so a failed reply still moves on. The bar
     * shows the next number over the total; e.g. after package 1 of 4 it shows 2/4*100 = 50.
     */
    private void getNextPackageData(int curPackageNo) {
        sendPackageNo = curPackageNo + 1;
        double percent = sendPackageNo*1.0/totalPackageSize*100;

        updateProgress((int)percent);

        if (sendPackageNo <= totalPackageSize) {
            TXGLinkManager.getIntance().sendRequestDataContent(curBlackBoxIndex, sendPackageNo);
        } else {
            Log.w(TAG,"Finish receive package, parse and wirte to file.");

            LogFileDetail info = new LogFileDetail();
            info.index = curBlackBoxIndex;
            info.timestamp = lCurrentDataCreateTimestamp;
            // Copied so that clearing lstBlackBoxData for the next record does not change what the
            // writer reads.
            info.content = new ArrayList<String>(lstBlackBoxData);
            recordInfoQueue.offer(info);

            // Started for the first finished record only; later records go into the same queue.
            if(writerThread == null){
                writerThread = new WriterThread(refreshHandler);
                writerThread.start();
            }

            // Either the next record's size is requested with its per-record state reset, or the
            // sync ends, link checks come back and dismissSyncProgressDlg clears syncFlag.
            syncedDataSize++;
            if (syncedDataSize<totalSyncDataSize) {
                Log.w(TAG,"Received one black box data, receiving next data:" + curBlackBoxIndex);
                curRecordIndex++;
                curBlackBoxIndex = checkedRecords.get(curRecordIndex).getIndex();
                lCurrentDataCreateTimestamp = checkedRecords.get(curRecordIndex).getTimestamp();
                totalPackageSize = 0;
                sendPackageNo = 1;
                retryTime = 5;
                lstBlackBoxData.clear();
                TXGLinkManager.getIntance().sendRequestDataSize(curBlackBoxIndex);
            } else {
                Log.w(TAG,"Received all black box data, sync finished.");

                //开始检测FCC状态
                reStartCheckFccStatus();

                dismissSyncProgressDlg();
            }
        }
    }

    /**
     * Drains recordInfoQueue on its own thread, so parsing and file writes stay off the UI thread,
     * and signals the handler after each record so the list is rebuilt.
     */
    private class WriterThread extends Thread {
        private Handler handler = null;
        public WriterThread(Handler handler) {
            this.handler = handler;
        }


        /**
         * Goes through the shared BlackBoxWirter instance in a fixed order: set the path, open by
         * timestamp and index, write, close. It runs even when the content is empty.
         */
        private void record0x4DData(long timestamp,int index,String content){
            BlackBoxWirter.GetInstance().setSavePath(posDataPath);
            BlackBoxWirter.GetInstance().openLogFile(timestamp,index);
            BlackBoxWirter.GetInstance().writeFileContent(content);
            BlackBoxWirter.GetInstance().closeLogFile();
        }

        /**
         * Parses the hex lines into typed data. Each item that converts to a message becomes a
         * FlightRecord stamped with the record's creation time; MsgAddOn3 items are kept only when
         * nRecNo is positive.
         */
        private void parseDataAndWriteLog(int index, long timestamp, ArrayList<String> lstRecord) {
            ArrayList<BlackBoxDataParser.BlackBoxData> lstDatas = BlackBoxDataParser.getsInstance().parser(lstRecord);
            LinkedBlockingQueue<FlightRecord> records = new LinkedBlockingQueue<FlightRecord>();
            StringBuffer posDataContent= new StringBuffer();
            if (null != lstDatas) {
                for (int i = 0; i < lstDatas.size(); i++) {
                    BlackBoxDataParser.BlackBoxData tempData = lstDatas.get(i);
                    TXGLinkMessage msg = tempData.toMessage();
                    if(msg != null){
                        // The packet carries the raw payload that FlightRecordCsv keeps for 0x4A.
                        TXGLinkPacket packet = new TXGLinkPacket(tempData.length);
                        packet.data.putByteArr(tempData.bytes);
                        FlightRecord record = new FlightRecord(timestamp, msg, packet);
                        if(msg instanceof MsgAddOn3) {
                            MsgAddOn3 msg3 = (MsgAddOn3) msg;
                            if(msg3.nRecNo > 0)
                                records.add(record);
                        }else {
                            records.add(record);
                        }
                    }
                    // The same positive-nRecNo rule decides which of these items reach the Pos
                    // text.
                    if(X4D_SYMBOL == tempData.type){
                        if(( (MsgAddOn3) msg).nRecNo > 0){
                            posDataContent.append(msg.toString());
                            posDataContent.append("\r\n");
                        }
                    }

                }


                record0x4DData(timestamp,index,posDataContent.toString());
                if(records != null && !records.isEmpty()) {
                    // The CSV is named "index-yyyy-MM-dd_HH-mm-ss.csv", and the time is formatted
                    // in the device's default time zone.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.CHINA);

                    Date date = new Date(timestamp);
                    String title = index + "-" + simpleDateFormat.format(date);
                    String path = flightDataPath + File.separator + title + ".csv";
                    File csvFile = new File(path);
                    if (csvFile.exists()) {
                        // The file of an earlier sync of the same record is removed now, before
                        // FlightRecordCsv writes the same path.
                        csvFile.delete();
                    }
                    FlightRecordCsv csv = new FlightRecordCsv(path);

                    try {
                        Log.w(TAG, "Write Csv lstDatas size:" + lstDatas.size());
                        csv.writeCsv(records);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    csv.close();
                }
                // This sits inside the check on lstDatas, so a record whose parse returns null
                // writes nothing and sends no refresh.
                if(null != handler) {
                    handler.sendEmptyMessage(0);
                }
            }
        }

        @Override
        public void run() {
            // The loop runs while syncFlag is true or records are queued. dismissSyncProgressDlg
            // clears the flag at the end of a sync; the records still queued are written first.
            while (syncFlag.get() || !recordInfoQueue.isEmpty()) {
                LogFileDetail info = recordInfoQueue.poll();
                if(info != null){
                    parseDataAndWriteLog(info.index,info.timestamp, info.content);
                }
                try {
                    sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Matches by name suffix only and is case-sensitive, so "csv" also matches a name that ends in
     * those letters without a dot.
     */
    public class BBFileFilter implements FilenameFilter {
        private String type = null;

        public BBFileFilter(String type) {
            this.type = type;
        }

        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(type);
        }
    }
}
