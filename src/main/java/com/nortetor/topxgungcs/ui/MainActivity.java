/*
 * Home screen of a flight-controller tuning app. From here the user picks a controller type,
 * connects a device through TXGLinkManager, opens the dashboard, settings, agriculture, firmware
 * and black-box screens, restores defaults, checks for app updates, and sends a CSV file opened
 * from another app to an upload endpoint for analysis. The controller type stored in TXGCache is
 * the shared state. Every navigation button except restore defaults refuses to act until it is
 * set. Choosing a type in the dialog posts a FlightControllerTypeEvent, which onEventMainThread
 * uses to refresh the label, the product picture and the agriculture row. Connection state reaches
 * the connect button through connection events and onResume, and is saved so that onCreate can
 * reopen the link after the activity is recreated.
 */
package com.nortetor.topxgungcs.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.nortetor.gcssdk.cloud.upload.util.GsonUtil;
import com.nortetor.gcssdk.connection.callback.Packetlistener;
import com.nortetor.gcssdk.event.ClientConnectionFail;
import com.nortetor.gcssdk.event.ClientConnectionSuccess;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.protocol.fileparameter.MsgResetDefault;
import com.nortetor.gcssdk.protocol.type.MAV_RESULT;
import com.nortetor.gcssdk.service.TXGLinkManager;
import com.nortetor.gcssdk.utils.CommonUtil;
import com.nortetor.topxgungcs.R;
import com.nortetor.topxgungcs.api.ApiManager;
import com.nortetor.topxgungcs.api.ClientFactory;
import com.nortetor.topxgungcs.api.model.AppInfo;
import com.nortetor.topxgungcs.base.TXGBTBaseActivity;
import com.nortetor.topxgungcs.config.TXGApplication;
import com.nortetor.topxgungcs.config.TXGCache;
import com.nortetor.topxgungcs.event.FlightControllerType;
import com.nortetor.topxgungcs.event.FlightControllerTypeEvent;
import com.nortetor.topxgungcs.service.DownloadRecommdAppService;
import com.nortetor.topxgungcs.utils.FileUtil;
import com.nortetor.topxgungcs.utils.Network;
import com.nortetor.tpush.TPush;
import com.nortetor.tupdate.TUpdate;
import com.nortetor.tupdate.callback.UpdateCheckCB;
import com.nortetor.tupdate.model.Update;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class MainActivity extends TXGBTBaseActivity {
    @InjectView(R.id.tv_flight_controller_type)
    TextView tvFlightControllerType;
    @InjectView(R.id.tv_dashboard)
    TextView tvDashboard;
    @InjectView(R.id.tv_setting)
    TextView tvSetting;
    @InjectView(R.id.tv_restore_defaults)
    TextView tvRestoreDefaults;
    @InjectView(R.id.tv_firmware_update)
    TextView tvFirmwareUpdate;
    @InjectView(R.id.tv_connect_device)
    TextView tvConnectDevice;
    @InjectView(R.id.ll_ag_setting)
    LinearLayout llAgSetting;
    @InjectView(R.id.tv_current_app_version)
    TextView tvCurrentAppVersion;
    @InjectView(R.id.iv_product_pic)
    ImageView ivProductPic;
    @InjectView(R.id.tv_black_box)
    TextView tvBlackbox;
    @InjectView(R.id.iv_logo)
    ImageView ivLogo;

    /**
     * Kept so the list's item click can dismiss the dialog it sits in; it is assigned from
     * builder.show(), which runs before any item can be clicked.
     */
    private AlertDialog flightControllerTypeDialog;
   /**
    * Sliding window of the last 20 logo click times in uptime milliseconds, newest last. Slots
    * start at 0, so until 20 clicks are recorded the oldest slot holds 0 and the six-second test
    * fails, unless uptime itself is under six seconds.
    */
   long[] mHits = new long[20];
    /**
     * The three values below are the query parameters sent by checkVersionUpdate, and FORCE_UPDATE
     * is the appInfo.force value that selects the no-cancel update dialog.
     */
    private static final String UPDATE_NAME = "调参软件";
    private static final String UPDATE_PLATFORM = "android";
    private static final int UPDATE_TYPE = 3;
    private static final int FORCE_UPDATE = 1;
    /**
     * Order matters here. inject must come before initView because initView uses the bound fields,
     * and initData then handles a VIEW intent that started the activity. After recreation, the
     * link is reopened only if it was connected when the state was saved and a client still
     * exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.inject(this);
        initView();
        initData();
        if (savedInstanceState != null) {
            boolean isConnected = savedInstanceState.getBoolean("isConnected");
            if (isConnected) {
                if (TXGLinkManager.getIntance().getClient() != null) {
                    TXGLinkManager.getIntance().getClient().openConnection();
                }
            }

        }


        // 监听启动消息
        TPush.parseExtraData(this, getIntent(), new TPush.OnPushOpenedListener() {
            @Override
            public boolean onOpen(String msgId, JSONObject data) {
                // Returns true only for the "update" and "firmware" message ids, after acting on
                // them; any other id returns false.
                boolean jump = true;
                if (msgId.equals("update")){
                    TUpdate.checkAuto();
                }else if (msgId.equals("firmware")) {
                    Intent intent = new Intent(MainActivity.this, UpdateFirmwareActivity.class);
                    startActivity(intent);
                }else {
                    jump = false;
                }
                return jump;
            }
        });

        // Runs an automatic update check on every creation, whatever the push data held.
        TUpdate.checkAuto();
    }


    /**
     * setIntent must come before initData, because initData reads getIntent(); without it the
     * intent that first started the activity would be handled again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        initData();
    }

    /**
     * Acts only on ACTION_VIEW intents. It turns the data URI into a file path, rejects a null
     * path or one inside the app's own data directory with a toast, and otherwise starts the
     * upload.
     */
    private void initData() {
        //从外部或者别的应用打开csv文件，进入数据分析模块
        if (getIntent() != null && Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            String uri_path = getIntent().getDataString();
            String path = FileUtil.getRealPathFromURI(MainActivity.this, Uri.parse(uri_path));
            if (path == null || isInAppDataDir(path)) {
                Toast.makeText(MainActivity.this, R.string.not_support_file_type, Toast.LENGTH_SHORT).show();
                return;
            }
            goDataAnalysis(path);
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. Appending the
     * separator stops a sibling directory from matching: with dataDir "/data/user/0/app",
     * "/data/user/0/app/x.csv" matches but "/data/user/0/app2/x.csv" does not. If the path cannot
     * be resolved, the IOException path returns true and the file is rejected.
     */
    private boolean isInAppDataDir(String path) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String filePath = new File(path).getCanonicalPath();
            return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Reads the live connection state each time the screen returns to the front, alongside the
     * connection events that update the same text.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (TXGLinkManager.getIntance().isConected()) {
            tvConnectDevice.setText(R.string.connected);
        } else {
            tvConnectDevice.setText(R.string.connect_device);
        }

    }

    private void initView() {
        // 6 秒内连续点击 logo 20 次，开启本地更新
        ivLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shifts every entry one slot left, dropping the oldest, then writes the newest
                // time into the last slot.
                System.arraycopy(mHits, 1, mHits, 0, mHits.length-1);
                mHits[mHits.length-1] = SystemClock.uptimeMillis();
                // True when the oldest of the last 20 clicks is under 6000 ms old. For example,
                // clicks every 250 ms put the oldest 19×250 = 4750 ms back, which enables local
                // update. The flag is only ever set here, never cleared.
                if (mHits[0] > (SystemClock.uptimeMillis()-6000)) {
                    if(!TXGCache.isShowLocalUpdate()) {
                        TXGCache.setIsShowLocalUpdate(true);
                    }
                }
            }
        });
        // An empty or null saved type shows the selection prompt; setProductPic hides the picture
        // in that case.
        String type = TXGCache.getFlightControllerType();
        setProductPic(type);
        if (!TextUtils.isEmpty(type)) {
            tvFlightControllerType.setText(type);
            // 选择了 农业版
            if (type.equals(FlightControllerType.T1_A.getName())) {
                llAgSetting.setVisibility(View.VISIBLE);
            } else {
                llAgSetting.setVisibility(View.GONE);
            }

        } else {
            tvFlightControllerType.setText(R.string.select_flight_controller_type);
            llAgSetting.setVisibility(View.GONE);
        }

        tvFlightControllerType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFlightControllerTypeDialog();
            }
        });

        // Requires a chosen type, and does nothing while already connected; otherwise it opens the
        // inherited device scan list.
        tvConnectDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(TXGCache.getFlightControllerType())) {
                    Toast.makeText(MainActivity.this, R.string.please_select_flightcontroller_type, Toast.LENGTH_SHORT).show();
                } else {
                    if (!TXGLinkManager.getIntance().isConected()) {
                        showScanDeviceList();
                    }
                }
            }
        });

        // This type check is repeated for each screen below, so none of them opens before a
        // controller type is stored.
        tvDashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(TXGCache.getFlightControllerType())) {
                    Toast.makeText(MainActivity.this, R.string.please_select_flightcontroller_type, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(MainActivity.this, DashBoradActivity.class);
                    startActivity(intent);
                }
            }
        });

        tvSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(TXGCache.getFlightControllerType())) {
                    Toast.makeText(MainActivity.this, R.string.please_select_flightcontroller_type, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                    startActivity(intent);
                }

            }
        });

        llAgSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(TXGCache.getFlightControllerType())) {
                    Toast.makeText(MainActivity.this, R.string.please_select_flightcontroller_type, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(MainActivity.this, AgSettingActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Unlike the other buttons, this one has no type check. It asks for confirmation and then
        // sends MsgResetDefault over the link.
        tvRestoreDefaults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(R.string.are_you_sure_restore_setting);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MsgResetDefault msg = new MsgResetDefault();
                        // onStart shows the progress dialog, and success, failure and timeout each
                        // dismiss it.
                        TXGLinkManager.getIntance().sendTXGLinkMessage(msg, new Packetlistener() {
                            @Override
                            public void onStart() {
                                super.onStart();
                                showProgressDialog();
                            }

                            @Override
                            public void onSuccess(Object response) {
                                dismissProgressDialog();
                                TXGLinkPacket packet = (TXGLinkPacket) response;
                                // Reads the first byte of the reply payload and compares it with
                                // the ordinal of MAV_RESULT_ACCEPTED. Any other value, or a
                                // failure or timeout, reports that the restore failed.
                                int result = packet.data.getByte();
                                if (result == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                                    Toast.makeText(MainActivity.this, R.string.restore_success, Toast.LENGTH_SHORT).show();

                                } else {
                                    Toast.makeText(MainActivity.this, R.string.restore_failed, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFaild() {
                                Toast.makeText(MainActivity.this, R.string.restore_failed, Toast.LENGTH_SHORT).show();
                                dismissProgressDialog();
                            }

                            @Override
                            public void onTimeout() {
                                Toast.makeText(MainActivity.this, R.string.restore_failed, Toast.LENGTH_SHORT).show();
                                dismissProgressDialog();
                            }
                        });
                    }
                });

                // Empty handler: the button only closes the dialog without sending anything.
                builder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                builder.show();
            }
        });

        tvFirmwareUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(TXGCache.getFlightControllerType())) {
                    Toast.makeText(MainActivity.this, R.string.please_select_flightcontroller_type, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(MainActivity.this, UpdateFirmwareActivity.class);
                    startActivity(intent);
                }
            }
        });

        tvBlackbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(TXGCache.getFlightControllerType())) {
                    Toast.makeText(MainActivity.this, R.string.please_select_flightcontroller_type, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(MainActivity.this, BlackBoxActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Shows the package version prefixed with "V"; tapping it starts a manual update check.
        tvCurrentAppVersion.setText("V" + CommonUtil.getPackageVerson(this));
        tvCurrentAppVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Of these callbacks, only noUpdate and onCheckError give feedback here; the rest
                // have empty bodies.
                TUpdate.check(new UpdateCheckCB() {
                    @Override
                    public void onCheckStart() {

                    }

                    @Override
                    public void hasUpdate(Update update) {

                    }

                    @Override
                    public void noUpdate() {
                        Toast.makeText(MainActivity.this, R.string.this_is_the_lastest_verion, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCheckError(Throwable t) {
                        Toast.makeText(MainActivity.this, R.string.update_check_error, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onUserCancel() {

                    }

                    @Override
                    public void onCheckIgnore(Update update) {

                    }
                });
            }
        });

    }

    /**
     * Calls the base handler first, then resets the button to its connect prompt.
     */
    @Override
    public void onEventMainThread(ClientConnectionFail event) {
        super.onEventMainThread(event);
        tvConnectDevice.setText(R.string.connect_device);
    }

    /**
     * Calls the base handler first, then marks the button as connected.
     */
    @Override
    public void onEventMainThread(ClientConnectionSuccess event) {
        super.onEventMainThread(event);
        tvConnectDevice.setText(R.string.connected);
    }

    /**
     * Receives the event that the type dialog posts. A non-null type updates the label, the
     * picture and the agriculture row. A null type restores the prompt and hides the row.
     */
    public void onEventMainThread(FlightControllerTypeEvent event) {
        FlightControllerType flightControllerType = event.flightControllerType;
        if (flightControllerType != null) {
            tvFlightControllerType.setText(flightControllerType.getName());
            setProductPic(flightControllerType.getName());
            // 选择了 农业版
            if (flightControllerType.getName().equals(FlightControllerType.T1_A.getName())) {
                llAgSetting.setVisibility(View.VISIBLE);
            } else {
                llAgSetting.setVisibility(View.GONE);
            }
        } else {
            tvFlightControllerType.setText(R.string.select_flight_controller_type);
            llAgSetting.setVisibility(View.GONE);
        }

    }


    /**
     * Lists every controller type. A tap stores the name in TXGCache, updates the picture, posts
     * the event that refreshes the rest of this screen, and closes the dialog. Cancelling leaves
     * the stored type unchanged.
     */
    private void showFlightControllerTypeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View contentView = View.inflate(this, R.layout.dialog_choose_flightcontroller, null);
        final ListView deviceLv = (ListView) contentView.findViewById(R.id.lv_type_list);
        FlightControllerTypeAdapter adapter = new FlightControllerTypeAdapter();
        deviceLv.setAdapter(adapter);
        builder.setView(contentView);
        deviceLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FlightControllerType flightControllerType = (FlightControllerType) deviceLv.getAdapter().getItem(position);
                TXGCache.setFlightControllerType(flightControllerType.getName());
                setProductPic(flightControllerType.getName());
                FlightControllerTypeEvent flightControllerTypeEvent = new FlightControllerTypeEvent();
                flightControllerTypeEvent.flightControllerType = flightControllerType;
                EventBus.getDefault().post(flightControllerTypeEvent);
                flightControllerTypeDialog.dismiss();
            }
        });
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });

        builder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        flightControllerTypeDialog = builder.show();


    }

    /**
     * Lists all FlightControllerType values in declaration order; the item id is simply the
     * position.
     */
    private class FlightControllerTypeAdapter extends BaseAdapter {
        FlightControllerType[] flightControllerTypeList;

        public FlightControllerTypeAdapter() {
            flightControllerTypeList = FlightControllerType.values();
        }

        @Override
        public int getCount() {
            return flightControllerTypeList.length;
        }

        @Override
        public Object getItem(int position) {
            return flightControllerTypeList[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates a new one only when none is.
            if (convertView == null) {
                convertView = View.inflate(getBaseContext(), R.layout.item_flight_controller_type, null);
            }
            TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
            FlightControllerType flightControllerType = flightControllerTypeList[position];
            tvName.setText(flightControllerType.getName());
            return convertView;
        }
    }

    /**
     * Also calls the link manager's onDestroy whenever this activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        TXGLinkManager.getIntance().onDestroy();
    }

    /**
     * Saves the flag that onCreate reads to decide whether to reopen the connection.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d("Main", "onSaveInstanceState");
        boolean isConnected = TXGLinkManager.getIntance().isConected();
        outState.putBoolean("isConnected", isConnected);
        super.onSaveInstanceState(outState);
    }


    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * always shows the toast.
     */
    private long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {

            // Presses at t and t+1500 ms finish the activity. A second press at t+2500 starts a
            // new two-second window instead. The back key is consumed either way.
            if (System.currentTimeMillis() - exitTime > 2000) {
                Toast.makeText(getApplicationContext(), R.string.press_again_to_exit, Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The picture is made visible first and hidden again when the name is null, empty or unknown.
     * The names T1, T1_S, T1_Pro and T1_A select drawable levels 1 to 4, compared
     * case-insensitively.
     */
    private void setProductPic(String controllerTypeName) {
        ivProductPic.setVisibility(View.VISIBLE);
        if (controllerTypeName == null || controllerTypeName.isEmpty()) {
            ivProductPic.setVisibility(View.GONE);
        } else {
            if (controllerTypeName.compareToIgnoreCase(FlightControllerType.T1.getName()) == 0) {
                ivProductPic.getDrawable().setLevel(1);
            } else if (controllerTypeName.compareToIgnoreCase(FlightControllerType.T1_S.getName()) == 0) {
                ivProductPic.getDrawable().setLevel(2);
            } else if (controllerTypeName.compareToIgnoreCase(FlightControllerType.T1_Pro.getName()) == 0) {
                ivProductPic.getDrawable().setLevel(3);
            } else if (controllerTypeName.compareToIgnoreCase(FlightControllerType.T1_A.getName()) == 0) {
                ivProductPic.getDrawable().setLevel(4);
            } else {
                ivProductPic.setVisibility(View.GONE);
            }
        }
        ivProductPic.invalidate();


    }

    /**
     * Stops with a toast when there is no network; otherwise it requests the latest release info
     * with the fixed parameters. A null body, a parse error or a null AppInfo all end in the error
     * toast, since the catch covers the whole handling.
     */
    private void checkVersionUpdate() {
        if (!Network.isConnected(this)) {
            Toast.makeText(TXGApplication.getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        showProgressDialog(false, getString(R.string.update_checking));
        Call<ResponseBody> call = ApiManager.getNorteTorApi().getlatest(UPDATE_PLATFORM, UPDATE_TYPE,UPDATE_NAME);
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                dismissProgressDialog();
                try {
                    AppInfo appInfo = AppInfo.parse(response.body().string());
                    if (appInfo == null) {
                        Toast.makeText(MainActivity.this, R.string.update_check_error, Toast.LENGTH_SHORT).show();
                    } else {
                        if (hasNewVersion(appInfo.versionCode)) {
                            showVersionUpdateDialog(appInfo);
                        } else {
                            Toast.makeText(MainActivity.this, R.string.this_is_the_lastest_verion, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, R.string.update_check_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                dismissProgressDialog();
                Toast.makeText(MainActivity.this, R.string.update_check_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * True only when the server's version code is strictly greater, so an equal code counts as up
     * to date.
     */
    private boolean hasNewVersion(int newVersionCode) {
        int currentVersionCode = CommonUtil.getPackageVersonCode(this);
        if (newVersionCode > currentVersionCode) {
            return true;
        }

        return false;
    }

    /**
     * The dialog cannot be cancelled. When force equals FORCE_UPDATE it shows only the
     * force-update button, with no cancel choice. A null appInfo shows nothing.
     */
    private void showVersionUpdateDialog(final AppInfo appInfo) {
        if (appInfo != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.has_new_version));
            builder.setCancelable(false);
            builder.setMessage(appInfo.description);
            builder.setCancelable(false);
            if (appInfo.force != FORCE_UPDATE) {

                builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.startDownload(appInfo.url);
                        Toast.makeText(MainActivity.this, R.string.downloading_app, Toast.LENGTH_SHORT).show();
                    }
                });

                builder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            } else {
                builder.setPositiveButton(R.string.force_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.startDownload(appInfo.url);
                        Toast.makeText(MainActivity.this, R.string.downloading_app, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            builder.show();
        }
    }

    /**
     * Passes the URL to DownloadRecommdAppService as the "download_url" extra.
     */
    private void startDownload(String newVersionUrl) {
        Intent intent = new Intent(this, DownloadRecommdAppService.class);
        intent.putExtra("download_url", newVersionUrl);
        startService(intent);
    }

    /**
     * Uploads the chosen file to the analysis URL held in TXGCache under the name "file.csv".
     * OkHttp's enqueued callbacks run off the main thread, which is why toasts are posted through
     * runOnUiThread.
     */
    public void goDataAnalysis(final String fileName) {
        showProgressDialog(getString(R.string.request_data_now));
        MainActivity.uploadFile(TXGCache.getAnalysisUploadUrl(), fileName, "file.csv", new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, final IOException e) {
                dismissProgressDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                dismissProgressDialog();
                try {
                    // Gson decodes numbers in an untyped Map as Double, hence the cast, and code
                    // == 2 compares against 2.0. A missing code or a missing data map throws
                    // inside the try and shows the request-failed toast. Any code other than 2
                    // passes data.name and data.path to DataAnalysisActivity in a "datas" bundle.
                    Map UploadMap = GsonUtil.gson.fromJson(response.body().string(), Map.class);
                    Map dataMap = (Map) UploadMap.get("data");
                    Double code = (Double) UploadMap.get("code");
                    if (code == 2) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, R.string.not_support_file_type, Toast.LENGTH_SHORT).show();
                            }
                        });

                    } else {
                        String name = (String) dataMap.get("name");
                        String path = (String) dataMap.get("path");
                        Bundle datas = new Bundle();
                        datas.putString("name", name);
                        datas.putString("path", path);
                        Intent intent = new Intent(MainActivity.this, DataAnalysisActivity.class);
                        intent.putExtra("datas", datas);
                        startActivity(intent);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, R.string.request_fail, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        });
    }

    /**
     * Builds a multipart form with one part, "file", whose body is the file at filePath sent as
     * octet-stream. fileName is only the name reported to the server. The request is posted
     * asynchronously through the shared ClientFactory client, and the result goes to callback.
     */
    public static void uploadFile(String url, String filePath, String fileName, okhttp3.Callback callback) {
        final MediaType MEDIA_TYPE = MediaType.parse("application/octet-stream");
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", fileName,
                RequestBody.create(MEDIA_TYPE, new File(filePath)));
        Request request = new Request.Builder().header("Authorization", "Client-ID YOUR_CLIENT_ID").url(url).post(builder.build()).build();
        okhttp3.Call call = ClientFactory.INSTANCE.getHttpClient().newCall(request);
        call.enqueue(callback);


    }


}
