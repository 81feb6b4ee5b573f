/*
 * Keeps a single shared link to a flight controller over USB, TCP, Bluetooth or BLE, and turns
 * transport callbacks into EventBus events that drive a connect handshake. Each open*Connection
 * call replaces the TXGClient. A transport success starts a handshake message that repeats every 8
 * s until the controller answers; after that a 1 s heartbeat and a 2 s telemetry watchdog run.
 * Incoming packets pass through receiveData, which caches pose, GPS, status and authorization
 * state and reposts each packet as a MessageEvent. Request helpers for controller info, black-box
 * records and fence data send through sendTXGLinkMessage and report back as events or callbacks,
 * using RxJava where requests must run in order. onStartManager must run first, because it
 * supplies the Context used for toasts and USB polling.
 */
package com.nortetor.gcssdk.service;

import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.nortetor.gcssdk.R;
import com.nortetor.gcssdk.cloud.bean.OnlineInfo;
import com.nortetor.gcssdk.connection.ConnectionParameter;
import com.nortetor.gcssdk.connection.DataLink;
import com.nortetor.gcssdk.connection.TXGClient;
import com.nortetor.gcssdk.connection.callback.Packetlistener;
import com.nortetor.gcssdk.event.ClientConnecting;
import com.nortetor.gcssdk.event.ClientConnectionFail;
import com.nortetor.gcssdk.event.ClientConnectionSuccess;
import com.nortetor.gcssdk.event.ConnectBlackBoxEvent;
import com.nortetor.gcssdk.event.DeviceConnectionFail;
import com.nortetor.gcssdk.event.DeviceConnectionSuccess;
import com.nortetor.gcssdk.event.ElectronicEenceInfo;
import com.nortetor.gcssdk.event.FccInfo;
import com.nortetor.gcssdk.event.GetBlackBoxDataContentEvent;
import com.nortetor.gcssdk.event.GetBlackBoxDataSizeEvent;
import com.nortetor.gcssdk.event.GetBlackBoxIndexContentEvent;
import com.nortetor.gcssdk.event.GetBlackBoxIndexEvent;
import com.nortetor.gcssdk.event.MessageEvent;
import com.nortetor.gcssdk.event.RssiEvent;
import com.nortetor.gcssdk.event.StartFlyEvent;
import com.nortetor.gcssdk.event.UsbAttachEvent;
import com.nortetor.gcssdk.event.UsbDetachEvent;
import com.nortetor.gcssdk.connection.usb.UsbConnection;
import com.nortetor.gcssdk.event.UsbRecevier;
import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.protocol.blackbox.MsgRequestBlackboxData;
import com.nortetor.gcssdk.protocol.blackbox.MsgRequestBlackboxDataContent;
import com.nortetor.gcssdk.protocol.blackbox.MsgRequestBlackboxDataSize;
import com.nortetor.gcssdk.protocol.blackbox.MsgRequestBlackboxIndexContent;
import com.nortetor.gcssdk.protocol.blackbox.MsgRequestBlackboxLastIndex;
import com.nortetor.gcssdk.protocol.caac.MsgFetchElectronicEence;
import com.nortetor.gcssdk.protocol.caac.MsgGetElectronicEenceSize;
import com.nortetor.gcssdk.protocol.caac.MsgUAVRegulatoryState;
import com.nortetor.gcssdk.protocol.fileparameter.MsgFccID;
import com.nortetor.gcssdk.protocol.fileparameter.MsgMoudleStatus;
import com.nortetor.gcssdk.protocol.fileparameter.MsgMoudleVersion;
import com.nortetor.gcssdk.protocol.model.ElectronicEenceBase;
import com.nortetor.gcssdk.protocol.model.GeoPoint;
import com.nortetor.gcssdk.protocol.operationalorder.MsgConnection;
import com.nortetor.gcssdk.protocol.operationalorder.MsgDisconect;
import com.nortetor.gcssdk.protocol.operationalorder.MsgHeartBeat;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgAddOn1;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgAddOn2;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgAddOn3;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgControlOrder;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgControllerData;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgDataLinkTest;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgGPSData;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgIMUData;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgOtherData;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgPWMData;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgPose;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgRegulatoryState;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgSensorData;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgSparyPointData;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgStatusMonitor;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgWayPointData;
import com.nortetor.gcssdk.protocol.type.MAV_RESULT;
import com.nortetor.gcssdk.protocol.type.ModuleType;
import com.nortetor.gcssdk.usb.driver.UsbSerialDriver;
import com.nortetor.gcssdk.usb.driver.UsbSerialPort;
import com.nortetor.gcssdk.usb.driver.UsbSerialProber;
import com.nortetor.gcssdk.utils.CommonUtil;

import de.greenrobot.event.EventBus;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Description：长连接管理类 <br/>
 */

public class TXGLinkManager {

    /**
     * Handler message code for the self-rescheduling connect attempt; it stays queued until a
     * connect reply, a transport failure, a USB detach or onDestroy removes it.
     */
    private static final int MESSAGE_SEND_CONNECT_MSG = 102;
    //8秒未接收到连接结果，重新发送联机
    private static final long SEND_CONNECT_TIMEOUT_MILLIS = 8000;
    /**
     * Lazily created by getIntance; every helper below reaches the link through this one object.
     */
    private static TXGLinkManager instance;
    private static final String TAG_BLACKBOX="BLACKBOX";

    /**
     * Set true only when the FCC info chain finishes in onGetClientFccInfoEvent, and cleared by
     * the ClientConnectionFail handler, so the next request after a reconnect queries the
     * controller again.
     */
    private boolean hasFetchFccInfo;//fcc信息是否已经查过
    /**
     * Replaced with a fresh object on each ClientConnectionSuccess; the fetch chain then fills
     * this same object in place, and getFccInfo returns it live.
     */
    private FccInfo fccInfo = new FccInfo();
    /**
     * Wall-clock milliseconds, refreshed by receiveData for telemetry controls and by
     * setStatusCheckActive(true); checkRecevieStatus compares against it.
     */
    private long lastStatusRecevieTime;//最近一次接收到遥测数据
    /**
     * Null until onStartManager runs; toasts and refreshDeviceList use it.
     */
    private Context mContext;
    /**
     * Null until the first open*Connection call; each open call closes the old client and assigns
     * a new one.
     */
    private TXGClient mTXGClient;
    /**
     * Latest pose from receiveData; each pose packet creates a new object, so a caller holding an
     * earlier one keeps its values.
     */
    private MsgPose msgPose;
    private MsgGPSData msgGPSData;
    private GeoPoint homePoint;//home坐标
    private float sparyWidth;//喷洒宽度
    /**
     * isConnected tracks the protocol handshake, not the transport; sendConnectMsg sets it, and
     * the failure, detach and watchdog paths clear it.
     */
    public boolean isConnected, isReconnection = false;//是否连接，是否重连
    private MsgStatusMonitor lastMsgStatusMonitor;//最后一次监控状态

    public String mAddress;
    /**
     * True while a USB open is in progress; the USB listener clears it on connect or disconnect.
     */
    public boolean isUsbConecting;
    /**
     * Chooses the recovery path in checkRecevieStatus: USB keeps the transport and repeats the
     * handshake, while other links close and reopen.
     */
    public boolean isUsbDeviceConnected;
    public boolean isUsbAttached;
    /**
     * Registered for USB attach, detach and permission broadcasts in onStartManager.
     */
    private UsbRecevier usbRecevier = new UsbRecevier();//usb监听 接收者

    /**
     * Each executor is created and shut down only through its synchronized set*Active method,
     * which makes repeated calls with the same flag do nothing.
     */
    private ScheduledExecutorService heartbeatExecutor, statusCheckExecutor;//心跳，遥测是否正常监测
    private ScheduledExecutorService usbConectExecutor;//USB搜索连接

    /**
     * The last toast is kept so the next one cancels it and repeated failed sends do not stack
     * toasts.
     */
    Toast noConnectToast;//未连接提示

