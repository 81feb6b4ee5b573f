/*
 * Hosts a local HTML page in a WebView and serves it as the front end for reading and writing
 * settings on a device reached through TXGLinkManager. JavaScript calls named handlers on the
 * bridge, and each handler builds a protocol message, sends it, and compares a reply byte with
 * MAV_RESULT ordinals to answer the page with a code of 1 or 0, either as a JSON object or as a
 * bare string. Telemetry events arriving on the main thread fill shared meter, stick and voltage
 * objects, which are pushed to the page only while its reported page name matches and a time gate
 * has passed. Firmware updates run as a chain: getUpdateInfo fetches and stores the server list,
 * uploadFireware downloads one file, and startUpload then sends a request, an ID, a length,
 * numbered content chunks and a done message, each step starting only from the previous accepted
 * reply. The isUpdating flag spans that chain and makes the back key do nothing until it ends.
 */
package com.nortetor.topxgungcs.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.nortetor.gcssdk.connection.callback.Packetlistener;
import com.nortetor.gcssdk.event.ClientConnectionFail;
import com.nortetor.gcssdk.event.ClientConnectionSuccess;
import com.nortetor.gcssdk.event.MessageEvent;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.protocol.fileparameter.MsgBatVoltAdjust;
import com.nortetor.gcssdk.protocol.fileparameter.MsgBatVoltProtect;
import com.nortetor.gcssdk.protocol.fileparameter.MsgControllerAdjust;
import com.nortetor.gcssdk.protocol.fileparameter.MsgControllerRev;
import com.nortetor.gcssdk.protocol.fileparameter.MsgCopterType;
import com.nortetor.gcssdk.protocol.fileparameter.MsgEnsitivity;
import com.nortetor.gcssdk.protocol.fileparameter.MsgGPSLocation;
import com.nortetor.gcssdk.protocol.fileparameter.MsgMoudleVersion;
import com.nortetor.gcssdk.protocol.fileparameter.MsgReciverType;
import com.nortetor.gcssdk.protocol.fileparameter.MsgResetDefault;
import com.nortetor.gcssdk.protocol.fileparameter.MsgWheelBase;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgControllerData;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgGPSData;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgPose;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgStatusMonitor;
import com.nortetor.gcssdk.protocol.type.MAV_RESULT;
import com.nortetor.gcssdk.protocol.type.ModuleType;
import com.nortetor.gcssdk.protocol.updatefirmware.MsgAppAttr;
import com.nortetor.gcssdk.protocol.updatefirmware.MsgRequestUpdate;
import com.nortetor.gcssdk.protocol.updatefirmware.MsgSendContent;
import com.nortetor.gcssdk.protocol.updatefirmware.MsgUpdateDone;
import com.nortetor.gcssdk.protocol.updatefirmware.MsgUpdateID;
import com.nortetor.gcssdk.service.TXGLinkManager;
import com.nortetor.topxgungcs.R;
import com.nortetor.topxgungcs.api.ApiManager;
import com.nortetor.topxgungcs.api.model.Firmware;
import com.nortetor.topxgungcs.base.TXGBTBaseActivity;
import com.nortetor.topxgungcs.config.TXGApplication;
import com.nortetor.topxgungcs.opt.OptBatVoltCorrect;
import com.nortetor.topxgungcs.opt.OptControlData;
import com.nortetor.topxgungcs.opt.OptCurBatVolt;
import com.nortetor.topxgungcs.opt.OptCurPage;
import com.nortetor.topxgungcs.opt.OptError;
import com.nortetor.topxgungcs.opt.OptLanguage;
import com.nortetor.topxgungcs.opt.OptMeterData;
import com.nortetor.topxgungcs.opt.OptSetCopterType;
import com.nortetor.topxgungcs.opt.OptSetGpsLocation;
import com.nortetor.topxgungcs.opt.OptSetLvProject;
import com.nortetor.topxgungcs.opt.OptSetRecevierType;
import com.nortetor.topxgungcs.opt.OptSetRevStatus;
import com.nortetor.topxgungcs.opt.OptSetSensRate;
import com.nortetor.topxgungcs.opt.OptSetWheelBase;
import com.nortetor.topxgungcs.opt.OptUpdateProgress;
import com.nortetor.topxgungcs.opt.OptUploadFireware;
import com.nortetor.topxgungcs.opt.RevStatus;
import com.nortetor.topxgungcs.opt.UpdateInfo;
import com.nortetor.topxgungcs.opt.callback.BatSeriesCallback;
import com.nortetor.topxgungcs.opt.callback.GpsLocationCallback;
import com.nortetor.topxgungcs.opt.callback.LvProjectCallback;
import com.nortetor.topxgungcs.opt.callback.RevStatusCallback;
import com.nortetor.topxgungcs.opt.callback.SensRateCallback;
import com.nortetor.topxgungcs.opt.callback.UpdateInfoCallback;
import com.nortetor.topxgungcs.opt.callback.WheelBaseCallback;
import com.nortetor.topxgungcs.utils.CommonUtil;
import com.nortetor.topxgungcs.utils.FileUtils;
import com.nortetor.topxgungcs.utils.GsonUtils;
import com.nortetor.topxgungcs.utils.Network;
import com.nortetor.topxgungcs.utils.WebViewJavascriptBridge;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

/**
 * Progress dialogs, the device scan list and the connection event callbacks used below are
 * inherited from TXGBTBaseActivity; this class adds the bridge handlers, the telemetry fan-out and
 * the firmware update sequence on top of them.
 */
public class WebAssistantActivity extends TXGBTBaseActivity {
    /**
     * Created in onCreate after the page starts loading; every callJsFor method and
     * setLocalLanguage go through it, so none of them may run before onCreate has assigned it.
     */
    private WebViewJavascriptBridge bridge;
    private WebView mWebView;
    /**
     * Collects fields from three telemetry types, but only status monitor events push it to the
     * page, so pose and GPS values changed in between are sent with the next status monitor push.
     */
    private OptMeterData meterData = new OptMeterData();
    /**
     * Holds stick positions already rescaled by the controller data branch of onEventMainThread;
     * pushed only while the page reports ControlSetting.
     */
    private OptControlData optControlData = new OptControlData();
    /**
     * Mirrors the rounded battery voltage taken from each status monitor message; pushed only
     * while the page reports LvProjectSetting.
     */
    private OptCurBatVolt optCurBatVolt = new OptCurBatVolt();
    /**
     * Page name last reported by JavaScript through the curPage handler; the default matches none
     * of the three names the push methods test for, so no telemetry reaches the page until it
     * reports a page.
     */
    private String curPage = "Main";
    /**
     * Set from the page's canGoBack flag, where only the value 1 counts as true; when true the
     * back key asks the page to navigate instead of starting the exit prompt.
     */
    private boolean canGoBack = false;

    /**
     * Single timestamp shared by callJsForMeter, callJsForControlData and callJsForCurBatVolt, so
     * a push from any of them restarts the wait for all three.
     */
    private long lastCallJsTime;
    /**
     * Filled by getUpdateInfo with the server firmware list keyed by module name; uploadFireware
     * and its download completion read the URL and version from it, and each key must equal a
     * ModuleType constant name for the ordinal lookups to work.
     */
    private LinkedHashMap<String, Firmware> firewareLinkedHashMap;

    /**
     * Time of the last back press that showed the exit prompt; starting at 0 guarantees the first
     * press only shows the prompt.
     */
    private long exitTime = 0;
    /**
     * Set when a firmware download starts and cleared on every failure branch of the update chain
     * and at the end of the restart countdown; onKeyDown ignores the back key while it is true.
     */
    private boolean isUpdating;//是否正在升级

    /** 3.4V-4.2V **/
    public static final float[] batvaltMinMax = new float[]{3.4f, 4.2f};
    /**
     * Series count last inferred from telemetry; stays 0 until a status monitor voltage lands
     * inside one of the ranges, and a voltage in a gap between ranges leaves the previous value in
     * place. Read by the batSeries and batVoltCorrect handlers.
     */
    private int batSeries;//当前电池串联个数
    /**
     * Holds the last accepted reverse-status reply after it is unpacked; written only by the
     * controlRevStatus handler.
     */
    private MsgControllerRev revMsg;

