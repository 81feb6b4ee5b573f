/*
 * Exercises the main screen as a launched app through AppHost. Each test starts a fresh host,
 * launches MainActivity and taps views by id, then checks labels, toasts, dialogs and the next
 * started activity. The flight controller type is shared state: it is stored in TXGCache, survives
 * a second launch, and can be changed from the settings screen's popup, which the main screen must
 * then show. The menu rows start nothing until a type is chosen, and the tests that open other
 * screens first connect to T1 with host.connect.
 */
package com.nortetor.topxgungcs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nortetor.standin.FlightControllerStandIn;
import com.nortetor.testsupport.AppHost;
import com.nortetor.testsupport.Wait;
import com.nortetor.topxgungcs.R;
import com.nortetor.topxgungcs.config.TXGCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs, with the app started as its users start it. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

    private AppHost host;
    /**
     * Set by each test from host.launch; tests that launch again keep the later activity in a
     * local variable.
     */
    private Activity main;

    @Before
    public void setUp() {
        host = AppHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private String text(Activity activity, int id) {
        // The view must be a TextView or the cast throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsMenuAndVersionAndFollowsAPush() {
        main = host.launch();
        assertTrue(AppHost.texts(main).contains("Connect device\nDashboard\nSetting"));
        assertEquals("V1.0.0", text(main, R.id.tv_current_app_version));

        // A launch intent carrying msgId set to firmware must make the launched screen forward
        // straight to UpdateFirmwareActivity.
        Intent push = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        push.putExtra("msgId", "firmware");
        Activity pushed = host.launch(push);
        assertEquals(UpdateFirmwareActivity.class.getName(),
                shadowOf(pushed).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void typeChosenInDialogIsKeptAndPopupOfAnotherScreenChangesIt() {
        main = host.launch();
        AppHost.click(main, R.id.tv_flight_controller_type);
        AppHost.pickInDialog("T1-A");
        assertEquals("T1-A", text(main, R.id.tv_flight_controller_type));
        // T1-A shows the ll_ag_setting row and sets the product picture to drawable level 4;
        // T1-Pro, below, hides the row and uses level 3.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_ag_setting).getVisibility());
        assertEquals(4, ((ImageView) main.findViewById(R.id.iv_product_pic)).getDrawable().getLevel());

        Activity again = host.launch();
        // The second launch shows the type kept from the first before any dialog is used.
        assertEquals("T1-A", text(again, R.id.tv_flight_controller_type));
        AppHost.click(again, R.id.tv_flight_controller_type);
        AppHost.pickInDialog("T1-Pro");
        assertEquals(View.GONE, again.findViewById(R.id.ll_ag_setting).getVisibility());
        assertEquals(3, ((ImageView) again.findViewById(R.id.iv_product_pic)).getDrawable().getLevel());

        AppHost.click(again, R.id.tv_setting);
        Activity setting = host.follow(again);
        AppHost.click(setting, R.id.rl_title_content);
        PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        ListView types = (ListView) popup.getContentView().findViewById(R.id.lv_type_list);
        // Position 1 of the popup list is T1-S; performItemClick with a null view calls the list's
        // item listener directly.
        types.performItemClick(null, 1, 1);
        Wait.run(600);
        // The change must reach TXGCache, the settings title and the main screen still alive
        // behind it, which has to refresh without being launched again.
        assertEquals("T1-S", TXGCache.getFlightControllerType());
        assertEquals("T1-S", text(setting, R.id.tv_title_second));
        assertEquals("T1-S", text(again, R.id.tv_flight_controller_type));
        assertEquals(2, ((ImageView) again.findViewById(R.id.iv_product_pic)).getDrawable().getLevel());
    }

    @Test
    public void connectPicksTheBondedController() {
        main = host.launch();
        host.connect(main, "T1");
        assertEquals("Connected", text(main, R.id.tv_connect_device));

        // the link icon of another screen opens the same list
        AppHost.click(main, R.id.tv_setting);
        Activity setting = host.follow(main);
        AppHost.click(setting, R.id.iv_connection_status);
        Wait.run(100);
        // The check looks for AppHost.FC_NAME anywhere in the newest dialog's window text.
        assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(AppHost.FC_NAME));
    }

    @Test
    public void dashboardShowsLiveTelemetry() {
        main = host.launch();
        host.connect(main, "T1");
        AppHost.click(main, R.id.tv_dashboard);
        Activity dashboard = host.follow(main);
        Wait.run(500);
        // The expected text is the voltage rounded to one decimal; for example 22.46 gives 224.6,
        // which rounds to 225, and 225 / 10.0f gives 22.5.
        assertEquals(String.valueOf(Math.round(host.fc.batteryVoltage() * 10) / 10.0f),
                text(dashboard, R.id.tv_battery_voltage));
        // While locked, the flight timer stays at 00:00:00.
        assertEquals("00:00:00", text(dashboard, R.id.tv_fly_time));
        assertEquals("Loiter", text(dashboard, R.id.tv_fly_mode));
        assertEquals("14", text(dashboard, R.id.tv_gps_star));

        host.fc.setLocked(false);
        // After setLocked(false) and about 2.3 seconds, the timer must show 1 to 4 seconds, since
        // the regex allows for timing, and height and vertical speed must be positive.
        Wait.run(2300);
        assertTrue(text(dashboard, R.id.tv_fly_time).matches("00:00:0[1-4]"));
        assertTrue(Float.parseFloat(text(dashboard, R.id.tv_height)) > 0.5f);
        assertTrue(Float.parseFloat(text(dashboard, R.id.tv_vertical_speed)) > 0f);
        // The drawables are compared by ConstantState, because two drawables loaded from the same
        // resource share one state but are not the same instance.
        assertEquals(host.app.getResources().getDrawable(R.drawable.ic_lock_open).getConstantState(),
                ((ImageView) dashboard.findViewById(R.id.iv_plane_status)).getDrawable().getConstantState());
    }

    @Test
    public void restoreDefaultsResetsTheControllerAfterConfirming() {
        main = host.launch();
        host.connect(main, "T1");
        AppHost.click(main, R.id.tv_restore_defaults);
        // The cast assumes the restore confirmation is a support-library AlertDialog.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // resetCount must reach exactly 1, so the confirmation sends a single reset; the toast is
        // read only after a further short wait.
        Wait.until("reset", 3000, () -> host.fc.resetCount() == 1);
        Wait.run(200);
        assertEquals("Restore success", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void versionLabelAsksTheUpdateService() {
        main = host.launch();
        AppHost.click(main, R.id.tv_current_app_version);
        // The update check answers that the app is the latest version, and the answer is shown as
        // this toast.
        assertEquals(main.getString(R.string.this_is_the_lastest_verion), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backTwiceExits() {
        main = host.launch();
        // The first Back only warns with a toast and keeps the activity; the second Back, sent
        // straight after with no delay, finishes it.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void menusNeedAFlightControllerTypeFirst() {
        main = host.launch();
        // Each of the five rows is checked with no type chosen; the toast is reset first so an
        // earlier toast cannot pass the check.
        for (int id : new int[]{R.id.tv_dashboard, R.id.tv_setting, R.id.tv_firmware_update,
                R.id.tv_black_box, R.id.tv_connect_device}) {
            ShadowToast.reset();
            AppHost.click(main, id);
            assertEquals(main.getString(R.string.please_select_flightcontroller_type),
                    ShadowToast.getTextOfLatestToast());
            // getNextStartedActivity also removes what it returns, so each row is checked on its
            // own and null means that tap started no screen.
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }
}