    /**
     * Built without a Looper argument, so it binds to the Looper of the thread that first calls
     * getIntance; that thread must have one, and the posted opens, toasts and connect retries run
     * there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SEND_CONNECT_MSG:
                    sendConnectMsg();
                    // Reschedules itself before any reply arrives, so the handshake repeats every
                    // 8 s until someone removes the message.
                    mHandler.sendEmptyMessageDelayed(MESSAGE_SEND_CONNECT_MSG, SEND_CONNECT_TIMEOUT_MILLIS);
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    //发送心跳
    private MsgHeartBeat msgHeartBeat = new MsgHeartBeat();
    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            // The null listener means that while the handshake flag is false the beat is dropped
            // silently, with no failure callback or toast.
            sendTXGLinkMessage(msgHeartBeat, null);
        }
    };

    //检查usb
    private final Runnable usbConectRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run starts an AsyncTask probe; on a hit, the UsbAttachEvent handler turns this
            // polling off.
            refreshDeviceList();
        }
    };

    //是否有权限飞行状态
    private MsgUAVRegulatoryState uavRegulatoryState = new MsgUAVRegulatoryState();
    /**
     * Filled from regulatory-state packets pushed in telemetry; isAuthToFly prefers it over the
     * queried state.
     */
    private MsgRegulatoryState lastRegulatoryState = null;

    //电子围栏地理坐标
    private ElectronicEenceInfo electronicEenceInfo = new ElectronicEenceInfo();

