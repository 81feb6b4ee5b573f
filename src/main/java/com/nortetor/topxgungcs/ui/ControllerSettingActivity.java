/*
 * Shows and changes remote-controller settings over the TXGLink connection: receiver type,
 * per-channel reverse flags and stick calibration, plus live stick and switch positions. onCreate
 * binds the views, wires the listeners, applies the cached flight controller type and calls
 * initData, which queries the receiver type and then the reverse flags; the same query runs again
 * on each ClientConnectionSuccess event. Each change is sent as a message whose reply carries an
 * accept byte compared with MAV_RESULT_ACCEPTED, and local state (lastTypePosition, revMsg,
 * isStartAdjust) changes only on acceptance. Telemetry arrives as MessageEvent on the main thread
 * and moves the dashboards and seek bars, whose listeners check the matching mode buttons.
 */
package com.nortetor.topxgungcs.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.nortetor.gcssdk.connection.callback.Packetlistener;
import com.nortetor.gcssdk.event.ClientConnectionSuccess;
import com.nortetor.gcssdk.event.MessageEvent;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.protocol.fileparameter.MsgControllerAdjust;
import com.nortetor.gcssdk.protocol.fileparameter.MsgControllerRev;
import com.nortetor.gcssdk.protocol.fileparameter.MsgReciverType;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgControllerData;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgStatusMonitor;
import com.nortetor.gcssdk.protocol.type.MAV_RESULT;
import com.nortetor.gcssdk.service.TXGLinkManager;
import com.nortetor.topxgungcs.R;
import com.nortetor.topxgungcs.base.TXGBTBaseActivity;
import com.nortetor.topxgungcs.config.TXGCache;
import com.nortetor.topxgungcs.event.FlightControllerType;
import com.nortetor.topxgungcs.event.FlightControllerTypeEvent;
import com.nortetor.topxgungcs.ui.view.ControllerDashboardView;
import com.nortetor.topxgungcs.ui.view.TitleBar;
import com.nortetor.topxgungcs.widget.FlatTabGroup;
import com.nortetor.topxgungcs.widget.expandablelayout.ExpandableLayout;

import de.greenrobot.event.EventBus;

/**
 * comment 遥控器设置
 */
public class ControllerSettingActivity extends TXGBTBaseActivity implements View.OnClickListener {
    /**
     * Tab group of receiver types; the chosen tab position is sent as the requested type and is
     * set back from replies.
     */
    @InjectView(R.id.rg_recevier_type)
    FlatTabGroup rgRecevierType;

    @InjectView(R.id.iv_rolling_rev)
    ImageView ivRollingRev;
    @InjectView(R.id.iv_pitch_rev)
    ImageView ivPitchRev;
    @InjectView(R.id.iv_throttle_rev)
    ImageView ivThrottleRev;
    @InjectView(R.id.iv_yaw_rev)
    ImageView ivYawRev;
    @InjectView(R.id.tv_start_adjust)
    TextView tvStartAdjust;

