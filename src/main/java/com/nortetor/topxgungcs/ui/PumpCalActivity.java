/*
 * This screen handles two spray pump speed percentages, the normal speed and the minimum speed.
 * Each one has a seek bar running from 0 to 110 and a switch that unlocks it. On create and after
 * each reconnect, initData reads both values in turn through getSpeed (type 1, then type 2), which
 * fills the fields, labels and bars from accepted replies. Dragging an unlocked bar sends the new
 * percent with setSpeed type 1 or 2, and unchecking a switch locks its bar and sends type 17 or 18
 * with the last value. The switches exclude each other, and a flight-controller event other than
 * T1_A closes the screen.
 */
package com.nortetor.topxgungcs.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.nortetor.gcssdk.connection.callback.Packetlistener;
import com.nortetor.gcssdk.event.ClientConnectionSuccess;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.protocol.fileparameter.MsgSprayPump;
import com.nortetor.gcssdk.protocol.type.MAV_RESULT;
import com.nortetor.gcssdk.service.TXGLinkManager;
import com.nortetor.topxgungcs.R;
import com.nortetor.topxgungcs.base.TXGBTBaseActivity;
import com.nortetor.topxgungcs.event.FlightControllerType;
import com.nortetor.topxgungcs.event.FlightControllerTypeEvent;
import com.nortetor.topxgungcs.ui.view.TitleBar;
import com.nortetor.topxgungcs.utils.DisplayUtil;

import rx.Observable;
import rx.Subscriber;

public class PumpCalActivity extends TXGBTBaseActivity  {

    @InjectView(R.id.title_bar)
    TitleBar titleBar;
    @InjectView(R.id.tv_spraying_speed)
    TextView tvSprayingSpeed;
    @InjectView(R.id.iv_faq_spraying_speed)
    ImageView ivFaqSprayingSpeed;
    @InjectView(R.id.cb_switch_spraying_speed)
    CheckBox cbSwitchSprayingSpeed;
    @InjectView(R.id.tv_spray_speed_precent)
    TextView tvSpraySpeedPrecent;
    @InjectView(R.id.sb_spray_speed)
    SeekBar sbSpraySpeed;
    @InjectView(R.id.tv_min_spraying_speed)
    TextView tvMinSprayingSpeed;
    @InjectView(R.id.iv_faq_min_spraying_speed)
    ImageView ivFaqMinSprayingSpeed;
    @InjectView(R.id.cb_switch_min_spraying_speed)
    CheckBox cbSwitchMinSprayingSpeed;
    @InjectView(R.id.tv_min_spray_speed_precent)
    TextView tvMinSpraySpeedPrecent;
    @InjectView(R.id.sb_min_spray_speed)
    SeekBar sbMinSpraySpeed;