    /**
     * Builds the WebView, loads the bundled page, attaches the bridge and registers every handler
     * the page can call; handlers must be registered here because the page may call them as soon
     * as it finishes loading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_assistant);
        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        // JavaScript must be on for the page and the bridge to run; DOM storage and the database
        // flag let the page keep its own local state between loads.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setAllowFileAccess(true); // 设置允许访问文件数据
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        // setWebContentsDebuggingEnabled exists only from API 19, so older devices skip the call
        // rather than fail on a missing method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // The page comes from the app's assets, so it loads without network access; the bridge
        // below is attached right after the load begins.
        mWebView.loadUrl("file:///android_asset/dist/index.html");

        // UserServerHandler is passed to the bridge constructor, separate from the named handlers
        // registered below.
        bridge = new WebViewJavascriptBridge(this, mWebView, new UserServerHandler());
        // The load callback brackets page loading with the progress dialog and, once loaded, sends
        // the language and the current link state so the page starts with correct values instead
        // of waiting for the next connection event.
        bridge.setLoadCallback(new WebViewJavascriptBridge.LoadCallback() {

            @Override
            public void onLoadStart() {
                showProgressDialog();
            }

            @Override
            public void onLoadFinish() {
                // Language is sent before the connection state, and both before the dialog is
                // closed.
                setLocalLanguage();
                if (TXGLinkManager.getIntance().isConected()) {
                    callJsForConnected();
                } else {
                    callJsForDisconnected();
                }
                dismissProgressDialog();
            }
        });

        // Lets the page show an error text natively; the data is parsed with Gson into OptError
        // and its message is shown as a short toast with no reply.
        bridge.registerHandler("com.nortetor.error", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                OptError optError = GsonUtils.parseJson(OptError.class, data);
                Toast.makeText(getApplicationContext(), optError.message, Toast.LENGTH_SHORT).show();
            }
        });

        // Replies with the installed app's versionName prefixed by v, so a versionName of 1.2.0
        // answers v1.2.0; if the package lookup throws, the trace is printed and the page gets no
        // reply.
        bridge.registerHandler("com.nortetor.version", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                try {
                    String param = "v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    jsCallback.callback(param);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Answers synchronously from the link manager's current state with the plain string
        // connected or disconnected.
        bridge.registerHandler("com.nortetor.checkConnectionStatus", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                if (TXGLinkManager.getIntance().isConected()) {
                    jsCallback.callback("connected");
                } else {
                    jsCallback.callback("disconnected");
                }
            }
        });
        // Opens the inherited device scan list; the page gets no reply, and connection results
        // arrive later through the connection event methods.
        bridge.registerHandler("com.nortetor.scandialog", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                showScanDeviceList();
            }
        });

        // Keeps curPage and canGoBack in step with the page; the telemetry push methods and
        // onKeyDown read both, and no reply is sent.
        bridge.registerHandler("com.nortetor.curPage", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                OptCurPage optCurPage = GsonUtils.parseJson(OptCurPage.class, data);
                curPage = optCurPage.page;
                canGoBack = optCurPage.canGoBack == 1 ? true : false;
            }
        });

        // Reads the copter type. The reply carries the type byte first and the accept byte second,
        // and both are read in that order from the packet buffer. Accepted replies answer
        // {"code":1,"copterType":n}; any other result is routed into onFaild so the page gets
        // {"code":0}.
        bridge.registerHandler("com.nortetor.copterType", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                // Every read handler here builds its message with true and every set handler with
                // false, and the reply layouts differ accordingly.
                MsgCopterType msgCopterType = new MsgCopterType(true);
                // Shared by all three callbacks; the non-accepted branch reaches onFaild before
                // anything was put into it, so the page sees only the code field.
                final JSONObject jsonObject = new JSONObject();
                TXGLinkManager.getIntance().sendTXGLinkMessage(msgCopterType, new Packetlistener() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        showProgressDialog();
                    }

                    @Override
                    public void onSuccess(Object response) {
                        dismissProgressDialog();
                        TXGLinkPacket packet = (TXGLinkPacket) response;
                        // getByte advances through the payload, so the type must be read before
                        // the result byte.
                        int copterType = packet.data.getByte();
                        int acceptResult = packet.data.getByte();
                        if (acceptResult == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                            try {
                                jsonObject.put("code", 1);
                                jsonObject.put("copterType", copterType);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            jsCallback.callback(jsonObject.toString());
                        } else {
                            onFaild();
                        }
                    }

                    @Override
                    public void onFaild() {
                        dismissProgressDialog();
                        try {
                            jsonObject.put("code", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        jsCallback.callback(jsonObject.toString());
                    }

                    @Override
                    public void onTimeout() {
                        dismissProgressDialog();
                        try {
                            jsonObject.put("code", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        jsCallback.callback(jsonObject.toString());
                    }
                });
            }
        });

        // Writes the copter type chosen on the page. The reply's first byte is the accept result;
        // the page gets the string 1 or 0 and the user sees a toast for either outcome.
        bridge.registerHandler("com.nortetor.setCopterType", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                // Gson parses the page's JSON into OptSetCopterType and only its copterType field
                // is copied into the outgoing message.
                OptSetCopterType optSetCopterType = GsonUtils.parseJson(OptSetCopterType.class, data);
                MsgCopterType msgCopterType = new MsgCopterType(false);
                msgCopterType.copterType = optSetCopterType.copterType;
                TXGLinkManager.getIntance().sendTXGLinkMessage(msgCopterType, new Packetlistener() {
                    @Override
                    public void onSuccess(Object response) {
                        dismissProgressDialog();
                        TXGLinkPacket packet = (TXGLinkPacket) response;
                        int acceptResult = packet.data.getByte();
                        if (acceptResult == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                            Toast.makeText(WebAssistantActivity.this, R.string.set_success_for_restart, Toast.LENGTH_SHORT).show();
                            jsCallback.callback("1");
                        } else {
                            Toast.makeText(WebAssistantActivity.this, R.string.set_failed, Toast.LENGTH_SHORT).show();
                            jsCallback.callback("0");
                        }
                    }

                    @Override
                    public void onFaild() {
                        dismissProgressDialog();
                        Toast.makeText(WebAssistantActivity.this, R.string.set_failed, Toast.LENGTH_SHORT).show();
                        jsCallback.callback("0");
                    }

                    @Override
                    public void onTimeout() {
                        jsCallback.callback("0");
                        Toast.makeText(WebAssistantActivity.this, R.string.set_failed, Toast.LENGTH_SHORT).show();
                        dismissProgressDialog();
                    }
                });
            }
        });

        // Reads the receiver type with the same layout as copterType: value byte, then accept
        // byte. Success answers a JSON object with code 1; link failure or timeout answers the
        // literal {"code":0}.
        bridge.registerHandler("com.nortetor.recevierType", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                MsgReciverType msgReciverType = new MsgReciverType(true);
                TXGLinkManager.getIntance().sendTXGLinkMessage(msgReciverType, new Packetlistener() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        showProgressDialog();
                    }

                    @Override
                    public void onSuccess(Object response) {
                        dismissProgressDialog();
                        TXGLinkPacket packet = (TXGLinkPacket) response;
                        int recevierType = packet.data.getByte();
                        int acceptResult = packet.data.getByte();
                        if (acceptResult == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("code", 1);
                                jsonObject.put("recevierType", recevierType);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            jsCallback.callback(jsonObject.toString());
                        }
                    }

                    @Override
                    public void onFaild() {
                        dismissProgressDialog();
                        jsCallback.callback("{\"code\":0}");
                    }

                    @Override
                    public void onTimeout() {
                        dismissProgressDialog();
                        jsCallback.callback("{\"code\":0}");
                    }
                });
            }
        });


        // Writes the receiver type parsed from the page JSON; answers the string 1 only on an
        // accepted result and 0 otherwise, without any toast.
        bridge.registerHandler("com.nortetor.setRecevierType", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                OptSetRecevierType optSetRecevierType = GsonUtils.parseJson(OptSetRecevierType.class, data);
                MsgReciverType msgReciverType = new MsgReciverType(false);
                msgReciverType.reciverType = optSetRecevierType.recevierType;
                TXGLinkManager.getIntance().sendTXGLinkMessage(msgReciverType, new Packetlistener() {
                    @Override
                    public void onSuccess(Object response) {
                        dismissProgressDialog();
                        TXGLinkPacket packet = (TXGLinkPacket) response;
                        int acceptResult = packet.data.getByte();
                        if (acceptResult == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                            jsCallback.callback("1");
                        } else {
                            jsCallback.callback("0");
                        }
                    }

                    @Override
                    public void onFaild() {
                        jsCallback.callback("0");
                        dismissProgressDialog();
                    }

                    @Override
                    public void onTimeout() {
                        jsCallback.callback("0");
                        dismissProgressDialog();
                    }
                });
            }
        });

        // Reads the channel reverse settings, passing 1000 to the Packetlistener constructor. The
        // first payload byte is skipped, the second is the accept result, and on acceptance the
        // whole packet is unpacked again into a fresh MsgControllerRev kept in revMsg.
        bridge.registerHandler("com.nortetor.controlRevStatus", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                MsgControllerRev msgControllerRev = new MsgControllerRev(true);
                TXGLinkManager.getIntance().sendTXGLinkMessage(msgControllerRev, new Packetlistener(1000) {
                    @Override
                    public void onSuccess(Object response) {
                        dismissProgressDialog();
                        TXGLinkPacket packet = (TXGLinkPacket) response;
                        packet.data.getByte();
                        int acceptResult = packet.data.getByte();
                        // Every outcome answers the same RevStatusCallback shape, only its code
                        // and revStatus differ, so the page can parse one format.
                        RevStatusCallback revStatusCallback = new RevStatusCallback();
                        if (acceptResult == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                            revMsg = new MsgControllerRev(false);
                            revMsg.unpack(packet);
                            revStatusCallback.code = 1;
                            RevStatus revStatus = new RevStatus();
                            revStatusCallback.revStatus = revStatus;
                            // Message fields map to page names as rolling to rc_ail, pitch to
                            // rc_ele, throttle to rc_thr, yaw to rc_rud, mode to rc_ch5 and
                            // return_flight to rc_ch6; setControlRevStatus uses the same pairs in
                            // reverse, so a read followed by a write keeps each channel on the
                            // same field.
                            revStatus.rc_ail = revMsg.rolling;
                            revStatus.rc_ele = revMsg.pitch;
                            revStatus.rc_thr = revMsg.throttle;
                            revStatus.rc_rud = revMsg.yaw;
                            revStatus.rc_ch5 = revMsg.mode;
                            revStatus.rc_ch6 = revMsg.return_flight;
                            jsCallback.callback(GsonUtils.toJson(revStatusCallback));
                        } else {
                            revStatusCallback.code = 0;
                            jsCallback.callback(GsonUtils.toJson(revStatusCallback));
                        }
                    }

                    @Override
                    public void onFaild() {
                        RevStatusCallback revStatusCallback = new RevStatusCallback();
                        revStatusCallback.code = 0;
                        jsCallback.callback(GsonUtils.toJson(revStatusCallback));
                        dismissProgressDialog();
                    }

                    @Override
                    public void onTimeout() {
                        RevStatusCallback revStatusCallback = new RevStatusCallback();
                        revStatusCallback.code = 0;
                        jsCallback.callback(GsonUtils.toJson(revStatusCallback));
                        dismissProgressDialog();
                    }
                });
            }
        });

        // Writes the reverse settings the page sends in the RevStatus shape that controlRevStatus
        // produced, copying the six channels back with the same name mapping.
        bridge.registerHandler("com.nortetor.setControlRevStatus", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                OptSetRevStatus optSetRevStatus = GsonUtils.parseJson(OptSetRevStatus.class, data);
                MsgControllerRev msg = new MsgControllerRev(false);
                msg.rolling = optSetRevStatus.revStatus.rc_ail;
                msg.pitch = optSetRevStatus.revStatus.rc_ele;
                msg.throttle = optSetRevStatus.revStatus.rc_thr;
                msg.yaw = optSetRevStatus.revStatus.rc_rud;
                msg.mode = optSetRevStatus.revStatus.rc_ch5;
                msg.return_flight = optSetRevStatus.revStatus.rc_ch6;
                TXGLinkManager.getIntance().sendTXGLinkMessage(msg, new Packetlistener() {
                    @Override
                    public void onSuccess(Object response) {
                        dismissProgressDialog();
                        TXGLinkPacket packet = (TXGLinkPacket) response;
                        int acceptResult = packet.data.getByte();
                        if (acceptResult == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                            jsCallback.callback("1");
                        } else {
                            jsCallback.callback("0");
                        }
                    }

                    @Override
                    public void onFaild() {
                        dismissProgressDialog();
                        jsCallback.callback("0");
                    }

                    @Override
                    public void onTimeout() {
                        dismissProgressDialog();
                        jsCallback.callback("0");
                    }
                });
            }
        });

        // Starts stick calibration; startOrEndAdjust sends the adjust message with isStart true
        // and answers 1 or 0.
        bridge.registerHandler("com.nortetor.startCorrectControl", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                startOrEndAdjust(true,jsCallback);
            }
        });

        // Ends stick calibration through the same method with isStart false, so both ends share
        // one reply layout.
        bridge.registerHandler("com.nortetor.endCorrectControl", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                startOrEndAdjust(false,jsCallback);
            }
        });

        // Reads the GPS mounting offsets as two bytes, x then y. No accept byte is checked, so any
        // reply that arrives answers code 1 with both values, while link failure or timeout
        // answers code 0.
        bridge.registerHandler("com.nortetor.gpsLocation", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                MsgGPSLocation msgGPSLocation = new MsgGPSLocation(true);
                TXGLinkManager.getIntance().sendTXGLinkMessage(msgGPSLocation, new Packetlistener() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        showProgressDialog();
                    }

                    @Override
                    public void onSuccess(Object response) {
                        dismissProgressDialog();
                        TXGLinkPacket packet = (TXGLinkPacket) response;
                        int x = packet.data.getByte();
                        int y = packet.data.getByte();
                        GpsLocationCallback gpsLocationCallback = new GpsLocationCallback();
                        gpsLocationCallback.code = 1;
                        gpsLocationCallback.gpsX = x;
                        gpsLocationCallback.gpsY = y;
                        jsCallback.callback(GsonUtils.toJson(gpsLocationCallback));
                    }

                    @Override
                    public void onFaild() {
                        dismissProgressDialog();
                        GpsLocationCallback gpsLocationCallback = new GpsLocationCallback();
                        gpsLocationCallback.code = 0;
                        jsCallback.callback(GsonUtils.toJson(gpsLocationCallback));
                    }

                    @Override
                    public void onTimeout() {
                        dismissProgressDialog();
                        GpsLocationCallback gpsLocationCallback = new GpsLocationCallback();
                        gpsLocationCallback.code = 0;
                        jsCallback.callback(GsonUtils.toJson(gpsLocationCallback));
                    }
                });
            }
        });

        // Writes the GPS offsets gpsX and gpsY parsed from the page; an accepted result shows a
        // success toast and answers 1, anything else answers 0.
        bridge.registerHandler("com.nortetor.setGpsLocation", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                OptSetGpsLocation optSetGpsLocation = GsonUtils.parseJson(OptSetGpsLocation.class, data);
                MsgGPSLocation msgGPSLocation = new MsgGPSLocation(false);
                msgGPSLocation.GPS_X = optSetGpsLocation.gpsX;
                msgGPSLocation.GPS_Y = optSetGpsLocation.gpsY;
                TXGLinkManager.getIntance().sendTXGLinkMessage(msgGPSLocation, new Packetlistener() {
                    @Override
                    public void onSuccess(Object response) {
                        dismissProgressDialog();
                        TXGLinkPacket packet = (TXGLinkPacket) response;
                        int acceptResult = packet.data.getByte();
                        if (acceptResult == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                            Toast.makeText(WebAssistantActivity.this, R.string.set_success, Toast.LENGTH_SHORT).show();
                            jsCallback.callback("1");
                        } else {
                            jsCallback.callback("0");
                        }
                    }

                    @Override
                    public void onFaild() {
                        jsCallback.callback("0");
                        dismissProgressDialog();
                    }

                    @Override
                    public void onTimeout() {
                        jsCallback.callback("0");
                        dismissProgressDialog();
                    }
                });
            }
        });

        // Reads the wheelbase as one value byte followed by the accept byte; answers a
        // WheelBaseCallback with code 1 and the value, or code 0 for a rejected result, failure or
        // timeout.
        bridge.registerHandler("com.nortetor.wheelbase", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                MsgWheelBase msgWheelBase = new MsgWheelBase(true);
                TXGLinkManager.getIntance().sendTXGLinkMessage(msgWheelBase, new Packetlistener() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        showProgressDialog();
                    }

                    @Override
                    public void onSuccess(Object response) {
                        dismissProgressDialog();
                        TXGLinkPacket packet = (TXGLinkPacket) response;
                        int wheelbase = packet.data.getByte();
                        int acceptResult = packet.data.getByte();
                        if (acceptResult == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                            WheelBaseCallback wheelBaseCallback = new WheelBaseCallback();
                            wheelBaseCallback.code = 1;
                            wheelBaseCallback.wheelbase = wheelbase;
                            jsCallback.callback(GsonUtils.toJson(wheelBaseCallback));
                        } else {
                            WheelBaseCallback wheelBaseCallback = new WheelBaseCallback();
                            wheelBaseCallback.code = 0;
                            jsCallback.callback(GsonUtils.toJson(wheelBaseCallback));
                        }
                    }

                    @Override
                    public void onFaild() {
                        dismissProgressDialog();
                        WheelBaseCallback wheelBaseCallback = new WheelBaseCallback();
                        wheelBaseCallback.code = 0;
                        jsCallback.callback(GsonUtils.toJson(wheelBaseCallback));
                    }

                    @Override
                    public void onTimeout() {
                        dismissProgressDialog();
                        WheelBaseCallback wheelBaseCallback = new WheelBaseCallback();
                        wheelBaseCallback.code = 0;
                        jsCallback.callback(GsonUtils.toJson(wheelBaseCallback));
                    }
                });
            }
        });

        // Writes the wheelbase from the page JSON and answers the string 1 only on an accepted
        // result.
        bridge.registerHandler("com.nortetor.setWheelbase", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                OptSetWheelBase optSetWheelBase = GsonUtils.parseJson(OptSetWheelBase.class, data);
                MsgWheelBase msgWheelBase = new MsgWheelBase(false);
                msgWheelBase.wheelbase = optSetWheelBase.wheelbase;
                TXGLinkManager.getIntance().sendTXGLinkMessage(msgWheelBase, new Packetlistener() {
                    @Override
                    public void onSuccess(Object response) {
                        dismissProgressDialog();
                        TXGLinkPacket packet = (TXGLinkPacket) response;
                        int acceptResult = packet.data.getByte();
                        if (acceptResult == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                            jsCallback.callback("1");
                        } else {
                            jsCallback.callback("0");
                        }
                    }

                    @Override
                    public void onFaild() {
                        dismissProgressDialog();
                        jsCallback.callback("0");
                    }

                    @Override
                    public void onTimeout() {
                        dismissProgressDialog();
                        jsCallback.callback("0");
                    }
                });
            }
        });

        // Reads three shorts in fixed order, sensitivity P, sensitivity D, then altitude P, with
        // 1000 passed to Packetlistener; there is no accept byte, so any reply answers code 1 with
        // the three values.
        bridge.registerHandler("com.nortetor.sensRate", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                MsgEnsitivity msgEnsitivity = new MsgEnsitivity(true);
                TXGLinkManager.getIntance().sendTXGLinkMessage(msgEnsitivity, new Packetlistener(1000) {
                    @Override
                    public void onStart() {
                        super.onStart();
                        showProgressDialog();
                    }

                    @Override
                    public void onSuccess(Object response) {
                        dismissProgressDialog();
                        TXGLinkPacket packet = (TXGLinkPacket) response;
                        int curSensrateP = packet.data.getShort();
                        int curSensrateD = packet.data.getShort();
                        int curAltrateP = packet.data.getShort();
                        SensRateCallback sensRateCallback = new SensRateCallback();
                        sensRateCallback.code = 1;
                        sensRateCallback.altRateP = curAltrateP;
                        sensRateCallback.sensRateP = curSensrateP;
                        sensRateCallback.sensRateD = curSensrateD;
                        jsCallback.callback(GsonUtils.toJson(sensRateCallback));
                    }

                    @Override
                    public void onFaild() {
                        dismissProgressDialog();
                        SensRateCallback sensRateCallback = new SensRateCallback();
                        sensRateCallback.code = 0;
                        jsCallback.callback(GsonUtils.toJson(sensRateCallback));
                    }

                    @Override
                    public void onTimeout() {
                        dismissProgressDialog();
                        SensRateCallback sensRateCallback = new SensRateCallback();
                        sensRateCallback.code = 0;
                        jsCallback.callback(GsonUtils.toJson(sensRateCallback));
                    }
                });
            }
        });

        bridge.registerHandler("com.nortetor.setSensRate", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                // Page values are narrowed to short, so anything outside the short range wraps;
                // for example 40000 becomes -25536. The field order matches what sensRate reads
                // back.
                OptSetSensRate optSetSensRate = GsonUtils.parseJson(OptSetSensRate.class, data);
                MsgEnsitivity msgEnsitivity = new MsgEnsitivity(false);
                msgEnsitivity.sensRateP = (short) optSetSensRate.sensRateP;
                msgEnsitivity.sensRateD = (short) optSetSensRate.sensRateD;
                msgEnsitivity.altRateP = (short) optSetSensRate.altRateP;
                TXGLinkManager.getIntance().sendTXGLinkMessage(msgEnsitivity, new Packetlistener() {
                    @Override
                    public void onSuccess(Object response) {
                        dismissProgressDialog();
                        TXGLinkPacket packet = (TXGLinkPacket) response;
                        int acceptResult = packet.data.getByte();
                        if (acceptResult == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                            Toast.makeText(WebAssistantActivity.this, R.string.set_success, Toast.LENGTH_SHORT).show();
                            jsCallback.callback("1");
                        } else {
                            jsCallback.callback("0");
                        }
                    }

                    @Override
                    public void onFaild() {
                        dismissProgressDialog();
                        jsCallback.callback("0");
                    }

                    @Override
                    public void onTimeout() {
                        dismissProgressDialog();
                        jsCallback.callback("0");
                    }
                });
            }
        });

        // Answers from memory without any link message, returning the series count inferred from
        // the latest telemetry, which is 0 until a voltage has matched a range.
        bridge.registerHandler("com.nortetor.batSeries", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                BatSeriesCallback callback = new BatSeriesCallback();
                callback.batSeries = batSeries;
                jsCallback.callback(GsonUtils.toJson(callback));
            }
        });

        // Sends a voltage correction that pairs the telemetry-derived series count with the
        // voltage the page sends; at a pack reading of 11.1 the series would be 3 while the page
        // supplies the measured value.
        bridge.registerHandler("com.nortetor.batVoltCorrect", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                OptBatVoltCorrect optBatVoltCorrect = GsonUtils.parseJson(OptBatVoltCorrect.class, data);
                MsgBatVoltAdjust msgBatVoltAdjust = new MsgBatVoltAdjust();
                msgBatVoltAdjust.bat_series = batSeries;
                msgBatVoltAdjust.bat_volt = optBatVoltCorrect.batVolt;
                TXGLinkManager.getIntance().sendTXGLinkMessage(msgBatVoltAdjust, new Packetlistener() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        showProgressDialog();
                    }

                    @Override
                    public void onSuccess(Object response) {
                        dismissProgressDialog();
                        TXGLinkPacket packet = (TXGLinkPacket) response;
                        int acceptResult = packet.data.getByte();
                        if (acceptResult == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                            jsCallback.callback("1");
                            Toast.makeText(WebAssistantActivity.this, R.string.correct_success, Toast.LENGTH_SHORT).show();
                        } else {
                            jsCallback.callback("0");
                        }
                    }

                    @Override
                    public void onFaild() {
                        jsCallback.callback("0");
                        dismissProgressDialog();
                    }

                    @Override
                    public void onTimeout() {
                        jsCallback.callback("0");
                        dismissProgressDialog();
                    }
                });
            }
        });

        // Reads the low-voltage protection settings by unpacking the whole reply into a new
        // MsgBatVoltProtect; no accept byte is checked, so any reply answers code 1 with both
        // triggers and the strategy.
        bridge.registerHandler("com.nortetor.lvProtect", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                MsgBatVoltProtect msgBatVoltProtectRead = new MsgBatVoltProtect(true);
                TXGLinkManager.getIntance().sendTXGLinkMessage(msgBatVoltProtectRead, new Packetlistener() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        showProgressDialog();
                    }

                    @Override
                    public void onSuccess(Object response) {
                        dismissProgressDialog();
                        TXGLinkPacket packet = (TXGLinkPacket) response;
                        MsgBatVoltProtect curMsgBvProtect = new MsgBatVoltProtect(false);
                        curMsgBvProtect.unpack(packet);
                        LvProjectCallback lvProjectCallback = new LvProjectCallback();
                        lvProjectCallback.code = 1;
                        lvProjectCallback.lvTrigger1 = curMsgBvProtect.lv_trigger_1;
                        lvProjectCallback.lvTrigger2 = curMsgBvProtect.lv_trigger_2;
                        lvProjectCallback.lvStrategy = curMsgBvProtect.lv_strategy;
                        jsCallback.callback(GsonUtils.toJson(lvProjectCallback));
                    }

                    @Override
                    public void onFaild() {
                        dismissProgressDialog();
                        LvProjectCallback lvProjectCallback = new LvProjectCallback();
                        lvProjectCallback.code = 0;
                        jsCallback.callback(GsonUtils.toJson(lvProjectCallback));
                    }

                    @Override
                    public void onTimeout() {
                        dismissProgressDialog();
                        LvProjectCallback lvProjectCallback = new LvProjectCallback();
                        lvProjectCallback.code = 0;
                        jsCallback.callback(GsonUtils.toJson(lvProjectCallback));
                    }
                });
            }
        });

        // Writes both low-voltage triggers and the strategy in one message and answers 1 only on
        // an accepted result, with a success toast.
        bridge.registerHandler("com.nortetor.setLvProtect", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                OptSetLvProject optSetLvProject = GsonUtils.parseJson(OptSetLvProject.class, data);
                MsgBatVoltProtect msgBatVoltProtectWrite = null;
                if (null == msgBatVoltProtectWrite) {
                    msgBatVoltProtectWrite = new MsgBatVoltProtect(false);
                }
                msgBatVoltProtectWrite.lv_trigger_1 = optSetLvProject.lvTrigger1;
                msgBatVoltProtectWrite.lv_trigger_2 = optSetLvProject.lvTrigger2;
                msgBatVoltProtectWrite.lv_strategy = optSetLvProject.lvStrategy;
                TXGLinkManager.getIntance().sendTXGLinkMessage(msgBatVoltProtectWrite, new Packetlistener() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        showProgressDialog();
                    }

                    @Override
                    public void onSuccess(Object response) {
                        dismissProgressDialog();
                        TXGLinkPacket packet = (TXGLinkPacket) response;
                        int acceptResult = packet.data.getByte();
                        if (acceptResult == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                            Toast.makeText(WebAssistantActivity.this, R.string.set_success, Toast.LENGTH_SHORT).show();
                            jsCallback.callback("1");
                        } else {
                            jsCallback.callback("0");
                        }
                    }

                    @Override
                    public void onFaild() {
                        jsCallback.callback("0");
                        dismissProgressDialog();
                    }

                    @Override
                    public void onTimeout() {
                        jsCallback.callback("0");
                        dismissProgressDialog();
                    }
                });
            }
        });

        // Asks for confirmation before sending the reset message; only the OK button sends it, the
        // result is shown only as a toast, and the page's callback is never answered.
        bridge.registerHandler("com.nortetor.resetSetting", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                AlertDialog.Builder builder = new AlertDialog.Builder(WebAssistantActivity.this);
                builder.setMessage(R.string.are_you_sure_restore_setting);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MsgResetDefault msgResetDefault = new MsgResetDefault();
                        TXGLinkManager.getIntance().sendTXGLinkMessage(msgResetDefault, new Packetlistener() {
                            @Override
                            public void onStart() {
                                super.onStart();
                                showProgressDialog();
                            }

                            @Override
                            public void onSuccess(Object response) {
                                dismissProgressDialog();
                                TXGLinkPacket packet = (TXGLinkPacket) response;
                                int acceptResult = packet.data.getByte();
                                if (acceptResult == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                                    Toast.makeText(WebAssistantActivity.this, R.string.restore_success, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(WebAssistantActivity.this, R.string.restore_failed, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFaild() {
                                Toast.makeText(WebAssistantActivity.this, R.string.restore_failed, Toast.LENGTH_SHORT).show();
                                dismissProgressDialog();
                            }

                            @Override
                            public void onTimeout() {
                                Toast.makeText(WebAssistantActivity.this, R.string.restore_failed, Toast.LENGTH_SHORT).show();
                                dismissProgressDialog();
                            }
                        });

                    }
                });
                builder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                builder.show();
            }
        });

        // Picks one of two fixed web addresses by whether the device language code ends with zh
        // and opens it in an external viewer through ACTION_VIEW.
        bridge.registerHandler("com.nortetor.website", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                Locale locale = getResources().getConfiguration().locale;
                String language = locale.getLanguage();
                String url = "http://www.vendor.example/en/index";
                if (language.endsWith("zh")) {
                    url = "http://www.vendor.example";
                }
                Uri uri = Uri.parse(url);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });

        // Without network only a toast is shown and the page gets no reply; with network
        // getUpdateInfo answers later through the same callback.
        bridge.registerHandler("com.nortetor.updateInfo", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                if (!Network.isConnected(WebAssistantActivity.this)) {
                    Toast.makeText(TXGApplication.getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                } else {
                    getUpdateInfo(jsCallback);
                }
            }
        });

        // Needs network and a confirmation. OK parses moduleName and starts the download; Cancel
        // sends progress 0,0,0 so the page leaves its update state.
        bridge.registerHandler("com.nortetor.updateFirmware", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(final String data, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                if (!Network.isConnected(WebAssistantActivity.this)) {
                    Toast.makeText(TXGApplication.getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(WebAssistantActivity.this);
                    builder.setMessage(R.string.are_you_sure_update_firmware);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            OptUploadFireware optUploadFireware = GsonUtils.parseJson(OptUploadFireware.class, data);
                            uploadFireware(optUploadFireware.moduleName);
                        }
                    });
                    builder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            callJsForUpdateProgress(0, 0, 0);
                        }
                    });
                    builder.show();
                }
            }
        });
    }

    /**
     * Builds the cache file path from module name and version; module M with version 1.05 maps to
     * the app files directory plus /fireware/M_1.05.fireware, so each version gets its own file.
     */
    private String getCacheFirewarePath(String moduleName, String version) {
        return getFilesDir() + "/fireware/" + moduleName + "_" + version + ".fireware";
    }

