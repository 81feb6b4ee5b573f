/*
 * Shows and edits a battery's low-voltage protection over the TXGLink connection, and sends a
 * calibration value for the reported battery voltage. On create, and again on each
 * ClientConnectionSuccess event, getLvProtection reads the current setting and setLvProtectView
 * fills in the checkbox, the action labels and the two trigger voltages. Toggling the checkbox,
 * choosing an action in the dialog, pressing tvSet or leaving either voltage field calls
 * setLvProtection, which validates both voltages and sends them with a strategy number.
 * Status-monitor events update the shown voltage and the series count batNum, which tvAdjust sends
 * with the calibration value.
 */
package com.nortetor.topxgungcs.ui;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.nortetor.gcssdk.connection.callback.Packetlistener;
import com.nortetor.gcssdk.event.ClientConnectionSuccess;
import com.nortetor.gcssdk.event.MessageEvent;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.protocol.fileparameter.MsgBatVoltAdjust;
import com.nortetor.gcssdk.protocol.fileparameter.MsgBatVoltProtect;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgStatusMonitor;
import com.nortetor.gcssdk.protocol.type.MAV_RESULT;
import com.nortetor.gcssdk.service.TXGLinkManager;
import com.nortetor.topxgungcs.R;
import com.nortetor.topxgungcs.base.TXGBTBaseActivity;
import com.nortetor.topxgungcs.ui.view.TitleBar;

import de.greenrobot.event.EventBus;

import java.math.BigDecimal;

public class LowVoltageProtectionActivity extends TXGBTBaseActivity {

    @InjectView(R.id.cb_protection)
    CheckBox cbProtection;

    @InjectView(R.id.tv_cur_voltage)
    TextView tvCurVoltage;

    @InjectView(R.id.et_voltage_adjust)
    EditText etVoltageAdjust;

    @InjectView(R.id.tv_adjust)
    TextView tvAdjust;

    @InjectView(R.id.tv_lv1_protect_value)
    TextView tvLv1ProtectValue;

    @InjectView(R.id.et_lv1_volt)
    EditText etLv1Volt;

    @InjectView(R.id.tv_lv2_protect_value)
    TextView tvLv2ProtectValue;

    @InjectView(R.id.et_lv2_volt)
    EditText etLv2Volt;

    @InjectView(R.id.root_layout)
    LinearLayout rootLayout;

    @InjectView(R.id.ll_protect_way)
    LinearLayout llProtectWay;


    @InjectView(R.id.tv_set)
    TextView tvSet;

    /**
     * Labels for the action dialog. Index 0 maps to strategy 1 and index 1 to strategy 2 in
     * showLv1ProtectDialog.
     */
    public String protectArr[];

    /**
     * Last setting read from or accepted by the device, and null until a read or an accepted write
     * succeeds. Its lv_strategy is resent whenever only the voltages change, and strategy 0 is
     * used while it is null.
     */
    MsgBatVoltProtect curMsgBvProtect;

    private View activityRootView;
    private int screenHeight = 0;// 屏幕高度
    private int keyHeight = 0; // 软件盘弹起后所占高度阀值

    /**
     * Series count sent by setBatVolt. It starts at 3 and changes only when a measured voltage
     * falls inside one of the ranges tested in onEventMainThread(MessageEvent).
     */
    private int batNum = 3;

