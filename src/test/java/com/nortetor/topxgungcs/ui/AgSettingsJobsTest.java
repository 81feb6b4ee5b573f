/*
 * Drives the agricultural settings sub-screens against the simulated flight controller. setUp
 * starts a fresh host for each test, connects main as T1-A and opens the agricultural screen. open
 * then reaches a sub-screen from it, so each reopening reads its values again. Each test waits for
 * the controller's first answer to fill the screen, then feeds inputs. It checks the toast, reads
 * back the payload the controller got for that request type, and reopens the screen to see the
 * stored value. sent(code) appears to return a payload read in order, so each getByte or getShort
 * call takes the next field.
 */
package com.nortetor.topxgungcs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nortetor.gcssdk.message.TXGLinkPayload;
import com.nortetor.gcssdk.service.TXGLinkManager;
import com.nortetor.testsupport.AppHost;
import com.nortetor.testsupport.Wait;
import com.nortetor.topxgungcs.R;
import com.nortetor.topxgungcs.event.FlightControllerType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 13 to 17: the agricultural settings against the stand-in flight controller, reached from
 * the main screen (T1-A, connected) through the agricultural row.
 */
@RunWith(RobolectricTestRunner.class)
public class AgSettingsJobsTest {

    private AppHost host;
    private Activity ag;