    /**
     * Pixels per percent of progress, used to slide each percent label along with its bar's thumb.
     */
    private double fDensity;
    /**
     * The last percent seen on each bar, whether it came from a device read or a drag. It is sent
     * again with type 17 or 18 when that bar's switch is unchecked.
     */
    private int spraySpeed;
    private int minSpraySpeed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pump_cal);
        ButterKnife.inject(this);
        titleBar.setOnBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        cbSwitchSprayingSpeed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Checking this switch unchecks the other one if it was on, which runs that
                    // switch's else branch and sends type 18. As a result, at most one bar is
                    // editable at a time.
                    cbSwitchMinSprayingSpeed.setChecked(false);
                    sbSpraySpeed.setEnabled(true);
                } else {
                    sbSpraySpeed.setEnabled(false);
                    // Sends the value the bar last reported; for example, after a drag to 60% this
                    // sends type 17 with 60.
                    setSpeed(17,spraySpeed);
                }
            }
        });

        cbSwitchMinSprayingSpeed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    cbSwitchSprayingSpeed.setChecked(false);
                    sbMinSpraySpeed.setEnabled(true);
                } else {
                    sbMinSpraySpeed.setEnabled(false);
                    setSpeed(18,minSpraySpeed);
                }
            }
        });
        // Both bars start locked and run from 0 to 110, so a percent above 100 can be set and
        // shown.
        sbSpraySpeed.setEnabled(false);
        sbSpraySpeed.setMax(110);
        sbMinSpraySpeed.setEnabled(false);
        sbMinSpraySpeed.setMax(110);

        // This is the track width: screen width minus 65dp. For example, if 65dp converts to 195
        // px on a 1080 px wide screen, the width is 885 px.
        int width = DisplayUtil.getSceenWidth(getBaseContext()) - DisplayUtil.dip2px(getBaseContext(),65);
        // The 110. literal forces floating-point division by the bar maximum. For example, 885 /
        // 110 ≈ 8.05 px per step, so progress 50 puts the label at (int) 402.3 = 402 px.
        fDensity = width / 110.;

        sbSpraySpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This runs for user drags and also for setProgress calls from a read, so the
                // field and label follow both. Only user moves made while the switch is on are
                // sent.
                spraySpeed = progress;
                tvSpraySpeedPrecent.setText(spraySpeed + "%");
                LinearLayout.LayoutParams headParams = (LinearLayout.LayoutParams) tvSpraySpeedPrecent.getLayoutParams();
                headParams.leftMargin = (int) (progress*fDensity);
                tvSpraySpeedPrecent.setLayoutParams(headParams);
                if (fromUser) {
                    if (cbSwitchSprayingSpeed.isChecked()) {
                        // This fires on every progress step during a drag, not only on release, so
                        // one drag produces a series of type 1 writes.
                        setSpeed(1,progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sbMinSpraySpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                minSpraySpeed = progress;
                tvMinSpraySpeedPrecent.setText(minSpraySpeed + "%");
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tvMinSpraySpeedPrecent.getLayoutParams();
                lp.leftMargin = (int) (progress*fDensity);
                tvMinSpraySpeedPrecent.setLayoutParams(lp);

                // The same rule as the first bar, sending type 2 instead.
                if (fromUser && cbSwitchMinSprayingSpeed.isChecked()) {
                    setSpeed(2,progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ivFaqSprayingSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpActivity.startHelpActivity(PumpCalActivity.this, "SpraySpeed");
            }
        });
        ivFaqMinSprayingSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpActivity.startHelpActivity(PumpCalActivity.this, "MinSpraySpeed");
            }
        });
        initData();
    }

    private void initData() {
        // concat subscribes to getSpeed(2) only after getSpeed(1) completes, so the two reads go
        // out one after the other. The empty subscribe ignores the emitted packets, because
        // getSpeed updates the views itself.
        Observable.concat(getSpeed(1),getSpeed(2)).subscribe();
    }


    public void onEventMainThread(FlightControllerTypeEvent event) {
        // A null controller type also closes the screen; only T1_A keeps it open.
        if(event.flightControllerType==null||event.flightControllerType!=FlightControllerType.T1_A){
            finish();
        }
    }

    @Override
    public void onEventMainThread(ClientConnectionSuccess event) {
        super.onEventMainThread(event);
        // Both speeds are read again after a reconnect so the bars match the device.
        initData();
    }

    private void setSpeed(int type,int speed) {
        MsgSprayPump msgSprayPump = new MsgSprayPump(false);
        msgSprayPump.requestType = type;
        msgSprayPump.speedPrecent = speed;
        // No listener is given, so this class never learns whether the write was accepted, and the
        // bar keeps its local value either way.
        TXGLinkManager.getIntance().sendTXGLinkMessage(msgSprayPump, null);
    }

    private Observable<TXGLinkPacket> getSpeed(final int type) {
        // create delays the send until subscription, which is what lets concat put the two reads
        // in order.
        return Observable.create(new Observable.OnSubscribe<TXGLinkPacket>() {
            @Override
            public void call(final Subscriber<? super TXGLinkPacket> subscriber) {
                // The request carries only the type; no percent is set for a read.
                MsgSprayPump msgSprayPump = new MsgSprayPump(true);
                msgSprayPump.requestType = type;
                TXGLinkManager.getIntance().sendTXGLinkMessage(msgSprayPump, new Packetlistener() {
                    @Override
                    public void onSuccess(Object response) {
                        dismissProgressDialog();
                        TXGLinkPacket messagePakage = (TXGLinkPacket) response;
                        int acceptReuslt = messagePakage.data.getByte();
                        // Every reply completes the subscriber, so in initData the second read is
                        // sent after a non-accepted one too.
                        if(acceptReuslt == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                            // After the result byte, the reply holds the type byte and then the
                            // percent byte. This local shadows the requested type, so the type
                            // from the reply decides which bar is updated.
                            int type =  messagePakage.data.getByte();
                            int precent =  messagePakage.data.getByte();
                            if (type == 1) {
                                spraySpeed = precent;
                                tvSpraySpeedPrecent.setText(spraySpeed + "%");
                                // setProgress triggers onProgressChanged with fromUser false,
                                // which moves the label but sends nothing back to the device.
                                sbSpraySpeed.setProgress(precent);

                            } else if (type == 2) {
                                minSpraySpeed = precent;
                                tvMinSpraySpeedPrecent.setText(minSpraySpeed + "%");
                                sbMinSpraySpeed.setProgress(precent);
                            }
                            subscriber.onNext(messagePakage);
                        }
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onFaild() {
                        // A failure completes the subscriber too, so the next read in initData
                        // still runs.
                        subscriber.onCompleted();
                    }

                    // A timeout completes without emitting as well.
                    @Override
                    public void onTimeout() {
                        subscriber.onCompleted();
                    }
                });
            }
        });
    }

}
