package com.nortetor.topxgungcs.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.nortetor.topxgungcs.R;
import com.nortetor.topxgungcs.base.TXGBTBaseActivity;
import com.nortetor.topxgungcs.ui.view.TitleBar;

/**
 * The settings menu: remote controller, sensitivity and wheelbase, low-voltage and out-of-control protection.
 */
public class SettingActivity extends TXGBTBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setOnBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setRow(R.id.tv_controller_setting, ControllerSettingActivity.class);
        setRow(R.id.tv_ensitivity_setting, EnsitivitySettingActivity.class);
        setRow(R.id.tv_low_voltage_protection, LowVoltageProtectionV2Activity.class);
        setRow(R.id.tv_out_control_protection, OutControlProtectionActivity.class);
    }

    /**
     * A tap on the row opens the screen.
     */
    private void setRow(int rowId, final Class<?> screen) {
        findViewById(rowId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, screen));
            }
        });
    }
}
