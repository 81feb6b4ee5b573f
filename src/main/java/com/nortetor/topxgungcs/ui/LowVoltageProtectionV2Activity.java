/*
 * Reads and writes a two-level low-voltage battery protection setting, and sends a battery voltage
 * correction, through the link manager. initData sends a read request; the reply is unpacked into
 * curMsgBvProtect and shown by setLvProtectView. Each later write in setLvProtection starts from a
 * copy of that cached message and replaces the cache only when the reply reports acceptance. The
 * protection checkbox, the two strategy dialogs, the Set label and focus loss on either voltage
 * field all end in setLvProtection. Status messages from EventBus refresh the shown voltage and
 * the cell count batNum that the correction request carries.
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
import com.nortetor.gcssdk.protocol.fileparameter.MsgBatVoltProtectV2;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgStatusMonitor;
import com.nortetor.gcssdk.protocol.type.MAV_RESULT;
import com.nortetor.gcssdk.service.TXGLinkManager;
import com.nortetor.topxgungcs.R;
import com.nortetor.topxgungcs.base.TXGBTBaseActivity;
import com.nortetor.topxgungcs.ui.view.TitleBar;

import de.greenrobot.event.EventBus;

import java.math.BigDecimal;

/**
 * 电池保护设置
 */

public class LowVoltageProtectionV2Activity extends TXGBTBaseActivity {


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


    private int screenHeight = 0;//屏幕高度
    private int keyHeight = 0; //软件盘弹起后所占高度阀值

    /**
     * Series cell count sent with a voltage correction; it stays 3 until a status message gives a
     * voltage inside one of the 2S to 6S ranges.
     */
    private int batNum = 3;// 电池串数
    /**
     * 电池电压 范围
     */
    public static final float batvaltMinMax[] = {3.4f, 4.2f};//单位电压(V)
    private View activityRootView;

    /**
     * Item i of protect1Arr is shown for strategy code i (0 alarm, 1 return, 2 land, 3 hover);
     * protect2Arr has no hover, so level 2 only offers codes 0 to 2.
     */
    public String[] protect1Arr;
    public String[] protect2Arr;