    //检查遥测数据是否正常
    private final Runnable checkStatusRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs every 2 s on the status-check executor thread, not on the handler thread.
            checkRecevieStatus();
        }
    };

    /**
     * Polls for USB serial devices every 3 s, starting at once; turning it on again while it runs
     * keeps the existing executor.
     */
    public synchronized void setUsbRefreshActive(boolean active) {
        if (active) {
            if (usbConectExecutor == null || usbConectExecutor.isShutdown()) {
                usbConectExecutor = Executors.newSingleThreadScheduledExecutor();
                usbConectExecutor.scheduleWithFixedDelay(usbConectRunnable, 0, 3, TimeUnit.SECONDS);
            }
        } else {
            if (usbConectExecutor != null && !usbConectExecutor.isShutdown()) {
                // shutdownNow interrupts a probe in progress, and setting the field to null lets
                // the next activation create a new executor.
                usbConectExecutor.shutdownNow();
                usbConectExecutor = null;
            }
        }
    }

    /**
     * Private so that all access goes through getIntance; the registration lets the
     * onEventMainThread and onEventBackgroundThread methods below receive EventBus events.
     */
    private TXGLinkManager() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Returns the shared instance, not a copy; the fence fetch clears and refills its list.
     */
    public ElectronicEenceInfo getElectronicEenceInfo() {
        return electronicEenceInfo;
    }

    /**
     * 发送指令，未连接时通知失败（联机指令只需通道已打开）
     */
    public void sendTXGLinkMessage(final TXGLinkMessage data, Packetlistener msgRequestListener) {
        // The listener gets the message first, so its callbacks can refer to the request even when
        // the send is refused.
        if (msgRequestListener != null) msgRequestListener.setMessage(data);
        // The handshake message only needs an open transport; every other message also needs the
        // handshake flag set by a successful connect reply.
        if (((data instanceof MsgConnection) &&
                mTXGClient != null && mTXGClient.isConnected())
                || isConected()) {

            if (msgRequestListener != null) msgRequestListener.onStart();
            // The listener's onStart runs before the send, so any timeout measurement begins
            // before the bytes go out.
            mTXGClient.sendMessage(data, msgRequestListener);
        } else {
            // With a null listener a refused send is dropped silently; with a listener, its
            // onFaild runs at once.
            if (msgRequestListener != null) {
                msgRequestListener.onFaild();

                TXGLinkPacket txgLinkPacket = data.pack();
                // Packs the message only to read its control byte; every control value except this
                // one also shows the not-connected toast.
                if (txgLinkPacket.control != 0xc1) {
                    onNotConnected();
                }
            }
        }
    }

    private void onNotConnected() {
        if (noConnectToast != null) {
            noConnectToast.cancel();
        }

        // Uses mContext, so this needs onStartManager to have run first.
        noConnectToast = Toast.makeText(mContext, R.string.fcc_no_connected, Toast.LENGTH_SHORT);
        noConnectToast.show();
    }

    //是否超过6秒没有接收到遥测数据
    private void checkRecevieStatus() {
        // Runs on the status-check executor thread; every action below that touches the UI or the
        // client is either posted to mHandler or is a client call.
        long currentRealtime = System.currentTimeMillis();

        // The check requires strictly more than 6000 ms. Example: telemetry last arrived at
        // t=10000; a check at 16000 passes, and a check at 16001 triggers recovery.
        if (currentRealtime - lastStatusRecevieTime > 6000) {

            // Stops the watchdog first so later runs do not repeat the recovery; sendConnectMsg
            // starts it again when a connect reply arrives.
            setStatusCheckActive(false);

            if (isUsbDeviceConnected) {
                // For USB the transport stays open, and the handshake loop starts again at once
                // and then every 8 s.
                mHandler.sendEmptyMessage(MESSAGE_SEND_CONNECT_MSG);
                EventBus.getDefault().post(new ClientConnectionFail());
            } else mTXGClient.closeConnection();

            // Cleared after choosing the recovery path, so isConected reports false and ordinary
            // sends are refused until a new connect reply.
            isConnected = false;

            // The toast and the delayed reopen happen only while the app is in the foreground; in
            // the background a non-USB link stays closed after this.
            if(CommonUtil.isRunningForeground(mContext)) {
                // The toast is posted to mHandler because this code runs on the executor thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, R.string.no_tememetry_data, Toast.LENGTH_SHORT).show();
                    }
                });

                //非USB连接，4秒后重新打开连接
                if (!isUsbDeviceConnected) {
                    // The 4000 ms delay runs on mHandler; the reopen uses whatever client is
                    // current when it fires.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mTXGClient != null) {
                               mTXGClient.openConnection();
                            }
                        }
                    }, 4000);
                }
            }
        }
    }

    public static TXGLinkManager getIntance() {
        // Creates the instance on the first call and registers it with EventBus in the
        // constructor.
        if (instance == null) {
            instance = new TXGLinkManager();
        }
        return instance;
    }

    public MsgStatusMonitor getLastMsgStatusMonitor() {
        return lastMsgStatusMonitor;
    }

    public MsgPose getMsgPose() {
        return msgPose;
    }

    public MsgGPSData getMsgGPSData() {
        return msgGPSData;
    }

    public GeoPoint getHomePoint() {
        return homePoint;
    }

    public TXGClient getClient() {
        return mTXGClient;
    }

    /**
     * Returns -1 when there is no client or its transport is closed; otherwise it returns the
     * client's own code.
     */
    public int getConnectionType() {
        if (mTXGClient != null && mTXGClient.isConnected()) {
            return mTXGClient.getConnectionType();
        }
        return -1;
    }

    /**
     * True only when all three hold: a client exists, its transport is open, and the connect reply
     * has been received.
     */
    public boolean isConected() {
        return mTXGClient != null && mTXGClient.isConnected() && isConnected;
    }

    //是否授权飞行
    public boolean isAuthToFly() {
        // Telemetry-pushed state wins once any has arrived; before that, the answer comes from the
        // last queried reply.
        if(lastRegulatoryState != null) {
            return lastRegulatoryState.isHasAuthToFly();
        }

        return uavRegulatoryState.isHasAuthToFly();
    }

    //区分通讯设备类型，0为USB
    public void onEventMainThread(DeviceConnectionSuccess event) {
        // Only the USB listener sets connectionType to 0; the other listeners post the event
        // without setting it.
        if (event.connectionType == 0) {
            isUsbDeviceConnected = true;
        }
        onDeviceConnectionSuccess(event.connectionType, event.name, event.address);
    }

    //设备连接成功时调用
    private void onDeviceConnectionSuccess(int type, String name, String address) {
        // The address is stored before the handshake starts; the other listeners do not pass an
        // address in the event.
        mAddress = address;

        //取消搜索usb 首先链接初始化
        setUsbRefreshActive(false);
        Log.i("Check", "Connected to " + name + address);
        // Starts the handshake loop at once: it sends now, then repeats every 8 s until
        // sendConnectMsg succeeds or the loop is cancelled.
        mHandler.sendEmptyMessage(MESSAGE_SEND_CONNECT_MSG);
    }

    public void onEventMainThread(DeviceConnectionFail event) {
        // Runs the shared teardown first; the USB flag is cleared afterwards, only for USB
        // failures.
        onDeviceConnectionFail();

        if (event.connectionType == 0) {
            isUsbDeviceConnected = false;
        }
    }

    //USB插入回调
    public void onEventMainThread(UsbAttachEvent event) {
        // Turning polling off prevents repeated probes from posting more attach events while the
        // USB open is pending.
        isUsbAttached = true;
        setUsbRefreshActive(false);

        // With a live handshake, the existing link is kept and no USB open starts.
        if(!isConected()) {
            openUsbConnection(mContext);
        }
    }

    public void onEventMainThread(UsbDetachEvent event){
        // All three flags are cleared together so the watchdog and the connect loop stop treating
        // the link as USB.
        isUsbAttached = false;
        isUsbDeviceConnected = false;
        isConnected = false;

        // Cancels any pending handshake retry, so no retry fires on a client that is about to
        // close.
        mHandler.removeMessages(MESSAGE_SEND_CONNECT_MSG);
        // Polling stays off after a detach; onStartManager or another caller must turn it on
        // again.
        setUsbRefreshActive(false);

        if (mTXGClient != null) {
            mTXGClient.closeConnection();
        }
    }

    /**
     * Shared teardown after a transport failure: it clears the handshake flag, stops the heartbeat
     * and the watchdog, cancels the connect loop, and posts ClientConnectionFail, whose background
     * handler clears hasFetchFccInfo.
     */
    private void onDeviceConnectionFail() {

        isConnected = false;

        setHeartBeatActive(false);
        setStatusCheckActive(false);
        mHandler.removeMessages(MESSAGE_SEND_CONNECT_MSG);
        EventBus.getDefault().post(new ClientConnectionFail());
        Log.i("Check", "Connection lost");
    }

    //以下是各种连接方式
    public void openTCPConnection(Context context, String ip, int port) {
        // Closes any previous client before the field is reassigned, so only one transport is open
        // at a time.
        if (mTXGClient != null) {
            mTXGClient.closeConnection();
        }

        Bundle extraParams = new Bundle();
        extraParams.putString("extra_tcp_server_ip", ip);
        extraParams.putInt("extra_tcp_server_port", port);
        // Type code 2 with the server IP and port in the extras bundle.
        ConnectionParameter tcpParams = new ConnectionParameter(2, extraParams);

        mTXGClient = new TXGClient(context, new DataLink.DataLinkListener<TXGLinkPacket>() {
            @Override
            public void notifyStartingConnection() {
            }

            @Override
            public void notifyConnected() {
                // A single byte with value 2 goes out before the connect event is posted, ahead of
                // any framed message.
                mTXGClient.sendMessage(new byte[]{2});//连接后先发送一个字节
                // The event carries no connection type, so the success handler leaves
                // isUsbDeviceConnected as it is.
                DeviceConnectionSuccess event = new DeviceConnectionSuccess();
                EventBus.getDefault().post(event);
            }

            @Override
            public void notifyDisconnected() {
                DeviceConnectionFail event = new DeviceConnectionFail();
                EventBus.getDefault().post(event);
            }

            @Override
            public void notifyReceivedData(TXGLinkPacket msg){
                // Runs on whatever thread the client delivers on; receiveData does no thread
                // switching itself.
                receiveData(msg);
            }

            @Override
            public void onStreamError(String errMsg) {
                // For TCP a stream error counts as a disconnect and runs the same failure
                // teardown.
                DeviceConnectionFail event = new DeviceConnectionFail();
                EventBus.getDefault().post(event);
            }

            @Override
            public void onNotifyRssi(int rssi) {
            }
        }, tcpParams);

        //启动异步TCP Task
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Opening is posted rather than called directly, so this method returns before the
                // connection attempt starts.
                mTXGClient.openConnection();
            }
        });
    }

    public void openUsbConnection(Context context) {
        if (mTXGClient != null) {
            mTXGClient.closeConnection();
        }

        // Raised before the client exists; the USB listener lowers it when the open ends either
        // way.
        isUsbConecting = true;
        Bundle extraParams = new Bundle();
        // The serial speed is fixed at 115200 baud.
        extraParams.putInt("extra_usb_baud_rate", 115200);
        ConnectionParameter usbParams = new ConnectionParameter(0, extraParams);

        mTXGClient = new TXGClient(context, new DataLink.DataLinkListener<TXGLinkPacket>() {
            @Override
            public void notifyStartingConnection() {
                // Only the USB path announces the start of a connection attempt.
                EventBus.getDefault().post(new ClientConnecting());
            }

            @Override
            public void notifyConnected() {
                isUsbConecting = false;

                DeviceConnectionSuccess event = new DeviceConnectionSuccess();
                // Type 0 makes the success handler set isUsbDeviceConnected, which changes how the
                // watchdog recovers.
                event.connectionType = 0;
                EventBus.getDefault().post(event);
            }

            @Override
            public void notifyDisconnected() {
                // Type 0 on the failure event makes the handler clear isUsbDeviceConnected after
                // the shared teardown.
                isUsbConecting = false;

                DeviceConnectionFail event = new DeviceConnectionFail();
                event.connectionType = 0;
                EventBus.getDefault().post(event);
            }

            @Override
            public void notifyReceivedData(TXGLinkPacket msg){
                receiveData(msg);
            }

            @Override
            public void onStreamError(String errMsg) {
            }

            @Override
            public void onNotifyRssi(int rssi) {
            }
        }, usbParams);

        //启动异步USB Task
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mTXGClient.openConnection();
            }
        });
    }

    public void openBTConnection(Context context, String address) {
        if (mTXGClient != null) {
            mTXGClient.closeConnection();
        }

        Bundle extraParams = new Bundle();
        extraParams.putString("extra_bluetooth_address", address);
        // Type code 3 with the Bluetooth device address in the extras bundle.
        ConnectionParameter btParams = new ConnectionParameter(3, extraParams);

        mTXGClient = new TXGClient(context, new DataLink.DataLinkListener<TXGLinkPacket>() {
            @Override
            public void notifyStartingConnection() {
            }

            @Override
            public void notifyConnected() {
                DeviceConnectionSuccess event = new DeviceConnectionSuccess();
                EventBus.getDefault().post(event);
            }

            @Override
            public void notifyDisconnected() {
                DeviceConnectionFail event = new DeviceConnectionFail();
                EventBus.getDefault().post(event);
            }

            @Override
            public void notifyReceivedData(TXGLinkPacket msg){
                receiveData(msg);
            }

            @Override
            public void onStreamError(String errMsg) {
                DeviceConnectionFail event = new DeviceConnectionFail();
                EventBus.getDefault().post(event);
            }

            @Override
            public void onNotifyRssi(int rssi) {
                // Only the Bluetooth link forwards signal strength, as an RssiEvent.
                RssiEvent rssiEvent = new RssiEvent();
                rssiEvent.rssi = rssi;
                EventBus.getDefault().post(rssiEvent);
            }
        }, btParams);

        //启动异步BT Task
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mTXGClient.openConnection();
            }
        });
    }

    public void openBLEConnection(Context context, String address) {
        if (mTXGClient != null) {
            mTXGClient.closeConnection();
        }

        Bundle extraParams = new Bundle();
        extraParams.putString("extra_ble_address", address);
        // Type code 4 with the BLE address; the local is named btParams, but this path uses the
        // BLE extras.
        ConnectionParameter btParams = new ConnectionParameter(4, extraParams);

        mTXGClient = new TXGClient(context, new DataLink.DataLinkListener<TXGLinkPacket>() {
            @Override
            public void notifyStartingConnection() {
            }

            @Override
            public void notifyConnected() {
                DeviceConnectionSuccess event = new DeviceConnectionSuccess();
                EventBus.getDefault().post(event);
            }

            @Override
            public void notifyDisconnected() {
                DeviceConnectionFail event = new DeviceConnectionFail();
                EventBus.getDefault().post(event);
            }

            @Override
            public void notifyReceivedData(TXGLinkPacket msg){
                receiveData(msg);
            }

            @Override
            public void onStreamError(String errMsg) {

                DeviceConnectionFail event = new DeviceConnectionFail();
                EventBus.getDefault().post(event);
            }

            @Override
            public void onNotifyRssi(int rssi) {

            }
        }, btParams);

        // Unlike the other links, the open is called directly on the caller's thread, not posted
        // to mHandler.
        mTXGClient.openConnection();
    }

    //读取信号强度
    public void readRssi() {
        // Signal reads are skipped unless the handshake has completed; results, if any, come back
        // through the listener's onNotifyRssi.
        if (isConected()) {
            mTXGClient.readRssi();
        }
    }

    //接收数据包
    private void receiveData(TXGLinkPacket txgLinkPacket) {
        if (txgLinkPacket != null) {

            //遥测数据 和 连接 回复代码是连续的 0x41 （65）- 0x4D (77)
            if (txgLinkPacket.control >= 0x41 && txgLinkPacket.control <= 0x4D) {
                // Only controls from 0x41 through 0x4D inclusive refresh the watchdog clock.
                // Example: 0x45 resets the 6 s window, while 0x4E or a command reply does not.
                lastStatusRecevieTime = System.currentTimeMillis();
            }

            // Controls not matched below leave this null, and the raw packet is still posted so
            // subscribers can parse it themselves.
            TXGLinkMessage msg = null;

            switch (txgLinkPacket.control) {
                case MsgSensorData.TXG_MSG_SENSOR_CONTROL:
                    msg = new MsgSensorData();
                    msg.unpack(txgLinkPacket);
                    break;
                case MsgPose.TXG_MSG_POSE_CONTROL:
                    // A new object is created for each pose packet, so getMsgPose always returns
                    // the latest pose.
                    msgPose = new MsgPose();
                    msg = msgPose;
                    msg.unpack(txgLinkPacket);

                    break;
                case MsgStatusMonitor.TXG_MSG_STATUS_MONITOR_CONTROL:
                    // Unpacked into a new object so it can be compared with the previous status
                    // before replacing it.
                    MsgStatusMonitor msgStatusMonitor = new MsgStatusMonitor();
                    msgStatusMonitor.unpack(txgLinkPacket);

                    // The first status after start has nothing to compare with, so no transition
                    // can be detected from it.
                    if (lastMsgStatusMonitor != null) {
                        if (lastMsgStatusMonitor.hasLocked() != msgStatusMonitor.hasLocked()) {
                            // Fires only when hasLocked goes from true to false; a false-to-true
                            // change only updates the cached status.
                            if (lastMsgStatusMonitor.hasLocked()) {
                                // The home point copies the latitude and longitude of the latest
                                // pose, so a pose packet must have arrived before this transition.
                                homePoint = new GeoPoint();
                                homePoint.lat = getMsgPose().lat;
                                homePoint.lon = getMsgPose().lon;
                                StartFlyEvent startFlyEvent = new StartFlyEvent();
                                startFlyEvent.homePoint = homePoint;
                                EventBus.getDefault().post(startFlyEvent);

                            }
                        }
                    }
                    // Cached for every status packet, whether or not a transition occurred.
                    lastMsgStatusMonitor = msgStatusMonitor;
                    msg = msgStatusMonitor;
                    break;
                case MsgGPSData.TXG_MSG_GPS_DATA_CONTROL:
                    msgGPSData = new MsgGPSData();

                    msg = msgGPSData;
                    msg.unpack(txgLinkPacket);

                    break;
                case MsgIMUData.TXG_MSG_IMU_CONTROL:
                    msg = new MsgIMUData();
                    msg.unpack(txgLinkPacket);
                    break;
                case MsgControllerData.TXG_MSG_CONTROLLER_CONTROL:
                    msg = new MsgControllerData();
                    msg.unpack(txgLinkPacket);
                    break;
                case MsgPWMData.TXG_MSG_PWM_CONTROL:
                    msg = new MsgPWMData();
                    msg.unpack(txgLinkPacket);
                    break;
                case MsgOtherData.TXG_MSG_OTHER_DATA_CONTROL:
                    msg = new MsgOtherData();
                    msg.unpack(txgLinkPacket);
                    break;
                case MsgWayPointData.TXG_MSG_WAY_POINT_CONTROL:
                    msg = new MsgWayPointData();
                    msg.unpack(txgLinkPacket);
                    break;
                case MsgSparyPointData.TXG_MSG_SPARY_POINT_CONTROL:
                    msg = new MsgSparyPointData();
                    msg.unpack(txgLinkPacket);
                    break;
                case MsgAddOn1.TXG_MSG_ADDON1_CONTROL:
                    msg = new MsgAddOn1();
                    msg.unpack(txgLinkPacket);
                    break;
                case MsgAddOn2.TXG_MSG_ADDON2_CONTROL:
                    msg = new MsgAddOn2();
                    msg.unpack(txgLinkPacket);
                    break;
                case MsgAddOn3.TXG_MSG_ADDON3_CONTROL:
                    msg = new MsgAddOn3();
                    msg.unpack(txgLinkPacket);
                    break;
                case MsgRegulatoryState.TXG_MSG_REGULATORY_STATE_HEAD://授权飞行
                    msg = new MsgRegulatoryState();
                    msg.unpack(txgLinkPacket);
                    // Cached so isAuthToFly follows telemetry from now on.
                    lastRegulatoryState = (MsgRegulatoryState) msg;
                    break;
                case MsgControlOrder.TXG_MSG_CONTROL_ORDER_CONTROL://控制回应
                    msg = new MsgControlOrder();
                    msg.unpack(txgLinkPacket);
                    break;
                case MsgDataLinkTest.TXG_MSG_TEST_CONTROL://数据链路测试
                    msg = new MsgDataLinkTest();
                    msg.unpack(txgLinkPacket);
                    break;
            }

            // Posted for every non-null packet, including unknown controls whose message is null.
            EventBus.getDefault().post(new MessageEvent(msg, txgLinkPacket));
        }
    }

    //连接飞控
    public void sendConnectMsg() {
        // Connection messages bypass the handshake-flag check in sendTXGLinkMessage, so this works
        // while isConnected is still false.
        sendTXGLinkMessage(new MsgConnection(), new Packetlistener() {
            @Override
            public void onSuccess(Object object) {
                //启动心跳包，重连 检测 遥测等数据
                setStatusCheckActive(true);
                // The watchdog is armed before the heartbeat; setStatusCheckActive(true) also
                // resets the telemetry timestamp, so the 6 s window starts now.
                setHeartBeatActive(true);

                // Stops the 8 s retry loop; a failure or timeout below leaves it running, so the
                // handshake keeps retrying.
                mHandler.removeMessages(MESSAGE_SEND_CONNECT_MSG);

                // Only the false-to-true change posts ClientConnectionSuccess, so a duplicate
                // reply does not reset fccInfo again.
                if (!isConnected) {
                    isConnected = true;
                    EventBus.getDefault().post(new ClientConnectionSuccess());
                }
                Log.d("conncet", "sendconnectmsg success");

                //连接上后，获取授权自动飞行状态
                fetchUavRegulatoryState();
            }

            @Override
            public void onFaild() {
                // Posting a failure clears hasFetchFccInfo through the background handler but does
                // not stop the retry loop.
                EventBus.getDefault().post(new ClientConnectionFail());
                Log.d("conncet", "sendconnectmsg fail");
            }

            @Override
            public void onTimeout() {
                EventBus.getDefault().post(new ClientConnectionFail());
            }
        });
    }

    private void sendDisConnectMsg() {
        sendTXGLinkMessage(new MsgDisconect(), null);
    }

    //连接成功，重置fcc信息
    public void onEventBackgroundThread(ClientConnectionSuccess event) {
        // Discards info from a previous controller; hasFetchFccInfo is not touched here, and is
        // cleared only by ClientConnectionFail.
        fccInfo = new FccInfo();

        try {
            // Blocks the EventBus background delivery thread for 300 ms after each success.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    //连接失败，fcc信息可以重查
    public void onEventBackgroundThread(ClientConnectionFail event) {
        // Lets the next getFccInfoASync or getFcuVersionASync call query the controller again
        // instead of returning cached info.
        hasFetchFccInfo = false;
    }

    public synchronized void setHeartBeatActive(boolean active) {
        if (active) {
            // Only one heartbeat executor exists; a second activation while it runs is ignored.
            if (heartbeatExecutor == null || heartbeatExecutor.isShutdown()) {
                heartbeatExecutor = Executors.newSingleThreadScheduledExecutor();
                // The first beat goes out at once and then every second after the previous one
                // ends.
                heartbeatExecutor.scheduleWithFixedDelay(heartbeatRunnable, 0, 1, TimeUnit.SECONDS);
            }
        } else {
            if (heartbeatExecutor != null && !heartbeatExecutor.isShutdown()) {
                heartbeatExecutor.shutdownNow();
                heartbeatExecutor = null;
            }
        }
    }

    public synchronized void setStatusCheckActive(boolean active) {
        if (active) {
            // The clock is reset even when the watchdog is already running, which gives a fresh 6
            // s window.
            lastStatusRecevieTime = System.currentTimeMillis();

            if (statusCheckExecutor == null || statusCheckExecutor.isShutdown()) {
                statusCheckExecutor = Executors.newSingleThreadScheduledExecutor();
                // Checks start at once and repeat 2 s apart, so silence is detected between 6 and
                // about 8 s after the last telemetry.
                statusCheckExecutor.scheduleWithFixedDelay(checkStatusRunnable, 0, 2, TimeUnit.SECONDS);
            }
        } else {
            if (statusCheckExecutor != null && !statusCheckExecutor.isShutdown()) {
                statusCheckExecutor.shutdownNow();
                statusCheckExecutor = null;
            }
        }
    }

    public float getSparyWidth() {
        return sparyWidth;
    }

    public void setSparyWidth(float sparyWidth) {
        this.sparyWidth = sparyWidth;
    }

    public void onStartManager(Context context) {
        // Must run before any send that can fail with a toast, and before USB polling, because
        // both use this Context.
        mContext = context;

        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        usbFilter.addAction(UsbConnection.ACTION_USB_PERMISSION);
        // The receiver registration is balanced by no unregister call in this class.
        context.registerReceiver(usbRecevier, usbFilter);
        // Starts the 3 s USB probe; a probe that finds a port posts UsbAttachEvent, which opens
        // the USB link.
        setUsbRefreshActive(true);
    }

    public void onDestroy() {
        if (mTXGClient != null) {
            mTXGClient.closeConnection();
        }
        // Cancels a pending handshake retry so it cannot fire on the closed client.
        mHandler.removeMessages(MESSAGE_SEND_CONNECT_MSG);
    }

    //查找usb设备列表
    private void refreshDeviceList() {
        // Port discovery runs on the AsyncTask background thread; the result is posted from
        // onPostExecute on the main thread.
        new AsyncTask<Void, Void, List<UsbSerialPort>>() {
            @Override
            protected List<UsbSerialPort> doInBackground(Void... params) {
                UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
                // Collects the ports of every matching serial driver; an empty list means no
                // supported device is plugged in.
                List<UsbSerialDriver> drivers =
                        UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
                List<UsbSerialPort> result = new ArrayList<>();
                for (UsbSerialDriver driver : drivers) {
                    List<UsbSerialPort> ports = driver.getPorts();
                    result.addAll(ports);
                }
                return result;
            }
            @Override
            protected void onPostExecute(List<UsbSerialPort> result) {
                //找到设备，发出事件
                if (result.size() > 0) {
                    // Posted for any non-empty result, whether or not a link is already up; the
                    // attach handler checks isConected before opening.
                    EventBus.getDefault().post(new UsbAttachEvent());
                }
            }
        }.execute((Void) null);
    }

    /**
     * Closes only the transport; the transport's disconnect callback then runs the usual failure
     * teardown.
     */
    public void disconnect() {
        if (mTXGClient != null) {
            mTXGClient.closeConnection();
        }
    }

    //查fcc ID
    private void fetchFccData(final boolean postEvent, final FccInfoResultCallback fccInfoResultCallback) {
        // First step of a three-stage chain (ID, module status, module versions); every outcome of
        // each step moves on to the next one, so the chain always ends in onGetClientFccInfoEvent.
        TXGLinkManager.getIntance().sendTXGLinkMessage(new MsgFccID(), new Packetlistener(800) {
            @Override
            public void onSuccess(Object object) {
                TXGLinkPacket txgLinkPacket = (TXGLinkPacket) object;
                // Rewinds the packet's read cursor so the ID is read from the first payload byte.
                txgLinkPacket.data.resetIndex();
                //读取12字节的fcc ID
                if (txgLinkPacket.length == 16) {
                    // The 12-byte ID is read only when the packet length is 16; any other length
                    // leaves fccId as it was.
                    ByteBuffer vl_buf = ByteBuffer.allocate(12);
                    for (int i = 0; i < 12; i++) {
                        vl_buf.put(txgLinkPacket.data.getByte());
                    }

                    byte[] fccIDBuf = vl_buf.array();
                    Log.d("flightData", "get FccID=" + CommonUtil.bytesToHexString(fccIDBuf));

                    fccInfo.fccId = fccIDBuf;
                }

                // Continues the chain even when the ID was not read.
                fetchMoudleStatus(postEvent, fccInfoResultCallback);
            }

            @Override
            public void onFaild() {
                super.onFaild();
                // The super call keeps the base listener's failure behaviour before the chain
                // continues.
                fetchMoudleStatus(postEvent, fccInfoResultCallback);

            }

            @Override
            public void onTimeout() {
                fetchMoudleStatus(postEvent, fccInfoResultCallback);
            }
        });
    }

    //查fcc各板卡状态
    private void fetchMoudleStatus(final boolean postEvent, final FccInfoResultCallback fccInfoResultCallback) {
        TXGLinkManager.getIntance().sendTXGLinkMessage(new MsgMoudleStatus(), new Packetlistener() {
            @Override
            public void onSuccess(Object object) {
                TXGLinkPacket txgLinkPacket = (TXGLinkPacket) object;
                // Parses the module-status reply into a map from module name to status value.
                final MsgMoudleStatus.MoudleStatusResponse moudleStatusResponse = new MsgMoudleStatus.MoudleStatusResponse();
                moudleStatusResponse.unpack(txgLinkPacket);
                // Any result other than MAV_RESULT_GET skips module discovery and ends the chain
                // with what has been gathered so far.
                if(moudleStatusResponse.result == MAV_RESULT.MAV_RESULT_GET) {
                    HashMap<String,Integer> statusHashMap = moudleStatusResponse.statusMap;

                    // Entries are added to the existing map, so modules found earlier in this
                    // FccInfo stay in it.
                    if(fccInfo.modules == null) {
                        fccInfo.modules = new LinkedHashMap<>();
                    }

                    //记录在线的模组
                    for( Map.Entry<String,Integer> entry : statusHashMap.entrySet()){
                        // Only modules with status value 1 whose name maps to a known ModuleType
                        // are recorded; they start without a version.
                        if(entry.getValue() == 1) {
                            ModuleType moduleType = ModuleType.getType(entry.getKey());
                            if(moduleType != null) {
                                OnlineInfo onlineInfo = new OnlineInfo();
                                onlineInfo.online = 1;
                                fccInfo.modules.put(moduleType.getName(), onlineInfo);
                            }
                        }
                    }

                    // With no recorded modules no version queries run, and the chain ends at once.
                    if(fccInfo.modules.size() > 0) {
                        // concatMap sends one version query at a time, in map order. Example:
                        // modules A and C recorded → query A, wait for its reply, then query C;
                        // toList emits once after both.
                        Observable.from(fccInfo.modules.entrySet()).concatMap(new Func1<Map.Entry<String, OnlineInfo>, Observable<TXGLinkPacket>>() {
                            @Override
                            public Observable<TXGLinkPacket> call(Map.Entry<String, OnlineInfo> stringOnlineInfoEntry) {

                                // Uses the ordinal of the module's ModuleType as the module id in
                                // the request.
                                return fetchModuleVersion(ModuleType.getType(stringOnlineInfoEntry.getKey()).ordinal());
                            }
                        }).toList().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Action1<Object>() {
                                    @Override
                                    public void call(Object moudleStatusListResponse) {
                                        // Called once after all version queries complete, and on
                                        // the main thread because of observeOn.
                                        onGetClientFccInfoEvent(postEvent, fccInfoResultCallback);
                                    }
                                });
                    } else {
                        onGetClientFccInfoEvent(postEvent, fccInfoResultCallback);
                    }
                } else {
                    onGetClientFccInfoEvent(postEvent, fccInfoResultCallback);
                }

            }

            @Override
            public void onFaild() {
                super.onFaild();
                // A failed status query still completes the chain, so callers always get a
                // callback.
                onGetClientFccInfoEvent(postEvent, fccInfoResultCallback);
            }

            @Override
            public void onTimeout() {
                onGetClientFccInfoEvent(postEvent, fccInfoResultCallback);
            }
        });
    }

    public void getFccInfoASync(final FccInfoResultCallback fccInfoResultCallback) {

        // Returns the cached info synchronously if the chain has completed since the last
        // connection failure.
        if(hasFetchFccInfo) {
            if(fccInfoResultCallback != null) {
                fccInfoResultCallback.onResult(fccInfo);
            }

            return;
        }

        // Runs the full chain without posting an EventBus event; only the callback receives the
        // result.
        fetchFccData(false, fccInfoResultCallback);
    }

    public void getFcuVersionASync(final FcuVersionResultCallback fcuVersionResultCallback) {
        // Uses the cached FCU version when the full chain has run; otherwise only the FCU version
        // is queried.
        if(hasFetchFccInfo) {
            if(fcuVersionResultCallback != null) {
                fcuVersionResultCallback.onResult(fccInfo.fcuVersion);
            }

            return;
        }

        // The version query runs on subscription; because fetchModuleVersion always emits and
        // completes, onCompleted runs even after failure, reporting the version as it stands in
        // fccInfo.
        fetchModuleVersion(ModuleType.FCU.ordinal()).subscribe(new Observer<TXGLinkPacket>() {
            @Override
            public void onCompleted() {
                if(fcuVersionResultCallback != null) {
                    fcuVersionResultCallback.onResult(fccInfo.fcuVersion);
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(TXGLinkPacket txgLinkPacket) {

            }
        });

    }

    //查模组版本信息
    public Observable<TXGLinkPacket> fetchModuleVersion(final int moduleId){
        // Cold observable: each subscription sends a new version request; outcomes are delivered
        // on the main thread.
        return Observable.create(new Observable.OnSubscribe<TXGLinkPacket>() {
            @Override
            public void call(final Subscriber<? super TXGLinkPacket> subscriber) {
                final MsgMoudleVersion msgMoudleVersion = new MsgMoudleVersion();
                msgMoudleVersion.moudleId = moduleId;
                // The subscriber's onStart is called by hand before the request is sent.
                subscriber.onStart();

                TXGLinkManager.getIntance().sendTXGLinkMessage(msgMoudleVersion, new Packetlistener() {
                    @Override
                    public void onSuccess(Object object) {
                        TXGLinkPacket txgLinkPacket = (TXGLinkPacket) object;
                        final MsgMoudleVersion.MoudleVersionResponse moudleVersionResponse = new MsgMoudleVersion.MoudleVersionResponse();
                        moudleVersionResponse.unpack(txgLinkPacket);

                        try {
                            // Only a MAV_RESULT_GET reply updates fccInfo; any other result still
                            // emits the packet and completes.
                            if(moudleVersionResponse.result == MAV_RESULT.MAV_RESULT_GET) {
                                int moudleId = moudleVersionResponse.moudleId;
                                int firstVer = moudleVersionResponse.firstVer;
                                int secondVer = moudleVersionResponse.secondVer;
                                int type = moudleVersionResponse.moudleType;

                                // The version text is the first and second numbers joined by a
                                // dot. Example: firstVer 3 and secondVer 12 → "3.12".
                                String version = firstVer + "."  + secondVer;
                                // Only the FCU reply sets the type and the top-level version.
                                if(moudleId == ModuleType.FCU.ordinal())  {
                                   fccInfo.fccType = type;
                                    fccInfo.fcuVersion = version;
                                }

                                if(fccInfo.modules == null) {
                                    fccInfo.modules = new LinkedHashMap<>();
                                }

                                // The version is written only to a module already recorded by the
                                // status step; replies for other modules leave the map unchanged.
                                OnlineInfo onlineInfo = fccInfo.modules.get(ModuleType.getType(moudleId).getName());
                                if(onlineInfo != null) {
                                    onlineInfo.ver = version;
                                    fccInfo.modules.put(ModuleType.getType(moudleId).getName(), onlineInfo);
                                }
                            }

                            subscriber.onNext(txgLinkPacket);
                            subscriber.onCompleted();
                        } catch (Exception e) {
                            // Any exception while applying the reply, such as an id with no
                            // ModuleType, is logged, and null is emitted in place of the packet.
                            e.printStackTrace();

                            subscriber.onNext(null);
                            subscriber.onCompleted();
                        }
                    }

                    @Override
                    public void onFaild() {
                        // Failures and timeouts emit null and complete, so a concatMap sequence
                        // continues to the next module.
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onTimeout() {
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                    }
                });

            }
        }).observeOn(AndroidSchedulers.mainThread());
    }

    private void onGetClientFccInfoEvent(boolean postEvent, FccInfoResultCallback fccInfoResultCallback){
        // Marks the info as fetched before notifying, so a callback that asks again gets the
        // cached answer.
        hasFetchFccInfo = true;
        // Only the EventBus path is optional; the callback runs whenever one is given.
        if(postEvent) {
            EventBus.getDefault().post(fccInfo);
        }

        if(fccInfoResultCallback != null) {
            fccInfoResultCallback.onResult(fccInfo);
        }
    }

    public FccInfo getFccInfo() {
        return fccInfo;
    }

    /**
     * 连接黑匣子
     * @param syncType 同步类型
     */
    public void connectBlackBox(final boolean syncType){
        // 连接黑匣子时停止遥测数据检测
        setStatusCheckActive(false);

        // The telemetry watchdog was stopped just above, so silence during black-box transfer does
        // not tear down the link; nothing in this method starts it again.
        MsgRequestBlackboxData requestBlackboxData =
                new MsgRequestBlackboxData(syncType);
        TXGLinkManager.getIntance().sendTXGLinkMessage(requestBlackboxData, new Packetlistener() {
            @Override
            public void onSuccess(Object object) {
                TXGLinkPacket txgLinkPacket = (TXGLinkPacket) object;
                // Rewinds the payload so the first byte read is the result code.
                txgLinkPacket.data.resetIndex();
                int acceptResult = txgLinkPacket.data.getByte();
                // The result byte is compared with the ordinal of MAV_RESULT_ACCEPTED; any other
                // value counts as rejected.
                if(acceptResult == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                    Log.w(TAG_BLACKBOX,"Connect black box success.");
                    EventBus.getDefault().post(new ConnectBlackBoxEvent(true, syncType));
                } else {
                    Log.w(TAG_BLACKBOX,"Connect black box not accept.");
                    EventBus.getDefault().post(new ConnectBlackBoxEvent(false));
                }
            }

            @Override
            public void onTimeout() {
                Log.w(TAG_BLACKBOX,"Connect black box timeout.");
                EventBus.getDefault().post(new ConnectBlackBoxEvent(false));
            }

            @Override
            public void onFaild() {
                Log.w(TAG_BLACKBOX,"Connect black box failure.");
                EventBus.getDefault().post(new ConnectBlackBoxEvent(false));
            }
        });
    }

    /**
     * 获取黑匣子的最后索引
     * @param syncType 同步类型
     */
    public void sendRequestLastIndex(final boolean syncType) {
        // The request carries syncType; the reply is a result byte followed by a 4-byte index.
        MsgRequestBlackboxLastIndex requestLastIndex =
                new MsgRequestBlackboxLastIndex(syncType);
        TXGLinkManager.getIntance().sendTXGLinkMessage(requestLastIndex, new Packetlistener() {
            @Override
            public void onSuccess(Object object) {
                TXGLinkPacket txgLinkPacket = (TXGLinkPacket) object;
                txgLinkPacket.data.resetIndex();
                int acceptResult = txgLinkPacket.data.getByte();
                if(acceptResult == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                    // Payload bytes 1 to 4 hold the last index; their byte order is decided by
                    // CommonUtil.bytesToInt.
                    byte lastIndexBuffer[] = new byte[4];
                    for (int i = 0; i < 4; i++) {
                        lastIndexBuffer[i] = txgLinkPacket.data.getByte();
                    }
                    int blackboxLastIndex = CommonUtil.bytesToInt(lastIndexBuffer, 0);
                    Log.w(TAG_BLACKBOX,"Get the black box last index:"+blackboxLastIndex);
                    EventBus.getDefault().post(new GetBlackBoxIndexEvent(true, blackboxLastIndex));
                } else {
                    Log.w(TAG_BLACKBOX,"Get black box last index not accept.");
                    // A rejection, timeout or failure posts index 0 with success false.
                    EventBus.getDefault().post(new GetBlackBoxIndexEvent(false, 0));
                }
            }

            @Override
            public void onTimeout() {
                Log.w(TAG_BLACKBOX,"Get black box last index timeout.");
                EventBus.getDefault().post(new GetBlackBoxIndexEvent(false, 0));
            }

            @Override
            public void onFaild() {
                Log.w(TAG_BLACKBOX,"Get black box last index failure.");
                EventBus.getDefault().post(new GetBlackBoxIndexEvent(false, 0));
            }
        });
    }

    /**
     * 发送查询黑匣子索引内容指令
     * @param index 黑匣子索引
     */
    public void sendRequestIndexContent(final int index) {
        Log.w(TAG_BLACKBOX,"Current query index:"+index);
        MsgRequestBlackboxIndexContent requestIndexContent =
                new MsgRequestBlackboxIndexContent(index);
        TXGLinkManager.getIntance().sendTXGLinkMessage(requestIndexContent, new Packetlistener() {
            @Override
            public void onSuccess(Object object) {
                TXGLinkPacket txgLinkPacket = (TXGLinkPacket) object;
                // Logs the whole backing array as hex before the cursor is rewound for parsing.
                String dataStr = CommonUtil.bytesToHexString(txgLinkPacket.data.getData().array());
                Log.w(TAG_BLACKBOX,"Index content:"+dataStr);
                txgLinkPacket.data.resetIndex();
                int acceptResult = txgLinkPacket.data.getByte();
                if(acceptResult == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                    // 解析查询返回的指令
                    byte[] indexByte = new byte[4];
                    // Payload layout read below: byte 0 result, bytes 1 to 4 index, bytes 5 to 12
                    // skipped, 13 to 14 year, 15 to 19 month, day, hour, minute and second, 20 to
                    // 23 skipped, 24 to 27 file size, 28 bytes in all.
                    int i;
                    for (i = 0; i<4; i++) {
                        indexByte[i] = txgLinkPacket.data.getByte();
                    }
                    // The index comes from the reply, not from the request argument, so
                    // subscribers can match replies to queries.
                    int responseIndex = CommonUtil.bytesToInt(indexByte, 0);
                    // 跳过索引值之后的8个字节
                    for (i = 0; i<8; i++) {
                        txgLinkPacket.data.getByte();
                    }

                    // The year takes two bytes, read with the data buffer's getShort.
                    short year = txgLinkPacket.data.getShort();
                    byte month = txgLinkPacket.data.getByte();
                    byte day = txgLinkPacket.data.getByte();
                    byte hour = txgLinkPacket.data.getByte();
                    byte minute = txgLinkPacket.data.getByte();
                    byte second = txgLinkPacket.data.getByte();
                    // 跳过时间之后的四个字节
                    for (i = 0; i<4; i++) {
                        txgLinkPacket.data.getByte();
                    }
                    // The file size is read only after the four bytes following the time are
                    // skipped.
                    byte[] sizeByte = new byte[4];
                    for (i = 0; i<4; i++) {
                        sizeByte[i] = txgLinkPacket.data.getByte();
                    }
                    int fileSize = CommonUtil.bytesToInt(sizeByte, 0);
                    Log.w(TAG_BLACKBOX,"Acceptable black box data size:"+fileSize);
                    // The date fields are turned into a timestamp by CommonUtil before the event
                    // is posted.
                    long lDataIndexTimestamp =
                            CommonUtil.dateToTimestamp(year, month, day, hour, minute, second);
                    EventBus.getDefault().post(new GetBlackBoxIndexContentEvent(true, responseIndex,
                            lDataIndexTimestamp, fileSize));
                } else {
                    Log.w(TAG_BLACKBOX,"Get black box index content not accept.");
                    // Every failure path posts index -1 with a zero timestamp and zero size.
                    EventBus.getDefault().post(new GetBlackBoxIndexContentEvent(false, -1, 0, 0));
                }
            }

            @Override
            public void onTimeout() {
                Log.w(TAG_BLACKBOX,"Get black box index content timeout.");
                EventBus.getDefault().post(new GetBlackBoxIndexContentEvent(false, -1, 0, 0));
            }

            @Override
            public void onFaild() {
                Log.w(TAG_BLACKBOX,"Get black box index content failure.");
                EventBus.getDefault().post(new GetBlackBoxIndexContentEvent(false, -1, 0, 0));
            }
        });
    }

    /**
     * 查询数据大小
     * @param index 查询的索引
     */
    public void sendRequestDataSize(final int index) {
        // Requests the data size for one index; the reply layout is a result byte, a 4-byte index
        // and a 4-byte size.
        MsgRequestBlackboxDataSize requestDataSize = new MsgRequestBlackboxDataSize(index);
        TXGLinkManager.getIntance().sendTXGLinkMessage(requestDataSize, new Packetlistener() {
            @Override
            public void onSuccess(Object object) {
                TXGLinkPacket txgLinkPacket = (TXGLinkPacket) object;
                txgLinkPacket.data.resetIndex();
                // 读取第一个字节
                int result = txgLinkPacket.data.getByte();
                if(MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal() == result) {
                    // 访问黑匣子数据
                    // 第2~5字节为当前查询结果的索引值
                    byte currentIndex[] = new byte[4];
                    // Bytes 1 to 4 are read only to move the cursor; the converted index is not
                    // used.
                    int i;
                    for (i = 0; i<4; i++) {
                        currentIndex[i] = txgLinkPacket.data.getByte();
                    }
                    CommonUtil.bytesToInt(currentIndex, 0);

                    // 第6~9字节长度数据
                    byte[] dataSizeBuffer = new byte[4];
                    for (i = 0; i<4; i++) {
                        dataSizeBuffer[i] = txgLinkPacket.data.getByte();
                    }
                    // Bytes 5 to 8 hold the size posted in the event.
                    int dataSize = CommonUtil.bytesToInt(dataSizeBuffer, 0);
                    Log.w(TAG_BLACKBOX,"Receive the data size:"+dataSize);
                    EventBus.getDefault().post(new GetBlackBoxDataSizeEvent(true, dataSize));
                } else {
                    Log.w(TAG_BLACKBOX,"Get black box data size not accept.");
                    // A rejected, failed or timed-out request posts size 0 with success false.
                    EventBus.getDefault().post(new GetBlackBoxDataSizeEvent(false, 0));
                }
            }

            @Override
            public void onTimeout() {
                Log.w(TAG_BLACKBOX,"Get black box data size timeout.");
                EventBus.getDefault().post(new GetBlackBoxDataSizeEvent(false, 0));
            }

            @Override
            public void onFaild() {
                Log.w(TAG_BLACKBOX,"Get black box data size failure.");
                EventBus.getDefault().post(new GetBlackBoxDataSizeEvent(false, 0));
            }
        });
    }

    /**
     * 发送获取对应索引编号的具体内容
     * @param index 索引值
     * @param packageNo 包编号
     */
    public void sendRequestDataContent(final int index, final int packageNo) {
        Log.w(TAG_BLACKBOX,"Will receive data index:"+index+" and package no:"+packageNo);
        MsgRequestBlackboxDataContent requestDataContent =
                new MsgRequestBlackboxDataContent(index, packageNo);
        // Built with 400 instead of the no-argument constructor used by most requests here.
        TXGLinkManager.getIntance().sendTXGLinkMessage(requestDataContent, new Packetlistener(400) {
            @Override
            public void onSuccess(Object object) {
                TXGLinkPacket txgLinkPacket = (TXGLinkPacket) object;
                txgLinkPacket.data.resetIndex();
                // The first 4 payload bytes echo the package number, and there is no result byte
                // before them.
                byte[] recvPackageNo = new byte[4];
                int i ;
                for (i = 0; i < 4; i++) {
                    recvPackageNo[i] = txgLinkPacket.data.getByte();
                }
                // When the packet length is 9, the reply counts as a success with an empty byte
                // array for the requested package.
                if(txgLinkPacket.length == 9) {
                    EventBus.getDefault().post(new GetBlackBoxDataContentEvent(true, packageNo, new byte[0]));
                } else {
                    int no = CommonUtil.bytesToInt(recvPackageNo, 0);
                    Log.w(TAG_BLACKBOX,"Receive response's package no:"+no);
                    // An echoed number that differs from the request is reported as a failure with
                    // package 0 and null data.
                    if(no != packageNo) {
                        Log.w(TAG_BLACKBOX,"Get black box data failure.");
                        EventBus.getDefault().post(new GetBlackBoxDataContentEvent(false, 0, null));
                    } else {
                        // Everything after the 4-byte echo is content. Example: data.size() 260 →
                        // 256 content bytes copied in order.
                        int size = txgLinkPacket.data.size() - 4;
                        byte[] dataBytes = new byte[size];
                        for (i = 0; i < size; i++) {
                            dataBytes[i] = txgLinkPacket.data.getByte();
                        }
                        EventBus.getDefault().post(new GetBlackBoxDataContentEvent(true, packageNo, dataBytes));
                    }
                }
            }

            @Override
            public void onTimeout() {
                Log.w(TAG_BLACKBOX,"Get black box data timeout.");
                // A timeout or failure keeps the requested package number so the caller knows
                // which package to retry.
                EventBus.getDefault().post(new GetBlackBoxDataContentEvent(false, packageNo, null));
            }

            @Override
            public void onFaild() {
                Log.w(TAG_BLACKBOX,"Get black box data failure.");
                EventBus.getDefault().post(new GetBlackBoxDataContentEvent(false, packageNo, null));
            }
        });
    }

    //查询是否授权飞行
    private void fetchUavRegulatoryState() {
        // The shared state object is sent as the request and then overwritten with the reply.
        TXGLinkManager.getIntance().sendTXGLinkMessage(uavRegulatoryState, new Packetlistener() {
            @Override
            public void onSuccess(Object object) {
                TXGLinkPacket txgLinkPacket = (TXGLinkPacket) object;

                uavRegulatoryState.unpack(txgLinkPacket);
                // The shared object is posted after each success, failure or timeout; on failure
                // it still holds the previous reply.
                EventBus.getDefault().post(uavRegulatoryState);

                //需要获取电子围栏时，再去查电子围栏数据
                if(uavRegulatoryState.isHasFetchFence()) {
                    // The fence is fetched only when the reply's flag asks for it.
                    fetchElectronicEenceSize();
                }
            }

            @Override
            public void onTimeout() {

                EventBus.getDefault().post(uavRegulatoryState);
            }

            @Override
            public void onFaild() {
                EventBus.getDefault().post(uavRegulatoryState);
            }
        });
    }

    /**
     * First step of the fence download: the reply gives the number of fence entries.
     */
    private void fetchElectronicEenceSize() {
        MsgGetElectronicEenceSize msgGetElectronicEenceSize = new MsgGetElectronicEenceSize();
        TXGLinkManager.getIntance().sendTXGLinkMessage(msgGetElectronicEenceSize, new Packetlistener() {
            @Override
            public void onSuccess(Object object) {
                TXGLinkPacket txgLinkPacket = (TXGLinkPacket) object;
                // The reply is unpacked into the request object, and getTotalSize reads the count
                // from it.
                msgGetElectronicEenceSize.unpack(txgLinkPacket);

                // Marks the fence as fetched and starts a new empty list before the entries are
                // requested, so the list refills from empty.
                electronicEenceInfo.fetched = true;
                electronicEenceInfo.totalSize = msgGetElectronicEenceSize.getTotalSize();
                electronicEenceInfo.lstElectronicEenceBase = new ArrayList<>();

                // With a total of 0, fetchElectronicEence does nothing, so no fence event is
                // posted after a successful size query.
                fetchElectronicEence();
            }

            @Override
            public void onTimeout() {
                // On timeout or failure the old list and size stay, with fetched false, and the
                // info is posted at once.
                electronicEenceInfo.fetched = false;
                EventBus.getDefault().post(electronicEenceInfo);
            }

            @Override
            public void onFaild() {
                electronicEenceInfo.fetched = false;
                EventBus.getDefault().post(electronicEenceInfo);
            }
        });
    }

    private void fetchElectronicEence() {
        // Runs only after a successful size query with at least one entry.
        if(electronicEenceInfo.fetched && electronicEenceInfo.totalSize > 0) {
            final List<Integer> lstId = new ArrayList<>();
            // Entry ids are numbered from 1 to totalSize inclusive. Example: totalSize 3 → ids 1,
            // 2, 3.
            for (int i = 1; i <= electronicEenceInfo.totalSize; i++) {
                lstId.add(i);
            }

            // concatMap sends one entry request at a time; toList waits for all of them, then the
            // full info is posted once on the main thread.
            Observable.from(lstId).concatMap(new Func1<Integer, Observable<ElectronicEenceBase>>() {
                @Override
                public Observable<ElectronicEenceBase> call(Integer integer) {
                    return fetchEachElectronicEence(integer);
                }
            }).toList().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Object>() {
                      @Override
                      public void call(Object o) {
                          // Entries that failed are missing from the list, so its size can be
                          // smaller than totalSize.
                          EventBus.getDefault().post(electronicEenceInfo);
                      }
                  });
        }
    }

    public Observable<ElectronicEenceBase> fetchEachElectronicEence(final int id) {
        // Cold observable: each subscription sends a fresh request for one fence entry; results
        // are delivered on the main thread.
        return Observable.create(new Observable.OnSubscribe<ElectronicEenceBase>() {
            @Override
            public void call(final Subscriber<? super ElectronicEenceBase> subscriber) {
                final MsgFetchElectronicEence fetchElectronicEence = new MsgFetchElectronicEence(id);
                subscriber.onStart();
                TXGLinkManager.getIntance().sendTXGLinkMessage(fetchElectronicEence, new Packetlistener() {
                    @Override
                    public void onSuccess(Object object) {
                        TXGLinkPacket txgLinkPacket = (TXGLinkPacket) object;
                        fetchElectronicEence.unpack(txgLinkPacket);
                        // Adds the parsed entry to the shared list before emitting it.
                        electronicEenceInfo.lstElectronicEenceBase.add(fetchElectronicEence.getElectronicEence());

                        subscriber.onNext(fetchElectronicEence.getElectronicEence());
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onFaild() {
                        // Failures and timeouts emit null and complete, so the concatMap sequence
                        // goes on to the next id.
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onTimeout() {
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                    }
                });
            }
        }).observeOn(AndroidSchedulers.mainThread());
    }
}
