package com.nortetor.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.nortetor.gcssdk.message.TXGLinkPayload;
import com.nortetor.gcssdk.service.TXGLinkManager;
import com.nortetor.standin.FlightControllerStandIn;
import com.nortetor.standin.ServerStandIn;
import com.nortetor.topxgungcs.config.TXGCache;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Starts the app as its users start it, with the stand-ins ready: the stand-in flight controller
 * is a bonded Bluetooth device and listens on a local TCP port, the stand-in server runs on a
 * local port and the app's server settings point at it. Activities are built from the intents
 * the app itself starts.
 */
public final class AppHost {

    public static final String FC_NAME = "TXG-FC";
    public static final String FC_ADDRESS = "20:16:06:12:34:56";

    public final Application app;
    public final FlightControllerStandIn fc = new FlightControllerStandIn();
    public final ServerStandIn server;
    public final File firmwareDir;
    public final File uploadDir;
    public final int fcPort;
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private final ServiceController<FileDownloadService.SeparateProcessService> downloadService;

    private AppHost() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // statics of an earlier test in this JVM: start from the state the Application leaves
        Links.reset();
        // Restarted after the reset, as the Application does on start.
        TXGLinkManager.getIntance().onStartManager(app);
        Links.foreground(app);

        fcPort = fc.startTcp(0);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(FC_ADDRESS);
        shadowOf(device).setName(FC_NAME);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        ShadowBluetoothSocket socket = Shadow.extract(
                device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        fc.attach(socket.getOutputStreamSink(), socket.getInputStreamFeeder());

        // Each host gets a fresh temporary tree, so files from an earlier host are never seen.
        File root = Files.createTempDirectory("standin").toFile();
        firmwareDir = new File(root, "firmware");
        uploadDir = new File(root, "uploads");
        firmwareDir.mkdirs();
        uploadDir.mkdirs();
        server = new ServerStandIn(firmwareDir, uploadDir);
        server.start(0);
        TXGCache.setApiBaseUrl(server.baseUrl());
        TXGCache.setAnalysisUploadUrl(server.uploadUrl());

        downloadService = bindDownloadService(app);
    }

    /**
     * FileDownloader binds its download service, meant for a process of its own: the host runs a
     * real one for the binding. Here both share one process and one message flow, whose receiver
     * each new service takes: it goes back to the app's side, as the service's messages would.
     */
    public static ServiceController<FileDownloadService.SeparateProcessService> bindDownloadService(Application app) {
        ServiceController<FileDownloadService.SeparateProcessService> service =
                Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create();
        // A binding to this component returns the in-process service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class),
                service.get().onBind(new Intent()));
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
        return service;
    }

    public static AppHost start() {
        try {
            return new AppHost();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The launcher activity, built from the manifest's launcher intent. */
    public Activity launch() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Builds and shows the activity an intent names. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Intent intent) {
        try {
            // The intent must name an explicit component; getComponent is null otherwise.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            // Recorded so that stop can destroy it and controllerOf can find it.
            opened.add(controller);
            // Lets the work posted during setup run.
            Wait.run(100);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the screen the given activity started last. */
    public <T extends Activity> T follow(Activity from) {
        // Takes the intent off the shadow's queue, so each started screen is followed only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        }
        return launch(next);
    }

    public ActivityController<?> controllerOf(Activity activity) {
        for (ActivityController<?> c : opened) {
            if (c.get() == activity) {
                return c;
            }
        }
        throw new AssertionError("not opened here: " + activity);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
        }
        view.performClick();
        // Lets the work posted by the click run.
        Wait.run(60);
    }

    /** Taps a view and returns the toast the screen shows for it. */
    public static String tap(Activity screen, int id) {
        // Counted first, so a toast shown earlier cannot satisfy the wait.
        int toasts = ShadowToast.shownToastCount();
        click(screen, id);
        Wait.until("toast", 3000, () -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The payload of the last request of a control the stand-in received, from its start. */
    public TXGLinkPayload sent(int control) {
        TXGLinkPayload data = fc.lastRequest(control).data;
        // Rewound so reads start from the payload's first byte.
        data.resetIndex();
        return data;
    }

    /** Taps the row of the list in the dialog in front whose text contains the given text. */
    public static void pickInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = findList(dialog.getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Matches on the row's visible text or on the item's string, whichever contains the
            // text.
            if (texts(row).contains(text) || String.valueOf(list.getAdapter().getItem(i)).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                Wait.run(60);
                return;
            }
        }
        // The message lists the dialog's visible texts to show what was there.
        throw new AssertionError("no row " + text + " in " + texts(dialog.getWindow().getDecorView()));
    }

    /**
     * Depth-first search that returns the first ListView found, or null when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The main screen: choose a type, tap "Connect device", pick the flight controller. */
    public void connect(Activity main, String type) {
        click(main, com.nortetor.topxgungcs.R.id.tv_flight_controller_type);
        pickInDialog(type);
        click(main, com.nortetor.topxgungcs.R.id.tv_connect_device);
        pickInDialog(FC_NAME);
        // Allows up to 15 s for the link to come up.
        Wait.until("connected", 15000, () -> TXGLinkManager.getIntance().isConected());
        Wait.run(100);
    }

    /** Whether the image view shows the drawable of that resource. */
    public static boolean shows(Activity screen, int id, int drawable) {
        ImageView view = (ImageView) screen.findViewById(id);
        return view.getDrawable() != null && shadowOf(view.getDrawable()).getCreatedFromResId() == drawable;
    }

    /** The texts a person sees on the screen, one per line. */
    public static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    public static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, StringBuilder sb) {
        // A view that is not VISIBLE is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    /** Draws the activity's window into target/<name>.png (needs native graphics). */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // At least 1 x 1, because createBitmap rejects a width or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; the target directory must already exist.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public void stop() {
        // Newest first, the reverse of the order they were opened.
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        Links.reset();
        // Unbound before the service it is bound to is destroyed.
        FileDownloader.getImpl().unBindService();
        downloadService.destroy();
        fc.stop();
        server.stop();
    }
}
