/*
 * Shows and toggles two flight-controller peripherals, the radar (type 2) and the liquid-level
 * sensor (type 1), and displays the radar altitude. On creation and after each reconnect, initData
 * queries the radar and then the sensor one after the other. Each reply updates the matching
 * on/off image and the radarIsOn or liquidLevelIsOn flag. Tapping a switch requests the opposite
 * of the stored flag; an accepted reply again sets the flag and image from the values the
 * controller sends back. MessageEvent updates fill the altitude text only while radarIsOn is true,
 * and any flight-controller type other than T1_A closes the screen.
 */
package com.nortetor.topxgungcs.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.nortetor.gcssdk.connection.callback.Packetlistener;
import com.nortetor.gcssdk.event.ClientConnectionSuccess;
import com.nortetor.gcssdk.event.MessageEvent;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.protocol.fileparameter.MsgPeripheralSwitch;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgAddOn1;
import com.nortetor.gcssdk.protocol.type.MAV_RESULT;
import com.nortetor.gcssdk.service.TXGLinkManager;
import com.nortetor.topxgungcs.R;
import com.nortetor.topxgungcs.base.TXGBTBaseActivity;
import com.nortetor.topxgungcs.event.FlightControllerType;
import com.nortetor.topxgungcs.event.FlightControllerTypeEvent;
import com.nortetor.topxgungcs.ui.view.TitleBar;
import com.nortetor.topxgungcs.utils.CommonUtil;

import rx.Observable;
import rx.Subscriber;

/**
 * 雷达和液位传感器开关界面
 */
public class SensorSwitchActivity extends TXGBTBaseActivity {

    @InjectView(R.id.title_bar)
    TitleBar titleBar;
    @InjectView(R.id.iv_faq_radar)
    ImageView ivFaqRadar;
    @InjectView(R.id.iv_switch_radar)
    ImageView ivSwitchRadar;
    @InjectView(R.id.tv_current_probo_height)
    TextView tvCurrentProboHeight;
    @InjectView(R.id.iv_faq_sensor)
    ImageView ivFaqSensor;
    @InjectView(R.id.iv_switch_sensor)
    ImageView ivSwitchSensor;

    /**
     * 标识雷达功能是否打开了
     */
    private boolean radarIsOn;

