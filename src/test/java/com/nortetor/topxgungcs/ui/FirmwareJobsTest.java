/*
 * Drives the firmware screen end to end through AppHost. setUp writes a 1000-byte image under
 * firmwareDir/T1 as FCU_4.60.bin, and the screen then lists 4.60 as the latest FCU version. Each
 * test connects to T1, or only picks it as the type, and then opens the firmware screen from the
 * main screen. It steps through the dialogs with confirm, which presses the positive button of
 * whichever dialog ShadowDialog shows last, so each call must come only after the dialog it
 * targets has appeared. choose feeds a file back into the screen as the chooser's result.
 */
package com.nortetor.topxgungcs.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nortetor.testsupport.AppHost;
import com.nortetor.testsupport.Wait;
import com.nortetor.topxgungcs.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Job 19: the firmware screen, its update from the server and its local update. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareJobsTest {

    private AppHost host;
    /**
     * Filled in setUp with i cast to byte, so values wrap past 127 and the pattern repeats every
     * 256 bytes; the whole array is compared with the app's kept copy and with
     * host.fc.uploadedFirmware(0).
     */
    private final byte[] image = new byte[1000];

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        // mkdirs must run first, because Files.write does not create the T1 folder and would throw
        // NoSuchFileException without it.
        new File(host.firmwareDir, "T1").mkdirs();
        Files.write(new File(host.firmwareDir, "T1/FCU_4.60.bin").toPath(), image);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void updatesFromServerAndFromLocalFile() throws Exception {
        Activity main = host.launch();
        host.connect(main, "T1");
        for (int i = 0; i < 20; i++) {
            main.findViewById(R.id.iv_logo).performClick();
        }
        AppHost.click(main, R.id.tv_firmware_update);
        Activity fw = host.follow(main);
        // The wait matches the joined screen text, so the row must read FCU, current 4.50, latest
        // 4.60 and the Update button, in this order and with these line breaks.
        Wait.until("versions", 5000, () -> AppHost.texts(fw).contains("FCU\nCurrent version:4.50\nLatest version:4.60\nUpdate\n"));

        ((ListView) fw.findViewById(R.id.lv_update_info)).getChildAt(0).findViewById(R.id.btn_update).performClick();
        confirm(); // release notes
        confirm(); // update the T1 FCU module
        Wait.until("the wait", 10000, () -> latestDialog().contains("restarting"));
        // The newest dialog is now the restart wait, so the progress bar is taken from the dialog
        // shown just before it, and that bar must have reached 100.
        ProgressBar bar = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2).findViewById(R.id.pb_update);
        assertEquals(100, bar.getProgress());
        TextView seconds = ShadowDialog.getLatestDialog().findViewById(R.id.tv_second_down);
        // The countdown must still be above 10 seconds at this point.
        assertTrue(Integer.parseInt(seconds.getText().toString()) > 10);
        // The downloaded image is kept under the app's files dir as fireware/FCU_4.60.fireware,
        // byte for byte equal to the file in firmwareDir.
        assertArrayEquals(image, Files.readAllBytes(new File(fw.getFilesDir(), "fireware/FCU_4.60.fireware").toPath()));
        assertArrayEquals(image, host.fc.uploadedFirmware(0));
        // Moves Robolectric's main-looper clock forward 15 seconds, so the countdown running on
        // that looper ends without a real wait and the screen reads the versions again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Wait.until("new version", 10000, () -> AppHost.texts(fw).contains("Current version:4.60\nLatest version:4.60\nUp to date"));

        File local = new File(host.firmwareDir, "gmu.bin");
        // %-60s pads the header to 60 characters and %n ends the line, so the file is a padded
        // FIRMWARE_GMU_V1.20 line followed by the text image; the confirm dialog takes 1.20 from
        // that header.
        Files.write(local.toPath(), (String.format("%-60s%n", "FIRMWARE_GMU_V1.20") + "image").getBytes());
        choose(fw, local);
        assertTrue(latestDialog().contains("Update the GMU module with firmware version 1.20?"));
        confirm();
        Wait.until("GMU updated", 10000, () -> latestDialog().contains("Update successful"));
        assertEquals("1.20", host.fc.moduleVersion(2));
        // The whole file, header included, must equal what host.fc.uploadedFirmware(2) returns.
        assertArrayEquals(Files.readAllBytes(local.toPath()), host.fc.uploadedFirmware(2));

        // The same path now holds CSV text with no FIRMWARE_ header line, and choosing it must
        // give the reselect toast.
        Files.write(local.toPath(), "time,alt\n1,2\n".getBytes());
        choose(fw, local);
        assertEquals(fw.getString(R.string.please_reselect_framework_file), ShadowToast.getTextOfLatestToast());
        // a chosen file that cannot be opened for reading (here a folder) is refused the same way
        ShadowToast.reset();
        choose(fw, host.firmwareDir);
        assertEquals(fw.getString(R.string.please_reselect_framework_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRejectedChunkEndsTheUpdate() {
        Activity main = host.launch();
        host.connect(main, "T1");
        AppHost.click(main, R.id.tv_firmware_update);
        Activity fw = host.follow(main);
        Wait.until("versions", 5000, () -> AppHost.texts(fw).contains("Latest version:4.60\nUpdate\n"));
        // the answer to the first chunk is lost; the FC already holds the resent chunk and
        // answers it temporarily rejected
        host.fc.loseReplies(0xD5, 1);
        ((ListView) fw.findViewById(R.id.lv_update_info)).getChildAt(0).findViewById(R.id.btn_update).performClick();
        confirm();
        confirm();
        // Kept right after both confirmations, while the update dialog is the newest one, so the
        // last check looks at that dialog and not at any dialog shown later.
        Dialog update = ShadowDialog.getLatestDialog();
        Wait.until("failure", 10000, () -> ShadowToast.showedToast(fw.getString(R.string.update_fail_to_restart)));
        // The failure must also close the update dialog, not only show the toast.
        assertFalse(update.isShowing());
    }

    @Test
    public void opensWhileNotConnected() {
        Activity main = host.launch();
        AppHost.click(main, R.id.tv_flight_controller_type);
        AppHost.pickInDialog("T1");
        AppHost.click(main, R.id.tv_firmware_update);
        Activity fw = host.follow(main);
        // Only the type is chosen and nothing is connected, so the current version reads N/A while
        // the latest still comes from firmwareDir, and the screen shows the not-connected toast.
        Wait.until("server version", 5000, () -> AppHost.texts(fw).contains("FCU\nCurrent version:N/A\nLatest version:4.60\nUpdate\n"));
        assertEquals(fw.getString(R.string.fcc_no_connected), ShadowToast.getTextOfLatestToast());
    }

    private static String latestDialog() {
        // Joined text of the newest dialog's whole window, used both to wait on dialog messages
        // and to check them.
        return AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.run(60);
    }

    /** Taps "Local update" and answers the file chooser with the file. */
    private static void choose(Activity fw, File file) {
        AppHost.click(fw, R.id.au_btn_localupdate);
        // getNextStartedActivity also removes the intent from the started list, and receiveResult
        // needs that same intent to route RESULT_OK, with the file's URI as data, to the screen's
        // onActivityResult.
        Intent chooser = shadowOf(fw).getNextStartedActivity();
        shadowOf(fw).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Wait.run(60);
    }
}