    /**
     * Per-cell voltage range, minimum then maximum, scaled by a series count to test a pack
     * voltage.
     */
    public static final float[] batvaltMinMax =
            new float[]{3.4f, 4.2f};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_low_voltage_protection);
        ButterKnife.inject(this);

        protectArr = new String[]{getString(R.string.return_way), getString(R.string.land)};

        screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();// 获取屏幕高度
        keyHeight = screenHeight / 3;// 阀值设置为屏幕高度的1/3

        TitleBar titlebar = (TitleBar)findViewById(R.id.title_bar);
        titlebar.setOnBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        etVoltageAdjust.setSelection(etVoltageAdjust.getText().length());
        // setProtectionCb sets a Boolean tag before it changes the check state. The listener reads
        // that tag and clears it, so a change made by code only relabels the views, while a user
        // tap carries no tag and also sends strategy 1 or 0.
        cbProtection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Object tag = buttonView.getTag();
                cbProtection.setTag(null);
                boolean isSetData = true;
                if(tag != null){
                    isSetData = (Boolean)tag;
                }
                // Checked shows the first-level action as a selectable dropdown; unchecked shows
                // alarm for both levels and disables the first label so its dialog cannot open.
                if(isChecked){
                    Drawable drawable= getResources().getDrawable(R.drawable.ic_dropdown);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    tvLv1ProtectValue.setCompoundDrawables(null, null, drawable, null);
                    tvLv1ProtectValue.setText(R.string.return_way);
                    tvLv1ProtectValue.setEnabled(true);

                    tvLv2ProtectValue.setText(R.string.land);

                } else {
                    tvLv1ProtectValue.setCompoundDrawables(null, null, null, null);
                    tvLv1ProtectValue.setText(R.string.alarm);
                    tvLv1ProtectValue.setEnabled(false);

                    tvLv2ProtectValue.setText(R.string.alarm);
                }

                if(isSetData) {
                    if (isChecked) {
                        setLvProtection(1);
                    } else {
                        setLvProtection(0);
                    }
                }
            }
        });
        // Queued on the UI thread after onCreate returns. It unchecks the box without sending
        // anything, and only if the box is checked at that point.
        cbProtection.post(new Runnable() {
            @Override
            public void run() {
                setProtectionCb(false, false);
            }
        });

        // Losing focus sends both voltages with the strategy already known, so editing a voltage
        // never changes the chosen action.
        etLv1Volt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    if(curMsgBvProtect != null){
                        setLvProtection(curMsgBvProtect.lv_strategy);
                    } else {
                        setLvProtection(0);
                    }
                }
            }
        });

        etLv2Volt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    if(curMsgBvProtect != null){
                        setLvProtection(curMsgBvProtect.lv_strategy);
                    } else {
                        setLvProtection(0);
                    }

                }
            }
        });

        etLv1Volt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                return false;
            }
        });

        tvLv1ProtectValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLv1ProtectDialog();
            }
        });

        tvAdjust.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field becomes "0", which parses to 0, passes the range check and is
                // sent.
                if(TextUtils.isEmpty(etVoltageAdjust.getText())){
                    etVoltageAdjust.setText("0");
                    etVoltageAdjust.setSelection(etVoltageAdjust.getText().length());
                }

                float volt;
                try {
                    volt = Float.parseFloat(etVoltageAdjust.getText().toString().trim());
                } catch (NumberFormatException e) {
                    volt = -1; // no number: the limit toast
                }
                // Accepted range is 0 to 50.4 inclusive. For example "51" only shows the toast,
                // while "12.6" is sent together with the current batNum.
                if(volt < 0 || volt > 50.4f) {
                    Toast.makeText(LowVoltageProtectionActivity.this, R.string.validate_voltage_limit, Toast.LENGTH_SHORT).show();
                } else {
                    setBatVolt(batNum, volt);
                }

            }
        });

        tvSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(curMsgBvProtect != null){
                    setLvProtection(curMsgBvProtect.lv_strategy);
                } else {
                    setLvProtection(0);
                }

            }
        });
        initData();
    }

    @Override
    public void onEventMainThread(ClientConnectionSuccess event) {
        // A new connection re-reads the setting, so the screen matches the device that has just
        // connected.
        super.onEventMainThread(event);
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void showLv1ProtectDialog(){
        android.support.v7.app.AlertDialog.Builder dlgBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dlgBuilder.setTitle(R.string.protective_way);

        ArrayAdapter<String> protectAdapter = new ArrayAdapter<String>(this, R.layout.select_dialog_item_material);
        protectAdapter.add(protectArr[0]);
        protectAdapter.add(protectArr[1]);

        // -1 leaves no item preselected. which 0 sends strategy 1 and which 1 sends strategy 2,
        // together with the voltages currently in the fields.
        dlgBuilder.setSingleChoiceItems(protectAdapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == 0) {
                    setLvProtection(1);
                }else{
                    setLvProtection(2);
                }
                dialog.dismiss();
            }
        });

        dlgBuilder.setCancelable(true);
        dlgBuilder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        dlgBuilder.show();
    }

    /**
     * Acts only when the state really differs: setChecked with an unchanged state does not fire
     * the listener, so a tag left behind would make the next user tap skip its send.
     */
    private void setProtectionCb(boolean isChecked, boolean isSetData){
        if(cbProtection.isChecked() != isChecked){
            cbProtection.setTag(isSetData);
            cbProtection.setChecked(isChecked);

        }
    }

    private void initData(){
        getLvProtection();
    }

    /**
     * Sends a calibration value with a series count. Only an accepted reply shows a toast; a
     * rejection, a failure or a timeout just closes the progress dialog.
     */
    private void setBatVolt(int num, float volt){
        showProgressDialog();
        MsgBatVoltAdjust msgBatVoltAdjust = new MsgBatVoltAdjust();
        msgBatVoltAdjust.bat_series = num;
        msgBatVoltAdjust.bat_volt = volt;
        TXGLinkManager.getIntance().sendTXGLinkMessage(msgBatVoltAdjust, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                dismissProgressDialog();
                TXGLinkPacket packet = (TXGLinkPacket)response;

                // The first byte of the reply payload is the result code, compared with the
                // ordinal of MAV_RESULT_ACCEPTED.
                int acceptResult = packet.data.getByte();

                if(acceptResult == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                    Toast.makeText(LowVoltageProtectionActivity.this, R.string.correct_success, Toast.LENGTH_SHORT).show();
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

    /**
     * Asks the device for its protection setting. A reply is unpacked into a new curMsgBvProtect,
     * and the view update is posted to the UI thread through the checkbox.
     */
    private void getLvProtection(){
        showProgressDialog();
        MsgBatVoltProtect msgBatVoltProtect = new MsgBatVoltProtect(true);
        TXGLinkManager.getIntance().sendTXGLinkMessage(msgBatVoltProtect, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                dismissProgressDialog();
                Log.d("lvProect", "get LvProtection");
                TXGLinkPacket packet = (TXGLinkPacket)response;
                curMsgBvProtect = new MsgBatVoltProtect(false);
                curMsgBvProtect.unpack(packet);

                cbProtection.post(new Runnable() {
                    @Override
                    public void run() {
                        setLvProtectView(curMsgBvProtect);
                    }
                });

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
     * Validates both trigger voltages before sending. Each must lie in 0 to 50, and lv2 must be
     * below lv1: 22.2 and 21.0 are sent, 21.0 and 21.0 only toast. Because empty fields become
     * "0", two empty fields give 0 and 0 and are rejected by the last check.
     */
    private void setLvProtection(final int strategyType){
        double lv1 = 0.0;
        double lv2 = 0.0;

        if(TextUtils.isEmpty(etLv1Volt.getText())){
            etLv1Volt.setText("0");
            etLv1Volt.setSelection(etLv1Volt.getText().length());
        }

        try {
            lv1 = Double.parseDouble(etLv1Volt.getText().toString().trim());
        } catch (NumberFormatException e) {
            lv1 = -1; // no number: the limit toast
        }
        if(lv1 < 0 || lv1 > 50){
            Toast.makeText(LowVoltageProtectionActivity.this, R.string.first_protective_voltage_limit, Toast.LENGTH_SHORT).show();
            return;
        }

        if(TextUtils.isEmpty(etLv2Volt.getText())){
            etLv2Volt.setText("0");
            etLv2Volt.setSelection(etLv2Volt.getText().length());
        }
        try {
            lv2 = Double.parseDouble(etLv2Volt.getText().toString().trim());
        } catch (NumberFormatException e) {
            lv2 = -1; // no number: the limit toast
        }
        if(lv2 < 0 || lv2 > 50){
            Toast.makeText(LowVoltageProtectionActivity.this, R.string.second_protective_voltage_limit, Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the first failing check shows its toast, and nothing is sent.
        if(lv2 >= lv1) {
            Toast.makeText(LowVoltageProtectionActivity.this, R.string.protective_voltage_limit, Toast.LENGTH_SHORT).show();
            return;
        }


        showProgressDialog();
        // A new message takes the two triggers and the strategy, so curMsgBvProtect changes only
        // when the device accepts them.
        MsgBatVoltProtect msgBatVoltProtect = new MsgBatVoltProtect(false);

        msgBatVoltProtect.lv_trigger_1 = lv1;
        msgBatVoltProtect.lv_trigger_2 = lv2;
        msgBatVoltProtect.lv_strategy = strategyType;

        // Final copy so the callback can store exactly the message that was sent once the device
        // accepts it.
        final MsgBatVoltProtect finalMsgBatVoltProtect = msgBatVoltProtect;
        TXGLinkManager.getIntance().sendTXGLinkMessage(msgBatVoltProtect, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                dismissProgressDialog();
                TXGLinkPacket packet = (TXGLinkPacket)response;

                int acceptResult = packet.data.getByte();

                // On a rejection curMsgBvProtect keeps its old values, so the refresh below puts
                // back the last known checkbox state and voltages.
                if(acceptResult == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                    curMsgBvProtect = finalMsgBatVoltProtect;
                    Toast.makeText(LowVoltageProtectionActivity.this, R.string.set_success, Toast.LENGTH_SHORT).show();
                }
                // nothing to show if no setting was ever read or accepted
                if(curMsgBvProtect != null) {
                    setLvProtectView(curMsgBvProtect);
                }
            }

            // Only a failure shows a toast; a timeout closes the progress dialog silently.
            @Override
            public void onFaild() {
                Toast.makeText(LowVoltageProtectionActivity.this, R.string.set_failed, Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
            }

            @Override
            public void onTimeout() {
                dismissProgressDialog();
            }
        });
    }

    /**
     * Maps strategy 0 to unchecked with alarm for both levels, 1 to return then land, and 2 to
     * land for both levels. setProtectionCb passes false so the listener relabels without sending
     * again, and the labels set here then override its text. Any other strategy leaves the
     * checkbox and labels as they are but still fills in both voltages.
     */
    private void setLvProtectView(MsgBatVoltProtect msg){
        switch (msg.lv_strategy){
            case 0:
                setProtectionCb(false, false);
                tvLv1ProtectValue.setText(R.string.alarm);
                tvLv2ProtectValue.setText(R.string.alarm);
                break;
            case 1:
                setProtectionCb(true, false);
                tvLv1ProtectValue.setText(R.string.return_way);
                tvLv2ProtectValue.setText(R.string.land);

                break;
            case 2:
                setProtectionCb(true, false);
                tvLv1ProtectValue.setText(R.string.land);
                tvLv2ProtectValue.setText(R.string.land);

                break;
        }

        // Rounds half-up to two decimals before display. For example 21.004 becomes 21.00, which
        // prints as "21.0" after floatValue.
        BigDecimal bd1 = new BigDecimal(msg.lv_trigger_1);
        BigDecimal bd2 = new BigDecimal(msg.lv_trigger_2);

        etLv1Volt.setText("" + bd1.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue());
        etLv1Volt.setSelection(etLv1Volt.getText().length());
        etLv2Volt.setText("" + bd2.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue());
        etLv2Volt.setSelection(etLv2Volt.getText().length());

    }

    /**
     * Shows the battery voltage rounded to one decimal, for example 12.46 gives "12.5V". The loop
     * picks the first series count from 2 to 6 whose range (3.4 to 4.2 per cell, times the count)
     * holds the voltage. For example 11.1 lies in 10.2 to 12.6 and gives 3. A voltage in no range,
     * such as 9.0 between 8.4 and 10.2, keeps the previous batNum. In the overlap of 20.4 to 21.0
     * the loop picks 5 because it tests 5 first.
     */
    public void onEventMainThread(MessageEvent event) {
        if (event.getData() instanceof MsgStatusMonitor) {
            MsgStatusMonitor msg = (MsgStatusMonitor) event.getData();
            BigDecimal bd = new BigDecimal(msg.batt_voltage);
            tvCurVoltage.setText(bd.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue() + "V");
            for(int i = 2; i <= 6; i++){
                float min = batvaltMinMax[0] * i;
                float max = batvaltMinMax[1] * i;
                if(msg.batt_voltage >= min && msg.batt_voltage <= max){
                    batNum = i;
                    break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops EventBus delivery to this activity once it is destroyed.
        EventBus.getDefault().unregister(this);
    }
}
