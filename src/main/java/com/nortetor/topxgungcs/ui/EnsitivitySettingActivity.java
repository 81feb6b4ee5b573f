/*
 * Shows and edits the flight controller's sensitivity rates and wheelbase over the TXGLink
 * connection. On creation, on reconnect and on a controller-type change, initData sends two query
 * messages. Their callbacks fill the current-value fields, the seek bars and the labels. Moving a
 * seek bar only changes the local field and label; the rates are sent together when the set button
 * is tapped. Picking a wheelbase tab sends that choice at once and keeps it only if the controller
 * accepts it. curFlightControllerType picks both the tab label list and the offset between tab
 * position and wheelbase code.
 */
package com.nortetor.topxgungcs.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.nortetor.gcssdk.connection.callback.Packetlistener;
import com.nortetor.gcssdk.event.ClientConnectionSuccess;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.protocol.fileparameter.MsgEnsitivity;
import com.nortetor.gcssdk.protocol.fileparameter.MsgWheelBase;
import com.nortetor.gcssdk.protocol.type.MAV_RESULT;
import com.nortetor.gcssdk.service.TXGLinkManager;
import com.nortetor.topxgungcs.R;
import com.nortetor.topxgungcs.base.TXGBTBaseActivity;
import com.nortetor.topxgungcs.config.TXGCache;
import com.nortetor.topxgungcs.event.FlightControllerType;
import com.nortetor.topxgungcs.event.FlightControllerTypeEvent;
import com.nortetor.topxgungcs.ui.view.TitleBar;
import com.nortetor.topxgungcs.widget.FlatTabGroup;
import com.nortetor.topxgungcs.widget.expandablelayout.ExpandableLayout;

public class EnsitivitySettingActivity extends TXGBTBaseActivity {

    @InjectView(R.id.sb_sensrate_p)
    SeekBar sbSensrateP;
    @InjectView(R.id.tv_sensrate_p)
    TextView tvSensrateP;
    @InjectView(R.id.sb_sensrate_d)
    SeekBar sbSensrateD;
    @InjectView(R.id.tv_sensrate_d)
    TextView tvSensrateD;
    @InjectView(R.id.sb_altrate_p)
    SeekBar sbAltrateP;
    @InjectView(R.id.tv_altrate_p)
    TextView tvAltrateP;
    @InjectView(R.id.tv_set_ensitivity)
    TextView tvSetEnsitivity;
    @InjectView(R.id.tv_wheelbase)
    TextView tvWheelbase;
    @InjectView(R.id.iv_arr)
    ImageView ivArr;
    @InjectView(R.id.ll_wheelbase)
    LinearLayout llWheelbase;
    @InjectView(R.id.rg_wheelbase)
    FlatTabGroup rgWheelbase;
    @InjectView(R.id.el_rg_wheelbase)
    ExpandableLayout elRgWheelbase;

    /**
     * Index of the last wheelbase tab the controller confirmed, either by answering the query or
     * by accepting a set; it is -1 until then. A failed or rejected set selects this index again.
     */
    int curWheelBasePosition = -1;

