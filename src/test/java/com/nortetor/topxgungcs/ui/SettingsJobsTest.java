/*
 * Each test connects to a type, or only picks one, then opens one settings screen with open,
 * drives its controls and checks both the labels and the payload host.sent returns for a control
 * code, read field by field in order. Values written to the controller are checked again by
 * reopening the screen and waiting until they are read back. host.fc.setRefusal makes the
 * controller refuse a code, to show that a refused change is neither kept on screen nor sent along
 * with the next write. pick and AppHost.tap return the toast a step produced, and last reads a
 * payload's final byte as 0 to 255. lowVoltage holds the steps the two low voltage screens share
 * and branches on v2 where they differ.
 */
package com.nortetor.topxgungcs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nortetor.gcssdk.message.TXGLinkPayload;
import com.nortetor.testsupport.AppHost;
import com.nortetor.testsupport.Wait;
import com.nortetor.topxgungcs.R;
import com.nortetor.topxgungcs.widget.FlatTabGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Jobs 9 to 12, 18 and 28: the screens behind "Setting" against the stand-in flight controller,
 * reached from the main screen (type chosen, connected) through the settings menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private AppHost host;
    /**
     * Launched in setUp before every test, so each test starts from the main screen with no type
     * chosen.
     */
    private Activity main;

    @Before
    public void setUp() {
        host = AppHost.start();
        main = host.launch();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void job9RemoteController() {
        host.connect(main, "T1-A");
        Activity s = open(R.id.tv_controller_setting);
        TextView receiver = (TextView) s.findViewById(R.id.tv_receiver_type);
        // Waits for the first values read from the controller: PPM as the receiver and roll
        // reversal off.
        Wait.until("receiver read", 3000, () -> "PPM".equals(receiver.getText().toString())
                && AppHost.shows(s, R.id.iv_rolling_rev, R.drawable.btn_off));
        assertEquals(View.VISIBLE, s.findViewById(R.id.ll_ch8).getVisibility());
        AppHost.click(s, R.id.ll_receiver_type);
        ((FlatTabGroup) s.findViewById(R.id.rg_recevier_type)).getChildAt(1).performClick();
        Wait.until("S.BUS", 3000, () -> "S.BUS".equals(receiver.getText().toString()));
        // S.BUS is tab 1 and is sent as byte 1 under code 4, so the receiver tab index goes out
        // unchanged.
        assertEquals(1, host.sent(4).getByte());
        AppHost.click(s, R.id.iv_rolling_rev);
        Wait.until("roll reversed", 3000, () -> AppHost.shows(s, R.id.iv_rolling_rev, R.drawable.btn_on));
        AppHost.click(s, R.id.iv_ch5_rev);
        Wait.until("CH5 reversed", 3000, () -> AppHost.shows(s, R.id.iv_ch5_rev, R.drawable.btn_on));
        // With roll and CH5 reversed, the code 6 byte is 0x11; the CH6 write below is checked
        // against this value.
        assertEquals(0x11, host.sent(6).getByte());
        // a refused reversal is not sent again with the next one
        int revWrites = host.fc.requestCount(6);
        host.fc.setRefusal(6, 2);
        AppHost.click(s, R.id.iv_pitch_rev);
        // Waits until the refused pitch write has been requested and lets its answer arrive before
        // the refusal is lifted.
        Wait.until("refused", 3000, () -> host.fc.requestCount(6) > revWrites);
        Wait.run(200);
        host.fc.setRefusal(6, null);
        AppHost.click(s, R.id.iv_ch6_rev);
        Wait.until("CH6 reversed", 3000, () -> AppHost.shows(s, R.id.iv_ch6_rev, R.drawable.btn_on));
        // Pitch stays off on screen, and the CH6 write is 0x31, which keeps the earlier 0x11 and
        // adds only CH6.
        assertTrue(AppHost.shows(s, R.id.iv_pitch_rev, R.drawable.btn_off));
        assertEquals(0x31, host.sent(6).getByte());

        TextView adjust = (TextView) s.findViewById(R.id.tv_start_adjust);
        AppHost.click(s, R.id.tv_start_adjust);
        Wait.until("calibrating", 3000, () -> host.fc.isCalibrating()
                && s.getString(R.string.end_calibration).equals(adjust.getText().toString()));
        // While calibrating, the button reads end_calibration but stays disabled; it is enabled
        // again only after 3 seconds of main-looper time, and the second tap ends calibration.
        assertFalse(adjust.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(adjust.isEnabled());
        AppHost.click(s, R.id.tv_start_adjust);
        Wait.until("calibrated", 3000, () -> !host.fc.isCalibrating()
                && s.getString(R.string.start_calibration).equals(adjust.getText().toString()));

        host.fc.setControllerChannels(0, 0, 100, 0, 100, 100, -100, 100);
        SeekBar ch8 = (SeekBar) s.findViewById(R.id.sb_ch8_data);
        // The eighth value, 100, must show as progress 200; the same values turn the throttle dial
        // to 128 degrees and set the CH5 to CH7 switches to GPS, return and B point.
        Wait.until("sticks", 3000, () -> ch8.getProgress() == 200);
        assertEquals(128f, s.findViewById(R.id.dbv_throttle).findViewById(R.id.iv_index).getRotation(), 0);
        assertEquals(R.id.rb_status_gps, ((RadioGroup) s.findViewById(R.id.rg_ch5)).getCheckedRadioButtonId());
        assertEquals(R.id.rb_status_return, ((RadioGroup) s.findViewById(R.id.rg_ch6)).getCheckedRadioButtonId());
        assertEquals(R.id.rb_status_b_point, ((RadioGroup) s.findViewById(R.id.rg_ch7)).getCheckedRadioButtonId());

        Activity again = open(R.id.tv_controller_setting);
        TextView receiverAgain = (TextView) again.findViewById(R.id.tv_receiver_type);
        // The reopened screen must read S.BUS and the CH5 reversal back from the controller, not
        // keep them from the earlier activity.
        Wait.until("read back", 3000, () -> "S.BUS".equals(receiverAgain.getText().toString())
                && AppHost.shows(again, R.id.iv_ch5_rev, R.drawable.btn_on));
    }

    @Test
    public void job10SensitivityAndWheelbase() {
        host.connect(main, "T1-A");
        Activity s = open(R.id.tv_ensitivity_setting);
        TextView wheelbase = (TextView) s.findViewById(R.id.tv_wheelbase);
        TextView p = (TextView) s.findViewById(R.id.tv_sensrate_p);
        // Under T1-A the wheelbase reads 650 to 850 mm, and P shows 100/200 with the bar at 50, so
        // the label is progress plus 50.
        Wait.until("read", 3000, () -> "650 to 850 mm".equals(wheelbase.getText().toString())
                && "100/200".equals(p.getText().toString()));
        SeekBar bar = (SeekBar) s.findViewById(R.id.sb_sensrate_p);
        assertEquals(50, bar.getProgress());
        // setProgress(70) updates the label at once to 120/200, that is 70 + 50; the set tap then
        // sends two shorts, 120 for P and 100 for the gain left unchanged.
        bar.setProgress(70);
        assertEquals("120/200", p.getText().toString());
        assertEquals(s.getString(R.string.set_success), AppHost.tap(s, R.id.tv_set_ensitivity));
        TXGLinkPayload gains = host.sent(0x0A);
        assertEquals(120, gains.getShort());
        assertEquals(100, gains.getShort());
        AppHost.click(s, R.id.ll_wheelbase);
        ((FlatTabGroup) s.findViewById(R.id.rg_wheelbase)).getChildAt(2).performClick();
        Wait.until("wheelbase", 3000, () -> "Over 1200 mm".equals(wheelbase.getText().toString()));
        // Tab 2 under T1-A, Over 1200 mm, is sent as code 4; unlike the receiver tabs, the tab
        // index is not what is sent.
        assertEquals(4, host.sent(9).getByte());

        // another type: the same code 4 is the fourth of the T1 list
        AppHost.click(main, R.id.tv_flight_controller_type);
        // Switching the type on the main screen changes the wheelbase list the next screen uses,
        // while the saved code and the P gain of 120 are read back from the controller.
        AppHost.pickInDialog("T1-S");
        Activity t1 = open(R.id.tv_ensitivity_setting);
        TextView wheelbaseT1 = (TextView) t1.findViewById(R.id.tv_wheelbase);
        TextView pT1 = (TextView) t1.findViewById(R.id.tv_sensrate_p);
        Wait.until("read back", 3000, () -> "Over 850 mm".equals(wheelbaseT1.getText().toString())
                && "120/200".equals(pT1.getText().toString()));
        ((FlatTabGroup) t1.findViewById(R.id.rg_wheelbase)).getChildAt(0).performClick();
        Wait.until("T1 wheelbase", 3000, () -> "Up to 450 mm".equals(wheelbaseT1.getText().toString()));
        // Tab 0 of the T1-S list, Up to 450 mm, sends code 1.
        assertEquals(1, host.sent(9).getByte());
    }

    @Test
    public void job11LowVoltageProtection() {
        host.connect(main, "T1");
        // The screen shows 22.46 as 22.5V, rounded to one decimal.
        host.fc.setBatteryVoltage(22.46f);
        Activity s = open(R.id.tv_low_voltage_protection);
        lowVoltage(s, true);
    }

    @Test
    public void job12OutOfControlProtection() {
        host.connect(main, "T1");
        Activity s = open(R.id.tv_out_control_protection);
        TextView value = (TextView) s.findViewById(R.id.tv_lv1_protect_value);
        Wait.until("read", 3000, () -> "Return".equals(value.getText().toString()));
        String[] choices = {"Return", "Hover", "Auto", "Land"};
        // Starting from Return, the order 1, 2, 3, 0 makes each pick differ from the value before
        // it; each pick sends the choice's index as the byte, and only Auto shows the autodec
        // text.
        for (int strategy : new int[]{1, 2, 3, 0}) {
            assertEquals(s.getString(R.string.set_success), pick(s, R.id.tv_lv1_protect_value, choices[strategy]));
            assertEquals(strategy, host.sent(0x0D).getByte());
            assertEquals(choices[strategy], value.getText().toString());
            assertEquals(strategy == 2 ? s.getString(R.string.autodec) : "",
                    ((TextView) s.findViewById(R.id.aocp_tv_dec)).getText().toString());
        }
        // Ending on Land rather than the starting Return means the reopened screen can only show
        // Land by reading it back.
        pick(s, R.id.tv_lv1_protect_value, "Land");
        TextView again = (TextView) open(R.id.tv_out_control_protection).findViewById(R.id.tv_lv1_protect_value);
        Wait.until("read back", 3000, () -> "Land".equals(again.getText().toString()));
    }

    @Test
    public void job18HelpFromTheFaqIcon() {
        AppHost.click(main, R.id.tv_flight_controller_type);
        AppHost.pickInDialog("T1-A");
        Activity s = open(R.id.tv_controller_setting);
        // Only a type is chosen here, with no connection, and the FAQ icon is still shown.
        assertEquals(View.VISIBLE, s.findViewById(R.id.iv_faq).getVisibility());
        AppHost.click(s, R.id.iv_faq);
        Activity help = host.follow(s);
        assertEquals(s.getString(R.string.help_ControllerAdjust),
                ((TextView) help.findViewById(R.id.tv_help)).getText().toString());
    }

    @Test
    public void job28LowVoltageProtectionV1() {
        host.connect(main, "T1");
        host.fc.setBatteryVoltage(22.46f);
        // Started by class from main rather than through open.
        Activity s = host.launch(new Intent(main, LowVoltageProtectionActivity.class));
        lowVoltage(s, false);
    }

    /** Jobs 11 (V2: a strategy per level) and 28 (V1: one strategy for both). */
    private void lowVoltage(Activity s, boolean v2) {
        TextView lv1 = (TextView) s.findViewById(R.id.tv_lv1_protect_value);
        TextView lv2 = (TextView) s.findViewById(R.id.tv_lv2_protect_value);
        EditText volt1 = (EditText) s.findViewById(R.id.et_lv1_volt);
        EditText volt2 = (EditText) s.findViewById(R.id.et_lv2_volt);
        CheckBox box = (CheckBox) s.findViewById(R.id.cb_protection);
        // Waits for level 1 at 22.2 and the live 22.5V; by then level 2 at 21.6 and the checked
        // box are shown, with Return Alarm on V2 and Return Land on V1.
        Wait.until("read", 3000, () -> "22.2".equals(volt1.getText().toString())
                && "22.5V".equals(((TextView) s.findViewById(R.id.tv_cur_voltage)).getText().toString()));
        assertEquals("21.6", volt2.getText().toString());
        assertTrue(box.isChecked());
        assertEquals(v2 ? "Return Alarm" : "Return Land", lv1.getText() + " " + lv2.getText());

        volt1.setText("22.5");
        volt2.setText("21.9");
        assertEquals(s.getString(R.string.set_success), pick(s, R.id.tv_lv1_protect_value, "Land"));
        // Picking Land sends each voltage times 100 as an unsigned short, 22.5 as 2250 and 21.9 as
        // 2190, followed by the byte 2.
        TXGLinkPayload set = host.sent(0x0C);
        assertEquals(2250, set.getUnsignedShort());
        assertEquals(2190, set.getUnsignedShort());
        assertEquals(2, set.getByte());
        if (v2) {
            assertEquals(s.getString(R.string.set_success), pick(s, R.id.tv_lv2_protect_value, "Return"));
            // On V2, once level 2 is Return, the last byte of the code 0x0C payload is 0x0A.
            assertEquals(0x0A, last(0x0C));
        }
        assertEquals(v2 ? "Land Return" : "Land Land", lv1.getText() + " " + lv2.getText());

        // level 2 above level 1, or no number: the toast, nothing sent
        int writes = host.fc.requestCount(0x0C);
        volt2.setText("23");
        // Level 2 at 23 is above level 1 at 22.5, which gives the limit toast; with a dot in both
        // fields the first-level toast shows, so level 1 is checked before level 2.
        assertEquals(s.getString(R.string.protective_voltage_limit), AppHost.tap(s, R.id.tv_set));
        volt2.setText(".");
        assertEquals(s.getString(R.string.second_protective_voltage_limit), AppHost.tap(s, R.id.tv_set));
        volt1.setText(".");
        assertEquals(s.getString(R.string.first_protective_voltage_limit), AppHost.tap(s, R.id.tv_set));
        // None of the three refused taps sent a code 0x0C request.
        assertEquals(writes, host.fc.requestCount(0x0C));
        // Valid values are put back because the steps below tap tv_set again.
        volt1.setText("22.5");
        volt2.setText("21.9");

        // a refused write: the screen shows and sends again the setting the controller keeps
        host.fc.setRefusal(0x0C, 2);
        AppHost.click(s, R.id.tv_lv1_protect_value);
        AppHost.pickInDialog("Return");
        // The refusal is lifted only after the dialog of the refused pick has closed.
        Wait.until("refused", 3000, () -> !ShadowDialog.getLatestDialog().isShowing());
        host.fc.setRefusal(0x0C, null);
        // The labels keep the values from before the refused pick, and the next set sends the same
        // last byte as before: 0x0A on V2 and 2 on V1.
        assertEquals(v2 ? "Land Return" : "Land Land", lv1.getText() + " " + lv2.getText());
        assertEquals(s.getString(R.string.set_success), AppHost.tap(s, R.id.tv_set));
        assertEquals(v2 ? 0x0A : 2, last(0x0C));

        // Unchecking the box sends 0 as the last byte and shows Alarm for both levels.
        assertEquals(s.getString(R.string.set_success), AppHost.tap(s, R.id.cb_protection));
        assertEquals(0, last(0x0C));
        assertFalse(box.isChecked());
        assertEquals("Alarm Alarm", lv1.getText() + " " + lv2.getText());

        // calibration: out of range, then 8.4 V
        EditText adjust = (EditText) s.findViewById(R.id.et_voltage_adjust);
        for (String outside : new String[]{"60", "."}) {
            adjust.setText(outside);
            assertEquals(s.getString(R.string.validate_voltage_limit), AppHost.tap(s, R.id.tv_adjust));
        }
        // Both 60 and a lone dot get the range toast, and no code 0x0B request is made.
        assertEquals(0, host.fc.requestCount(0x0B));
        adjust.setText("8.4");
        assertEquals(s.getString(R.string.correct_success), AppHost.tap(s, R.id.tv_adjust));
        TXGLinkPayload calibration = host.sent(0x0B);
        // 8.4 V goes out as the byte 6 followed by 840, the voltage times 100 as a short.
        assertEquals(6, calibration.getByte());
        assertEquals(840, calibration.getShort());
    }

    private Activity open(int row) {
        // Opens a new settings screen from main on each call, then follows the given row to its
        // screen; the menu is always tapped on the activity kept in main.
        AppHost.click(main, R.id.tv_setting);
        Activity setting = host.follow(main);
        AppHost.click(setting, row);
        return host.follow(setting);
    }

    /** Taps a view, picks a row of the dialog it opens and returns the toast the screen shows. */
    private static String pick(Activity screen, int id, String row) {
        // Counting toasts first lets the wait end only on a toast this pick caused, not on one
        // left from an earlier step.
        int toasts = ShadowToast.shownToastCount();
        AppHost.click(screen, id);
        AppHost.pickInDialog(row);
        Wait.until("toast", 3000, () -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    private int last(int control) {
        TXGLinkPayload data = host.sent(control);
        // Masking with 0xFF turns the signed byte into 0 to 255, so values such as 0x0A compare as
        // ints.
        return data.payload.get(data.size() - 1) & 0xFF;
    }
}