    /**
     * 标识液位传感器是否打开了
     */
    private boolean liquidLevelIsOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_switch);
        ButterKnife.inject(this);

        titleBar.setOnBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Sends the inverse of the flag without changing it first, so the image and flag change
        // only when the controller accepts; a second tap before the reply sends the same request
        // again.
        ivSwitchRadar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSwitch(2,!radarIsOn);
            }
        });

        ivSwitchSensor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSwitch(1,!liquidLevelIsOn);
            }
        });

        ivFaqRadar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HelpActivity.startHelpActivity(SensorSwitchActivity.this,"AuxiliaryFixedHeightRadar");
            }
        });
        ivFaqSensor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HelpActivity.startHelpActivity(SensorSwitchActivity.this,"LiquidLevelSensor");
            }
        });
        // Runs after all listeners are set, so the switch images match the controller as soon as
        // its replies arrive.
        initData();
    }

    /**
     * 初始化数据
     */
    private void initData() {

        // concat subscribes to the sensor query only after the radar query completes, so the two
        // requests go out one at a time; subscribe() with no handlers drops any emitted packet.
        Observable.concat(getSwitch(2), getSwitch(1)).subscribe();
    }

    /**
     * 如果当前类型为T1_A以外的类型，就关闭本界面
     * @param event
     */
    public void onEventMainThread(FlightControllerTypeEvent event) {
        // A null type also closes the screen, since only T1_A keeps it open.
        if(event.flightControllerType == null || event.flightControllerType != FlightControllerType.T1_A) {
            finish();
        }
    }

    @Override
    public void onEventMainThread(ClientConnectionSuccess event) {
        super.onEventMainThread(event);
        // Both switch states are re-read after a reconnect, because the stored flags may describe
        // the previous connection.
        initData();
    }

    /**
     *获取外设开关状态
     * @param type  1=液位传感器，2=雷达
     */
    private Observable<TXGLinkPacket> getSwitch(final int type) {

        return Observable.create(new Observable.OnSubscribe<TXGLinkPacket>() {
            @Override
            public void call(final Subscriber<? super TXGLinkPacket> subscriber) {
                // true builds a read request; setSwitch builds the same message with false and
                // also sets isOn.
                MsgPeripheralSwitch msgPeripheralSwitch = new MsgPeripheralSwitch(true);
                msgPeripheralSwitch.peripheralType = type;
                TXGLinkManager.getIntance().sendTXGLinkMessage(msgPeripheralSwitch, new Packetlistener() {
                    @Override
                    public void onSuccess(Object o) {
                        TXGLinkPacket packet = (TXGLinkPacket) o;
                        // The reply is read in order as a result byte, a peripheral type byte and
                        // a state byte, where only a state of 1 counts as on.
                        int acceptReuslt = packet.data.getByte();
                        if(acceptReuslt == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                            // The branch is chosen by the type echoed in the reply, not by the
                            // type that was requested.
                            int type = packet.data.getByte();
                            boolean isOn = packet.data.getByte() == 1;
                            if(type == 2) {
                                radarIsOn = isOn;
                                if(isOn) {
                                    ivSwitchRadar.setImageResource(R.drawable.btn_on);
                                } else {
                                    ivSwitchRadar.setImageResource(R.drawable.btn_off);
                                }
                                // Only the radar branch emits.
                                subscriber.onNext(packet);
                            } else if(type == 1) {
                                liquidLevelIsOn = isOn;
                                if(isOn) {
                                    ivSwitchSensor.setImageResource(R.drawable.btn_on);
                                } else {
                                    ivSwitchSensor.setImageResource(R.drawable.btn_off);
                                }
                            }

                        }
                        // Every reply completes, which lets concat move on to the sensor query.
                        subscriber.onCompleted();
                    }

                    // Timeout and failure still complete the stream, so concat moves on to the
                    // next query even when this one gets no reply.
                    @Override
                    public void onTimeout() {
                        dismissProgressDialog();
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onFaild() {
                        dismissProgressDialog();
                        subscriber.onCompleted();
                    }
                });
            }
        });
    }

    /**
     * 开启或者关闭外设功能
     * @param isOn true为开启，false为关闭
     * @param type  1=液位传感器，2=雷达
     */
    private void setSwitch(int type, final boolean isOn) {
        // The dialog stays up until one of the three callbacks below dismisses it.
        showProgressDialog();
        MsgPeripheralSwitch msgPeripheralSwitch = new MsgPeripheralSwitch(false);
        msgPeripheralSwitch.peripheralType = type;
        msgPeripheralSwitch.isOn = isOn;
        TXGLinkManager.getIntance().sendTXGLinkMessage(msgPeripheralSwitch, new Packetlistener() {
            @Override
            public void onSuccess(Object o) {
                dismissProgressDialog();
                TXGLinkPacket packet = (TXGLinkPacket) o;
                // A denied result shows the failure toast, and any code other than accepted or
                // denied shows nothing; in both cases the flags and images stay as they were.
                int acceptReuslt = packet.data.getByte();
                if(acceptReuslt == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                    Toast.makeText(SensorSwitchActivity.this,R.string.set_success, Toast.LENGTH_SHORT).show();
                    // As in getSwitch, the type and state bytes follow the result byte, and the
                    // image follows the state the controller reports rather than the requested
                    // isOn.
                    int type = packet.data.getByte();
                    boolean isOn = packet.data.getByte() == 1;
                    if(type == 2) {
                        radarIsOn = isOn;
                        if(isOn) {
                            ivSwitchRadar.setImageResource(R.drawable.btn_on);
                        } else {
                            ivSwitchRadar.setImageResource(R.drawable.btn_off);
                        }
                    } else if(type == 1) {
                        liquidLevelIsOn = isOn;
                        if(isOn) {
                            ivSwitchSensor.setImageResource(R.drawable.btn_on);
                        } else {
                            ivSwitchSensor.setImageResource(R.drawable.btn_off);
                        }
                    }
                } else if(acceptReuslt == MAV_RESULT.MAV_RESULT_DENIED.ordinal()) {
                    Toast.makeText(SensorSwitchActivity.this,R.string.set_failed, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onTimeout() {
                // A timeout leaves the flags unchanged, so the next tap sends the same request
                // again.
                Toast.makeText(SensorSwitchActivity.this,R.string.set_failed, Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
            }

            @Override
            public void onFaild() {
                Toast.makeText(SensorSwitchActivity.this,R.string.set_failed, Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
            }

        });
    }


    /**
     * 获取雷达的数据
     */
    public void onEventMainThread(MessageEvent messageEvent) {
        // Events without data, or carrying any other message type, are ignored.
        if (messageEvent.getData() != null) {
            if (messageEvent.getData() instanceof MsgAddOn1) {

                MsgAddOn1 msg = (MsgAddOn1) messageEvent.getData();    // 雷达信息
                // When the radar is off, the altitude is replaced with "N/A" instead of showing
                // lidar_alt; the flag comes from the latest query or set reply.
                if(radarIsOn) {
                    tvCurrentProboHeight.setText("" + CommonUtil.keep2Decimal(msg.lidar_alt));
                } else {
                    tvCurrentProboHeight.setText("N/A");
                }
            }
        }
    }

}
