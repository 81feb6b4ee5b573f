/*
 * Runs the SDK's TXGLinkManager singleton end to end against fc, a flight-controller object
 * reached over TCP or Bluetooth socket streams, and against BLE and a shadowed USB device. setUp
 * resets shared state through Links, starts the manager on the Robolectric application and records
 * the events it posts into events. Each test opens a link, waits on event counts and asserts what
 * the manager reports; tearDown resets again and stops fc. connectTcp opens the common TCP link,
 * and turnTypeReadsBack writes and reads one parameter over whichever link is open.
 */
package com.nortetor.gcssdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.nortetor.gcssdk.R;
import com.nortetor.gcssdk.connection.usb.UsbConnection;
import com.nortetor.gcssdk.event.ClientConnecting;
import com.nortetor.gcssdk.event.ClientConnectionFail;
import com.nortetor.gcssdk.event.ClientConnectionSuccess;
import com.nortetor.gcssdk.event.DeviceConnectionFail;
import com.nortetor.gcssdk.event.DeviceConnectionSuccess;
import com.nortetor.gcssdk.event.ElectronicEenceInfo;
import com.nortetor.gcssdk.event.MessageEvent;
import com.nortetor.gcssdk.event.StartFlyEvent;
import com.nortetor.gcssdk.protocol.caac.MsgUAVRegulatoryState;
import com.nortetor.gcssdk.protocol.fileparameter.MsgOthorParams;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgPose;
import com.nortetor.standin.FlightControllerStandIn;
import com.nortetor.testsupport.AppHost;
import com.nortetor.testsupport.GattPeripheral;
import com.nortetor.testsupport.Links;
import com.nortetor.testsupport.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.UUID;

/** The SDK's public calls against the stand-in flight controller. */
@RunWith(RobolectricTestRunner.class)
public class LinkJobsTest {

    /**
     * Listens through startTcp or gets socket streams through attach; stopped in tearDown.
     */
    private final FlightControllerStandIn fc = new FlightControllerStandIn();
    private Context app;
    private TXGLinkManager link;
    private Links.Events events;

    @Before
    public void setUp() {
        // Clears state left by an earlier test before the singleton is started again.
        Links.reset();
        app = RuntimeEnvironment.getApplication();
        link = TXGLinkManager.getIntance();
        link.onStartManager(app);
        Links.foreground(app);
        events = Links.record();
    }

    @After
    public void tearDown() {
        Links.reset();
        fc.stop();
    }

    /**
     * Port 0 lets fc pick a free port, returned so a test can reopen the same controller; exactly
     * one success event marks the completed handshake.
     */
    private int connectTcp() throws Exception {
        int port = fc.startTcp(0);
        link.openTCPConnection(app, "127.0.0.1", port);
        Wait.until("handshake", 10000, () -> events.count(ClientConnectionSuccess.class) == 1);
        return port;
    }

    @Test
    public void tcpLinkShakesHandsBeatsDecodesAndRecoversFromSilence() throws Exception {
        connectTcp();
        assertTrue(link.isConected());
        // Both telemetry messages must arrive before their values are checked; the voltage may
        // differ by up to 0.05 from fc's value.
        Wait.until("telemetry", 3000, () -> link.getMsgPose() != null && link.getLastMsgStatusMonitor() != null);
        assertEquals(fc.batteryVoltage(), link.getLastMsgStatusMonitor().batt_voltage, 0.05);
        boolean poseEvent = false;
        for (MessageEvent e : events.of(MessageEvent.class)) {
            poseEvent |= e.message instanceof MsgPose;
        }
        assertTrue(poseEvent);
        // Counts frames of control 0xC1 that fc has received; at least two more within 2.1 s show
        // they keep being sent while the link is idle.
        int beats = fc.requestCount(0xC1);
        Wait.run(2100);
        assertTrue(fc.requestCount(0xC1) >= beats + 2);

        // Set before the silence so the state fetched on reconnect is the new one, checked by
        // isAuthToFly at the end.
        fc.setRegulatoryState(0x01); // connected only: not authorised to fly
        fc.setTelemetryEnabled(false);
        long silent = System.currentTimeMillis();
        Wait.until("watchdog", 10000, () -> events.count(ClientConnectionFail.class) > 0);
        // The link must be dropped within 9 s of telemetry stopping.
        assertTrue(System.currentTimeMillis() - silent <= 9000);
        assertFalse(link.isConected());
        Wait.run(100);
        // The short pause lets the toast posted with the drop be shown before it is read.
        assertEquals(app.getString(R.string.no_tememetry_data), ShadowToast.getTextOfLatestToast());
        fc.setTelemetryEnabled(true);
        long dropped = System.currentTimeMillis();
        Wait.until("reopen", 10000, () -> events.count(ClientConnectionSuccess.class) == 2);
        // Reopening takes at least 3.5 s after the drop.
        assertTrue(System.currentTimeMillis() - dropped >= 3500);
        // A second regulatory-state event shows the state is requested again on the new link.
        Wait.until("regulatory state again", 5000, () -> events.count(MsgUAVRegulatoryState.class) == 2);
        assertFalse(link.isAuthToFly());
    }