    @Before
    public void setUp() {
        // A new host per test, so request counts start from zero in each one.
        host = AppHost.start();
        Activity main = host.launch();
        host.connect(main, "T1-A");
        AppHost.click(main, R.id.ll_ag_setting);
        // ag is the screen that click opened; open() clicks its rows.
        ag = host.follow(main);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void returnHeight() {
        Activity screen = open(R.id.tv_return_height);
        EditText field = (EditText) screen.findViewById(R.id.et_return_height);
        // The controller's first answer is 15; until it arrives the field holds nothing to compare
        // with.
        Wait.until("height read", 3000, () -> "15".equals(field.getText().toString()));
        // Each of these is refused with the limit toast: 2 and 31 lie on either side of the
        // accepted values, and 99999999999 is past int range.
        for (String outside : new String[]{"2", "31", "99999999999"}) {
            field.setText(outside);
            assertEquals(screen.getString(R.string.return_height_limit), AppHost.tap(screen, R.id.tv_set_returnheight));
        }
        // Only the first read so far: none of the refused inputs sent a request.
        assertEquals(1, host.fc.requestCount(0x12));
        field.setText("");
        // An empty field is accepted, and the value sent is 3.
        assertEquals(screen.getString(R.string.set_success), AppHost.tap(screen, R.id.tv_set_returnheight));
        assertEquals(3, host.sent(0x12).getByte());
        field.setText("20");
        assertEquals(screen.getString(R.string.set_success), AppHost.tap(screen, R.id.tv_set_returnheight));
        // A fresh screen reads from the controller again, so showing 20 proves the write was
        // stored.
        EditText again = (EditText) open(R.id.tv_return_height).findViewById(R.id.et_return_height);
        Wait.until("height read back", 3000, () -> "20".equals(again.getText().toString()));
        closesOnOtherType(screen);
    }

    @Test
    public void workSpeed() {
        Activity screen = open(R.id.tv_work_speed);
        EditText field = (EditText) screen.findViewById(R.id.et_work_speed);
        // The controller first reports 5.0.
        Wait.until("speed read", 3000, () -> "5.0".equals(field.getText().toString()));
        field.setText(".");
        assertEquals(screen.getString(R.string.work_speed_limit), AppHost.tap(screen, R.id.tv_set_workspeed));
        field.setText("2.3");
        assertEquals(screen.getString(R.string.set_success), AppHost.tap(screen, R.id.tv_set_workspeed));
        // 2.3 is sent as the short 230, that is, multiplied by 100.
        assertEquals(230, host.sent(0x18).getShort());
        EditText again = (EditText) open(R.id.tv_work_speed).findViewById(R.id.et_work_speed);
        Wait.until("speed read back", 3000, () -> "2.3".equals(again.getText().toString()));
    }

    @Test
    public void turnMode() {
        Activity screen = open(R.id.tv_turn_setting);
        // Coordinated turn is the controller's first answer.
        Wait.until("turn read", 3000, () -> AppHost.shows(screen, R.id.iv_coordinated_turn, R.drawable.ic_checked));
        AppHost.click(screen, R.id.rl_spot_turn);
        Wait.until("spot turn", 3000, () -> AppHost.shows(screen, R.id.iv_spot_turn, R.drawable.ic_checked));
        TXGLinkPayload sent = host.sent(0x1E);
        // The spot-turn request is 16 bytes long, starting with 1 then 2.
        assertEquals(16, sent.size());
        assertEquals(1, sent.getByte());
        assertEquals(2, sent.getByte());
        Activity again = open(R.id.tv_turn_setting);
        Wait.until("turn read back", 3000, () -> AppHost.shows(again, R.id.iv_spot_turn, R.drawable.ic_checked));
        AppHost.click(again, R.id.rl_coordinated_turn);
        Wait.until("coordinated", 3000, () -> AppHost.shows(again, R.id.iv_coordinated_turn, R.drawable.ic_checked));
        // After the link drops, a click shows the not-connected toast and sends nothing: the 0x1E
        // count stays the same.
        TXGLinkManager.getIntance().disconnect();
        int requests = host.fc.requestCount(0x1E);
        AppHost.click(again, R.id.rl_spot_turn);
        assertEquals(screen.getString(R.string.fcc_no_connected), ShadowToast.getTextOfLatestToast());
        assertEquals(requests, host.fc.requestCount(0x1E));
    }

    @Test
    public void pumpCalibration() {
        Activity screen = open(R.id.tv_pump_cal);
        TextView speed = (TextView) screen.findViewById(R.id.tv_spray_speed_precent);
        TextView minSpeed = (TextView) screen.findViewById(R.id.tv_min_spray_speed_precent);
        // The controller first answers 80% and 20%.
        Wait.until("speeds read", 3000, () -> "80%".equals(speed.getText().toString())
                && "20%".equals(minSpeed.getText().toString()));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.sb_spray_speed);
        // The bar stays disabled until the checkbox is ticked.
        assertFalse(bar.isEnabled());
        AppHost.click(screen, R.id.cb_switch_spraying_speed);
        assertTrue(bar.isEnabled());
        drag(bar, 0.5f);
        // The progress the drag produced is used as it is, not assumed to be 50.
        int percent = bar.getProgress();
        Wait.until("live speed", 3000, () -> {
            TXGLinkPayload live = host.sent(0x19);
            // The second getByte runs only if the first byte was 1, so this matches a payload of 1
            // followed by the progress.
            return live.getByte() == 1 && live.getByte() == percent;
        });
        AppHost.click(screen, R.id.cb_switch_spraying_speed);
        assertFalse(bar.isEnabled());
        // Unticking sends a payload whose first byte is 17.
        Wait.until("saved speed", 3000, () -> host.sent(0x19).getByte() == 17);
        TextView again = (TextView) open(R.id.tv_pump_cal).findViewById(R.id.tv_spray_speed_precent);
        Wait.until("speed read back", 3000, () -> (percent + "%").equals(again.getText().toString()));

        // the minimum speed is still asked when the speed read is refused or gets no answer (4 sends)
        for (boolean refused : new boolean[]{true, false}) {
            // The first round refuses with code 2 and drops no replies; the second refuses nothing
            // but drops four replies.
            host.fc.setRefusal(0x19, refused ? 2 : null);
            host.fc.loseReplies(0x19, refused ? 0 : 4);
            int reads = host.fc.requestCount(0x19);
            open(R.id.tv_pump_cal);
            // Eight seconds leave room for the resends of the lost-reply round; success means a
            // new 0x19 request whose first byte is 2.
            Wait.until("minimum asked", 8000, () -> host.fc.requestCount(0x19) > reads
                    && host.sent(0x19).getByte() == 2);
        }
    }