    /**
     * Downloads the firmware for one module and, on completion, hands its bytes to startUpload.
     * The module name must be a key of the list stored by getUpdateInfo, so that handler has to
     * run first.
     */
    private void uploadFireware(final String moduleName) {
        // Set before the download begins so the back key is blocked for the whole download and
        // upload chain.
        isUpdating = true;
        Firmware fireware = firewareLinkedHashMap.get(moduleName);
        final String path = getCacheFirewarePath(moduleName, fireware.version);
        // The module name is attached as the task tag; the two numeric settings tune how often
        // FileDownloader reports progress and speed.
        FileDownloader.getImpl().create(fireware.url)
                .setPath(path)
                .setCallbackProgressTimes(300)
                .setMinIntervalUpdateSpeed(400)
                .setTag(moduleName)
                .setListener(new FileDownloadSampleListener() {

                    // Tells the page an update is running with zero progress as soon as the
                    // download starts.
                    @Override
                    protected void started(BaseDownloadTask task) {
                        super.started(task);
                        callJsForUpdateProgress(1, 0, 0);
                    }

                    // On a download error the file is only marked for deletion when the process
                    // exits, the page is reset with 0,0,0 and isUpdating is cleared, so the back
                    // key works again.
                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        super.error(task, e);
                        File file = new File(path);
                        file.deleteOnExit();
                        callJsForUpdateProgress(0, 0, 0);
                        isUpdating = false;
                    }

                    // Reads the whole downloaded file into memory and starts the device upload
                    // with the module's ordinal and the version from the stored list.
                    @Override
                    protected void completed(BaseDownloadTask task) {
                        super.completed(task);
                        File file = new File(path);
                        startUpload(ModuleType.valueOf(moduleName).ordinal(), firewareLinkedHashMap.get(moduleName).version, FileUtils.getBytes(file));
                    }

                    // Download progress is not forwarded; the page's percentage moves only once
                    // chunks are sent to the device.
                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        super.progress(task, soFarBytes, totalBytes);
                    }
                }).start();
    }

    /**
     * Fetches the server firmware list, asks the device for each module's installed version in
     * list order, and answers the page with one UpdateInfo per module. The progress dialog shown
     * here is closed in either onNext or onError.
     */
    private void getUpdateInfo(final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
        showProgressDialog();
        ApiManager.getNorteTorApi().getFirmware().flatMap(new Func1<LinkedHashMap<String, Firmware>, Observable<List<UpdateInfo>>>() {
            @Override
            public Observable<List<UpdateInfo>> call(LinkedHashMap<String, Firmware> firewareLinkedHashMap) {
                // Stored for uploadFireware, which reads URLs and versions from this map after the
                // user picks a module.
                WebAssistantActivity.this.firewareLinkedHashMap = firewareLinkedHashMap;
                // concatMap subscribes to each module's query only after the previous one
                // completes, so version requests go out one at a time; getModuleVersion must
                // complete after its single item or later modules would never be asked and toList
                // would never emit.
                return Observable.from(firewareLinkedHashMap.entrySet()).concatMap(new Func1<Map.Entry<String, Firmware>, Observable<UpdateInfo>>() {
                    @Override
                    public Observable<UpdateInfo> call(final Map.Entry<String, Firmware> entry) {
                        // Enum valueOf throws for a key that matches no ModuleType constant, which
                        // ends the chain in onError and answers code 0.
                        final int moduleId = ModuleType.valueOf(entry.getKey()).ordinal();
                        // Pairing the entry with a single-item just lets combineLatest emit once,
                        // when the version packet (or null) arrives.
                        return Observable.combineLatest(Observable.just(entry), getModuleVersion(moduleId), new Func2<Map.Entry<String, Firmware>, TXGLinkPacket, UpdateInfo>() {
                            @Override
                            public UpdateInfo call(Map.Entry<String, Firmware> entry, TXGLinkPacket txgLinkPacket) {
                                UpdateInfo updateInfo = new UpdateInfo();
                                Firmware fireware = entry.getValue();
                                updateInfo.name = entry.getKey();
                                updateInfo.moduleId = moduleId;
                                // A null packet comes from a failed or timed-out query; the module
                                // is still listed but without a local version.
                                if (txgLinkPacket != null) {
                                    // First byte skipped, then major and minor; the minor is
                                    // padded to two digits, so bytes 1 and 5 give 1.05, matching
                                    // the version text format the server list uses in sendD3.
                                    txgLinkPacket.data.getByte();
                                    int firstV = txgLinkPacket.data.getByte();
                                    int secondV = txgLinkPacket.data.getByte();
                                    DecimalFormat secondVDf = new DecimalFormat("00");
                                    updateInfo.localVersion = firstV + "." + secondVDf.format(secondV);
                                }
                                updateInfo.orginVersion = fireware.version;
                                // needUpdate is set only when a local version was read and differs
                                // as text from the server version; a missing local version always
                                // yields false.
                                if (!TextUtils.isEmpty(updateInfo.localVersion) && !updateInfo.orginVersion.equals(updateInfo.localVersion)) {
                                    updateInfo.needUpdate = true;
                                } else {
                                    updateInfo.needUpdate = false;
                                }
                                return updateInfo;
                            }
                        });
                    }
                }).toList();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Subscriber<List<UpdateInfo>>() {
                    // Nothing to do on completion, because onNext already answered the page and
                    // closed the dialog.
                    @Override
                    public void onCompleted() {

                    }

                    // Any failure in the chain, such as the list request failing or an unknown
                    // module key, answers code 0 and closes the dialog.
                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                        UpdateInfoCallback updateInfoCallback = new UpdateInfoCallback();
                        updateInfoCallback.code = 0;
                        jsCallback.callback(GsonUtils.toJson(updateInfoCallback));
                    }

                    // toList emits once with every module's entry, so the page receives the whole
                    // list in a single callback.
                    @Override
                    public void onNext(List<UpdateInfo> updateInfos) {
                        UpdateInfoCallback updateInfoCallback = new UpdateInfoCallback();
                        updateInfoCallback.code = 1;
                        updateInfoCallback.updateInfo = updateInfos;
                        jsCallback.callback(GsonUtils.toJson(updateInfoCallback));
                        dismissProgressDialog();
                        Log.d("updateInfo", "size=" + updateInfos.size());
                    }
                });
    }

    /**
     * Wraps one module version request in an Observable that always emits exactly one item and
     * then completes: the reply packet on success, or null on link failure, timeout or an
     * exception while emitting.
     */
    private Observable<TXGLinkPacket> getModuleVersion(final int moudleId) {
        return Observable.create(new Observable.OnSubscribe<TXGLinkPacket>() {
            @Override
            public void call(final Subscriber<? super TXGLinkPacket> subscriber) {
                MsgMoudleVersion msgMoudleVersion = new MsgMoudleVersion();
                msgMoudleVersion.moudleId = moudleId;
                // onStart is called directly before the request is sent.
                subscriber.onStart();
                TXGLinkManager.getIntance().sendTXGLinkMessage(msgMoudleVersion, new Packetlistener() {
                    @Override
                    public void onSuccess(Object response) {
                        TXGLinkPacket packet = (TXGLinkPacket) response;
                        // If delivering the packet downstream throws, null is emitted instead so
                        // the module still appears in the list.
                        try {
                            subscriber.onNext(packet);
                            subscriber.onCompleted();
                        } catch (Exception e) {
                            e.printStackTrace();
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                        }
                    }

                    @Override
                    public void onFaild() {
                        // Failure and timeout emit null rather than an error so that one
                        // unreachable module does not abort the whole list in getUpdateInfo.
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

    /**
     * Shared by the start and end calibration handlers. The reply skips its first byte and reads
     * the accept result from the second, answering the page with the string 1 or 0.
     */
    private void startOrEndAdjust(boolean isStartAdjust, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback){
        MsgControllerAdjust msg = new MsgControllerAdjust();
        msg.isStart = isStartAdjust;
        TXGLinkManager.getIntance().sendTXGLinkMessage(msg, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                dismissProgressDialog();
                TXGLinkPacket packet = (TXGLinkPacket) response;
                packet.data.getByte();
                int acceptResult = packet.data.getByte();
                if (acceptResult == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                    jsCallback.callback("1");
                } else {
                    jsCallback.callback("0");
                }
            }

            @Override
            public void onFaild() {
                jsCallback.callback("0");
                dismissProgressDialog();
            }

            @Override
            public void onTimeout() {
                jsCallback.callback("0");
                dismissProgressDialog();
            }
        });
    }

    /**
     * First step of the upload chain. Heartbeat and status checks are paused so they do not mix
     * with update traffic, then an update request is sent with 2000 passed to Packetlistener;
     * accepted moves to sendD3.
     */
    public void startUpload(final int type, final String version, final byte[] app) {
        TXGLinkManager.getIntance().setHeartBeatActive(false);
        TXGLinkManager.getIntance().setStatusCheckActive(false);
        MsgRequestUpdate msgRequestUpdate = new MsgRequestUpdate();
        TXGLinkManager.getIntance().sendTXGLinkMessage(msgRequestUpdate, new Packetlistener(2000) {
            @Override
            public void onSuccess(Object response) {
                TXGLinkPacket packet = (TXGLinkPacket) response;
                int result = packet.data.getByte();
                if (result == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                    sendD3(type, version, app);
                } else if (result == MAV_RESULT.MAV_RESULT_DENIED.ordinal()) {//您不允许地面站更新固件
                    callJsForUpdateProgress(0, 0, 0);
                    isUpdating = false;
                    TXGLinkManager.getIntance().setHeartBeatActive(true);
                    TXGLinkManager.getIntance().setStatusCheckActive(true);
                    dismissProgressDialog();
                    Toast.makeText(WebAssistantActivity.this, R.string.fcc_busy_not_update, Toast.LENGTH_SHORT).show();//飞机忙，不能更新固件。
                }
            }

            // Failure and timeout reset the page and isUpdating and show a restart-required toast.
            @Override
            public void onFaild() {
                callJsForUpdateProgress(0, 0, 0);
                isUpdating = false;
                Toast.makeText(WebAssistantActivity.this, R.string.update_fail_to_restart, Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
            }

            @Override
            public void onTimeout() {
                callJsForUpdateProgress(0, 0, 0);
                isUpdating = false;
                Toast.makeText(WebAssistantActivity.this, R.string.update_fail_to_restart, Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
            }
        });
    }

    /**
     * Second step: announces which module and version follow; accepted moves to sendD4, denied
     * ends the update with heartbeat and status checks restored.
     */
    private void sendD3(final int type, String version, final byte[] app) {
        MsgUpdateID msgUpdateID = new MsgUpdateID();
        msgUpdateID.updateId = type;
        // The version must be numbers joined by a dot; 1.05 splits into 1 and 05, giving
        // mainVersion 1 and subVersion 5. Text without a dot throws ArrayIndexOutOfBoundsException
        // and non-numeric parts throw NumberFormatException.
        String[] versionArr = version.split("\\.");
        msgUpdateID.mainVersion = Integer.parseInt(versionArr[0]);
        msgUpdateID.subVersion = Integer.parseInt(versionArr[1]);
        // This step passes 5000 to Packetlistener, unlike the 2000 used by the other upload steps.
        TXGLinkManager.getIntance().sendTXGLinkMessage(msgUpdateID, new Packetlistener(5000) {
            @Override
            public void onSuccess(Object response) {
                TXGLinkPacket packet = (TXGLinkPacket) response;
                int result = packet.data.getByte();
                if (result == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {//飞控已经收到指定型号的ID，等待APP文件长度
                    sendD4(app);
                } else if (result == MAV_RESULT.MAV_RESULT_DENIED.ordinal()) {
                    dismissProgressDialog();
                    callJsForUpdateProgress(0, 0, 0);
                    isUpdating = false;
                    TXGLinkManager.getIntance().setHeartBeatActive(true);
                    TXGLinkManager.getIntance().setStatusCheckActive(true);
                    Toast.makeText(WebAssistantActivity.this, R.string.not_find_module, Toast.LENGTH_SHORT).show();//输入的型号与飞控中的数据不匹配（目前没有型号）
                }
            }

            @Override
            public void onFaild() {
                callJsForUpdateProgress(0, 0, 0);
                isUpdating = false;
                Toast.makeText(WebAssistantActivity.this, R.string.update_fail_to_restart, Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
            }

            @Override
            public void onTimeout() {
                callJsForUpdateProgress(0, 0, 0);
                isUpdating = false;
                Toast.makeText(WebAssistantActivity.this, R.string.update_fail_to_restart, Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
            }
        });
    }

    /**
     * Third step: sends the total firmware length in bytes; accepted moves to sendD5, denied ends
     * the update with heartbeat and status checks restored.
     */
    private void sendD4(final byte[] app) {
        MsgAppAttr msgAppAttr = new MsgAppAttr();
        msgAppAttr.appLength = app.length;
        TXGLinkManager.getIntance().sendTXGLinkMessage(msgAppAttr, new Packetlistener(2000) {
            @Override
            public void onSuccess(Object response) {
                TXGLinkPacket packet = (TXGLinkPacket) response;
                int result = packet.data.getByte();
                if (result == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {//飞控已收到APP长度，等待发送文件
                    sendD5(app);
                } else if (result == MAV_RESULT.MAV_RESULT_DENIED.ordinal()) {
                    callJsForUpdateProgress(0, 0, 0);
                    dismissProgressDialog();
                    isUpdating = false;
                    TXGLinkManager.getIntance().setHeartBeatActive(true);
                    TXGLinkManager.getIntance().setStatusCheckActive(true);
                    Toast.makeText(WebAssistantActivity.this, R.string.not_record, Toast.LENGTH_SHORT).show();//没有记录输入的内容
                }
            }

            @Override
            public void onFaild() {
                callJsForUpdateProgress(0, 0, 0);
                isUpdating = false;
                Toast.makeText(WebAssistantActivity.this, R.string.update_fail_to_restart, Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
            }

            @Override
            public void onTimeout() {
                callJsForUpdateProgress(0, 0, 0);
                isUpdating = false;
                Toast.makeText(WebAssistantActivity.this, R.string.update_fail_to_restart, Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
            }
        });
    }

    /**
     * Splits the firmware with CommonUtil.splitAry using 242 and starts the numbered sends at step
     * 1.
     */
    private void sendD5(final byte[] app) {
        Object[] subAry = CommonUtil.splitAry(app, 242);
        sendD5ByStep(1, subAry);
    }

    /**
     * Sends chunk number step, which is 1-based, so element step-1 of the array is sent with
     * contentIndex equal to step. Each reply decides the next call, so only one chunk is ever in
     * flight.
     */
    private void sendD5ByStep(final int step, final Object[] subAry) {
        // An empty array ends here with the dialog closed and no done message sent.
        if (subAry.length == 0) {
            dismissProgressDialog();
            return;
        }
        byte[] stepData = (byte[]) subAry[step - 1];
        MsgSendContent msgSendContent = new MsgSendContent();
        // contentIndex is a short, so chunk numbers above 32767 would wrap to negative values.
        msgSendContent.contentIndex = (short) step;
        msgSendContent.contentLength = stepData.length;
        msgSendContent.appContent = stepData;
        TXGLinkManager.getIntance().sendTXGLinkMessage(msgSendContent, new Packetlistener(2000) {
            @Override
            public void onSuccess(Object response) {
                TXGLinkPacket packet = (TXGLinkPacket) response;
                int result = packet.data.getByte();
                if (result == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {//飞控已接收到文件
                    // Progress is the share of chunks accepted so far; with 10 chunks, step 3
                    // gives 30, and with 3 chunks, step 1 gives 33 after truncation.
                    callJsForUpdateProgress(1, 0, (int) (100f / subAry.length * step));
                    int next = step + 1;
                    // After the last chunk the chain moves to sendD6 instead of sending another
                    // chunk.
                    if (step < subAry.length) {
                        sendD5ByStep(next, subAry);
                    } else {
                        sendD6();
                    }
                } else if (result == MAV_RESULT.MAV_RESULT_TEMPORARILY_REJECTED.ordinal()) {//文件序号不匹配（文件包序号为0，或者低于下一个包），待下次发送
                    int next = step + 1;
                    if (step < subAry.length) {
                        sendD5ByStep(next, subAry);
                    } else {
                        sendD6();
                    }
                }
            }

            // A link failure or timeout on any chunk stops the update and resets the page and
            // isUpdating.
            @Override
            public void onFaild() {
                callJsForUpdateProgress(0, 0, 0);
                isUpdating = false;
                Toast.makeText(WebAssistantActivity.this, R.string.update_fail_to_restart, Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
            }

            @Override
            public void onTimeout() {
                callJsForUpdateProgress(0, 0, 0);
                isUpdating = false;
                Toast.makeText(WebAssistantActivity.this, R.string.update_fail_to_restart, Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
            }
        });
    }


    /**
     * Counts down 15 seconds while the device restarts, showing a non-cancelable dialog with the
     * whole seconds left; 14500 ms left shows 14. When it finishes, isUpdating is cleared and a
     * connect message is sent.
     */
    private void showWaitFccRestart() {
        CountDownTimer countDownTimer = new CountDownTimer(15000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                String desc = String.format(getString(R.string.please_wait_fcc_restart), millisUntilFinished / 1000);
                showProgressDialog(false, desc);
            }

            @Override
            public void onFinish() {
                dismissProgressDialog();
                isUpdating = false;
                TXGLinkManager.getIntance().sendConnectMsg();
            }
        };
        countDownTimer.start();
    }

    /**
     * Last step: tells the device all chunks were sent. Accepted shows 100 percent, a success
     * toast and the restart countdown; temporarily rejected ends the update with a length mismatch
     * toast and heartbeat and status checks restored.
     */
    private void sendD6() {
        MsgUpdateDone msgUpdateDone = new MsgUpdateDone();
        TXGLinkManager.getIntance().sendTXGLinkMessage(msgUpdateDone, new Packetlistener(2000) {
            @Override
            public void onSuccess(Object response) {
                TXGLinkPacket packet = (TXGLinkPacket) response;
                int result = packet.data.getByte();
                if (result == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                    dismissProgressDialog();
                    // Status 1 with progress 100 is the only call that tells the page the update
                    // finished.
                    callJsForUpdateProgress(1, 1, 100);
                    Toast.makeText(WebAssistantActivity.this, R.string.update_success, Toast.LENGTH_SHORT).show();//收齐了文件包，升级完成
                    showWaitFccRestart();
                } else if (result == MAV_RESULT.MAV_RESULT_TEMPORARILY_REJECTED.ordinal()) {//文件数据包没有收齐
                    dismissProgressDialog();
                    callJsForUpdateProgress(0, 0, 0);
                    isUpdating = false;
                    TXGLinkManager.getIntance().setHeartBeatActive(true);
                    TXGLinkManager.getIntance().setStatusCheckActive(true);
                    Toast.makeText(WebAssistantActivity.this, R.string.firmware_length_unmatch, Toast.LENGTH_LONG).show();//APP固件长度收到的和发送的不一样,更新失败
                }
            }

            @Override
            public void onFaild() {
                dismissProgressDialog();
                callJsForUpdateProgress(0, 0, 0);
                isUpdating = false;
                Toast.makeText(WebAssistantActivity.this, R.string.update_fail_to_restart, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onTimeout() {
                dismissProgressDialog();
                callJsForUpdateProgress(0, 0, 0);
                isUpdating = false;
                Toast.makeText(WebAssistantActivity.this, R.string.update_fail_to_restart, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends zh to the page when the device language code ends with zh and en for every other
     * language.
     */
    public void setLocalLanguage() {
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        OptLanguage optLanguage = new OptLanguage();
        if (language.endsWith("zh")) {
            optLanguage.type = "zh";
        } else {
            optLanguage.type = "en";
        }
        bridge.callHandler(optLanguage.getOpt(), GsonUtils.toJson(optLanguage));
    }

    /**
     * Lets the base class handle the event first, then tells the page the link is up.
     */
    @Override
    public void onEventMainThread(ClientConnectionSuccess event) {
        super.onEventMainThread(event);
        callJsForConnected();
    }

    /**
     * Lets the base class handle the event first, then tells the page the link is down.
     */
    @Override
    public void onEventMainThread(ClientConnectionFail event) {
        super.onEventMainThread(event);
        callJsForDisconnected();
    }

    /**
     * Receives every telemetry message and dispatches on its type; only status monitor and
     * controller data trigger pushes to the page, while pose and GPS only update meterData.
     */
    public void onEventMainThread(MessageEvent event) {
        if (event.getData() instanceof MsgStatusMonitor) {
            MsgStatusMonitor msg = (MsgStatusMonitor) event.getData();
            meterData.shockExp = msg.shock_exp;
            // Throttle output above 94 is shown as 100; 94 and below pass through unchanged.
            if (msg.throttle_out > 94)
                meterData.throttleOut = 100;
            else
                meterData.throttleOut = msg.throttle_out;
            // Voltage is rounded half up to one decimal, so 12.46 becomes 12.5, and the page
            // voltage object gets the same rounded value.
            BigDecimal bd = new BigDecimal(msg.batt_voltage);
            meterData.battVoltage = bd.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
            optCurBatVolt.batVolt = meterData.battVoltage;
            // The first series count whose range holds the raw voltage wins. At 11.1, two cells
            // give 6.8 to 8.4, which misses, and three give 10.2 to 12.6, which matches, so
            // batSeries becomes 3. The ranges for 5 and 6 overlap between 20.4 and 21.0, where 5
            // is chosen.
            for (int i = 2; i <= 6; i++) {
                float min = batvaltMinMax[0] * i;
                float max = batvaltMinMax[1] * i;
                if (msg.batt_voltage >= min && msg.batt_voltage <= max) {
                    batSeries = i;
                    break;
                }
            }

            meterData.lockStatus = msg.hasLocked() ? "locked" : "unlock";
            meterData.D_RTL = msg.D_RTL;
            // Splits seconds into hours, minutes and seconds; 3725 gives 1 hour, (3725 - 3600) /
            // 60 = 1 minute and 3725 % 60 = 5 seconds, shown as 01:01:05.
            int hour = msg.flightTime / 3600;
            int minute = (msg.flightTime - hour * 3600) / 60;
            int second = msg.flightTime % 60;
            DecimalFormat df = new DecimalFormat("00");
            String flightTime = df.format(hour) + ":" + df.format(minute) + ":" + df.format(second);
            meterData.flightTime = flightTime;
            meterData.flightMode = msg.getFlyMode(this);
            meterData.fault = msg.getFaultList(this);
            // Both pushes are gated by the same shared timestamp, so when the meter push goes out
            // the voltage push in the same event is held back.
            callJsForMeter();
            callJsForCurBatVolt();
        } else if (event.getData() instanceof MsgPose) {
            MsgPose msgPose = (MsgPose) event.getData();
            meterData.relaAlt = msgPose.relaAlt;
            meterData.climbRate = msgPose.climbRate;
            // Ground speed is the length of the east and north components; 3 and 4 give 5 before
            // CommonUtil.keep2Decimal is applied.
            meterData.speed = CommonUtil.keep2Decimal((float) Math.sqrt(Math.pow(msgPose.speed_east, 2) + Math.pow(msgPose.speed_north, 2)));
        } else if (event.getData() instanceof MsgGPSData) {
            MsgGPSData msgGPSData = (MsgGPSData) event.getData();
            meterData.satNum = msgGPSData.sat_Num;
        } else if (event.getData() instanceof MsgControllerData){
            MsgControllerData data = (MsgControllerData) event.getData();
            // Each stick value is shifted by 100 and halved, so -100 becomes 0, 0 becomes 50 and
            // 100 becomes 100.
            optControlData.inputData.rc_ail = (data.rc_ail + 100.0f)/2;
            optControlData.inputData.rc_ele = (data.rc_ele + 100.0f)/2;
            optControlData.inputData.rc_thr = (data.rc_thr + 100.0f)/2;
            optControlData.inputData.rc_rud = (data.rc_rud + 100.0f)/2;
            optControlData.inputData.rc_ch5 = (data.rc_mode + 100.0f)/2;
            optControlData.inputData.rc_ch6 = (data.rc_AUX1 + 100.0f)/2;
            callJsForControlData();
        }
    }

    /**
     * Code and status tell the page the update state: 0,0,0 means idle or failed, 1,0 with a
     * percentage means running, and 1,1,100 means done.
     */
    private void callJsForUpdateProgress(int code, int status, int progress) {
        OptUpdateProgress optUpdateProgress = new OptUpdateProgress();
        optUpdateProgress.progress = progress;
        optUpdateProgress.code = code;
        optUpdateProgress.status = status;
        bridge.callHandler(optUpdateProgress.getOpt(), GsonUtils.toJson(optUpdateProgress));
    }

    /**
     * Pushes the meter data only while the page reports Meter and at least 300 ms have passed
     * since the last push from any of the three gated methods.
     */
    private void callJsForMeter() {
        if (curPage.equals("Meter") && System.currentTimeMillis() - lastCallJsTime > 300) {
            bridge.callHandler("com.nortetor.meterdata", GsonUtils.toJson(meterData));
            lastCallJsTime = System.currentTimeMillis();
        }
    }

    /**
     * Asks the page to navigate back within itself; used by onKeyDown when the page said it can go
     * back.
     */
    private void callJsForGoBack() {
        bridge.callHandler("com.nortetor.goback");
    }

    /**
     * Same gate as callJsForMeter but for the ControlSetting page and at least 500 ms between
     * pushes.
     */
    private void callJsForControlData() {
        if (curPage.equals("ControlSetting") && System.currentTimeMillis() - lastCallJsTime > 500) {
            bridge.callHandler(optControlData.getOpt(), GsonUtils.toJson(optControlData));
            lastCallJsTime = System.currentTimeMillis();
        }
    }

    /**
     * Same gate for the LvProjectSetting page with 300 ms, sending only the current rounded
     * battery voltage.
     */
    private void callJsForCurBatVolt() {
        if (curPage.equals("LvProjectSetting") && System.currentTimeMillis() - lastCallJsTime > 300) {
            bridge.callHandler(optCurBatVolt.getOpt(), GsonUtils.toJson(optCurBatVolt));
            lastCallJsTime = System.currentTimeMillis();
        }
    }

    /**
     * Sent both after page load and on each connection failure event, so the page always learns of
     * the lost link.
     */
    private void callJsForDisconnected() {
        bridge.callHandler("com.nortetor.disconnected");
    }

    /**
     * Sent after page load when already connected and on each connection success event.
     */
    private void callJsForConnected() {
        bridge.callHandler("com.nortetor.connected");
    }

    /**
     * Handler handed to the bridge constructor: it logs the incoming data, answers the callback
     * only when one is given, then sends one message that expects a reply and one that does not.
     */
    class UserServerHandler implements WebViewJavascriptBridge.WVJBHandler {
        @Override
        public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
            Log.d("test", "Received message from javascript: " + data);
            if (jsCallback != null)
                jsCallback.callback("Java said:Right back atcha");
            bridge.send("I expect a response!", new WebViewJavascriptBridge.WVJBResponseCallback() {
                @Override
                public void callback(String responseData) {
                    Log.d("test", "Got response! " + responseData);
                }
            });
            bridge.send("Hi"); // Means I don't care about a response
        }
    }

    /**
     * Resends the language each time the activity returns to the foreground so a language change
     * made while it was paused reaches the page.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setLocalLanguage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * While an update runs the back key is consumed and does nothing. Otherwise, if the page can
     * go back, it is asked to; if not, a second press within 2000 ms of the first closes the link
     * and ends the process.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        /** Back键 */
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {

            // ...按下Back键的处理代码
            if (!isUpdating) {
                if (canGoBack) {
                    callJsForGoBack();
                } else {
                    // The first press, or a press after more than 2000 ms, only records the time
                    // and shows the prompt.
                    if ((System.currentTimeMillis() - exitTime) > 2000) {  //System.currentTimeMillis()无论何时调用，肯定大于2000
                       Toast.makeText(getApplicationContext(), R.string.press_again_to_exit,Toast.LENGTH_SHORT).show();
                        exitTime = System.currentTimeMillis();
                    } else {
                        // The link is closed only when it is up, before the activity finishes.
                        if (TXGLinkManager.getIntance().isConected()) {
                            TXGLinkManager.getIntance().getClient().closeConnection();
                        }
                        finish();
                        // System.exit ends the whole process right after finish, not just this
                        // activity.
                        System.exit(0);
                    }
                }

            }

            // The back key counts as handled on every path, even while updating, so the system
            // never applies its default back action here.
            handled = true;

        } else {

            // ...按下的如果不是Back键则实现系统默认的功能
            handled = super.onKeyDown(keyCode, event);

        }

        return handled;

    }
}