    /**
     * Rate values in the 50..200 range that the seek bars show, where 50 is seek bar progress 0.
     * setSenseData sends whatever these hold, so they carry the local edits until a query
     * overwrites them.
     */
    short curSensrateP = 50;
    short curSensrateD = 50;
    short curAltrateP = 50;
    /**
     * Name of the flight controller type, which may be null or empty. Only a match with T1_A
     * changes behaviour.
     */
    String curFlightControllerType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ensitivity_setting);
        ButterKnife.inject(this);
        TitleBar titlebar =  (TitleBar)findViewById(R.id.title_bar);
        titlebar.setOnBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EnsitivitySettingActivity.this.finish();
            }
        });
        // The cached type is applied before initData runs, so the wheelbase reply is mapped with
        // the right offset and tab list.
        String flightControllerType = TXGCache.getFlightControllerType();
        checkFlightControllerType(flightControllerType);
        llWheelbase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                elRgWheelbase.toggle();
            }
        });
        elRgWheelbase.setOnExpansionUpdateListener(new ExpandableLayout.OnExpansionUpdateListener() {
            @Override
            public void onExpansionUpdate(float expansionFraction) {
                if(elRgWheelbase.isExpanded()) {
                    ivArr.setImageResource(R.drawable.ic_dropdown);
                }else{
                    ivArr.setImageResource(R.drawable.ic_forward);
                }
            }
        });
        rgWheelbase.setOnTabCheckedListener(new FlatTabGroup.OnTabCheckedListener() {
            @Override
            public void onChecked(FlatTabGroup flatTabGroup, int position) {
                setWheelBaseData(position);
            }
        });
        initData();
        // Progress 0..150 maps to values 50..200
        sbSensrateP.setMax(150);
        sbSensrateD.setMax(150);
        sbAltrateP.setMax(150);
        sbSensrateP.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 100 gives 150, and the label reads "150/200". Only the field
                // and the label change here; nothing is sent until the set button is tapped.
                curSensrateP = (short) (progress + 50);
                tvSensrateP.setText(curSensrateP + "/200");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sbSensrateD.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                curSensrateD = (short) (progress + 50);
                tvSensrateD.setText(curSensrateD + "/200");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sbAltrateP.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                curAltrateP = (short) (progress + 50);
                tvAltrateP.setText(curAltrateP + "/200");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // All three rate fields go out in one message, so editing one seek bar also resends the
        // other two as they are currently held.
        tvSetEnsitivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSenseData();
            }
        });
    }

    /**
     * Re-queries the wheelbase and the rates so the screen matches the controller after a new
     * connection.
     */
    @Override
    public void onEventMainThread(ClientConnectionSuccess event) {
        super.onEventMainThread(event);
        initData();
    }

    /**
     * Records the type and loads the tab labels: the T1-A list for T1_A, and the T1 list for any
     * other name, including null or empty. The same choice of array is made again whenever a
     * wheelbase label is shown.
     */
    private void checkFlightControllerType(String flightControllerType) {
        curFlightControllerType = flightControllerType;
        if(!TextUtils.isEmpty(flightControllerType) && flightControllerType.equals(FlightControllerType.T1_A.getName())) {
            rgWheelbase.setItemString(getResources().getStringArray(R.array.wheelbase_t1a));
        }else{
            rgWheelbase.setItemString(getResources().getStringArray(R.array.wheelbase_t1));
        }
    }

    /**
     * Shows a progress dialog, which each of the three callbacks dismisses. Example: tab 0 sends
     * code 2 on T1-A and code 1 otherwise.
     */
    private void setWheelBaseData(final int position) {
        showProgressDialog();
        MsgWheelBase msgWheelBase = new MsgWheelBase(false);
        // Wheelbase codes start at 2 on T1-A and at 1 otherwise
        if(FlightControllerType.T1_A.getName().equals(curFlightControllerType)) {
            msgWheelBase.wheelbase = position + 2;
        }else{
            msgWheelBase.wheelbase = position + 1;
        }
        TXGLinkManager.getIntance().sendTXGLinkMessage(msgWheelBase, new Packetlistener() {
            @Override
            public void onSuccess(Object obj) {
                dismissProgressDialog();
                TXGLinkPacket txgLinkPacket = (TXGLinkPacket)obj;
                // The reply carries a single result byte, which is compared with the ordinal of
                // MAV_RESULT_ACCEPTED.
                int acceptResult = txgLinkPacket.data.getByte();
                if(acceptResult == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal() ){
                    // Only an accepted set updates the confirmed position and the label, and after
                    // it the rates are read again.
                    curWheelBasePosition = position;
                    if(FlightControllerType.T1_A.getName().equals(curFlightControllerType)) {
                        tvWheelbase.setText(getResources().getTextArray(R.array.wheelbase_t1a)[position]);
                    }else {
                        tvWheelbase.setText(getResources().getTextArray(R.array.wheelbase_t1)[position]);
                    }
                    getSenseData();
                }else{
                    // A rejected value puts the tab group back on the last confirmed position, so
                    // the tabs do not keep showing a wheelbase the controller refused.
                    rgWheelbase.setSelection(curWheelBasePosition);
                }
            }
            @Override
            public void onFaild() {
                // Failure and timeout also put the tabs back on the last confirmed position.
                rgWheelbase.setSelection(curWheelBasePosition);
                dismissProgressDialog();
            }

            @Override
            public void onTimeout() {
                rgWheelbase.setSelection(curWheelBasePosition);
                dismissProgressDialog();
            }
        });
    }

    /**
     * Fires both queries back to back without waiting. Their replies arrive through separate
     * callbacks and update separate fields.
     */
    private void initData(){
        getWheelBaseData();
        getSenseData();
    }
    /**
     * Sends the three current rate fields in a MsgEnsitivity built with false; the query in
     * getSenseData uses true. A success toast appears only for an accepted result. A failure shows
     * the failed toast, and a timeout just closes the dialog.
     */
    private void setSenseData(){
        showProgressDialog();
        MsgEnsitivity msgEnsitivity = new MsgEnsitivity(false);
        msgEnsitivity.sensRateP = curSensrateP;
        msgEnsitivity.sensRateD = curSensrateD;
        msgEnsitivity.altRateP = curAltrateP;
        TXGLinkManager.getIntance().sendTXGLinkMessage(msgEnsitivity, new Packetlistener() {
            @Override
            public void onSuccess(Object obj) {
                dismissProgressDialog();
                TXGLinkPacket txgLinkPacket = (TXGLinkPacket) obj;
                int acceptResult = txgLinkPacket.data.getByte();
                if (acceptResult == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                    Toast.makeText(EnsitivitySettingActivity.this, R.string.set_success, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFaild() {
                Toast.makeText(EnsitivitySettingActivity.this, R.string.set_failed, Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
            }
            @Override
            public void onTimeout() {
                dismissProgressDialog();
            }
        });
    }
    /**
     * The reply holds three shorts, read in the order sensRateP, sensRateD, altRateP.
     */
    private void getSenseData(){
        MsgEnsitivity msgEnsitivity = new MsgEnsitivity(true);
        TXGLinkManager.getIntance().sendTXGLinkMessage(msgEnsitivity, new Packetlistener() {
            @Override
            public void onSuccess(Object obj) {
                TXGLinkPacket txgLinkPacket = (TXGLinkPacket)obj;
                curSensrateP = txgLinkPacket.data.getShort();
                curSensrateD = txgLinkPacket.data.getShort();
                curAltrateP  = txgLinkPacket.data.getShort();
                tvSensrateP.setText(curSensrateP + "/200");
                // Progress is the value minus 50; for example, 120 becomes progress 70.
                // setProgress can fire the listeners set in onCreate, which rebuild the same field
                // and label from the progress.
                sbSensrateP.setProgress(curSensrateP -50);
                tvSensrateD.setText(curSensrateD+"/200");
                sbSensrateD.setProgress(curSensrateD- 50);
                tvAltrateP.setText(curAltrateP+"/200");
                sbAltrateP.setProgress(curAltrateP- 50);
            }
            // Failure and timeout leave the fields and seek bars as they were.
            @Override
            public void onFaild() {
            }
            @Override
            public void onTimeout() {
            }
        });
    }
    /**
     * The reply is used only when it is exactly two bytes long: the wheelbase code comes first,
     * then the result byte.
     */
    private void getWheelBaseData() {
        MsgWheelBase msgWheelBase = new MsgWheelBase(true);
        TXGLinkManager.getIntance().sendTXGLinkMessage(msgWheelBase, new Packetlistener() {
            @Override
            public void onSuccess(Object obj) {
                TXGLinkPacket txgLinkPacket = (TXGLinkPacket)obj;
                if(txgLinkPacket.data.size() == 2) {
                    int wheelbase = txgLinkPacket.data.getByte();
                    int acceptResult = txgLinkPacket.data.getByte();
                    if(acceptResult == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal() ){
                        if(FlightControllerType.T1_A.getName().equals(curFlightControllerType)) {
                            // Reverses the offset used when setting: code 3 becomes position 1 on
                            // T1-A and position 2 elsewhere.
                            curWheelBasePosition = wheelbase - 2;
                        }else{
                            curWheelBasePosition = wheelbase - 1;
                        }
                        // A position outside the loaded tab list clears the label and leaves the
                        // tab selection unchanged. For example, code 1 on T1-A gives -1.
                        // curWheelBasePosition still keeps that out-of-range value.
                        if(curWheelBasePosition < rgWheelbase.getItemString().length && curWheelBasePosition >= 0) {
                            rgWheelbase.setSelection(curWheelBasePosition);
                            if(FlightControllerType.T1_A.getName().equals(curFlightControllerType)) {
                                tvWheelbase.setText(getResources().getTextArray(R.array.wheelbase_t1a)[curWheelBasePosition]);
                            }else {
                                tvWheelbase.setText(getResources().getTextArray(R.array.wheelbase_t1)[curWheelBasePosition]);
                            }
                        }else{
                            tvWheelbase.setText("");
                        }
                    }
                }
            }
            @Override
            public void onFaild() {
            }
            @Override
            public void onTimeout() {
            }
        });
    }

    /**
     * The type is applied before the reload, so the labels and offsets used by the reply callbacks
     * match the new controller.
     */
    public void onEventMainThread(FlightControllerTypeEvent event) {
        checkFlightControllerType(event.flightControllerType.getName());
        initData();
    }
}