    /**
     * Null until the first read reply arrives; after that it holds the settings last read or last
     * accepted, and each write copies it so that the strategy of a level that is not being changed
     * is kept.
     */
    MsgBatVoltProtectV2 curMsgBvProtect;//当前的飞控显示的低压保护


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_low_voltage_protection);
        ButterKnife.inject(this);

        // The order of these strings must match the strategy codes, because the dialogs pass the
        // clicked index straight on as the code.
        protect1Arr = new String[]{getString(R.string.alarm), getString(R.string.return_way), getString(R.string.land), getString(R.string.hover)};
        protect2Arr = new String[]{getString(R.string.alarm), getString(R.string.return_way), getString(R.string.land)};

        screenHeight = this.getWindowManager().getDefaultDisplay().getHeight(); //获取屏幕高度
        // For example, a screen 1920 pixels high gives a threshold of 640.
        keyHeight = screenHeight / 3;//弹起高度为屏幕高度的1/3

        TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
        titlebar.setOnBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        etVoltageAdjust.setSelection(etVoltageAdjust.getText().length());

        //设置低压保护点击监听
        cbProtection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The tag is a one-shot flag set by setProtectionCb before it changes the box in
                // code. Clearing it here means the next change made by the user finds no tag and
                // is sent.
                Object tag = buttonView.getTag();
                cbProtection.setTag(null);
                boolean isSetData = true;
                if (tag != null) {
                    isSetData = (Boolean) tag;
                }

                // Checked makes both strategy labels tappable with a dropdown icon and shows
                // return; unchecked hides the icon, shows alarm and disables the labels so the
                // dialogs cannot open.
                if (isChecked) {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_dropdown);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

                    tvLv1ProtectValue.setCompoundDrawables(null, null, drawable, null);
                    tvLv1ProtectValue.setText(R.string.return_way);
                    tvLv1ProtectValue.setEnabled(true);

                    tvLv2ProtectValue.setCompoundDrawables(null, null, drawable, null);
                    tvLv2ProtectValue.setText(R.string.return_way);
                    tvLv2ProtectValue.setEnabled(true);
                } else {
                    tvLv1ProtectValue.setCompoundDrawables(null, null, null, null);
                    tvLv1ProtectValue.setText(R.string.alarm);
                    tvLv1ProtectValue.setEnabled(false);


                    tvLv2ProtectValue.setCompoundDrawables(null, null, null, null);
                    tvLv2ProtectValue.setText(R.string.alarm);
                    tvLv2ProtectValue.setEnabled(false);

                }
                // A user tap writes return at both levels when checked, or alarm at both levels
                // when unchecked, together with the voltages currently in the fields.
                if (isSetData) {
                    if (isChecked) {
                        setLvProtection(1, 1);//设置打开
                    } else {
                        setLvProtection(0, 0);//设置关闭
                    }
                }
            }
        });

        // Posted so that it runs after the views are laid out; the box is checked with the data
        // flag false, so the listener updates the labels but sends nothing.
        cbProtection.post(new Runnable() {
            @Override
            public void run() {
                setProtectionCb(true, false);// 启用，但不发送数据
            }
        });

        etLv1Volt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving either voltage field resends both voltages with the cached strategies,
                // or with alarm at both levels when nothing has been read yet; validation in
                // setLvProtection can still stop the send.
                if (!hasFocus) {
                    if (curMsgBvProtect != null) {
                        setLvProtection(curMsgBvProtect.lv1_strategy, curMsgBvProtect.lv2_strategy);// 保持当前的tvLv1ProtectValue，tvLv2ProtectValue 不变
                    } else {
                        setLvProtection(0, 0);
                    }
                }
            }
        });
        etLv2Volt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (curMsgBvProtect != null) {
                        setLvProtection(curMsgBvProtect.lv1_strategy, curMsgBvProtect.lv2_strategy);// 保持当前的tvLv1ProtectValue，tvLv2ProtectValue 不变
                    } else {
                        setLvProtection(0, 0);
                    }
                }
            }
        });
        etLv1Volt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the editor action to the default handling.
                return false;
            }
        });

        tvLv1ProtectValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLv1ProtectDialog();
            }
        });
        tvLv2ProtectValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLv2ProtectDialog();
            }
        });

        tvAdjust.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field is written as "0" before parsing so Float.parseFloat does not see
                // an empty string; other text that is no number gets the limit toast.
                if (TextUtils.isEmpty(etVoltageAdjust.getText())) {
                    etVoltageAdjust.setText("0");
                    etVoltageAdjust.setSelection(etVoltageAdjust.getText().length());
                }
                float volt;
                try {
                    volt = Float.parseFloat(etVoltageAdjust.getText().toString().trim());
                } catch (NumberFormatException e) {
                    volt = -1; // no number: the limit toast
                }
                // Accepted values run from 0 to 50.4 inclusive; for example 12.6 is sent, while 51
                // or a text that cannot be parsed shows the limit toast and sends nothing.
                if (volt < 0 || volt > 50.4f) {
                    Toast.makeText(LowVoltageProtectionV2Activity.this, R.string.validate_voltage_limit, Toast.LENGTH_SHORT).show();
                    return;
                }
                // batNum is the count derived from the latest status message, or 3 if none has
                // matched yet.
                setBatVolt(batNum, volt);

            }
        });

        tvSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (curMsgBvProtect != null) {
                    setLvProtection(curMsgBvProtect.lv1_strategy, curMsgBvProtect.lv2_strategy);// 保持当前的tvLv1ProtectValue，tvLv2ProtectValue 不变
                } else {
                    setLvProtection(0, 0);
                }
            }
        });

        initData();

    }

    @Override
    public void onEventMainThread(ClientConnectionSuccess event) {
        super.onEventMainThread(event);
        // A new connection may reach a different controller, so the protection settings are read
        // again.
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 选择 1级保护方式 对话框
     */
    private void showLv1ProtectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.protective_way);
        ArrayAdapter protectAdapter = new ArrayAdapter(this, R.layout.select_dialog_item_material);
        protectAdapter.add(protect1Arr[0]);
        protectAdapter.add(protect1Arr[1]);
        protectAdapter.add(protect1Arr[2]);
        protectAdapter.add(protect1Arr[3]);
        // A checked item of -1 opens the list with nothing selected. Passing -1 for level 2 keeps
        // the level 2 strategy from the cached message while the level 1 code is written.
        builder.setSingleChoiceItems(protectAdapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 1) {
                    setLvProtection(1, -1); // 自动返航
                } else if (which == 2) {
                    setLvProtection(2, -1); // 自主降落
                } else if (which == 3) {
                    setLvProtection(3, -1); // 悬停等待
                } else if (which == 0) {
                    setLvProtection(0, -1); // 只报警
                }
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * 选择 2级保护方式 对话框
     */
    private void showLv2ProtectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.protective_way);
        ArrayAdapter protectAdapter = new ArrayAdapter(this, R.layout.select_dialog_item_material);
        protectAdapter.add(protect2Arr[0]);
        protectAdapter.add(protect2Arr[1]);
        protectAdapter.add(protect2Arr[2]);
        // Same scheme as the level 1 dialog with the roles swapped: -1 keeps level 1, and there is
        // no index 3 because level 2 has no hover.
        builder.setSingleChoiceItems(protectAdapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 1) {
                    setLvProtection(-1, 1); // 自动返航
                } else if (which == 2) {
                    setLvProtection(-1, 2);// 自主降落
                } else if (which == 0) {
                    setLvProtection(-1, 0);// 只报警
                }
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private void setProtectionCb(boolean isChecked, boolean isSetData) {
        // The tag is set only when setChecked will really change the state, because only then does
        // the listener run and clear it; a tag left behind would be read by the user's next tap.
        if (cbProtection.isChecked() != isChecked) {
            cbProtection.setTag(isSetData);
            cbProtection.setChecked(isChecked);
        }
    }

    private void initData() {
        getLvProtection();
    }


    /**
     * Shows the progress dialog until the reply, a failure or a timeout arrives; only a reply
     * whose first payload byte equals the ordinal of MAV_RESULT_ACCEPTED gives the success toast,
     * and any other result closes the dialog without a message.
     */
    private void setBatVolt(int num, float volt) {
        showProgressDialog();
        MsgBatVoltAdjust msgBatVoltAdjust = new MsgBatVoltAdjust();
        msgBatVoltAdjust.bat_series = num;
        msgBatVoltAdjust.bat_volt = volt;

        TXGLinkManager.getIntance().sendTXGLinkMessage(msgBatVoltAdjust, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                dismissProgressDialog();
                TXGLinkPacket packet = (TXGLinkPacket) response;
                int acceptResult = packet.data.getByte();
                if (acceptResult == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                    Toast.makeText(LowVoltageProtectionV2Activity.this, R.string.correct_success, Toast.LENGTH_SHORT).show();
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
     * The request is built with true and the reply is unpacked into a new message built with
     * false, which becomes the cache. The view update is posted to the checkbox, so it runs on
     * that view's UI thread whatever thread delivers the reply.
     */
    private void getLvProtection() {
        showProgressDialog();
        final MsgBatVoltProtectV2 msgBatVoltProtect = new MsgBatVoltProtectV2(true);
        TXGLinkManager.getIntance().sendTXGLinkMessage(msgBatVoltProtect, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                dismissProgressDialog();
                Log.d("lvProect", "get LvProtection");
                TXGLinkPacket packet = (TXGLinkPacket) response;
                curMsgBvProtect = new MsgBatVoltProtectV2(false);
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
     * 设置低压保护参数，策略为 -1 时保持原值
     */
    private void setLvProtection(int strategy1Type, int strategy2Type) {
        // An empty level 1 field is written as 0 before parsing. With both fields empty, the two
        // values become 0 and 0, which pass the range checks but fail the rule that level 2 must
        // be lower, so nothing is sent.
        if (TextUtils.isEmpty(etLv1Volt.getText())) {
            etLv1Volt.setText("0");
            etLv1Volt.setSelection(etLv1Volt.getText().length());
        }
        double lv1;
        try {
            lv1 = Double.parseDouble(etLv1Volt.getText().toString().trim());
        } catch (NumberFormatException e) {
            lv1 = -1; // no number: the limit toast
        }
        if (lv1 < 0 || lv1 > 50) {
            Toast.makeText(LowVoltageProtectionV2Activity.this, R.string.first_protective_voltage_limit, Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(etLv2Volt.getText())) {
            etLv2Volt.setText("0");
            etLv2Volt.setSelection(etLv2Volt.getText().length());
        }
        double lv2;
        try {
            lv2 = Double.parseDouble(etLv2Volt.getText().toString().trim());
        } catch (NumberFormatException e) {
            lv2 = -1; // no number: the limit toast
        }
        if (lv2 < 0 || lv2 > 50) {
            Toast.makeText(LowVoltageProtectionV2Activity.this, R.string.second_protective_voltage_limit, Toast.LENGTH_SHORT).show();
            return;
        }

        // Level 2 must be strictly lower than level 1: 22.2 and 21.0 are sent, while 22.2 and 22.2
        // show the toast.
        if (lv2 >= lv1) {
            Toast.makeText(LowVoltageProtectionV2Activity.this, R.string.protective_voltage_limit, Toast.LENGTH_SHORT).show();
            return;
        }


        showProgressDialog();
        // Changes go into a copy of the cached message, so a rejected or failed send leaves
        // curMsgBvProtect as last read or accepted.
        MsgBatVoltProtectV2 msgBatVoltProtect = new MsgBatVoltProtectV2(false);
        if (curMsgBvProtect != null)
            msgBatVoltProtect.unpack(curMsgBvProtect.pack());

        msgBatVoltProtect.lv_trigger_1 = lv1;
        msgBatVoltProtect.lv_trigger_2 = lv2;
        // -1 means keep the strategy from the copied cache; without a cache, the fresh message's
        // own value is sent.
        if (strategy1Type != -1) {
            msgBatVoltProtect.lv1_strategy = strategy1Type;
        }
        if (strategy2Type != -1) {
            msgBatVoltProtect.lv2_strategy = strategy2Type;
        }

        final MsgBatVoltProtectV2 finalMsgBatVoltProtect = msgBatVoltProtect;

        TXGLinkManager.getIntance().sendTXGLinkMessage(msgBatVoltProtect, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                dismissProgressDialog();
                TXGLinkPacket packet = (TXGLinkPacket) response;
                // The first payload byte is compared with the ordinal of MAV_RESULT_ACCEPTED, so
                // this depends on the enum order matching the codes the other side sends.
                int acceptResult = packet.data.getByte();
                if (acceptResult == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                    curMsgBvProtect = finalMsgBatVoltProtect;
                    Toast.makeText(LowVoltageProtectionV2Activity.this, R.string.set_success, Toast.LENGTH_SHORT).show();
                }
                // Runs for an accepted result and also for a rejected one, so after a rejection
                // the fields and labels are put back to the cached values rather than left as
                // edited.
                if (curMsgBvProtect != null) {
                    setLvProtectView(curMsgBvProtect);
                }

            }

            @Override
            public void onFaild() {
                Toast.makeText(LowVoltageProtectionV2Activity.this, R.string.set_failed, Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
            }

            @Override
            public void onTimeout() {
                dismissProgressDialog();
            }
        });


    }

    /**
     * Each known strategy code checks the box without sending, except alarm at both levels, which
     * is the unchecked state; unknown codes leave the label and the box as they are.
     */
    private void setLvProtectView(MsgBatVoltProtectV2 msg) {
        // setProtectionCb is called before setText in each case, because checking or unchecking
        // the box runs the listener, which writes return or alarm into both labels; the text set
        // afterwards replaces that.
        switch (msg.lv1_strategy) {
            case 0:
                // For example, lv1 0 with lv2 1 leaves the box checked, and lv1 0 with lv2 0
                // unchecks it from both switches.
                setProtectionCb(msg.lv2_strategy != 0, false);// unchecked when both levels only alarm
                tvLv1ProtectValue.setText(R.string.alarm);// 报警
                break;
            case 1:
                setProtectionCb(true, false);// 启用保护机制
                tvLv1ProtectValue.setText(R.string.return_way);// 返航
                break;
            case 2:
                setProtectionCb(true, false);// 启用保护机制
                tvLv1ProtectValue.setText(R.string.land);// 降落
                break;
            case 3:
                setProtectionCb(true, false);// 启用保护机制
                tvLv1ProtectValue.setText(R.string.hover);// 悬停
                break;
        }
        switch (msg.lv2_strategy) {
            case 0:
                setProtectionCb(msg.lv1_strategy != 0, false);// unchecked when both levels only alarm
                tvLv2ProtectValue.setText(R.string.alarm);// 报警
                break;
            case 1:
                setProtectionCb(true, false);// 启用保护机制
                tvLv2ProtectValue.setText(R.string.return_way);// 返航
                break;
            case 2:
                setProtectionCb(true, false);// 启用保护机制
                tvLv2ProtectValue.setText(R.string.land);// 降落
                break;
        }
        // The BigDecimal holds the exact binary value, rounded half-up to two places and shown as
        // a float, so a trigger of 21.656 appears as 21.66 and 22 appears as 22.0.
        BigDecimal bd1 = new BigDecimal(msg.lv_trigger_1);
        BigDecimal bd2 = new BigDecimal(msg.lv_trigger_2);
        etLv1Volt.setText(bd1.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue() + "");
        etLv1Volt.setSelection(etLv1Volt.getText().length());
        etLv2Volt.setText(bd2.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue() + "");
        etLv2Volt.setSelection(etLv2Volt.getText().length());
    }

    public void onEventMainThread(MessageEvent event) {

        if (event.getData() instanceof MsgStatusMonitor) {

            MsgStatusMonitor msg = (MsgStatusMonitor) event.getData();
            BigDecimal bd = new BigDecimal(msg.batt_voltage);
            // The voltage is shown rounded half-up to one decimal, so 11.14 appears as 11.1V.
            tvCurVoltage.setText(bd.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue() + "V");

            // The first cell count whose range contains the voltage wins. For example, 11.1 V
            // fails at 2 (6.8 to 8.4) and matches at 3 (10.2 to 12.6). The 5S and 6S ranges
            // overlap from 20.4 to 21.0, where 5 is chosen. A voltage in a gap between ranges,
            // such as 13.0, leaves batNum as it was.
            for (int i = 2; i <= 6; i++) {  // 2S -> 6S
                float min = batvaltMinMax[0] * i;
                float max = batvaltMinMax[1] * i;
                if (msg.batt_voltage >= min && msg.batt_voltage <= max) {
                    batNum = i;
                    break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering from the default EventBus stops status and connection events from reaching
        // this activity after its views are gone.
        EventBus.getDefault().unregister(this);
    }

}