    @Test
    public void refusedTcpOpenReportsOneFailure() throws Exception {
        // Binding then closing a socket yields a local port where nothing listens, so the connect
        // is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        link.openTCPConnection(app, "127.0.0.1", closed.getLocalPort());
        Wait.until("refused", 3000, () -> events.count(ClientConnectionFail.class) > 0);
        // The 500 ms pause would expose a second failure event of either kind.
        Wait.run(500);
        assertEquals(1, events.count(ClientConnectionFail.class));
        assertEquals(1, events.count(DeviceConnectionFail.class));
        // with no handshake the flight controller's version is unknown
        String[] version = {"unset"};
        link.getFcuVersionASync(v -> version[0] = v);
        Wait.until("version", 3000, () -> !"unset".equals(version[0]));
        assertEquals(null, version[0]);
    }

    @Test
    public void bluetoothLinkReachesTheFlightController() throws Exception {
        String address = "00:11:22:AA:BB:CC";
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        // Robolectric's shadow exposes the socket's streams, which fc reads from and writes to.
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        fc.attach(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
        link.openBTConnection(app, address);
        Wait.until("handshake", 10000, () -> events.count(ClientConnectionSuccess.class) == 1);
        assertTrue(link.isConected());
    }

    @Test
    public void writtenParameterReadsBack() throws Exception {
        connectTcp();
        turnTypeReadsBack();
    }

    @Test
    public void bleLinkNeedsANotifyingCharacteristicAndCarriesWrites() {
        AppHost host = AppHost.start();
        try {
            // Fetched again after AppHost.start, which resets Links and restarts the manager, so
            // the references from setUp are not used.
            link = TXGLinkManager.getIntance();
            events = Links.record();
            // With false as the last argument the open ends in one failure and no success; with
            // true below it completes the handshake.
            GattPeripheral.serve("00:11:22:AA:BB:01", host.fc, false);
            link.openBLEConnection(host.app, "00:11:22:AA:BB:01");
            Wait.until("refused", 5000, () -> events.count(ClientConnectionFail.class) > 0);
            // The pause confirms the failure is reported once.
            Wait.run(500);
            assertEquals(1, events.count(ClientConnectionFail.class));
            assertEquals(0, events.count(ClientConnectionSuccess.class));

            GattPeripheral.serve("00:11:22:AA:BB:02", host.fc, true);
            link.openBLEConnection(host.app, "00:11:22:AA:BB:02");
            Wait.until("handshake", 10000, () -> events.count(ClientConnectionSuccess.class) == 1);
            turnTypeReadsBack();
        } finally {
            // Stops the host's activities, download service, fc and server even when an assertion
            // fails.
            host.stop();
        }
    }

    /** The turn type: its write is a 28-byte frame, more than one BLE write piece. */
    private void turnTypeReadsBack() {
        MsgOthorParams write = new MsgOthorParams(MsgOthorParams.PARAMS_TYPE_TURN_TYPE, false);
        write.paramsContent = MsgOthorParams.TURN_TYPE_SPOT;
        // Links.Outcome collects each callback as text in calls, e.g. "success;".
        Links.Outcome written = new Links.Outcome();
        link.sendTXGLinkMessage(write, written);
        Wait.until("write", 3000, () -> written.calls.length() > 0);
        assertEquals("success;", written.calls.toString());
        Links.Outcome read = new Links.Outcome();
        link.sendTXGLinkMessage(new MsgOthorParams(MsgOthorParams.PARAMS_TYPE_TURN_TYPE, true), read);
        Wait.until("read", 3000, () -> read.calls.length() > 0);
        read.reply.data.getByte(); // type
        read.reply.data.getByte(); // accepted
        assertEquals(MsgOthorParams.TURN_TYPE_SPOT, read.reply.data.getByte());
    }

    @Test
    public void unlockingSetsTheHomePoint() throws Exception {
        connectTcp();
        Wait.until("pose", 3000, () -> link.getMsgPose() != null && link.getLastMsgStatusMonitor() != null);
        // fc starts locked, so unlocking is the transition that produces the event.
        assertTrue(link.getLastMsgStatusMonitor().hasLocked());
        fc.setLocked(false);
        // Exactly one StartFlyEvent, carrying fc's home coordinates within 1e-6.
        Wait.until("start", 3000, () -> events.count(StartFlyEvent.class) == 1);
        StartFlyEvent start = events.of(StartFlyEvent.class).get(0);
        assertEquals(FlightControllerStandIn.HOME_LAT, start.homePoint.lat, 1e-6);
        assertEquals(FlightControllerStandIn.HOME_LON, start.homePoint.lon, 1e-6);
    }

    @Test
    public void handshakeFetchesRegulatoryStateAndFences() throws Exception {
        int port = connectTcp();
        Wait.until("fences", 5000, () -> events.count(ElectronicEenceInfo.class) == 1);
        ElectronicEenceInfo info = events.of(ElectronicEenceInfo.class).get(0);
        // fc serves three fences whose types are 0, 1 and 2, in that order.
        assertEquals(3, info.totalSize);
        assertEquals(3, info.lstElectronicEenceBase.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(i, info.lstElectronicEenceBase.get(i).type);
        }
        assertTrue(events.of(MsgUAVRegulatoryState.class).get(0).isHasAuthToFly());
        assertTrue(link.isAuthToFly());
        // Opening again on the same port repeats the handshake and fetches the fences again; the
        // stored info still holds three entries, so it is replaced, not appended.
        link.openTCPConnection(app, "127.0.0.1", port); // a new link to the same controller
        Wait.until("fences again", 10000, () -> events.count(ElectronicEenceInfo.class) == 2);
        assertEquals(3, link.getElectronicEenceInfo().lstElectronicEenceBase.size());
    }

    @Test
    public void usbAttachAsksPermissionOpensOnceGrantedAndDetachCloses() {
        UsbDevice device = cdcAcmDevice();
        ShadowUsbManager usb = Shadow.extract(app.getSystemService(Context.USB_SERVICE));
        // Added without permission first, so the link the attach broadcast starts ends in
        // DeviceConnectionFail.
        usb.addOrUpdateUsbDevice(device, false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        Wait.until("usb link", 10000, () -> events.count(ClientConnecting.class) > 0);
        assertEquals(0, link.getClient().getConnectionType());
        Wait.until("no permission yet", 3000, () -> events.count(DeviceConnectionFail.class) > 0);
        usb.addOrUpdateUsbDevice(device, true);
        // Granting permission on the shadow and then broadcasting the grant opens the device
        // exactly once.
        app.sendBroadcast(new Intent(UsbConnection.ACTION_USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        Wait.until("opened once granted", 5000, () -> events.count(DeviceConnectionSuccess.class) == 1);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        Wait.run(200);
        // Detach clears isUsbAttached and leaves the client disconnected within 200 ms.
        assertFalse(link.isUsbAttached);
        assertTrue(link.getClient().isDisconnected());
    }

    /** A USB CDC-ACM serial device: a communication interface and a data interface with two bulk endpoints. */
    private static UsbDevice cdcAcmDevice() {
        // Interface class COMM with one interrupt endpoint 0x82, an IN endpoint by the USB rule
        // that bit 7 of the address marks IN.
        UsbInterface control = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[]{new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
        UsbInterface data = new UsbInterface(1, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        // Bulk IN 0x81 and bulk OUT 0x01, each with a 64-byte maximum packet size.
        data.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 50);
        configuration.setInterfaces(new Parcelable[]{control, data});
        // The serial reader answers "1" for any package name.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }
}
