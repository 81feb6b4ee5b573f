/*
 * Lists the firmware modules of the current flight-controller type and compares each module's
 * version, as reported over the TXGLink connection, with the version offered by the server, then
 * updates one module at a time. getUpdateInfo fetches the server firmware map and asks the vehicle
 * for each shown module's version in turn, then replaces updateInfoList, which the inner adapter
 * renders. An update downloads the firmware file first; a local file picked through the chooser is
 * read directly instead. The vehicle transfer then runs as a chain: request update, update id with
 * version, image length, content chunks, update done. Each step is sent only from the accepted
 * reply of the previous one. The update dialog, curUpdateMoudleName and isUpdating are shared by
 * these steps, and a full wake lock is held between onStart and onStop.
 */
package com.nortetor.topxgungcs.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.nortetor.gcssdk.connection.callback.Packetlistener;
import com.nortetor.gcssdk.event.ClientConnectionFail;
import com.nortetor.gcssdk.event.ClientConnectionSuccess;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.protocol.fileparameter.MsgMoudleVersion;
import com.nortetor.gcssdk.protocol.type.MAV_RESULT;
import com.nortetor.gcssdk.protocol.type.ModuleType;
import com.nortetor.gcssdk.protocol.updatefirmware.MsgAppAttr;
import com.nortetor.gcssdk.protocol.updatefirmware.MsgRequestRestart;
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
import com.nortetor.topxgungcs.config.TXGCache;
import com.nortetor.topxgungcs.event.FlightControllerType;
import com.nortetor.topxgungcs.event.FlightControllerTypeEvent;
import com.nortetor.topxgungcs.opt.UpdateInfo;
import com.nortetor.topxgungcs.ui.view.TitleBar;
import com.nortetor.topxgungcs.utils.CommonUtil;
import com.nortetor.topxgungcs.utils.FileUtils;
import com.nortetor.topxgungcs.utils.Network;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class UpdateFirmwareActivity extends TXGBTBaseActivity {

    /**
     * Package-visible so the view injector can assign it; set by ButterKnife.inject in onCreate
     * before any other use.
     */
    @InjectView(R.id.lv_update_info)
    ListView lvUpdateInfo;
    /**
     * Server firmware entries keyed by module name, replaced on each successful fetch.
     * startUploadFirmware reads the url and version from it and expects an entry for the module
     * being updated.
     */
    private LinkedHashMap<String, Firmware> firewareLinkedHashMap;
    /**
     * Type name that picks the module array and is sent to the server; replaced when a
     * FlightControllerTypeEvent arrives.
     */
    private String curFlightControllerType;
    private UpdateInfoAdapter updateInfoAdapter;
    /**
     * Backing list of the adapter. It is only cleared and refilled, never reassigned, so the
     * adapter always reads the same list object.
     */
    private List<UpdateInfo> updateInfoList = new ArrayList<>();
    /**
     * Module being updated. It selects the dialog message and the wait after success: 15 seconds
     * for the FCU module, 5 for any other.
     */
    private String curUpdateMoudleName;
    /**
     * Progress dialog of the running update, rebuilt by each showUpdateDialog call together with
     * progressTv, updatePb and updateMsgTv.
     */
    private AlertDialog updateDialog;
    private TextView progressTv;
    private ProgressBar updatePb;
    private TextView updateMsgTv;
    private TextView sencondCountDownTv;
    /**
     * Waiting dialog shown after success; built once and reused, with its text views kept in
     * sencondCountDownTv and msgTv.
     */
    private AlertDialog waitDialog;
    private TextView msgTv;
    /**
     * Set when an upload starts and cleared by several failure branches and by the countdown after
     * success; while set, a connection failure is reported as a failed update.
     */
    private boolean isUpdating;
    @InjectView(R.id.au_btn_localupdate)
    Button localUpdateBtn;
    /**
     * Pixels of label offset per percent of progress, recomputed on every progress update.
     */
    private double fDensity;

    PowerManager powerManager = null;
    PowerManager.WakeLock wakeLock = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_firmware);
        ButterKnife.inject(this);

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen and CPU on; it is acquired in onStart and released in
        // onStop, so it covers the transfer while the screen is visible.
        wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Update Firmware");

        TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
        titlebar.setOnBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        updateInfoAdapter = new UpdateInfoAdapter();
        lvUpdateInfo.setAdapter(updateInfoAdapter);

        // The list is first filled with name-only entries so modules appear before the server and
        // vehicle answer; getUpdateInfo then replaces them with version details.
        curFlightControllerType = TXGCache.getFlightControllerType();
        // 根据机型动态显示所要更新的模块

        checkFlightControllerType(curFlightControllerType);

        getUpdateInfo(curFlightControllerType);

        // The local-update button only appears when the cache flag is set, and finish clears that
        // flag again.
        if(TXGCache.isShowLocalUpdate()) {
            localUpdateBtn.setVisibility(View.VISIBLE);
            localUpdateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFileChooser();
                }
            });
        } else {
            localUpdateBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Request code for the file chooser, matched in onActivityResult.
     */
    private final int FILE_SELECT_CODE = 92;

    /**
     * Opens a system picker for any openable file; the result arrives in onActivityResult. If no
     * app can handle the intent, a toast is shown instead.
     */
    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Acquire here and release in onStop, so each release pairs with the acquire of the same
     * visible period.
     */
    public void onStart() {
        super.onStart();
        if (wakeLock != null) {
            wakeLock.acquire();
        }
    }

    public void onStop() {
        super.onStop();
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    /**
     * Rebuilds the list with one name-only entry per module of the given type. Connection type 0
     * keeps every module, any other keeps only the FCU module. An unknown type gives a null array
     * and therefore an empty list. The entries carry no versions yet, so the adapter shows N/A for
     * both.
     */
    private void checkFlightControllerType(String flightControllerType) {
        String[] moduleArr = getModuleArr(flightControllerType);
        updateInfoList.clear();

        if (moduleArr != null) {
            for (String module : moduleArr) {
                UpdateInfo updateInfo = new UpdateInfo();
                updateInfo.name = module;

                //连接类型为0时显示全部模块
                if (TXGLinkManager.getIntance().getConnectionType() == 0) {
                    updateInfoList.add(updateInfo);
                } else {
                    // 其他连接方式只显示飞控模块
                    if (module.equals(ModuleType.FCU.getName())) {
                        updateInfoList.add(updateInfo);
                    }
                }
            }
        }
        updateInfoAdapter.notifyDataSetChanged();
    }

    /**
     * Maps the four known type names to their module string arrays. Any other name gives null,
     * which checkFlightControllerType checks for.
     */
    @Nullable
    private String[] getModuleArr(String flightControllerType) {
        String[] moduleArr = null;
        // 根据机型获取模块列表
        if (FlightControllerType.T1_A.getName().equals(flightControllerType)) {
            moduleArr = getResources().getStringArray(R.array.t1_a_module);
        } else if (FlightControllerType.T1_S.getName().equals(flightControllerType)) {
            moduleArr = getResources().getStringArray(R.array.t1_s_module);
        } else if (FlightControllerType.T1_Pro.getName().equals(flightControllerType)) {
            moduleArr = getResources().getStringArray(R.array.t1_pro_module);
        } else if (FlightControllerType.T1.getName().equals(flightControllerType)) {
            moduleArr = getResources().getStringArray(R.array.t1_module);
        }
        return moduleArr;
    }

    //机型发生变化
    public void onEventMainThread(FlightControllerTypeEvent event) {
        if (event.flightControllerType != null) {
            curFlightControllerType = event.flightControllerType.getName();
            checkFlightControllerType(curFlightControllerType);
            getUpdateInfo(curFlightControllerType);
        }
    }

    /**
     * Once the link is up, module versions can be read from the vehicle, so the list is fetched
     * again.
     */
    public void onEventMainThread(ClientConnectionSuccess event) {
        super.onEventMainThread(event);
        getUpdateInfo(curFlightControllerType);
    }

    /**
     * On a lost link the list is fetched again. If an update was running, updateProgress(0, 0, 0)
     * closes its dialog and the failure is reported.
     */
    public void onEventMainThread(ClientConnectionFail event) {
        super.onEventMainThread(event);
        getUpdateInfo(curFlightControllerType);
        if (isUpdating) {
            updateProgress(0, 0, 0);
            isUpdating = false;
            Toast.makeText(this, R.string.update_fail_to_restart, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Without a network this only shows a toast. Otherwise it shows the progress dialog and
     * fetches the server map for the type on the io scheduler. It stores the map, then builds one
     * UpdateInfo per kept module from the map and the vehicle's answer. concatMap queries the
     * modules one after another, so the vehicle gets one version request at a time and the result
     * keeps the module-array order. toList emits a single list after every module has answered,
     * and onNext swaps it in.
     */
    private void getUpdateInfo(final String flightControllerType) {
        if (!Network.isConnected(this)) {
            Toast.makeText(TXGApplication.getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        showProgressDialog();
        ApiManager.getNorteTorApi().getFirmware(flightControllerType)
                .flatMap(new Func1<LinkedHashMap<String, Firmware>, Observable<List<UpdateInfo>>>() {
                    @Override
                    public Observable<List<UpdateInfo>> call(final LinkedHashMap<String, Firmware> firewareLinkedHashMap1) {
                        firewareLinkedHashMap = firewareLinkedHashMap1;
                        // The module list comes from curFlightControllerType rather than the
                        // parameter; every caller passes that same field.
                        return Observable.from(getModuleArr(curFlightControllerType))
                                .filter(new Func1<String, Boolean>() {
                                    @Override
                                    public Boolean call(String s) {
                                        // Same rule as checkFlightControllerType, so the fetched
                                        // list holds the same modules as the placeholder list.
                                        return TXGLinkManager.getIntance().getConnectionType() == 0 ? true : s.equals(ModuleType.FCU.getName());
                                    }
                                })
                                .concatMap(new Func1<String, Observable<UpdateInfo>>() {
                                    @Override
                                    public Observable<UpdateInfo> call(final String name) {
                                        // The enum position of the module name is the id sent to
                                        // the vehicle in the version request and later in the
                                        // update id.
                                        final int moduleId = ModuleType.getType(name).ordinal();
                                        // just emits the name once and getModuleVersion emits one
                                        // response or null, so combineLatest produces one
                                        // UpdateInfo per module.
                                        return Observable.combineLatest(Observable.just(name), getModuleVersion(moduleId), new Func2<String, MsgMoudleVersion.MoudleVersionResponse, UpdateInfo>() {
                                            @Override
                                            public UpdateInfo call(String name, MsgMoudleVersion.MoudleVersionResponse moudleVersionResponse) {
                                                UpdateInfo updateInfo = new UpdateInfo();
                                                Firmware fireware = firewareLinkedHashMap1.get(name);
                                                updateInfo.name = name;
                                                updateInfo.moduleId = moduleId;
                                                // A server entry alone marks the module as needing
                                                // an update, with the server version as target; a
                                                // valid vehicle version below can clear the flag.
                                                // Without a server entry there is never an update
                                                // button.
                                                if (fireware != null) {
                                                    updateInfo.releaseNote = fireware.releaseNote;
                                                    updateInfo.eng_releaseNote = fireware.eng_releaseNote;
                                                    updateInfo.needUpdate = true;
                                                    updateInfo.orginVersion = fireware.version;
                                                } else {
                                                    updateInfo.needUpdate = false;
                                                }

                                                // Only a response with result MAV_RESULT_GET carries
                                                // a version; otherwise localVersion stays unset and
                                                // shows as N/A.
                                                if (moudleVersionResponse != null && moudleVersionResponse
                                                        .result == MAV_RESULT.MAV_RESULT_GET) {
                                                    int moudleId = moudleVersionResponse.moudleId;
                                                    int firstV = moudleVersionResponse.firstVer;
                                                    int secondV = moudleVersionResponse.secondVer;
                                                    // Minor 0 prints as X.0. Minor 1 to 9 is multiplied
                                                    // by ten and printed with two digits, e.g. firstVer
                                                    // 2, secondVer 5 gives 2.50. Other values are
                                                    // printed padded to two digits, e.g. 12 gives 2.12.
                                                    // The scaled secondV is also what is compared below.
                                                    if (secondV == 0) {
                                                        updateInfo.localVersion = firstV + "." + secondV;
                                                    } else if (secondV <= 9 && secondV > 0) {
                                                        secondV = secondV * 10;
                                                        DecimalFormat secondVDf = new DecimalFormat("00");
                                                        updateInfo.localVersion = firstV + "." + secondVDf.format(secondV);
                                                    } else {
                                                        DecimalFormat secondVDf = new DecimalFormat("00");
                                                        updateInfo.localVersion = firstV + "." + secondVDf.format(secondV);
                                                    }

                                                    // Compares the major number first, then the minor
                                                    // number against the server version split on dots.
                                                    // E.g. vehicle 2.50 (secondV 50) against server 2.60
                                                    // needs an update, while vehicle 3.10 against 2.60
                                                    // does not. When the majors are equal, the server
                                                    // version must have a numeric second part.
                                                    if (fireware != null) {
                                                        String[] orginVersionArr = fireware.version.split("\\.");
                                                        if (firstV < Integer.parseInt(orginVersionArr[0])) {
                                                            updateInfo.needUpdate = true;
                                                        } else if (firstV == Integer.parseInt(orginVersionArr[0])) {
                                                            if (secondV < Integer.parseInt(orginVersionArr[1])) {
                                                                updateInfo.needUpdate = true;
                                                            } else {
                                                                updateInfo.needUpdate = false;
                                                            }
                                                        } else {
                                                            updateInfo.needUpdate = false;
                                                        }
                                                    }
                                                }

                                                return updateInfo;
                                            }
                                        });
                                    }
                                }).toList()
                                .observeOn(AndroidSchedulers.mainThread());
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<UpdateInfo>>() {
                    @Override
                    public void onCompleted() {

                    }

                    // Any error in the fetch or the mapping ends the whole stream; the progress
                    // dialog closes and the list keeps its previous entries.
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        dismissProgressDialog();
                        Toast.makeText(UpdateFirmwareActivity.this, R.string.request_fail, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(List<UpdateInfo> updateInfos) {
                        updateInfoList.clear();
                        updateInfoList.addAll(updateInfos);
                        updateInfoAdapter.notifyDataSetChanged();
                        dismissProgressDialog();
                        Log.d("updateInfo", "size=" + updateInfos.size());
                    }
                });
    }

    /**
     * Wraps one callback-based version request in an Observable that emits one value and
     * completes: the unpacked response on success, or null on failure or timeout. It never calls
     * onError, so a silent module shows N/A instead of failing the whole list. Subscribing on the
     * main thread sends the request from the UI thread.
     */
    private Observable<MsgMoudleVersion.MoudleVersionResponse> getModuleVersion(final int moudleId) {
        return Observable.create(new Observable.OnSubscribe<MsgMoudleVersion.MoudleVersionResponse>() {
            @Override
            public void call(final Subscriber<? super MsgMoudleVersion.MoudleVersionResponse> subscriber) {
                MsgMoudleVersion msgMoudleVersion = new MsgMoudleVersion();
                msgMoudleVersion.moudleId = moudleId;
                subscriber.onStart();
                TXGLinkManager.getIntance().sendTXGLinkMessage(msgMoudleVersion, new Packetlistener() {
                    @Override
                    public void onSuccess(Object response) {
                        TXGLinkPacket packet = (TXGLinkPacket) response;
                        MsgMoudleVersion.MoudleVersionResponse moudleVersionResponse = new MsgMoudleVersion.MoudleVersionResponse();
                        moudleVersionResponse.unpack(packet);
                        try {
                            subscriber.onNext(moudleVersionResponse);
                            subscriber.onCompleted();

                        } catch (Exception e) {
                            e.printStackTrace();
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                        }

                    }

                    @Override
                    public void onFaild() {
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
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * One cache file per module and version under the app files directory; e.g. module name M and
     * version 2.60 give filesDir + /fireware/M_2.60.fireware.
     */
    private String getCacheFirewarePath(String moduleName, String version) {
        return getFilesDir() + "/fireware/" + moduleName + "_" + version + ".fireware";
    }

    /**
     * The module name must be set before showUpdateDialog, which reads it for the message; the
     * download starts after that.
     */
    private void updateFireware(final String moduleName) {
        curUpdateMoudleName = moduleName;
        showUpdateDialog();
        startUploadFirmware(moduleName);
    }

    /**
     * 开始上传固件流程
     */
    private void startUploadFirmware(String moduleName) {
        // Downloads with FileDownloader to the cache path, tagged with the module name. Only
        // completion leads on to the vehicle transfer. The download's own progress is not shown:
        // the dialog is set to 0% when the download starts.
        isUpdating = true;
        // Expects an entry for this module in the map from the last successful fetch.
        final Firmware fireware = firewareLinkedHashMap.get(moduleName);
        final String path = getCacheFirewarePath(moduleName, fireware.version);
        FileDownloader.getImpl().create(fireware.url)
                .setPath(path)
                .setCallbackProgressTimes(300)
                .setMinIntervalUpdateSpeed(400)
                .setTag(moduleName)
                .setListener(new FileDownloadSampleListener() {

                    @Override
                    protected void started(BaseDownloadTask task) {
                        super.started(task);
                        updateProgress(1,0,0);
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        super.error(task, e);
                        // deleteOnExit only marks the partial file for deletion when the VM exits.
                        // updateProgress(0, 0, 0) then drops the link and closes the dialog.
                        File file = new File(path);
                        file.deleteOnExit();
                        updateProgress(0,0,0);
                        isUpdating = false;
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        super.completed(task);
                        File file = new File(path);
                        // Reads the whole file into memory and starts the vehicle transfer, with
                        // the module's enum position as id and the server version.
                        startUpload(ModuleType.getType(moduleName).ordinal(),firewareLinkedHashMap.get(moduleName).version, FileUtils.getBytes(file));
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        super.progress(task, soFarBytes, totalBytes);
                    }

                }).start();
    }

    /**
     * First step of the vehicle transfer. Heartbeat and status checks are switched off first, so
     * they do not interleave with the update messages. Acceptance leads to sendD3; denial, failure
     * and timeout close the dialogs.
     */
    public void startUpload(int type, final String version, final byte[] app) {
        TXGLinkManager.getIntance().setHeartBeatActive(false);
        TXGLinkManager.getIntance().setStatusCheckActive(false);
        MsgRequestUpdate msgRequestUpdate = new MsgRequestUpdate();
        TXGLinkManager.getIntance().sendTXGLinkMessage(msgRequestUpdate, new Packetlistener(2 * 1000) {
            @Override
            public void onSuccess(Object response) {
                TXGLinkPacket packet = (TXGLinkPacket) response;
                // The first byte of the reply data is the result, compared with MAV_RESULT
                // positions. A value that is neither accepted nor denied takes no branch, and no
                // further step is sent.
                int result = packet.data.getByte();
                if (result == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) { //飞控进入更新状态
                    sendD3(type, version, app);

                } else if (result == MAV_RESULT.MAV_RESULT_DENIED.ordinal()) { //拒绝进入固件更新状态
                    updateProgress(0, 0, 0);
                    dismissProgressDialog();
                    Toast.makeText(UpdateFirmwareActivity.this, R.string.fcc_busy_not_update, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFaild() {
                updateProgress(0, 0, 0);
                isUpdating = false;
                Toast.makeText(UpdateFirmwareActivity.this, R.string.update_fail_to_restart, Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
            }

            @Override
            public void onTimeout() {
                updateProgress(0, 0, 0);
                Toast.makeText(UpdateFirmwareActivity.this, R.string.update_fail_to_restart, Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
            }
        });
    }

    /**
     * Builds a new non-cancelable dialog on each call and rebinds the progress views, so
     * updateProgress always writes into the current dialog. curUpdateMoudleName must already be
     * set: the FCU module gets its own message, any other module a formatted message with its
     * name.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View contentView = View.inflate(this, R.layout.dialog_update_firmware, null);
        updatePb = (ProgressBar) contentView.findViewById(R.id.pb_update);
        progressTv = (TextView) contentView.findViewById(R.id.tv_progress);
        updateMsgTv = (TextView) contentView.findViewById(R.id.tv_update_msg);

        if (curUpdateMoudleName.equals(ModuleType.FCU.getName())) {
            updateMsgTv.setText(R.string.msg_update_fcu);
        } else {
            updateMsgTv.setText(String.format(getResources().getString(R.string.msg_update_other_module), curUpdateMoudleName));
        }
        builder.setView(contentView);
        builder.setCancelable(false);
        updateDialog = builder.show();
    }

    /**
     * updateCode表示更新状态
     * 1 正在更新中     0 更新失败
     *
     * @param updateCode 更新状态
     * @param status     0 正在更新 1 更新完成
     * @param progress
     */
    private void updateProgress(int updateCode, int status, int progress) {
        // Does nothing unless the update dialog is showing, so callbacks that arrive after it has
        // closed are ignored.
        if (updateDialog != null && updateDialog.isShowing()) {
            if (updateCode == 1) {
                progressTv.setText(progress + "%");
                // Moves the percent label along the bar at (bar width - label width) / 100 pixels
                // per percent. E.g. a 600 px bar and a 60 px label give 5.4 px, so at 50% the left
                // margin is 270 px and at 100% the label ends at the bar's right edge.
                int mearsuredWidth = updatePb.getMeasuredWidth() - progressTv.getMeasuredWidth();
                fDensity = mearsuredWidth / 100.00; // 计算每一个进度对应的像素密度
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) progressTv.getLayoutParams();
                layoutParams.leftMargin = (int) (progress * fDensity);
                progressTv.setLayoutParams(layoutParams);
                if (status == 0) {
                    updatePb.setProgress(progress);
                } else if (status == 1) {
                    updateDialog.dismiss();
                    showOtherMoudelUpdateSuccessToWait();

                }
            } else {
                // Any updateCode other than 1 counts as failure: the link is dropped and the
                // dialog closed.
                TXGLinkManager.getIntance().disconnect();
                updateDialog.dismiss();
            }
        }
    }

    /**
     * 发送更新准备
     *
     * @param app
     */
    private void sendD3(int type, String version, final byte[] app) {
        // Tells the vehicle which module and version follow. The version needs at least two
        // dot-separated integers, e.g. 2.60 gives mainVersion 2 and subVersion 60. A malformed
        // version throws before anything is sent.
        MsgUpdateID msgUpdateID = new MsgUpdateID();
        msgUpdateID.updateId = type;
        String[] versionArr = version.split("\\.");
        msgUpdateID.mainVersion = Integer.parseInt(versionArr[0]);
        msgUpdateID.subVersion = Integer.parseInt(versionArr[1]);

        TXGLinkManager.getIntance().sendTXGLinkMessage(msgUpdateID, new Packetlistener(2 * 1000) {
            @Override
            public void onSuccess(Object response) {
                TXGLinkPacket packet = (TXGLinkPacket) response;
                int result = packet.data.getByte();
                if (result == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                    sendD4(app);

                } else if (result == MAV_RESULT.MAV_RESULT_DENIED.ordinal()) {
                    dismissProgressDialog();
                    updateProgress(0, 0, 0);
                    Toast.makeText(UpdateFirmwareActivity.this, R.string.not_find_module, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFaild() {
                updateProgress(0, 0, 0);
                isUpdating = false;
                Toast.makeText(UpdateFirmwareActivity.this, R.string.update_fail_to_restart, Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
            }

            @Override
            public void onTimeout() {
                updateProgress(0, 0, 0);
                Toast.makeText(UpdateFirmwareActivity.this, R.string.update_fail_to_restart, Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
            }
        });
    }

    /**
     * 发送固件信息
     */
    private void sendD4(final byte[] app) {
        // Announces the total byte length of the image before any content is sent; a
        // TEMPORARILY_REJECTED reply to sendD6 is reported as a length mismatch.
        MsgAppAttr msgAppAttr = new MsgAppAttr();
        msgAppAttr.appLength = app.length;
        TXGLinkManager.getIntance().sendTXGLinkMessage(msgAppAttr, new Packetlistener(2 * 1000) {
            @Override
            public void onSuccess(Object response) {
                TXGLinkPacket packet = (TXGLinkPacket) response;
                int result = packet.data.getByte();
                if (result == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                    sendD5(app);

                } else if (result == MAV_RESULT.MAV_RESULT_DENIED.ordinal()) {/*没有记录数据*/
                    updateProgress(0, 0, 0);
                    dismissProgressDialog();
                    isUpdating = false;
                    Toast.makeText(UpdateFirmwareActivity.this, R.string.not_record, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFaild() {
                updateProgress(0, 0, 0);
                Toast.makeText(UpdateFirmwareActivity.this, R.string.update_fail_to_restart, Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
            }

            @Override
            public void onTimeout() {
                updateProgress(0, 0, 0);
                Toast.makeText(UpdateFirmwareActivity.this, R.string.update_fail_to_restart, Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
            }
        });
    }

    /**
     * 发送固件数据
     */
    private void sendD5(byte[] app) {
        // Splits the image with CommonUtil.splitAry at 242 and sends the pieces starting with step
        // 1.
        Object[] subAry = CommonUtil.splitAry(app, 242);
        sendD5ByStep(1, subAry);
    }

    /**
     * Sends one chunk and, only after it is accepted, calls itself with step + 1 from the reply
     * callback, so only one chunk is in flight at a time. After the last chunk, sendD6 follows.
     * Progress is step divided by the chunk count, out of 100; e.g. 5 chunks give 20, 40, 60, 80
     * and 100 percent.
     */
    private void sendD5ByStep(final int step, final Object[] subAry) {
        // With no chunks, nothing is sent and no later step runs.
        if (subAry.length == 0) {
            //固件文件长度为0
            dismissProgressDialog();
        } else {
            byte[] stepData = (byte[]) subAry[step - 1];
            MsgSendContent msgSendContent = new MsgSendContent();
            // Step numbers are 1-based and cast to short; above 32767 they wrap, which at 242
            // bytes per chunk is about 7.9 MB of image.
            msgSendContent.contentIndex = (short) step;
            msgSendContent.contentLength = stepData.length;
            msgSendContent.appContent = stepData;

            TXGLinkManager.getIntance().sendTXGLinkMessage(msgSendContent, new Packetlistener(2 * 1000) {
                @Override
                public void onSuccess(Object response) {
                    TXGLinkPacket packet = (TXGLinkPacket) response;
                    int result = packet.data.getByte();

                    if (result == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                        updateProgress(1, 0, (int) (100.0F / subAry.length * step));
                        int next = step + 1;
                        if (step < subAry.length) {
                            sendD5ByStep(next, subAry);
                        } else { //上报升级结果
                            sendD6();
                        }
                    } else {
                        updateProgress(0, 0, 0);
                        isUpdating = false;
                        Toast.makeText(UpdateFirmwareActivity.this, R.string.update_fail_to_restart, Toast.LENGTH_SHORT).show();
                        dismissProgressDialog();
                    }
                }

                @Override
                public void onFaild(int errorCode) {
                    super.onFaild(errorCode);
                    updateProgress(0, 0, 0);
                    isUpdating = false;
                    Toast.makeText(UpdateFirmwareActivity.this, R.string.update_fail_to_restart, Toast.LENGTH_SHORT).show();
                    dismissProgressDialog();
                }

                @Override
                public void onTimeout() {
                    updateProgress(0, 0, 0);
                    Toast.makeText(UpdateFirmwareActivity.this, R.string.update_fail_to_restart, Toast.LENGTH_SHORT).show();
                    dismissProgressDialog();
                }
            });
        }
    }

    private void showWaitFccRestart() {
        final CountDownTimer countDownTimer = new CountDownTimer(15000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                String desc = getString(R.string.please_wait_fcc_restart) + millisUntilFinished / 1000 + "s";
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
     * After a completed update, shows a non-cancelable countdown that ticks every second: 15
     * seconds for the FCU module, 5 for others. When it ends, the dialog closes, isUpdating is
     * cleared, the link is marked as not connected and a connect message is sent.
     */
    private void showOtherMoudelUpdateSuccessToWait() {
        if (updateDialog != null) {
            updateDialog.dismiss();
        }
        // Built only on the first success; later calls reuse the dialog and only reset its text.
        if (waitDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View contentView = View.inflate(this, R.layout.dialog_update_success_to_wait, null);
            sencondCountDownTv = (TextView) contentView.findViewById(R.id.tv_second_down);
            msgTv = (TextView) contentView.findViewById(R.id.tv_update_msg);
            builder.setView(contentView);
            builder.setCancelable(false);
            waitDialog = builder.create();
        }
        if (curUpdateMoudleName.equals(ModuleType.FCU.getName())) {
            msgTv.setText(R.string.please_wait_fcc_restart);
        } else {
            msgTv.setText(R.string.update_success);
        }
        waitDialog.show();
        int second = 5;
        if (curUpdateMoudleName.equals(ModuleType.FCU.getName())) {
            second = 15;
        }
        final CountDownTimer countDownTimer = new CountDownTimer(second * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, rounded down from the remaining milliseconds.
                sencondCountDownTv.setText("" + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                waitDialog.dismiss();
                isUpdating = false;
                TXGLinkManager.getIntance().isConnected = false;
                TXGLinkManager.getIntance().sendConnectMsg();
            }
        };
        countDownTimer.start();
    }

    private void sendD1() {
        MsgRequestRestart requestRestart = new MsgRequestRestart();
        TXGLinkManager.getIntance().sendTXGLinkMessage(requestRestart, null);
    }

    /**
     * 发送升级结果，告诉飞控所有的data部分全部发送成功
     */
    private void sendD6() {
        // Accepted calls updateProgress(1, 1, 100), which leads to the waiting countdown;
        // TEMPORARILY_REJECTED is reported as a length mismatch. Other results take no branch.
        MsgUpdateDone msgUpdateDone = new MsgUpdateDone();
        TXGLinkManager.getIntance().sendTXGLinkMessage(msgUpdateDone, new Packetlistener(2 * 1000) {
            @Override
            public void onSuccess(Object response) {
                TXGLinkPacket packet = (TXGLinkPacket) response;
                int result = packet.data.getByte();
                if (result == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                    dismissProgressDialog();
                    updateProgress(1, 1, 100);
                } else if (result == MAV_RESULT.MAV_RESULT_TEMPORARILY_REJECTED.ordinal()) {
                    dismissProgressDialog();
                    updateProgress(0, 0, 0);
                    Toast.makeText(UpdateFirmwareActivity.this, R.string.firmware_length_unmatch, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFaild() {
                dismissProgressDialog();
                updateProgress(0, 0, 0);
                isUpdating = false;
                Toast.makeText(UpdateFirmwareActivity.this, R.string.update_fail_to_restart, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onTimeout() {
                dismissProgressDialog();
                updateProgress(0, 0, 0);
                isUpdating = false;
                Toast.makeText(UpdateFirmwareActivity.this, R.string.update_fail_to_restart, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Second confirmation, naming the type and the module. The link is checked again when the
     * button is pressed, because it can drop while the dialog is open.
     */
    private void showConfirmUpdateDialog(final UpdateInfo updateInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm_update_title);
        builder.setMessage(String.format(getString(R.string.confirm_update_message), curFlightControllerType, updateInfo.name));
        builder.setPositiveButton(R.string.confirm_update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!TXGLinkManager.getIntance().isConected()) {
                    Toast.makeText(TXGApplication.getContext(), R.string.fcc_no_connected, Toast.LENGTH_SHORT).show();
                    return;
                }

                updateFireware(updateInfo.name);
            }
        });
        builder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();

    }


    /**
     * Reads only the first line of the file as text. The count of underscore-separated fields in
     * its first 50 characters decides which fields of the whole line are used: the one before the
     * last is the type, and characters 1 to 4 of the last are the version. E.g. head_M_v1.20
     * followed by 38 more characters without underscores gives three fields, type M and version
     * 1.20. An empty file, a missing file or any exception, such as a first line shorter than 50
     * characters, gives null.
     */
    public String[] getModuleTypeAndVersion(File frameworkFile) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(frameworkFile)));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        try {
            try {
                String data = br.readLine();
                if (data == null) {
                    return null;
                } else {
                    String version = null;
                    String type = null;
                    String cut = data.substring(0, 50);
                    String[] arr;
                    arr = cut.split("_");

                    String macInfo = data.split("_")[arr.length - 2];
                    type = macInfo;

                    macInfo = data.split("_")[arr.length - 1];
                    macInfo = macInfo.substring(1, 5);
                    version = macInfo;

                    return new String[]{type, version};

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            try {
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Handles the file picked for a local update. A file that does not exist is ignored. A file
     * whose header gives no known module is rejected with a toast.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case FILE_SELECT_CODE:
                if (resultCode == RESULT_OK) {
                    // Get the Uri of the selected file
                    Uri uri = data.getData();
                    String path = null;
                    path = FileUtils.getPath(this, uri);

                    File file = new File(path);
                    if (file.exists()) {
                        final String[] typeAndVersion;
                        typeAndVersion = getModuleTypeAndVersion(file);
                        if (typeAndVersion == null || ModuleType.getType(typeAndVersion[0]) == null) {
                            Toast.makeText(this, getResources().getString(R.string.please_reselect_framework_file), Toast.LENGTH_LONG).show();
                            break;
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(R.string.tip);
                            String message = String.format(getString(R.string.local_update_message), typeAndVersion[0], typeAndVersion[1]);
                            builder.setMessage(message);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // On confirmation the download is skipped and the header's
                                    // module name and version drive the same transfer as a server
                                    // update; the name is set before showUpdateDialog reads it.
                                    curUpdateMoudleName = typeAndVersion[0];
                                    showUpdateDialog();
                                    isUpdating = true;
                                    startUpload(ModuleType.getType(typeAndVersion[0]).ordinal(), typeAndVersion[1], FileUtils.getBytes(file));
                                }
                            });
                            builder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            builder.show();
                        }
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Renders updateInfoList directly, using positions as ids. Recycled rows are looked up again
     * on every call, and the update button's listener is replaced each time, so a recycled row
     * always acts on its current entry.
     */
    class UpdateInfoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return updateInfoList.size();
        }

        @Override
        public Object getItem(int position) {
            return updateInfoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getBaseContext(), R.layout.item_update_info, null);
            }
            TextView moudleNameTv = (TextView) convertView.findViewById(R.id.tv_moudle_name);
            TextView currentVersionTv = (TextView) convertView.findViewById(R.id.tv_current_version);
            TextView lastVersionTv = (TextView) convertView.findViewById(R.id.tv_last_version);
            TextView updateInfoTv = (TextView) convertView.findViewById(R.id.tv_update_info);
            Button updateBtn = (Button) convertView.findViewById(R.id.btn_update);
            final UpdateInfo updateInfo = updateInfoList.get(position);

            moudleNameTv.setText(updateInfo.name);
            // A null or empty version shows N/A, as it does before the vehicle or the server has
            // answered.
            currentVersionTv.setText(getString(R.string.current_version) + ":" + (TextUtils.isEmpty(updateInfo.localVersion) ? "N/A" : updateInfo.localVersion));
            lastVersionTv.setText(getString(R.string.last_version) + ":" + (TextUtils.isEmpty(updateInfo.orginVersion) ? "N/A" : updateInfo.orginVersion));

            if (updateInfo.needUpdate) {
                updateInfoTv.setVisibility(View.INVISIBLE);
                updateBtn.setVisibility(View.VISIBLE);
                updateBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!Network.isConnected(UpdateFirmwareActivity.this)) {
                            Toast.makeText(TXGApplication.getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(UpdateFirmwareActivity.this);
                            builder.setTitle(R.string.release_note);
                            // A language code ending in zh gets releaseNote; any other gets
                            // eng_releaseNote.
                            Locale locale  = getResources().getConfiguration().locale;
                            String language = locale.getLanguage();
                            if (language.endsWith("zh"))
                                builder.setMessage(updateInfo.releaseNote);
                            else
                                builder.setMessage(updateInfo.eng_releaseNote);

                            builder.setPositiveButton(R.string.confirm_update, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The link is checked here as well as in
                                    // showConfirmUpdateDialog, so neither dialog leads to an
                                    // update without a connection.
                                    if (!TXGLinkManager.getIntance().isConected()) {
                                        Toast.makeText(TXGApplication.getContext(), R.string.fcc_no_connected, Toast.LENGTH_SHORT).show();
                                        return;
                                    }

                                    showConfirmUpdateDialog(updateInfo);
                                }
                            });
                            builder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            builder.show();
                        }

                    }
                });
            } else {
                updateInfoTv.setVisibility(View.VISIBLE);
                updateInfoTv.setText(R.string.no_update);
                updateBtn.setVisibility(View.GONE);
            }


            return convertView;
        }
    }

    /**
     * Clears the local-update flag whenever the screen finishes, so the button stays hidden on the
     * next visit unless the flag is set again.
     */
    @Override
    public void finish() {
        super.finish();
        TXGCache.setIsShowLocalUpdate(false);
    }
}
