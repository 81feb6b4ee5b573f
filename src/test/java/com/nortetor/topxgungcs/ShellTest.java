package com.nortetor.topxgungcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nortetor.topxgungcs.config.TXGCache;
import com.nortetor.topxgungcs.event.FlightControllerType;
import com.nortetor.topxgungcs.ui.AgSettingActivity;
import com.nortetor.topxgungcs.ui.BlackBoxActivity;
import com.nortetor.topxgungcs.ui.ControllerSettingActivity;
import com.nortetor.topxgungcs.ui.DashBoradActivity;
import com.nortetor.topxgungcs.ui.DataAnalysisActivity;
import com.nortetor.topxgungcs.ui.EnsitivitySettingActivity;
import com.nortetor.topxgungcs.ui.HelpActivity;
import com.nortetor.topxgungcs.ui.LowVoltageProtectionActivity;
import com.nortetor.topxgungcs.ui.LowVoltageProtectionV2Activity;
import com.nortetor.topxgungcs.ui.MainActivity;
import com.nortetor.topxgungcs.ui.OutControlProtectionActivity;
import com.nortetor.topxgungcs.ui.PumpCalActivity;
import com.nortetor.topxgungcs.ui.ReturnHeightSettingActivity;
import com.nortetor.topxgungcs.ui.SensorSwitchActivity;
import com.nortetor.topxgungcs.ui.SettingActivity;
import com.nortetor.topxgungcs.ui.TurnSettingActivity;
import com.nortetor.topxgungcs.ui.UpdateFirmwareActivity;
import com.nortetor.topxgungcs.ui.WorkSpeedSettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** Every screen opens with its layout: from the main menu, the two setting menus and a help icon. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
    }

    @Test
    public void everyScreenOpens() throws Exception {
        // the servers' settings point at a closed local port: the screens' requests fail at once
        ServerSocket socket = new ServerSocket(0);
        String closed = "http://127.0.0.1:" + socket.getLocalPort();
        socket.close();
        TXGCache.setApiBaseUrl(closed + "/");
        TXGCache.setAnalysisUploadUrl(closed + "/upload");
        TXGCache.setFlightControllerType(FlightControllerType.T1_A.getName());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        Activity main = build(MainActivity.class, launcher);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_ag_setting).getVisibility());

        open(main, R.id.tv_dashboard, DashBoradActivity.class);
        open(main, R.id.tv_firmware_update, UpdateFirmwareActivity.class);
        open(main, R.id.tv_black_box, BlackBoxActivity.class);

        Activity setting = open(main, R.id.tv_setting, SettingActivity.class);
        open(setting, R.id.tv_controller_setting, ControllerSettingActivity.class);
        open(setting, R.id.tv_ensitivity_setting, EnsitivitySettingActivity.class);
        open(setting, R.id.tv_low_voltage_protection, LowVoltageProtectionV2Activity.class);
        open(setting, R.id.tv_out_control_protection, OutControlProtectionActivity.class);

        Activity ag = open(main, R.id.ll_ag_setting, AgSettingActivity.class);
        Activity returnHeight = open(ag, R.id.tv_return_height, ReturnHeightSettingActivity.class);
        open(ag, R.id.tv_work_speed, WorkSpeedSettingActivity.class);
        open(ag, R.id.tv_turn_setting, TurnSettingActivity.class);
        open(ag, R.id.tv_pump_cal, PumpCalActivity.class);
        open(ag, R.id.tv_sensor_switch, SensorSwitchActivity.class);

        Activity help = open(returnHeight, R.id.iv_faq, HelpActivity.class);
        assertEquals(help.getString(R.string.help_ReturnHeight),
                ((TextView) help.findViewById(R.id.tv_help)).getText().toString());

        // linked from nowhere, or opened by an upload's reply
        build(LowVoltageProtectionActivity.class, null);
        Bundle datas = new Bundle();
        datas.putString("name", "flight.csv");
        datas.putString("path", "analysis/1");
        Activity analysis = build(DataAnalysisActivity.class, new Intent().putExtra("datas", datas));
        assertEquals("flight.csv", ((TextView) analysis.findViewById(R.id.tv_name)).getText().toString());
    }

    private Activity open(Activity from, int rowId, Class<? extends Activity> screen) {
        from.findViewById(rowId).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity activity = build(screen, intent);
        assertNotNull(activity.findViewById(R.id.title_bar));
        return activity;
    }

    private <T extends Activity> T build(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        ShadowLooper.idleMainLooper();
        assertFalse(controller.get().isFinishing());
        return controller.get();
    }
}
