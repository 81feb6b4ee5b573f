/*
 * Queues flight-link packets and streams them to a data-center socket once the server has accepted
 * the session. While there is no network, it writes them as hex text into files in a cache folder
 * and uploads those files over HTTP later. The singleton registers on EventBus in onStart:
 * MessageEvent and addData fill curData, and a CloudFccInfo event starts the sender thread and
 * connects the socket. On the socket, the first reply triggers authFcc, and a later "1" reply
 * triggers sending client-info JSON and sets isOnlineAuthed. The sender thread, the event handlers
 * and the offline writer share curData, offlineFileOutputStream and the auth flag.
 */
package com.nortetor.gcssdk.cloud;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.Gson;
import com.nortetor.gcssdk.cloud.bean.ClientUploadInfo;
import com.nortetor.gcssdk.cloud.bean.CloudFccInfo;
import com.nortetor.gcssdk.cloud.bean.FackIdResult;
import com.nortetor.gcssdk.cloud.upload.UplaodUtil;
import com.nortetor.gcssdk.cloud.upload.callback.RequestCallBack;
import com.nortetor.gcssdk.cloud.upload.entity.FailInfo;
import com.nortetor.gcssdk.cloud.upload.entity.FileBody;
import com.nortetor.gcssdk.cloud.upload.entity.SuccessInfo;
import com.nortetor.gcssdk.event.ClientConnectionFail;
import com.nortetor.gcssdk.event.FccInfo;
import com.nortetor.gcssdk.event.MessageEvent;
import com.nortetor.gcssdk.event.NetStatusChangeEvent;
import com.nortetor.gcssdk.manager.FlightRecord;
import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.service.TXGLinkManager;
import com.nortetor.gcssdk.socketclient.SocketClient;
import com.nortetor.gcssdk.socketclient.helper.SocketClientAddress;
import com.nortetor.gcssdk.socketclient.helper.SocketClientDelegate;
import com.nortetor.gcssdk.socketclient.helper.SocketClientSendingDelegate;
import com.nortetor.gcssdk.socketclient.helper.SocketPacket;
import com.nortetor.gcssdk.socketclient.helper.SocketResponsePacket;
import com.nortetor.gcssdk.utils.CommonUtil;
import com.nortetor.gcssdk.utils.ZipUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DataCenterManager {
    public static final int ONLINE_PORT = 41245;
    private SocketClient onlineSocketClient;
    private String ip = "203.0.113.10";
    private Context context;
    /**
     * Set true only after the server answers "1" and client info has been sent; cleared on
     * disconnect and on ClientConnectionFail. It gates both the sender thread and
     * uploadOnlineData.
     */
    private boolean isOnlineAuthed;
    /**
     * Shared between the event handlers that put records and the sender thread that drains or
     * takes them; with the default unbounded capacity, put does not wait for space.
     */
    private LinkedBlockingQueue<FlightRecord> curData = new LinkedBlockingQueue<>();
    EnqueueSendingQueueThread enqueueSendingQueueThread;
    /**
     * Loop flag of EnqueueSendingQueueThread; clearing it lets run() return after the current
     * pass.
     */
    private boolean startDistrubit;
    /**
     * Current offline file, opened lazily by saveOfflineData and closed on connect or connection
     * failure, so each offline period writes to a new file.
     */
    private FileOutputStream offlineFileOutputStream;
    private String serverVersion;
    /**
     * With value 1, authFcc appends a version byte, giving 17 bytes instead of 16.
     */
    private int serverVersionCode;
    /**
     * Counts responses since the last connect or disconnect; the first one is taken as the
     * server's greeting.
     */
    private int reciverCount = 0;
    private  static DataCenterManager instance;
    /**
     * Wall-clock milliseconds of a MessageEvent that arrived while the queue was empty; authFcc
     * sends it in seconds.
     */
    private long firstRecordTime;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the id from the fakeId call; it is kept for the life of this instance and reused for
     * later renames.
     */
    private FccInfo fackFccInfo = new FccInfo();


    /**
     * Creates the instance on first call; later calls return the same object, so all handlers and
     * state below belong to it.
     */
    public static DataCenterManager getInstance() {
        if (instance == null) {
            instance = new DataCenterManager();
        }
        return instance;
    }

    /**
     * @param context
     * @param datacenterVersionCode 0表示0200版本协议 1表示1:zip和client相关信息协议
     */
    public void onStart(final Context context, int datacenterVersionCode) {
        EventBus.getDefault().register(this);
        this.context = context;
        this.serverVersionCode = datacenterVersionCode;
        // The client is only created here; connecting happens in the CloudFccInfo handler or on
        // reconnect after a disconnect.
        onlineSocketClient = new SocketClient(new SocketClientAddress(ip, ONLINE_PORT, 15 * 1000));
        onlineSocketClient.registerSocketClientDelegate(new SocketClientDelegate.SimpleSocketClientDelegate() {
            @Override
            public void onConnected(SocketClient client) {
                super.onConnected(client);
                // Reset so the next response is again handled as the greeting.
                reciverCount = 0;
                TopCloudManager.getInstance().requestLocation();
                // Once online, data goes through the socket, so the offline file is closed; a
                // fresh one is opened if the network drops again.
                closeOfflineFileOutStream();
                Log.d("TopCloud", "Connected");
            }

            @Override
            public void onDisconnected(SocketClient client) {
                super.onDisconnected(client);
                Log.d("TopCloud", "Disconnected");
                isOnlineAuthed = false;
                reciverCount = 0;
                // Reconnects up to five times, and only while the network is up and the link
                // manager reports a connection; the CloudFccInfo handler resets the budget to
                // zero.
                if (CommonUtil.isNetworkConnected(context) && socketRetryCount < 5  && TXGLinkManager.getIntance().isConected()) {
                    onlineSocketClient.connect();
                    socketRetryCount++;
                }
            }

            @Override
            public void onResponse(SocketClient client, @NonNull SocketResponsePacket responsePacket) {
                super.onResponse(client, responsePacket);
                if (responsePacket != null) {

                    reciverCount++;
                    // Without a CloudFccInfo id no auth packet is sent, so the session stays
                    // unauthed and the sender thread does not drain the queue.
                    if (reciverCount == 1) {
                        //0200版本协议消息
                        serverVersion = responsePacket.getMessage();
                        CloudFccInfo fccInfo = TopCloudManager.getInstance().getFccInfo();
                        if (fccInfo != null &&fccInfo.fccId != null){
                            authFcc();
                        }
                    } else if (responsePacket.getMessage().equals("1")) {
                        //发送上传客户端信息
                        onlineSocketClient.sendString(packClientUploadInfo() + "\n");
                        isOnlineAuthed = true;
                    }
                }
            }
        });
        onlineSocketClient.registerSocketClientSendingDelegate(new SocketClientSendingDelegate.SimpleSocketClientSendingDelegate() {

            @Override
            public void onSendPacketEnd(SocketClient client, SocketPacket packet) {
                super.onSendPacketEnd(client, packet);
            }

            @Override
            public void onSendPacketBegin(SocketClient client, SocketPacket packet) {
                super.onSendPacketBegin(client, packet);
            }
        });
        // Files left from an earlier offline period are uploaded at start when the network is
        // available.
        if (CommonUtil.isNetworkConnected(context)){
            checkOfflineFileNameThanUpload();
        }
    }


    /**
     * Synchronized with saveOfflineData, so the socket callback or connection-failure handler
     * cannot close the stream in the middle of a write; nulling it makes the next save open a new
     * file.
     */
    private synchronized void closeOfflineFileOutStream() {
        if (offlineFileOutputStream != null){
            try {
                offlineFileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            offlineFileOutputStream = null;
        }
    }


    public void checkOfflineFileNameThanUpload() {
        File cmdData = new File(getCacheDir());
        if (!cmdData.exists()) {
            cmdData.mkdirs();
        }

        File[] files = cmdData.listFiles();
        boolean noFccIdPath = false;
        // Stops at the first file whose name is exactly ten characters, so the flag ends true only
        // if at least one such file exists.
        for (File file : files) {
            if (file.getName().length() == 10) {
                noFccIdPath = true;
            } else {
                noFccIdPath = false;
            }
            if (noFccIdPath) {
                break;
            }
        }

        if (noFccIdPath) {
            // A fake id is requested only once per instance. After it is set, files still without
            // an id are renamed with it and uploaded.
            if (fackFccInfo.fccId == null){
                CloudApiClient.getCloudApi().fakeId().enqueue(new Callback<FackIdResult>() {
                    @Override
                    public void onResponse(Call<FackIdResult> call, Response<FackIdResult> response) {
                        // Only a successful reply with code 0 applies the id; otherwise nothing is
                        // renamed or uploaded until the next pass, such as a network-change event.
                        if (response.isSuccessful() && response.body() != null && response.body().code == 0) {
                            // Stored as bytes because renameOfflineFileName turns it back into a
                            // hex prefix.
                            fackFccInfo.fccId = CommonUtil.hexStringToByte(response.body().data.id);
                            renameOfflineFileName(fackFccInfo);
                            uploadOfflineData();
                        }
                    }

                    @Override
                    public void onFailure(Call<FackIdResult> call, Throwable t) {

                    }
                });
            } else {
                renameOfflineFileName(fackFccInfo);
                uploadOfflineData();
            }
        } else {
            uploadOfflineData();
        }
    }

    /**
     * Prefixes every ten-character name with the hex id. Example: id hex "ab12" and file
     * "0123456789" become "ab120123456789". Longer names are left unchanged, so a second pass does
     * not prefix them again.
     */
    private void renameOfflineFileName(FccInfo fccInfo) {
        File cmdData = new File(getCacheDir());
        if (!cmdData.exists()) {
            cmdData.mkdirs();
        }

        File[] files = cmdData.listFiles();
        boolean noFccIdPath = false;
        for (File file : files) {
            if (file.getName().length() == 10) {
                noFccIdPath = true;
            } else {
                noFccIdPath = false;
            }
            if (noFccIdPath) {
                String outPutFileName = CommonUtil.bytesToHexString(fccInfo.fccId) + file.getName();
                file.renameTo(new File(getCacheDir() + "/" + outPutFileName));
            }
        }
    }

    /**
     * Picks non-empty files not modified for over 30 s (30 * 1000 ms). For example, a file last
     * written 10 s ago is skipped, which normally keeps a file still being filled by
     * saveOfflineData out of the upload.
     */
    private void uploadOfflineData() {
        File cmdData = new File(getCacheDir());
        if (!cmdData.exists()) {
            cmdData.mkdirs();
        }

        File[] files = cmdData.listFiles();

        List<File> filesToUpload = new ArrayList<>();
        for (File file : files){
            long deltaT = System.currentTimeMillis() - file.lastModified();
            if (file.length() > 0 && deltaT > 30 * 1000){
                filesToUpload.add(file);
            }
        }
        if (filesToUpload.size() > 0){
            uploadFile(filesToUpload);
        }
    }


    /**
     * Builds the request on the main looper. Each successful upload deletes the local file named
     * in SuccessInfo; failed files stay in the folder for the next pass.
     */
    private void uploadFile(final List<File> files) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<FileBody> list;
                list = new ArrayList<>();
                for (File curFile : files) {
                    FileBody body = new FileBody(curFile.getPath());
                    body.setFileSize(curFile.length());
                    list.add(body);
                }
                UplaodUtil.upload(context, list, "https://upload.cloud.example/", new RequestCallBack() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(SuccessInfo info, boolean isUploadFile) {
                        File file = new File(info.getLocalPath());
                        file.delete();
                    }

                    @Override
                    public void onFailure(FailInfo error, boolean isUploadFile) {
                    }
                });
            }
        });

    }

    public void onDestroy() {
        EventBus.getDefault().unregister(this);
    }


    /**
     * Packet layout: the id bytes, then the seconds of firstRecordTime as four big-endian bytes,
     * then, for version 1, a byte 1. The id must fit in 12 bytes or put overflows the 16-byte
     * buffer.
     */
    public  void authFcc(){
        ByteBuffer byteBuffer ;
        if (serverVersionCode == 1){
            byteBuffer = ByteBuffer.allocate(16 + 1);
        }else {
            byteBuffer = ByteBuffer.allocate(16);
        }
        CloudFccInfo fccInfo = TopCloudManager.getInstance().getFccInfo();
        if (fccInfo != null){
            byteBuffer.put(fccInfo.fccId);
            int secondTime = (int) (firstRecordTime / 1000);
            // Example: secondTime 0x12345678 gives bytes 12 34 56 78, most significant first.
            byteBuffer.put((byte) (secondTime >> 24));
            byteBuffer.put((byte) (secondTime >> 16));
            byteBuffer.put((byte) (secondTime >> 8));
            byteBuffer.put((byte) (secondTime >> 0));

            if (serverVersionCode == 1){
                //传入版本号，暂时一般选1
                byteBuffer.put((byte) 1);
            }
            // array() returns the whole backing array regardless of position, so bytes never
            // written are sent as zeros.
            byte[] data = byteBuffer.array();

            onlineSocketClient.sendData(data);
        }
    }

    /**
     * A Thread can be started only once; after ClientConnectionFail nulls this field, a new thread
     * object is created here.
     */
    private EnqueueSendingQueueThread getEnqueueSendingQueueThread() {
        if (enqueueSendingQueueThread == null) {
            enqueueSendingQueueThread = new EnqueueSendingQueueThread();
        }
        return enqueueSendingQueueThread;
    }

    /**
     * Per-control counters used only for the log line below; case 65 maps to count41 because 65
     * equals 0x41, and likewise up to 71.
     */
    int count41 = 0;
    int count42 = 0;
    int count43 = 0;
    int count44 = 0;
    int count45 = 0;
    int count46 = 0;
    int count47 = 0;


    class EnqueueSendingQueueThread extends Thread {
        @Override
        public void run() {
            super.run();

            //这个线程主要是把数据塞入发送队列中
            try {
                while (startDistrubit) {
                    // Online mode drains every queued record into one batch, then sleeps one
                    // second, so each send carries about a second of data.
                    if (onlineSocketClient.isConnected() && isOnlineAuthed && CommonUtil.isNetworkConnected(context)) {
                        ArrayList<FlightRecord> sendingData = new ArrayList<>();
                        curData.drainTo(sendingData);
                        if (sendingData.size() > 0) {
                            int count = 0;
                            for (FlightRecord flightRecord : sendingData) {

                                // Each frame is the control byte, the payload and the control byte
                                // again. Example: payloads of 10 and 4 bytes give 12 + 6 = 18.
                                count += 2 + flightRecord.packet.data.size();
                            }
                            ByteBuffer obs = ByteBuffer.allocate(count);
                            for (FlightRecord flightRecord : sendingData) {
                                obs.put((byte) flightRecord.packet.control);
                                // Assumes the payload's backing array is exactly data.size() bytes
                                // long, as the sizing loop counted.
                                obs.put(flightRecord.packet.data.getData().array());
                                obs.put((byte) flightRecord.packet.control);
                                switch (flightRecord.packet.control){
                                    case 65:
                                        count41++;
                                        break;
                                    case 66:
                                        count42++;
                                        break;
                                    case 67:
                                        count43++;
                                        break;
                                    case 68:
                                        count44++;
                                        break;
                                    case 69:
                                        count45++;
                                        break;
                                    case 70:
                                        count46++;
                                        break;
                                    case 71:
                                        count47++;
                                        break;

                                }
                            }
                            uploadOnlineData(obs.array());
                        }
                        Log.d("datacenter", "41:" + count41 + "\n42:" + count42 + "\n43:" + count43 + "\n44:" + count44 + "\n45:" + count45 + "\n46:" + count46 + "\n47:" + count47);
                        Thread.sleep(1000);
                    } else if (!CommonUtil.isNetworkConnected(context)) {
                        FlightRecord flightRecord = curData.take();
                        if (flightRecord != null) {
                            saveOfflineData(flightRecord);
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    public void onEventBackgroundThread(MessageEvent event) {
        // Only controls 0x41 through 0x4c are queued; other packets are ignored.
        if (event.getPacket().control >= 0x41 && event.getPacket().control <= 0x4c) {
            // The time of the record that finds the queue empty becomes firstRecordTime for the
            // next auth packet.
            if (curData.size() == 0) {
                firstRecordTime = Calendar.getInstance().getTimeInMillis();
            }
            try {
                curData.put(new FlightRecord(Calendar.getInstance().getTimeInMillis(), event.getData(), event.getPacket()));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Clears the flags first so the loop stops, then disconnects, closes the file, interrupts and
     * forgets the thread, and finally empties the queue so stale records are not sent after a
     * reconnect.
     */
    public void onEventBackgroundThread(ClientConnectionFail event) {
        startDistrubit = false;
        isOnlineAuthed = false;

        onlineSocketClient.disconnect();
        closeOfflineFileOutStream();
        if (enqueueSendingQueueThread != null) {
            enqueueSendingQueueThread.interrupt();
            enqueueSendingQueueThread = null;
        }
        curData.clear();
    }

    public void onEventMainThread(NetStatusChangeEvent event) {
        if (event.hasNetWork) {
            // Restored network triggers the same rename-and-upload pass as at start.
            checkOfflineFileNameThanUpload();
        }
    }

    /**
     * Packs the message itself and stamps it with the current time, unlike the MessageEvent path,
     * which uses the event's packet.
     */
    public void addData(TXGLinkMessage data) {
        FlightRecord flightRecord = new FlightRecord(System.currentTimeMillis(), data, data.pack());

        if (curData != null) {
            try {
                curData.put(flightRecord);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private int socketRetryCount;

    public void onEventMainThread(CloudFccInfo event) {
        if (TXGLinkManager.getIntance().isConected()){
            startDistributeTask();
        }

        // Connects only once an id is known and no connect is already in progress; starting a
        // connect resets the retry budget.
        if (CommonUtil.isNetworkConnected(context) && event.fccId != null && !onlineSocketClient.isConnected() && !onlineSocketClient.isConnecting()){
            socketRetryCount = 0;
            onlineSocketClient.connect();
        }
    }

    private void startDistributeTask() {
        // The flag is set before start so run() does not exit at once.
        startDistrubit = true;
        if (!getEnqueueSendingQueueThread().isAlive()) {
            getEnqueueSendingQueueThread().start();
        }
    }

    private void stopDistributeTask() {
        startDistrubit = false;
    }


    /**
     * Uses the external cache when storage is mounted or not removable, otherwise the internal
     * cache; both keep data in a "cmddata" subfolder.
     */
    private String getCacheDir() {
        String cmdDataPath = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            cmdDataPath = context.getExternalCacheDir().getPath() + "/cmddata";
        } else {
            cmdDataPath = context.getCacheDir().getPath() + "/cmddata";
        }

        return cmdDataPath;
    }


    /**
     * Closes any previous file, creates a new one and writes a client-info JSON line as its
     * header. Returns null on IOException, and saveOfflineData then drops that record.
     */
    private FileOutputStream createNewOfflineFile() {
        long firstRecordTime = 0;

        try {
            if (offlineFileOutputStream != null) {
                offlineFileOutputStream.close();
            }

            // The file is named after the time of the next queued record. That record stays in
            // the queue to be written. With an empty queue the current time is used.
            if (curData.size() > 0) {
                FlightRecord firstRecord = curData.peek();
                firstRecordTime = firstRecord.time;
            }else {
                firstRecordTime = Calendar.getInstance().getTimeInMillis();
            }
            File cmdData = new File(getCacheDir());
            if (!cmdData.exists()) {
                cmdData.mkdirs();
            }

            CloudFccInfo fccInfo = TopCloudManager.getInstance().getFccInfo();
            byte[] fccId = null;
            if (fccInfo != null) {
                fccId = fccInfo.fccId;
            }

            String outPutFileName = "";
            if (fccId != null) {
                // Example: id hex "ab12" and time 1234567890123 ms give "ab121234567890"; without
                // an id the name is just "1234567890".
                outPutFileName = CommonUtil.bytesToHexString(fccId) + firstRecordTime / 1000;
            } else {
                outPutFileName = "" + firstRecordTime / 1000;
            }

            FileOutputStream fileOutputStream = new FileOutputStream(getCacheDir() + "/" + outPutFileName);
            fileOutputStream.write(packClientUploadInfo().getBytes());
            fileOutputStream.write("\n".getBytes());
            offlineFileOutputStream = fileOutputStream;
            return fileOutputStream;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Writes one frame in the same layout as online sending, but as hex text with no separator
     * between records, after the header line from createNewOfflineFile.
     */
    private synchronized void saveOfflineData(FlightRecord flightRecord) {
        if (offlineFileOutputStream == null && createNewOfflineFile() == null) {
            return;
        }

        // Assumes packet.length equals the payload array length, so the buffer holds exactly both
        // control bytes plus the payload.
        ByteBuffer obs = ByteBuffer.allocate(flightRecord.packet.length + 2);
        obs.put((byte) flightRecord.packet.control);
        obs.put(flightRecord.packet.data.getData().array());
        obs.put((byte) flightRecord.packet.control);

        try {
            String s = CommonUtil.bytesToHexString(obs.array());

            byte[] bytes = s.getBytes();

            offlineFileOutputStream.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Takes the gzip choice from TopCloudManager's version code, not from serverVersionCode; with
     * code 1 the batch is compressed first. Data passed while not connected or not authed is
     * dropped.
     */
    public void uploadOnlineData(byte[] data) {
        if (onlineSocketClient.isConnected() && isOnlineAuthed) {
            if (TopCloudManager.getInstance().getDatacenterVersionCode() == 1) {
                //传入版本号1表示Zip压缩
                byte[] zipedData = ZipUtils.gZip(data);
                Log.d("Zip", "data lenght=" + data.length + " gzipLength=" + zipedData.length);
                onlineSocketClient.sendData(zipedData);
            } else {
                onlineSocketClient.sendData(data);
            }
        }
    }

    /**
     * Hardware type is fixed at 2. The module, span, speed and type fields are filled only when
     * CloudFccInfo is present and otherwise keep their defaults in the JSON.
     */
    private String packClientUploadInfo() {
        ClientUploadInfo clientUploadInfo = new ClientUploadInfo();
        clientUploadInfo.client_hard_type = 2;
        clientUploadInfo.client_hard_ver = Build.VERSION.RELEASE;
        clientUploadInfo.client_soft_type = TopCloudManager.getInstance().getSoftType();
        clientUploadInfo.client_soft_ver = CommonUtil.getPackageVerson(context);
        CloudFccInfo fccInfo = TopCloudManager.getInstance().getFccInfo();
        if (fccInfo != null) {
            clientUploadInfo.fcu_type = fccInfo.fccType;
            clientUploadInfo.modules = fccInfo.modules;
            clientUploadInfo.span = fccInfo.span;
            clientUploadInfo.speed = fccInfo.speed;
        }
        clientUploadInfo.userid = TopCloudManager.getInstance().getUserId();
        Gson gson = new Gson();
        return gson.toJson(clientUploadInfo);
    }
}
