package com.nortetor.topxgungcs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.nortetor.testsupport.AppHost;
import com.nortetor.testsupport.Wait;
import com.nortetor.topxgungcs.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Job 7: a file opened with the app goes to the analysis server. */
@RunWith(RobolectricTestRunner.class)
public class DataAnalysisJobTest {

    private final AppHost host = AppHost.start();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void csvOpensItsAnalysisOtherFilesAreRefused() throws Exception {
        Activity main = host.launch(view("flight.csv", "time,alt\n1,2.5\n2,3.0\n"));
        Wait.until("analysis screen", 5000, () -> shadowOf(main).peekNextStartedActivity() != null);
        Activity analysis = host.follow(main);
        Wait.until("analysis", 5000, () -> AppHost.texts(analysis).contains("Rows: 2"));
        assertTrue(AppHost.texts(analysis).contains("1-file.csv\nFile: 1-file.csv\n"));
        assertTrue(new File(host.uploadDir, "1-file.csv").isFile());

        Activity other = host.launch(view("notes.bin", "\u0000\u0001"));
        Wait.until("toast", 5000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(other.getString(R.string.not_support_file_type), ShadowToast.getTextOfLatestToast());

        // a shared file whose path the provider does not tell
        ShadowToast.reset();
        Activity shared = host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("content://mail.attachments/flight.csv"))
                .setClass(host.app, MainActivity.class));
        assertEquals(shared.getString(R.string.not_support_file_type), ShadowToast.getTextOfLatestToast());
    }

    private Intent view(String name, String content) throws Exception {
        File file = new File(Files.createTempDirectory("shared").toFile(), name);
        Files.write(file.toPath(), content.getBytes());
        return new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(host.app, MainActivity.class);
    }
}
