/*
 * Reads and writes the flight controller's work speed, which travels as a whole number of
 * hundredths. getWorkSpeed runs when the screen opens and after each reconnection and puts the
 * value into the text field. The set button checks the entry against the range 2 to 10 and hands
 * it to setWorkSpeed, which sends it behind a progress dialog and reports the outcome in a toast.
 * The help icon opens the work speed help topic, and any controller type other than T1_A closes
 * the screen.
 */
package com.nortetor.topxgungcs.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.nortetor.gcssdk.protocol.fileparameter.MsgWorkSpeed;
import com.nortetor.gcssdk.protocol.type.MAV_RESULT;
import com.nortetor.gcssdk.service.TXGLinkManager;
import com.nortetor.topxgungcs.R;
import com.nortetor.topxgungcs.base.TXGBTBaseActivity;
import com.nortetor.topxgungcs.event.FlightControllerType;
import com.nortetor.topxgungcs.event.FlightControllerTypeEvent;
import com.nortetor.topxgungcs.ui.view.TitleBar;
import com.nortetor.topxgungcs.utils.CommonUtil;

import java.math.BigDecimal;

public class WorkSpeedSettingActivity extends TXGBTBaseActivity {

    @InjectView(R.id.title_bar)
    TitleBar titleBar;

    @InjectView(R.id.et_work_speed)
    EditText etWorkSpeed;

    @InjectView(R.id.tv_set_workspeed)
    TextView tvSetWorkspeed;

    @InjectView(R.id.iv_faq)
    ImageView ivFaq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workspeed_setting);
        ButterKnife.inject(this);
        titleBar.setOnBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvSetWorkspeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty field is taken as 2.0, the lowest allowed speed; text that is not a
                // number counts as out of range.
                double workSpeed;
                try {
                    workSpeed = TextUtils.isEmpty(etWorkSpeed.getText())?2.0:Double.parseDouble(etWorkSpeed.getText().toString());
                } catch (NumberFormatException e) {
                    workSpeed = 0;
                }

                // Both bounds are inclusive: 2 and 10 pass, while 1.99, 10.01 and the 0 given for
                // unparsable text are rejected.
                if (workSpeed > 10 || workSpeed < 2) {
                    Toast.makeText(WorkSpeedSettingActivity.this, R.string.work_speed_limit, Toast.LENGTH_SHORT).show();
                    return;
                }

                setWorkSpeed(workSpeed);
            }
        });
        etWorkSpeed.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }


        });


        ivFaq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The string picks which help topic opens.
                HelpActivity.startHelpActivity(WorkSpeedSettingActivity.this,"WorkSpeed");
            }
        });

        // Puts the cursor after any existing text.
        etWorkSpeed.setSelection(etWorkSpeed.getText().length());

        getWorkSpeed();

    }
    public void onEventMainThread(FlightControllerTypeEvent event)
    {
        // A null controller type is treated like any type other than T1_A.
        if(event.flightControllerType == null || event.flightControllerType!= FlightControllerType.T1_A)
        {
            finish();
        }
    }
    @Override
    public void onEventMainThread(ClientConnectionSuccess event) {
        // The base handler runs first, then the speed is read again because it may have changed
        // while the link was down.
        super.onEventMainThread(event);
        getWorkSpeed();
    }

    private void getWorkSpeed(){

        // true builds a read request; setWorkSpeed builds with false and fills in workSpeed.
        MsgWorkSpeed msgWorkSpeed = new MsgWorkSpeed(true);
        TXGLinkManager.getIntance().sendTXGLinkMessage(msgWorkSpeed, new Packetlistener() {
            @Override
            public void onSuccess(Object value) {
                dismissProgressDialog();
                TXGLinkPacket txgLinkPacket = (TXGLinkPacket)value;
                // The reply starts with a result byte; only when it is accepted is a short read
                // next, holding the speed in hundredths.
                int acceptReuslt = txgLinkPacket.data.getByte();
                if(acceptReuslt == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()){

                    int workSpeed = txgLinkPacket.data.getShort();
                    // Example: a short of 550 becomes 5.5f, which keep2Decimal formats for the
                    // field.
                    etWorkSpeed.setText(""+ CommonUtil.keep2Decimal(workSpeed/100.0f));
                    etWorkSpeed.setSelection(etWorkSpeed.getText().length());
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

    private void setWorkSpeed(double workSpeed){
        showProgressDialog();

        MsgWorkSpeed msgWorkSpeed = new MsgWorkSpeed(false);

        // Rounded to two decimals and sent in hundredths
        BigDecimal bd = new BigDecimal(workSpeed);
        // new BigDecimal(double) keeps the exact binary value, so 3.456 becomes 3.46 and is sent
        // as 346. But 2.005, stored just below 2.005, becomes 2.0 and is sent as 200.
        double roundedSpeed = bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        // Math.round, not a cast, keeps a product that lands a hair under a whole number from
        // dropping to the number below.
        msgWorkSpeed.workSpeed = (int) Math.round(100 * roundedSpeed);

        TXGLinkManager.getIntance().sendTXGLinkMessage(msgWorkSpeed, new Packetlistener() {
            @Override
            public void onSuccess(Object value) {
                dismissProgressDialog();
                    TXGLinkPacket txgLinkPacket = (TXGLinkPacket)value;
                    int acceptResult = txgLinkPacket.data.getByte();
                    // A denied result shows a failure toast; any other unaccepted result shows
                    // nothing, with the dialog already closed.
                    if(acceptResult == MAV_RESULT.MAV_RESULT_ACCEPTED.ordinal()){
                        Toast.makeText(WorkSpeedSettingActivity.this, R.string.set_success,Toast.LENGTH_SHORT).show();;
                    }
                    else if(acceptResult == MAV_RESULT.MAV_RESULT_DENIED.ordinal()){
                        Toast.makeText(WorkSpeedSettingActivity.this, R.string.set_failed,Toast.LENGTH_SHORT).show();;
                    }
            }

            // Failure and timeout both show the failure toast and close the dialog.
            @Override
            public void onFaild() {
                Toast.makeText(WorkSpeedSettingActivity.this, R.string.set_failed,Toast.LENGTH_SHORT).show();;
                dismissProgressDialog();
            }

            @Override
            public void onTimeout() {
                Toast.makeText(WorkSpeedSettingActivity.this, R.string.set_failed,Toast.LENGTH_SHORT).show();;
                dismissProgressDialog();
            }
        });
    }
}