    @InjectView(R.id.sb_ch5_data)
    SeekBar sbCh5Data;
    @InjectView(R.id.iv_ch5_rev)
    ImageView ivCh5Rev;
    @InjectView(R.id.sb_ch6_data)
    SeekBar sbCh6Data;
    @InjectView(R.id.iv_ch6_rev)
    ImageView ivCh6Rev;
    @InjectView(R.id.tv_receiver_type)
    TextView tvReceiverType;
    @InjectView(R.id.iv_arr)
    ImageView ivArr;
    @InjectView(R.id.ll_receiver_type)
    LinearLayout llReceiverType;
    @InjectView(R.id.el_rg_recevier_type)
    ExpandableLayout elRgRecevierType;
    /**
     * The dashboards show roll, pitch, throttle and yaw from telemetry, each scaled in
     * onEventMainThread.
     */
    @InjectView(R.id.dbv_rolling)
    ControllerDashboardView dbvRolling;
    @InjectView(R.id.dbv_pitch)
    ControllerDashboardView dbvPitch;
    @InjectView(R.id.dbv_throttle)
    ControllerDashboardView dbvThrottle;
    @InjectView(R.id.dbv_yaw)
    ControllerDashboardView dbvYaw;
    @InjectView(R.id.iv_ch7_rev)
    ImageView ivCh7Rev;
    @InjectView(R.id.sb_ch7_data)
    SeekBar sbCh7Data;
    /**
     * The CH7 and CH8 rows are visible only for the T1_A flight controller type.
     */
    @InjectView(R.id.ll_ch7)
    LinearLayout llCh7;
    @InjectView(R.id.iv_ch8_rev)
    ImageView ivCh8Rev;
    @InjectView(R.id.sb_ch8_data)
    SeekBar sbCh8Data;
    @InjectView(R.id.ll_ch8)
    LinearLayout llCh8;
    @InjectView(R.id.rg_ch5)
    RadioGroup rgCh5;
    @InjectView(R.id.rg_ch6)
    RadioGroup rgCh6;
    @InjectView(R.id.rg_ch7)
    RadioGroup rgCh7;
    @InjectView(R.id.rg_ch8)
    RadioGroup rgCh8;
    /**
     * checkFlightControllerType swaps the texts of these buttons for each flight controller type.
     */
    @InjectView(R.id.rb_status_mid_mode)
    RadioButton rbStatusMidMode;
    @InjectView(R.id.rb_status_return)
    RadioButton rbStatusReturn;
    @InjectView(R.id.rb_status_normal)
    RadioButton rbStatusNormal;
    @InjectView(R.id.rb_status_standby)
    RadioButton rbStatusStandby;
    @InjectView(R.id.iv_faq)
    ImageView ivFaq;
    @InjectView(R.id.tv_ch5_rev)
    TextView tvCh5Rev;
    @InjectView(R.id.tv_ch6_rev)
    TextView tvCh6Rev;
    @InjectView(R.id.tv_ch7_rev)
    TextView tvCh7Rev;
    @InjectView(R.id.tv_ch8_rev)
    TextView tvCh8Rev;
    /**
     * Receiver type last accepted by the controller, or -1 before any reply. It is used to roll
     * the tab group back when a change is rejected, fails or times out. When it is 0 and
     * isOutControl is set, CH5 is pinned.
     */
    private int lastTypePosition = -1;
    /**
     * Set from status monitor telemetry: true while warning_code[2] equals 1.
     */
    private boolean isOutControl;

