/*
 * Checks the black box screen's sync against records the simulated flight controller holds, and
 * the position file writer on its own. The host starts in a field initializer. The first two tests
 * connect main as T1, open the black box screen and use sync, which clicks Sync and confirms the
 * question. The first test syncs with no records, then with three, and picks rows from the record
 * list. It then checks the CSV and position files under BlackBox on external storage, the file
 * list and the share intent. The second lets the index read go unanswered, then syncs a cut
 * record. The third drives BlackBoxWirter directly with no link.
 */
package com.nortetor.topxgungcs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.nortetor.standin.FlightControllerStandIn.BlackBoxRecord;
import com.nortetor.testsupport.AppHost;
import com.nortetor.testsupport.Wait;
import com.nortetor.topxgungcs.R;
import com.nortetor.topxgungcs.utils.BlackBoxWirter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Job 20: Black box, Sync, pick two records; their CSV and position files hold what the FC recorded. */
@RunWith(RobolectricTestRunner.class)
public class BlackBoxJobTest {

    /**
     * JUnit builds a new instance per test method, so each test gets its own host.
     */
    private final AppHost host = AppHost.start();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void syncWritesTheChosenRecords() throws Exception {
        Activity main = host.launch();
        host.connect(main, "T1");
        AppHost.click(main, R.id.tv_black_box);
        Activity box = host.follow(main);

        sync(box);
        Wait.until("no data", 5000, () -> box.getString(R.string.black_box_no_data).equals(ShadowToast.getTextOfLatestToast()));
        // No records: only the no-data toast, and the dialog is closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Three records of 3, 5 and 2 samples; records keeps them in the order they were made.
        for (int samples : new int[]{3, 5, 2}) {
            host.fc.recordBlackBox(samples);
        }
        List<BlackBoxRecord> records = host.fc.blackBoxRecords();
        sync(box);
        Wait.until("record list", 5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = dialog.getListView();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            shown.add(String.valueOf(rows.getAdapter().getItem(i)));
        }
        // Rows read index:start time, newest first, so row 0 is "3:…" for records.get(2).
        assertEquals(Arrays.asList("3:" + date(records.get(2), "yyyy-MM-dd HH:mm:ss"),
                "2:" + date(records.get(1), "yyyy-MM-dd HH:mm:ss"),
                "1:" + date(records.get(0), "yyyy-MM-dd HH:mm:ss")), shown);
        assertEquals(3, host.fc.requestCount(0xE3));
        rows.performItemClick(null, 0, 0);
        // Rows 0 and 1 are records.get(2) and get(1), which is records.subList(1, 3) below.
        rows.performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView files = box.findViewById(R.id.lvData);
        Wait.until("two files listed", 15000, () -> files.getAdapter().getCount() == 2);
        Wait.run(100);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress title ends in (2/2) once both records are done, and the dialog is closed.
        assertEquals(box.getString(R.string.sync_black_box_data_tip) + "(2/2)",
                shadowOf((ProgressDialog) progress).getTitle().toString());
        assertFalse(progress.isShowing());
        File dir = new File(Environment.getExternalStorageDirectory(), "BlackBox");
        String screen = AppHost.texts(box);
        for (BlackBoxRecord r : records.subList(1, 3)) {
            int samples = r.lines().size();
            String date = date(r, "yyyy-MM-dd_HH-mm-ss");
            File csv = new File(dir, "Flight/" + r.index + "-" + date + ".csv");
            List<String> lines = Files.readAllLines(csv.toPath());
            // One header line plus one line per sample; column 70 of line k holds k.
            assertEquals(samples + 1, lines.size());
            for (int k = 1; k <= samples; k++) {
                assertEquals(String.valueOf(k), lines.get(k).split(",")[70]);
            }
            File pos = new File(dir, "Pos/" + date + "-" + r.index + ".log");
            // The position file is named date-index.log or date.log; either is accepted.
            pos = pos.exists() ? pos : new File(dir, "Pos/" + date + ".log");
            assertEquals(samples, Files.readAllLines(pos.toPath()).size());
            // Each list row shows the name and the size in KB to two decimals, for example 2048
            // bytes as "2.00KB".
            assertTrue(screen.contains(csv.getName() + "\n" + String.format(Locale.US, "%.2fKB", csv.length() / 1024.0)));
        }

        files.getChildAt(0).findViewById(R.id.iv_share).performClick();
        // The started intent carries the send intent in EXTRA_INTENT; its stream is the first
        // listed file.
        Intent send = shadowOf(box).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String name = ((TextView) files.getChildAt(0).findViewById(R.id.tv_file_name)).getText().toString();
        assertEquals(Uri.fromFile(new File(dir, "Flight/" + name)), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // a new sync on the same screen starts its record afresh
        sync(box);
        // Waits for a dialog other than the earlier list, which would still match instanceof.
        Wait.until("record list again", 5000, () -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 2 is the oldest, records.get(0); its CSV holds only its own lines.
        again.getListView().performItemClick(null, 2, 2);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until("third file listed", 15000, () -> files.getAdapter().getCount() == 3);
        File first = new File(dir, "Flight/1-" + date(records.get(0), "yyyy-MM-dd_HH-mm-ss") + ".csv");
        assertEquals(records.get(0).lines().size() + 1, Files.readAllLines(first.toPath()).size());
    }

    @Test
    public void aFailedIndexReadAndACutRecord() throws Exception {
        Activity main = host.launch();
        host.connect(main, "T1");
        AppHost.click(main, R.id.tv_black_box);
        Activity box = host.follow(main);
        host.fc.recordBlackBox(2);

        // the index read goes unanswered (4 sends): the sync ends and the heartbeat starts again
        host.fc.loseReplies(0xE3, 4);
        sync(box);
        Wait.until("index read sent 4 times", 10000, () -> host.fc.requestCount(0xE3) == 4);
        int beats = host.fc.requestCount(0xC1);
        // After the four unanswered sends, 0xC1 requests resume, and two more are waited for.
        Wait.until("heartbeat", 5000, () -> host.fc.requestCount(0xC1) >= beats + 2);

        // a record cut 56 bytes short: 456 bytes in 4 packages, the last of 72 bytes
        host.fc.cutBlackBox(1, 56);
        sync(box);
        Wait.until("record list", 5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until("sync done", 15000, () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && !ShadowDialog.getLatestDialog().isShowing());
        // The last 0xE5 request holds 4 as an int.
        assertEquals(4, host.sent(0xE5).getInt());
    }

    @Test
    public void positionWriterOpensAFileForAWriteAfterClose() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "BlackBox/Pos");
        BlackBoxWirter writer = BlackBoxWirter.GetInstance();
        writer.setSavePath(dir.getPath());
        // A file is opened and closed first, so the second write comes after a close.
        writer.openLogFile(0, 1);
        writer.writeFileContent("first\r\n");
        writer.closeLogFile();
        writer.writeFileContent("second\r\n");
        writer.closeLogFile();
        List<String> texts = new ArrayList<>();
        for (File f : dir.listFiles()) {
            texts.add(new String(Files.readAllBytes(f.toPath())));
        }
        // texts.toString() is the failure message, so a failure shows every file's text.
        assertTrue(texts.toString(), texts.contains("first\r\n") && texts.contains("second\r\n"));
    }

    /**
     * Clicks Sync, then confirms on the platform AlertDialog, not the support one used for the
     * record list.
     */
    private static void sync(Activity box) {
        AppHost.click(box, R.id.btnSync);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String date(BlackBoxRecord r, String pattern) {
        // The US locale and the default time zone, as the expected file names and rows use.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(r.startTime));
    }
}
