/*
 * Lets the user read and change the flight controller's return height over the TXGLink connection.
 * On creation the screen binds its views, queries the current height and puts it in the text
 * field. The set button checks the entered value against the range 3 to 30, sends it, and reports
 * the reply with a toast. A reconnect repeats the query, and any flight-controller type other than
 * T1_A closes the screen. The base class's progress dialog is shown only while a set request is
 * pending, and each outcome of that request dismisses it.
 */
package com.nortetor.topxgungcs.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.nortetor.gcssdk.connection.callback.Packetlistener;
import com.nortetor.gcssdk.event.ClientConnectionSuccess;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.protocol.fileparameter.MsgReturnHeight;
import com.nortetor.gcssdk.protocol.type.MAV_RESULT;
import com.nortetor.gcssdk.service.TXGLinkManager;
import com.nortetor.topxgungcs.R;
import com.nortetor.topxgungcs.base.TXGBTBaseActivity;
import com.nortetor.topxgungcs.event.FlightControllerType;
import com.nortetor.topxgungcs.event.FlightControllerTypeEvent;
import com.nortetor.topxgungcs.ui.view.TitleBar;

/**
 * 返回高度
 */
public class ReturnHeightSettingActivity extends TXGBTBaseActivity {

    @InjectView(R.id.title_bar)
    TitleBar titleBar;
    @InjectView(R.id.et_return_height)
    EditText etReturnHeight;
    @InjectView(R.id.tv_set_returnheight)
    TextView tvSetReturnheight;
    @InjectView(R.id.iv_faq)
    ImageView ivFaq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_returnheight_setting);
        ButterKnife.inject(this);
        titleBar.setOnBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReturnHeightSettingActivity.this.finish();
            }
        });
        // Moves the cursor to the end of whatever text the layout supplies; the query reply
        // repeats this once it replaces the text.
        etReturnHeight.setSelection(etReturnHeight.getText().length());
        // Asks the controller for its stored height so the field shows the current value rather
        // than the layout default.
        getReturnHeight();
        tvSetReturnheight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int height ;
                // An empty field defaults to 3, the lower bound, so it passes the range check and
                // 3 is sent.
                if(TextUtils.isEmpty(etReturnHeight.getText())) {
                    height = 3;
                } else {
                    // Non-numeric or too-large text counts as out of range.
                    try {
                        height = Integer.parseInt(etReturnHeight.getText().toString());
                    } catch (NumberFormatException e) {
                        height = 0;
                    }
                }
                // Accepts 3 to 30 inclusive; for example "45" or unparsable text (mapped to 0
                // above) shows the limit toast and sends nothing.
                if(height > 30 || height < 3) {
                    Toast.makeText(ReturnHeightSettingActivity.this,R.string.return_height_limit,Toast.LENGTH_SHORT).show();
                    return;
                }
                setReturnHeight(height);
            }
        });
        ivFaq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HelpActivity.startHelpActivity(ReturnHeightSettingActivity.this,"ReturnHeight");
            }
        });
    }

    /**
     * 如果当前类型为T1_A以外的类型，就关闭本界面
     * @param event
     */
    public void onEventMainThread(FlightControllerTypeEvent event) {
        // A null type also closes the screen, because only T1_A keeps it open.
        if(event.flightControllerType == null || event.flightControllerType != FlightControllerType.T1_A) {
            finish();
        }
    }

    @Override
    public void onEventMainThread(ClientConnectionSuccess event) {
        // After the base class handles the reconnect, the height is read again so the field
        // reflects the controller reached by the new connection.
        super.onEventMainThread(event);
        getReturnHeight();
    }

    /**
     * 获取返航高度
     */
    private void getReturnHeight() {
        // The message is built with true for this query and with false in setReturnHeight, where
        // returnHeight is also filled in.
        MsgReturnHeight msgReturnHeight = new MsgReturnHeight(true);
        TXGLinkManager.getIntance().sendTXGLinkMessage(msgReturnHeight, new Packetlistener() {
            @Override
            public void onSuccess(Object o) {
                dismissProgressDialog();
                TXGLinkPacket packet = (TXGLinkPacket) o;
                // The first byte of the reply data is taken as the height and written into the
                // field as text.
                int height = packet.data.getByte();
                etReturnHeight.setText("" + height);
                etReturnHeight.setSelection(etReturnHeight.getText().length());

            }

            // A query that times out or fails leaves the field as it was and shows nothing.
            @Override
            public void onTimeout() {
            }

            @Override
            public void onFaild() {

            }
        });
    }

    /**
     * 设置返航高度
     * @param height 返航高度
     */
    private void setReturnHeight(int height) {
        showProgressDialog();
        // Shown before sending and dismissed in every callback below, so the dialog cannot stay up
        // after a reply, timeout or failure.
        MsgReturnHeight msgReturnHeight = new MsgReturnHeight(false);
        msgReturnHeight.returnHeight = height;
        TXGLinkManager.getIntance().sendTXGLinkMessage(msgReturnHeight, new Packetlistener() {
            @Override
            public void onSuccess(Object o) {
                dismissProgressDialog();
                TXGLinkPacket packet = (TXGLinkPacket) o;
                // The first reply byte is a result code compared against MAV_RESULT enum ordinals;
                // a code other than accepted or denied shows no toast, though the dialog is still
                // dismissed.
                int acceptReuslt = packet.data.getByte();
                if(acceptReuslt == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()) {
                    Toast.makeText(ReturnHeightSettingActivity.this,R.string.set_success, Toast.LENGTH_SHORT).show();
                } else if(acceptReuslt == MAV_RESULT.MAV_RESULT_DENIED.ordinal()) {
                    Toast.makeText(ReturnHeightSettingActivity.this,R.string.set_failed, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onTimeout() {
                // A timeout is reported to the user the same way as a denied request.
                Toast.makeText(ReturnHeightSettingActivity.this,R.string.set_failed, Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
            }

            @Override
            public void onFaild() {
                Toast.makeText(ReturnHeightSettingActivity.this,R.string.set_failed, Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
            }
        });
    }
}
