/*
 * This screen reads and writes the device's first-level protection strategy, which is one of four
 * options, over the TXG link. On create and after each reconnect it sends a read request. Tapping
 * the value opens a four-item dialog, and the chosen item is sent as a write. Both paths go
 * through setLvProtection, which shows a progress dialog; its reply callback caches the confirmed
 * message in curMsgRCFSProtect and refreshes the two text views through setLvProtectView. The
 * strategy numbers 0 to 3 follow the order of protect1Arr, the dialog items and the branches of
 * setLvProtectView.
 */
package com.nortetor.topxgungcs.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.nortetor.gcssdk.connection.callback.Packetlistener;
import com.nortetor.gcssdk.event.ClientConnectionSuccess;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.protocol.fileparameter.MsgRCFSProtect;
import com.nortetor.gcssdk.protocol.type.MAV_RESULT;
import com.nortetor.gcssdk.service.TXGLinkManager;
import com.nortetor.topxgungcs.R;
import com.nortetor.topxgungcs.base.TXGBTBaseActivity;
import com.nortetor.topxgungcs.ui.view.TitleBar;

import de.greenrobot.event.EventBus;

public class OutControlProtectionActivity extends TXGBTBaseActivity {


    @InjectView(R.id.tv_lv1_protect_value)
    TextView protectValueTV;

    @InjectView(R.id.aocp_tv_dec)
    TextView decTV;

    //选择一级安全保护的集合
    public String[] protect1Arr;

    /**
     * Last strategy message confirmed by the device; null until the first read or accepted write.
     */
    MsgRCFSProtect curMsgRCFSProtect = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_out_control_protection);
        ButterKnife.inject(this);
        // Each index equals the strategy value that is sent and shown. For example, index 2 is
        // R.string.auto, which setLvProtectView pairs with the autodec description.
        protect1Arr = new String[] { getString(R.string.return_way),getString(R.string.hover),getString(R.string.auto),getString(R.string.land)};


        TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
        titlebar.setOnBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        protectValueTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLv1ProtectDialog();
            }
        });

        // With isRequest true, the strategy 0 set here is not what gets shown: the view is filled
        // from the message unpacked from the reply.
        setLvProtection(0,true);


    }

    /**
     * 选择一级安全保护方式的Dialog
     */
    private void showLv1ProtectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.protective_way);

        ArrayAdapter<String> protectAdapter = new ArrayAdapter<String>(
                this,
                R.layout.select_dialog_item_material);

        protectAdapter.add(protect1Arr[0]);
        protectAdapter.add(protect1Arr[1]);
        protectAdapter.add(protect1Arr[2]);
        protectAdapter.add(protect1Arr[3]);

        // The -1 leaves no item checked, so the current strategy is not pre-selected. The list
        // position becomes the strategy number directly; for example, tapping the third item sends
        // a write with strategy 2.
        builder.setSingleChoiceItems(protectAdapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == 1) {
                    setLvProtection(1,false);
                }
                else if (which == 2) {
                    setLvProtection(2,false);
                }

                else if (which == 3) {
                    setLvProtection(3,false);
                }

                else if (which == 0) {
                    setLvProtection(0,false);
                }
                // The dialog closes on every pick, and the outcome shows up later in
                // setLvProtection's reply callback.
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);
        // The handler is empty, so Cancel only closes the dialog and nothing is sent.
        builder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();// 让弹出框显示
    }


    /**
     * 设置一级安全保护方式
     * @param type
     */
    public void setLvProtection(int type, final Boolean isRequest) {

        // A new message each time, so the cached one changes only when the device accepts a write
        // or answers a read.
        MsgRCFSProtect msgRCFSProtect = new MsgRCFSProtect(false);
        msgRCFSProtect.strategy = type;
        msgRCFSProtect.isRequest = isRequest;
        // The listener keeps this exact object, so on acceptance the cache holds the message that
        // was sent.
        final MsgRCFSProtect finalMsgRCFSProtect = msgRCFSProtect;
        showProgressDialog();
        TXGLinkManager.getIntance().sendTXGLinkMessage(finalMsgRCFSProtect, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                dismissProgressDialog();
                TXGLinkPacket messagePakage = (TXGLinkPacket) response;
                // The first payload byte is the result code, compared with the ordinal of
                // MAV_RESULT_ACCEPTED.
                int acceptResult = messagePakage.data.getByte();
                // A write updates the cache and the view only when it is accepted. Any other
                // result code leaves the old value on screen and shows no message.
                if(!isRequest&&acceptResult == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()){
                    curMsgRCFSProtect = finalMsgRCFSProtect;
                    Toast.makeText(OutControlProtectionActivity.this, R.string.set_success, Toast.LENGTH_SHORT).show();
                    setLvProtectView(curMsgRCFSProtect);
                }
                // A read reply is unpacked into a fresh message whatever the result byte was, and
                // its strategy replaces both the cache and the view.
                if (isRequest){
                    curMsgRCFSProtect = new MsgRCFSProtect(false);
                    curMsgRCFSProtect.unpack(messagePakage);
                    setLvProtectView(curMsgRCFSProtect);
                }
            }

            @Override
            public void onFaild() {
                // The same failure toast appears whether the call was a read or a write.
                Toast.makeText(OutControlProtectionActivity.this, R.string.set_failed, Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
            }

            @Override
            public void onTimeout() {
                // A timeout only closes the progress dialog; it shows no toast and leaves the view
                // as it was.
                dismissProgressDialog();
            }
        });
    }

    /**
     * Only strategy 2 (auto) fills the description view; the other three clear it. A value outside
     * 0 to 3 leaves both views unchanged.
     */
    public void setLvProtectView(MsgRCFSProtect msgRCFSProtect) {
        if(msgRCFSProtect.strategy == 0) {
            protectValueTV.setText(R.string.return_way);
            decTV.setText("");

        } else if (msgRCFSProtect.strategy == 1) {
            protectValueTV.setText(R.string.hover);
            decTV.setText("");

        } else if (msgRCFSProtect.strategy == 2) {
            protectValueTV.setText(R.string.auto);
            decTV.setText(R.string.autodec);

        } else if (msgRCFSProtect.strategy == 3) {
            protectValueTV.setText(R.string.land);
            decTV.setText("");

        }
    }

    @Override
    public void onEventMainThread(ClientConnectionSuccess event) {
        super.onEventMainThread(event);
        // The strategy is read again after each reconnect, so the screen shows the device's value
        // rather than the last local choice.
        setLvProtection(0,true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After destroy the activity gets no more events, so reconnects no longer trigger reads on
        // a dead screen.
        EventBus.getDefault().unregister(this);
    }
}
