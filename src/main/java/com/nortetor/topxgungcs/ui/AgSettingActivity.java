package com.nortetor.topxgungcs.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.nortetor.topxgungcs.R;
import com.nortetor.topxgungcs.base.TXGBTBaseActivity;
import com.nortetor.topxgungcs.ui.view.TitleBar;

/**
 * The agricultural settings menu (T1-A): return height, work speed, turn mode, pump calibration and sensor switches.
 */
public class AgSettingActivity extends TXGBTBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ag_setting);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setOnBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setRow(R.id.tv_return_height, ReturnHeightSettingActivity.class);
        setRow(R.id.tv_work_speed, WorkSpeedSettingActivity.class);
        setRow(R.id.tv_turn_setting, TurnSettingActivity.class);
        setRow(R.id.tv_pump_cal, PumpCalActivity.class);
        setRow(R.id.tv_sensor_switch, SensorSwitchActivity.class);
    }

    /**
     * A tap on the row opens the screen.
     */
    private void setRow(int rowId, final Class<?> screen) {
        findViewById(rowId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AgSettingActivity.this, screen));
            }
        });
    }
}
