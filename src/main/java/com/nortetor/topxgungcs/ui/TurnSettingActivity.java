/*
 * Lets the user choose between coordinated turn (mode 1) and spot turn (mode 2), and keeps two
 * check icons matching the flight controller. getTurnType reads parameter 1 when the screen opens
 * and after each reconnection. A row tap, allowed only while linked, calls setTurnType, which
 * writes the mode and moves the check only after an accepted reply. Replies are read as parameter
 * type, result and value bytes, and a controller type other than T1_A closes the screen.
 */
package com.nortetor.topxgungcs.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.nortetor.gcssdk.connection.callback.Packetlistener;
import com.nortetor.gcssdk.event.ClientConnectionSuccess;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.protocol.fileparameter.MsgOthorParams;
import com.nortetor.gcssdk.protocol.type.MAV_RESULT;
import com.nortetor.gcssdk.service.TXGLinkManager;
import com.nortetor.gcssdk.utils.CommonUtil;
import com.nortetor.topxgungcs.R;
import com.nortetor.topxgungcs.base.TXGBTBaseActivity;
import com.nortetor.topxgungcs.event.FlightControllerType;
import com.nortetor.topxgungcs.event.FlightControllerTypeEvent;
import com.nortetor.topxgungcs.ui.view.TitleBar;

public class TurnSettingActivity extends TXGBTBaseActivity {

    @InjectView(R.id.title_bar)
    TitleBar titleBar;

    @InjectView(R.id.iv_coordinated_turn)
    ImageView mIvCoordinatedTurn;

    @InjectView(R.id.rl_coordinated_turn)
    RelativeLayout mRlCoordinatedTurn;

    @InjectView(R.id.iv_spot_turn)
    ImageView mIvSpotTurn;

    @InjectView(R.id.rl_spot_turn)
    RelativeLayout mRlSpotTurn;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_turn_setting);
        ButterKnife.inject(this);
        titleBar.setOnBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mRlCoordinatedTurn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a link the write could not reach the device, so the tap stops here with
                // a message.
                if(! TXGLinkManager.getIntance().isConected()){
                    Toast.makeText(TurnSettingActivity.this, R.string.fcc_no_connected,Toast.LENGTH_SHORT).show();;
                    return;
                }
                setTurnType(1);
            }
        });

        mRlSpotTurn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(! TXGLinkManager.getIntance().isConected()){
                    Toast.makeText(TurnSettingActivity.this, R.string.fcc_no_connected,Toast.LENGTH_SHORT).show();;
                    return;
                }
                // setTurnTypeForView treats every value other than 1 as spot turn, so 2 checks the
                // spot row.
                setTurnType(2);
            }
        });

        getTurnType();
    }

    /**
     * A null controller type is treated like any type other than T1_A, and both close the screen.
     */
    public void onEventMainThread(FlightControllerTypeEvent event)
    {
        if(event.flightControllerType == null || event.flightControllerType!= FlightControllerType.T1_A)
        {
            finish();
        }
    }
    /**
     * The setting is read again after a reconnect, since it may differ from what the icons show.
     */
    @Override
    public void onEventMainThread(ClientConnectionSuccess event) {
        getTurnType();
    }

    private void setTurnTypeForView(int turnType){
        // Exactly one icon is checked; any value but 1, including 0 or an unknown mode, checks
        // spot.
        if(turnType==1){
            mIvCoordinatedTurn.setImageResource(R.drawable.ic_checked);
            mIvSpotTurn.setImageResource(R.drawable.ic_uncheck);
        }else {
            mIvCoordinatedTurn.setImageResource(R.drawable.ic_uncheck);
            mIvSpotTurn.setImageResource(R.drawable.ic_checked);
        }
    }

    private void getTurnType(){
        // Passing true with no value asks for parameter 1; setTurnType passes false and puts the
        // mode in paramsContent.
        MsgOthorParams msgOthorParams = new MsgOthorParams(1, true);
        TXGLinkManager.getIntance().sendTXGLinkMessage(msgOthorParams, new Packetlistener() {
            @Override
            public void onSuccess(Object value) {
                TXGLinkPacket txgLinkPacket = (TXGLinkPacket) value;
                // Each getByte advances the buffer, so the order parameter type, result, value
                // must match the reply.
                int paramType = txgLinkPacket.data.getByte();
                int acceptReuslt = txgLinkPacket.data.getByte();
                if(paramType==1) {
                    if (acceptReuslt == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                        setTurnTypeForView(txgLinkPacket.data.getByte());
                    }
                }
            }

            // No dialog or message is shown for a read, so a timed-out read just leaves the icons
            // as they were.
            @Override
            public void onTimeout() {

            }
        });
    }

    private void setTurnType(final int type){

        // When CommonUtil.checkVersion of 4.5 against the reported version is negative, the write
        // is refused with a version message. Missing info or an empty version skips the check and
        // lets the write go ahead.
        if(TXGLinkManager.getIntance().getFccInfo()!=null
                &&! TextUtils.isEmpty(TXGLinkManager.getIntance().getFccInfo().fcuVersion)
                && CommonUtil.checkVersion("4.5", TXGLinkManager.getIntance().getFccInfo().fcuVersion)<0){
            Toast.makeText(TurnSettingActivity.this, R.string.check_fcu_version,Toast.LENGTH_SHORT).show();;
            return;
        }else{
            // Every outcome below, whether success, failure or timeout, dismisses this dialog.
            showProgressDialog();
            MsgOthorParams msgOthorParams = new MsgOthorParams(1, false);
            msgOthorParams.paramsContent=type;
            TXGLinkManager.getIntance().sendTXGLinkMessage(msgOthorParams, new Packetlistener() {
                @Override
                public void onSuccess(Object value) {
                    TXGLinkPacket txgLinkPacket = (TXGLinkPacket) value;
                    int paramType = txgLinkPacket.data.getByte();
                    int acceptReuslt = txgLinkPacket.data.getByte();
                    if(paramType==1) {
                        if (acceptReuslt == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                            // The icons follow the requested type, not a value from the reply, and
                            // only on an accepted reply for parameter 1; other replies change
                            // nothing and show no message.
                            setTurnTypeForView(type);
                        }
                    }
                    dismissProgressDialog();
                }

                @Override
                public void onFaild() {
                    dismissProgressDialog();
                    Toast.makeText(TurnSettingActivity.this, R.string.set_failed,Toast.LENGTH_SHORT).show();;
                }

                @Override
                public void onTimeout() {
                    dismissProgressDialog();
                    Toast.makeText(TurnSettingActivity.this, R.string.set_failed,Toast.LENGTH_SHORT).show();;
                }
            });
        }

    }
}