    @Test
    public void sensorSwitches() {
        Activity screen = open(R.id.tv_sensor_switch);
        TextView height = (TextView) screen.findViewById(R.id.tv_current_probo_height);
        // Two 0x1B requests: the radar read and the sensor read.
        Wait.until("switches read", 3000, () -> AppHost.shows(screen, R.id.iv_switch_radar, R.drawable.btn_on)
                && host.fc.requestCount(0x1B) == 2);
        assertTrue(AppHost.shows(screen, R.id.iv_switch_sensor, R.drawable.btn_off));
        host.fc.setLocked(false);
        // The pattern rejects N/A and empty text before parseFloat, so the check never throws
        // while it polls.
        Wait.until("radar height", 5000, () -> height.getText().toString().matches("[0-9.]+")
                && Float.parseFloat(height.getText().toString()) > 0);
        assertEquals(screen.getString(R.string.set_success), AppHost.tap(screen, R.id.iv_switch_radar));
        assertTrue(AppHost.shows(screen, R.id.iv_switch_radar, R.drawable.btn_off));
        // With the radar off, the height shows N/A.
        Wait.until("N/A", 3000, () -> "N/A".equals(height.getText().toString()));
        assertEquals(screen.getString(R.string.set_success), AppHost.tap(screen, R.id.iv_switch_sensor));
        assertTrue(AppHost.shows(screen, R.id.iv_switch_sensor, R.drawable.btn_on));
        Activity again = open(R.id.tv_sensor_switch);
        Wait.until("switches read back", 3000, () -> AppHost.shows(again, R.id.iv_switch_radar, R.drawable.btn_off)
                && AppHost.shows(again, R.id.iv_switch_sensor, R.drawable.btn_on));

        // a refused radar read: the sensor is still asked
        host.fc.setRefusal(0x1B, 2);
        int reads = host.fc.requestCount(0x1B);
        open(R.id.tv_sensor_switch);
        // Exactly two new requests, so the refused radar read did not stop the sensor read that
        // follows it.
        Wait.until("sensor asked", 3000, () -> host.fc.requestCount(0x1B) == reads + 2);
        TXGLinkPayload query = host.sent(0x1B);
        assertEquals(0x01, query.getByte());
        assertEquals(1, query.getByte()); // the liquid-level sensor
    }

    /**
     * Each call starts a new instance of the sub-screen, which reads from the controller afresh.
     */
    private Activity open(int row) {
        AppHost.click(ag, row);
        return host.follow(ag);
    }

    /** A finger drags the thumb from the start of the bar to the given part of its width. */
    private static void drag(SeekBar bar, float part) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // x example: paddings of 16, width 232, part 0.5 give 16 + 0.5 × 200 = 116.
        float x = bar.getPaddingLeft() + part * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // Down at the track's left edge, then a move 50 ms and an up 100 ms later, all sharing
        // downTime t.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the looper deliver what the seek bar posted on the touch.
        Wait.run(60);
    }

    /** Picks T1 in the screen's title bar type pop-up; the screen closes. */
    private static void closesOnOtherType(Activity screen) {
        AppHost.click(screen, R.id.rl_title_content);
        // The pop-up the title click opened, taken from the application's shadow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView().findViewById(R.id.lv_type_list);
        // T1's ordinal is used as both the row position and the id, so the list must follow the
        // enum's order.
        int t1 = FlightControllerType.T1.ordinal();
        View row = list.getAdapter().getView(t1, null, list);
        list.performItemClick(row, t1, t1);
        // Not finishing at once, so closing comes later and is waited for.
        assertFalse(screen.isFinishing());
        Wait.until("closed", 3000, screen::isFinishing);
    }
}