    /**
     * Calibration state as last reported by the controller; it decides whether the next click asks
     * to start or to end.
     */
    boolean isStartAdjust;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_controller_setting);
        // Binding must follow setContentView, since the injector treats every view as required.
        ButterKnife.inject(this);
        TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
        titlebar.setOnBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        dbvRolling.setDesc(R.string.roll);
        dbvPitch.setDesc(R.string.pitch);
        dbvThrottle.setDesc(R.string.throttle);
        dbvYaw.setDesc(R.string.yaw);

        // Maps CH5 progress 0..200 to five bands of 40, with the last band including 200. For
        // example, 100 falls in 80..119 and checks rb_status_mid_mode, and 55 falls in 40..79 and
        // checks rb_status_failsafe1.
        sbCh5Data.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(progress>=0&&progress<40){
                    rgCh5.check(R.id.rb_status_stabilize);
                }else if(progress>=40&&progress<80){
                    rgCh5.check(R.id.rb_status_failsafe1);
                }else if(progress>=80&&progress<120){
                    rgCh5.check(R.id.rb_status_mid_mode);
                }else if(progress>=120&&progress<160){
                    rgCh5.check(R.id.rb_status_failsafe2);
                }else if(progress>=160&&progress<=200){
                    rgCh5.check(R.id.rb_status_gps);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Splits 0..200 into three bands at 67 and 134: 50 checks normal, 100 checks standby and
        // 150 checks return.
        sbCh6Data.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(progress>=0&&progress<67){
                    rgCh6.check(R.id.rb_status_normal);
                }else if(progress>=67&&progress<134){
                    rgCh6.check(R.id.rb_status_standby);

                }else if(progress>=134&&progress<=200){
                    rgCh6.check(R.id.rb_status_return);

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Uses the same bands as CH6, but the middle band clears the group with check(-1), so a
        // centred switch shows no button; low checks b point and high checks a point.
        sbCh7Data.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(progress>=0&&progress<67){
                    rgCh7.check(R.id.rb_status_b_point);
                }else if(progress>=67&&progress<134){
                    rgCh7.check(-1);

                }else if(progress>=134&&progress<=200){
                    rgCh7.check(R.id.rb_status_a_point);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Uses the same three bands as CH7, and the middle band again clears the selection.
        sbCh8Data.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(progress>=0&&progress<67){
                    rgCh8.check(R.id.rb_status_ch8_standby);
                }else if(progress>=67&&progress<134){
                    rgCh8.check(-1);

                }else if(progress>=134&&progress<=200){
                    rgCh8.check(R.id.rb_status_ab_point);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The listeners are attached first, so setting progress to 100 already selects each middle
        // band: mid mode for CH5, standby for CH6 and none for CH7 and CH8. The bars are disabled
        // because only telemetry moves them.
        sbCh5Data.setMax(200);
        sbCh5Data.setEnabled(false);
        sbCh5Data.setProgress(100);
        sbCh6Data.setMax(200);
        sbCh6Data.setEnabled(false);
        sbCh6Data.setProgress(100);
        sbCh7Data.setMax(200);
        sbCh7Data.setEnabled(false);
        sbCh7Data.setProgress(100);
        sbCh8Data.setMax(200);
        sbCh8Data.setEnabled(false);
        sbCh8Data.setProgress(100);

        // The calibrate text is handled by this activity's own onClick.
        tvStartAdjust.setOnClickListener(this);

        llReceiverType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                elRgRecevierType.toggle();
            }
        });

        // The arrow icon follows the expanded state on every animation update, not only when the
        // animation ends.
        elRgRecevierType.setOnExpansionUpdateListener(new ExpandableLayout.OnExpansionUpdateListener() {
            @Override
            public void onExpansionUpdate(float expansionFraction) {
                if (elRgRecevierType.isExpanded()) {
                    ivArr.setImageResource(R.drawable.ic_dropdown);
                } else {
                    ivArr.setImageResource(R.drawable.ic_forward);
                }
            }
        });
        rgRecevierType.setOnTabCheckedListener(new FlatTabGroup.OnTabCheckedListener() {
            @Override
            public void onChecked(FlatTabGroup group, final int position) {
                // The dialog is shown before sending, and every reply path dismisses it.
                showProgressDialog();
                // Built with false and the tab position as the requested type, unlike the true
                // form that initData uses to read the type back.
                MsgReciverType msgReciverType = new MsgReciverType(false);
                msgReciverType.reciverType = position;
                TXGLinkManager.getIntance().sendTXGLinkMessage(msgReciverType, new Packetlistener() {
                    @Override
                    public void onSuccess(Object response) {
                        dismissProgressDialog();
                        TXGLinkPacket packet = (TXGLinkPacket) response;
                        // The reply's first byte is the accept result, compared with the enum's
                        // ordinal.
                        int acceptResult = packet.data.getByte();
                        if (acceptResult == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                            lastTypePosition = position;
                            // Only positions below 3 update the label from recevier_type_array;
                            // other accepted positions leave the text unchanged.
                            if (position < 3) {
                                tvReceiverType.setText(getResources().getTextArray(R.array.recevier_type_array)[position]);
                            }
                        } else {
                            // On rejection the tab goes back to the last accepted type, again only
                            // for values below 3.
                            if (lastTypePosition < 3) {
                                rgRecevierType.setSelection(lastTypePosition);
                            }
                        }
                    }

                    @Override
                    public void onFaild() {
                        // Failure and timeout also restore the last accepted type, without the
                        // below-3 check.
                        rgRecevierType.setSelection(lastTypePosition);
                        dismissProgressDialog();
                    }

                    @Override
                    public void onTimeout() {
                        rgRecevierType.setSelection(lastTypePosition);
                        dismissProgressDialog();
                    }
                });
            }
        });

        // Each reverse switch passes its own channel code to setControllerRev; the throttle switch
        // uses 103 and the yaw switch uses 102.
        ivRollingRev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setControllerRev(100);
            }
        });

        ivPitchRev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setControllerRev(101);
            }
        });
        ivThrottleRev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setControllerRev(103);
            }
        });

        ivYawRev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setControllerRev(102);
            }
        });

        ivCh5Rev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setControllerRev(104);
            }
        });
        ivCh6Rev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setControllerRev(105);
            }
        });
        ivCh7Rev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setControllerRev(106);
            }
        });
        ivCh8Rev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setControllerRev(107);
            }
        });
        ivFaq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpActivity.startHelpActivity(ControllerSettingActivity.this, "ControllerAdjust");
            }
        });

        // The cached type is applied before any reply, so the right rows and labels show at once;
        // later changes arrive through FlightControllerTypeEvent.
        String flightControllerType = TXGCache.getFlightControllerType();
        checkFlightControllerType(flightControllerType);
        initData();
    }


    /**
     * 初始化接收数据
     */
    public  void initData() {
        // getControllerRev shows no dialog of its own, so whichever of its reply or this one
        // arrives first dismisses the dialog shown here.
        showProgressDialog();
        // The true form asks for the current type. Its reply carries the type byte followed by the
        // accept byte, and they are read in that order.
        MsgReciverType msgReciverType = new MsgReciverType(true);
        TXGLinkManager.getIntance().sendTXGLinkMessage(msgReciverType, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                dismissProgressDialog();
                TXGLinkPacket packet = (TXGLinkPacket) response;
                int recevierType = packet.data.getByte();
                int acceptResult = packet.data.getByte();
                if (acceptResult == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                    lastTypePosition = recevierType;
                    // Only types 0, 1 and 2 select a tab, while lastTypePosition still takes any
                    // accepted value.
                    if (recevierType == 0) {
                        rgRecevierType.setSelection(0);
                    } else if (recevierType == 1) {
                        rgRecevierType.setSelection(1);
                    } else if (recevierType == 2) {
                        rgRecevierType.setSelection(2);
                    }
                    if (recevierType < 3) {
                        tvReceiverType.setText(getResources().getTextArray(R.array.recevier_type_array)[recevierType]);
                    }
                }
            }

            @Override
            public void onFaild() {
                dismissProgressDialog();
            }

            @Override
            public void onTimeout() {
                dismissProgressDialog();
            }
        });
        // Sent right away, without waiting for the type reply, so both requests are in flight
        // together.
        getControllerRev();
    }


    @Override
    public void onEventMainThread(ClientConnectionSuccess event){
        // After the base class handles the reconnect, both settings are read again.
        super.onEventMainThread(event);
        initData();
    }


    /**
     * 获取控制器反向
     */
    private void getControllerRev() {
        // Query form of the reverse message. The reply is unpacked into a new message stored in
        // revMsg, which setControllerRev then uses as its starting point.
        MsgControllerRev msgControllerRev = new MsgControllerRev(true);
        TXGLinkManager.getIntance().sendTXGLinkMessage(msgControllerRev, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                dismissProgressDialog();
                TXGLinkPacket packet = (TXGLinkPacket) response;
                revMsg = new MsgControllerRev(false);
                revMsg.unpack(packet);
                setRevButtonStatus(revMsg);
            }

            @Override
            public void onFaild() {
                dismissProgressDialog();
            }

            @Override
            public void onTimeout() {
                dismissProgressDialog();
            }
        });
    }


    /**
     * 根据控制器反向状态设置按钮图标
     */
    private void setRevButtonStatus(MsgControllerRev msgControllerRev) {

        // Each flag turns its icon on when it equals 1 and off for any other value; mode drives
        // the CH5 switch and return_flight the CH6 switch.
        if (msgControllerRev.rolling == 1) {
            ivRollingRev.setImageResource(R.drawable.btn_on);
        } else {
            ivRollingRev.setImageResource(R.drawable.btn_off);
        }

        if (msgControllerRev.pitch == 1) {
            ivPitchRev.setImageResource(R.drawable.btn_on);
        } else {
            ivPitchRev.setImageResource(R.drawable.btn_off);

        }

        if (msgControllerRev.throttle == 1) {
            ivThrottleRev.setImageResource(R.drawable.btn_on);
        } else {
            ivThrottleRev.setImageResource(R.drawable.btn_off);
        }

        if (msgControllerRev.yaw == 1) {
            ivYawRev.setImageResource(R.drawable.btn_on);
        } else {
            ivYawRev.setImageResource(R.drawable.btn_off);
        }

        if (msgControllerRev.mode == 1) {
            ivCh5Rev.setImageResource(R.drawable.btn_on);
        } else {
            ivCh5Rev.setImageResource(R.drawable.btn_off);
        }
        if (msgControllerRev.return_flight == 1) {
            ivCh6Rev.setImageResource(R.drawable.btn_on);
        } else {
            ivCh6Rev.setImageResource(R.drawable.btn_off);
        }

        if (msgControllerRev.ch7 == 1) {
            ivCh7Rev.setImageResource(R.drawable.btn_on);
        } else {
            ivCh7Rev.setImageResource(R.drawable.btn_off);
        }

        if (msgControllerRev.ch8 == 1) {
            ivCh8Rev.setImageResource(R.drawable.btn_on);
        } else {
            ivCh8Rev.setImageResource(R.drawable.btn_off);
        }

    }

    /**
     * Stick values are shifted by 100 and halved for the dashboards: rc_ail -100 gives 0, 0 gives
     * 50 and 100 gives 100. Switch channels are only shifted, so a value of 0 gives progress 100,
     * the middle band of the bar listeners.
     */
    public void onEventMainThread(MessageEvent event) {
        if (event.getData() instanceof MsgControllerData) {
            MsgControllerData data = (MsgControllerData) event.getData();
            dbvRolling.setProgress((data.rc_ail + 100) / 2);
            dbvPitch.setProgress((data.rc_ele + 100) / 2);
            dbvThrottle.setProgress((data.rc_thr + 100) / 2);
            dbvYaw.setProgress((data.rc_rud + 100) / 2);
            // When isOutControl is set and the receiver type is 0, CH5 is pinned at 55. That falls
            // in the 40..79 band and checks rb_status_failsafe1 whatever rc_mode says.
            if(isOutControl&&lastTypePosition==0){
                sbCh5Data.setProgress(55);
            }else {
                sbCh5Data.setProgress(data.rc_mode + 100);

            }
            sbCh6Data.setProgress(data.rc_AUX1 + 100);
            sbCh7Data.setProgress(data.rc_AUX2 + 100);
            sbCh8Data.setProgress(data.rc_AUX3 + 100);

        }else if(event.getData() instanceof MsgStatusMonitor){
            MsgStatusMonitor msgStatusMonitor = (MsgStatusMonitor) event.getData();
            // The flag is kept for the next MsgControllerData and affects only the CH5 bar.
            isOutControl = msgStatusMonitor.warning_code[2]==1;

        }
    }


    public void onEventMainThread(FlightControllerTypeEvent event) {
        // A type change at runtime re-runs the same layout switch used at start.
        checkFlightControllerType(event.flightControllerType.getName());
    }


    /**
     * Only T1_A shows the CH7 and CH8 rows, the CH5..CH8 reverse controls, the help icon and the
     * alternate labels. An empty or null type and every other type get the default layout. isEmpty
     * is checked first, so equals is never called on null.
     */
    private void checkFlightControllerType(String flightControllerType) {
        if (TextUtils.isEmpty(flightControllerType)) {
            llCh7.setVisibility(View.GONE);
            llCh8.setVisibility(View.GONE);
            ivCh5Rev.setVisibility(View.GONE);
            tvCh5Rev.setVisibility(View.GONE);
            ivCh6Rev.setVisibility(View.GONE);
            tvCh6Rev.setVisibility(View.GONE);
            ivCh7Rev.setVisibility(View.GONE);
            tvCh7Rev.setVisibility(View.GONE);
            ivCh8Rev.setVisibility(View.GONE);
            tvCh8Rev.setVisibility(View.GONE);
            rbStatusMidMode.setText(R.string.ioc);
            rbStatusNormal.setText(R.string.normal);
            rbStatusStandby.setText(R.string.standby);
            rbStatusReturn.setText(R.string.return_way);
            ivFaq.setVisibility(View.GONE);

        } else if (flightControllerType.equals(FlightControllerType.T1_A.getName())) {
            llCh7.setVisibility(View.VISIBLE);
            llCh8.setVisibility(View.VISIBLE);
            ivCh5Rev.setVisibility(View.VISIBLE);
            tvCh5Rev.setVisibility(View.VISIBLE);

            ivCh6Rev.setVisibility(View.VISIBLE);
            tvCh6Rev.setVisibility(View.VISIBLE);

            ivCh7Rev.setVisibility(View.VISIBLE);
            tvCh7Rev.setVisibility(View.VISIBLE);

            ivCh8Rev.setVisibility(View.VISIBLE);
            tvCh8Rev.setVisibility(View.VISIBLE);
            rbStatusMidMode.setText(R.string.operation);
            rbStatusNormal.setText(R.string.standby);
            rbStatusStandby.setText(R.string.spray);
            rbStatusReturn.setText(R.string.return_record_point);
            ivFaq.setVisibility(View.VISIBLE);
        } else {
            llCh7.setVisibility(View.GONE);
            llCh8.setVisibility(View.GONE);
            ivCh5Rev.setVisibility(View.GONE);
            tvCh5Rev.setVisibility(View.GONE);
            ivCh6Rev.setVisibility(View.GONE);
            tvCh6Rev.setVisibility(View.GONE);
            ivCh7Rev.setVisibility(View.GONE);
            tvCh7Rev.setVisibility(View.GONE);
            ivCh8Rev.setVisibility(View.GONE);
            tvCh8Rev.setVisibility(View.GONE);
            rbStatusMidMode.setText(R.string.ioc);
            rbStatusNormal.setText(R.string.normal);
            rbStatusStandby.setText(R.string.standby);
            rbStatusReturn.setText(R.string.return_way);
            ivFaq.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The activity stops receiving onEventMainThread callbacks once it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // Only the calibrate text is registered with this listener.
        switch (v.getId()) {
            case R.id.tv_start_adjust:
                //开始/结束遥控器校准
                if(!isStartAdjust){
                    tvStartAdjust.setEnabled(false);
                    CountDownTimer countDownTimer = new CountDownTimer(3000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            tvStartAdjust.setEnabled(true);
                        }
                    };
                    countDownTimer.start();
                }
                showProgressDialog();
                MsgControllerAdjust msg = new MsgControllerAdjust();
                // Asks for the opposite of the current state; the flag itself changes only when
                // the reply arrives.
                msg.isStart = !isStartAdjust;
                TXGLinkManager.getIntance().sendTXGLinkMessage(msg, new Packetlistener() {
                    @Override
                    public void onSuccess(Object response) {
                        dismissProgressDialog();
                        TXGLinkPacket packet = (TXGLinkPacket) response;
                        // The reply holds the calibration status byte followed by the accept byte.
                        int adjustStatus = packet.data.getByte();
                        int acceptResult = packet.data.getByte();
                        if (acceptResult == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                            // Status 3 marks calibration as running and 12 as ended. Any other
                            // status keeps the flag, and the label is redrawn from the flag either
                            // way.
                            if (adjustStatus == 3) {
                                isStartAdjust = true;
                            } else if (adjustStatus == 12) {
                                isStartAdjust = false;

                            }
                            if (isStartAdjust) {
                                tvStartAdjust.setText(R.string.end_calibration);
                            } else {
                                tvStartAdjust.setText(R.string.start_calibration);
                            }
                        }
                    }

                    @Override
                    public void onFaild() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onTimeout() {
                        dismissProgressDialog();
                    }
                });
                break;
        }
    }

    /**
     * Last reverse flags the controller reported or accepted; null until getControllerRev
     * succeeds.
     */
    private MsgControllerRev revMsg;

    /**
     * 设置控制器的反向
     */
    private void setControllerRev(int type) {
        // a copy, so revMsg changes only when the controller accepts the change
        final MsgControllerRev msg = new MsgControllerRev(false);
        // With no stored state, the change is applied to a freshly built message.
        if (revMsg != null) {
            msg.unpack(revMsg.pack());
        }
        // revController applies the change for the given channel code to the copy before it is
        // sent.
        msg.revController(type);
        TXGLinkManager.getIntance().sendTXGLinkMessage(msg, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                dismissProgressDialog();
                TXGLinkPacket packet = (TXGLinkPacket) response;
                int acceptResult = packet.data.getByte();
                // The copy replaces revMsg and the icons are redrawn only on acceptance, so a
                // rejected, failed or timed-out change leaves both as they were.
                if (acceptResult == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                    revMsg = msg;
                    setRevButtonStatus(revMsg);
                }
            }

            @Override
            public void onFaild() {
                dismissProgressDialog();
            }

            @Override
            public void onTimeout() {
                dismissProgressDialog();
            }
        });
    }
}
