package com.nortetor.topxgungcs.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nortetor.gcssdk.event.ClientConnectionSuccess;
import com.nortetor.gcssdk.service.TXGLinkManager;
import com.nortetor.standin.FlightControllerStandIn;
import com.nortetor.standin.ServerStandIn;
import com.nortetor.testsupport.AppHost;
import com.nortetor.testsupport.Links;
import com.nortetor.testsupport.Wait;
import com.nortetor.topxgungcs.R;
import com.nortetor.topxgungcs.config.TXGCache;
import com.nortetor.topxgungcs.utils.WebViewJavascriptBridge;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/**
 * Job 29: the web assistant's Java handlers, driven through the bridge's JavaScript interface as
 * the page's script calls them, against the stand-in flight controller. A WebView here runs no
 * script: the answers and pushes are read from the JavaScript the bridge loads into it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAssistantTest {

    private static final String PAGE = "file:///android_asset/dist/index.html";
    private static final String TO_PAGE = "javascript:WebViewJavascriptBridge._handleMessageFromJava(";

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private final FlightControllerStandIn fc = new FlightControllerStandIn();
    private ServerStandIn server;
    private Application app;
    private ActivityController<WebAssistantActivity> controller;
    private WebView webView;
    private WebViewJavascriptBridge bridge;
    private int callbackIds;

    @Before
    public void setUp() throws Exception {
        Links.reset();
        app = RuntimeEnvironment.getApplication();
        TXGLinkManager.getIntance().onStartManager(app);
        Links.foreground(app);
        Links.Events events = Links.record();
        TXGLinkManager.getIntance().openTCPConnection(app, "127.0.0.1", fc.startTcp(0));
        Wait.until("handshake", 10000, () -> events.count(ClientConnectionSuccess.class) == 1);

        controller = Robolectric.buildActivity(WebAssistantActivity.class).setup();
        webView = (WebView) controller.get().findViewById(R.id.webView);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        // the page loads (as the WebView would report it)
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, PAGE, null);
        client.onPageFinished(webView, PAGE);
        bridge = (WebViewJavascriptBridge) shadowOf(webView).getJavascriptInterface("_WebViewJavascriptBridge");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        Links.reset();
        fc.stop();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void handlersReadAndSetTheParameters() throws Exception {
        String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals("v" + versionName, call("version", null));
        assertEquals("connected", call("checkConnectionStatus", null));

        assertEquals("1", call("setCopterType", "{\"copterType\":4}"));
        assertEquals(4, json(call("copterType", null)).getInt("copterType"));
        assertEquals("1", call("setRecevierType", "{\"recevierType\":2}"));
        assertEquals(2, json(call("recevierType", null)).getInt("recevierType"));
        String rev = "{\"rc_ail\":1,\"rc_ele\":0,\"rc_thr\":0,\"rc_rud\":1,\"rc_ch5\":0,\"rc_ch6\":1}";
        assertEquals("1", call("setControlRevStatus", "{\"revStatus\":" + rev + "}"));
        assertEquals(new JSONObject(rev).toString(),
                json(call("controlRevStatus", null)).getJSONObject("revStatus").toString());
        assertEquals("1", call("startCorrectControl", null));
        assertTrue(fc.isCalibrating());
        assertEquals("1", call("endCorrectControl", null));
        assertFalse(fc.isCalibrating());
        assertEquals("1", call("setGpsLocation", "{\"gpsX\":3,\"gpsY\":-2}"));
        JSONObject gps = json(call("gpsLocation", null));
        assertEquals(3, gps.getInt("gpsX"));
        assertEquals(-2, gps.getInt("gpsY"));
        assertEquals("1", call("setWheelbase", "{\"wheelbase\":3}"));
        assertEquals(3, json(call("wheelbase", null)).getInt("wheelbase"));
        assertEquals("1", call("setSensRate", "{\"sensRateP\":120,\"sensRateD\":90,\"altRateP\":110}"));
        JSONObject sens = json(call("sensRate", null));
        assertEquals(120, sens.getInt("sensRateP"));
        assertEquals(90, sens.getInt("sensRateD"));
        assertEquals(110, sens.getInt("altRateP"));
        assertEquals("1", call("setLvProtect", "{\"lvTrigger1\":21.5,\"lvTrigger2\":20.8,\"lvStrategy\":2}"));
        JSONObject lv = json(call("lvProtect", null));
        assertEquals(21.5, lv.getDouble("lvTrigger1"), 0.001);
        assertEquals(20.8, lv.getDouble("lvTrigger2"), 0.001);
        assertEquals(2, lv.getInt("lvStrategy"));

        // the battery's series comes from the telemetry (25 V: 6 cells)
        Wait.until("6 cells", 10000, () -> json(call("batSeries", null)).getInt("batSeries") == 6);
        assertEquals("1", call("batVoltCorrect", "{\"batVolt\":24.6}"));
        assertEquals(6, fc.batterySeries());
        assertEquals(24.6, fc.calibratedVoltage(), 0.011);

        send("resetSetting", null);
        confirm();
        Wait.until("reset", 10000, () -> fc.resetCount() == 1);
        assertEquals(1, json(call("copterType", null)).getInt("copterType"));
        assertEquals(app.getString(R.string.restore_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushesFollowTheLinkTheTelemetryAndThePage() throws Exception {
        assertEquals("com.nortetor.connected", lastToPage().getString("handlerName"));
        controller.pause().resume();
        assertEquals("en", json(awaitPush("com.nortetor.language")).getString("type"));

        send("curPage", "{\"page\":\"Meter\",\"canGoBack\":1}");
        Wait.until("satellites", 10000, () -> json(awaitPush("com.nortetor.meterdata")).getInt("satNum") == 14);
        JSONObject meter = json(lastToPage().getString("data"));
        assertEquals(fc.batteryVoltage(), meter.getDouble("battVoltage"), 0.1);
        assertEquals("locked", meter.getString("lockStatus"));
        assertEquals("00:00:00", meter.getString("flightTime"));

        fc.setControllerChannels(100, -100, 0, 50);
        send("curPage", "{\"page\":\"ControlSetting\",\"canGoBack\":1}");
        Wait.until("sticks", 10000, () -> json(awaitPush("com.nortetor.controlData"))
                .getJSONObject("inputData").getDouble("rc_ail") == 100);
        JSONObject sticks = json(lastToPage().getString("data")).getJSONObject("inputData");
        assertEquals(0, sticks.getDouble("rc_ele"), 0);
        assertEquals(50, sticks.getDouble("rc_thr"), 0);
        assertEquals(75, sticks.getDouble("rc_rud"), 0);

        send("curPage", "{\"page\":\"LvProjectSetting\",\"canGoBack\":1}");
        assertEquals(fc.batteryVoltage(), json(awaitPush("com.nortetor.curBatVolt")).getDouble("batVolt"), 0.1);

        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("com.nortetor.goback", lastToPage().getString("handlerName"));

        TXGLinkManager.getIntance().disconnect();
        awaitPush("com.nortetor.disconnected");
    }

    @Test
    public void firmwareUpdatesThroughTheBridge() throws Exception {
        byte[] image = new byte[1000];
        new Random(29).nextBytes(image);
        serve(image);

        JSONObject info = json(call("updateInfo", null)).getJSONArray("updateInfo").getJSONObject(0);
        assertEquals("FCU", info.getString("name"));
        assertEquals("1.02", info.getString("localVersion"));
        assertEquals("1.05", info.getString("orginVersion"));
        assertTrue(info.getBoolean("needUpdate"));

        send("updateFirmware", "{\"moduleName\":\"FCU\"}");
        confirm();
        Wait.until("update", 30000, () -> {
            JSONObject last = lastToPage();
            return "com.nortetor.updateProgress".equals(last.optString("handlerName"))
                    && json(last.getString("data")).getInt("status") == 1;
        });
        assertEquals(100, json(lastToPage().getString("data")).getInt("progress"));
        assertArrayEquals(image, fc.uploadedFirmware(0));
        info = json(call("updateInfo", null)).getJSONArray("updateInfo").getJSONObject(0);
        assertEquals("1.05", info.getString("localVersion"));
        assertFalse(info.getBoolean("needUpdate"));
    }

    @Test
    public void refusedLostAndUnansweredUpdateSteps() throws Exception {
        byte[] image = new byte[200]; // one chunk
        new Random(17).nextBytes(image);
        serve(image);
        call("updateInfo", null);
        send("curPage", "{\"page\":\"Update\",\"canGoBack\":1}");

        // refused while the motors run: the heartbeat starts again and back works
        fc.setLocked(false);
        assertEquals(0, update().getInt("code"));
        int beats = fc.requestCount(0xC1);
        Wait.until("heartbeat", 5000, () -> fc.requestCount(0xC1) >= beats + 2);
        goBack();
        fc.setLocked(true);

        // the request goes unanswered (4 sends): back works
        fc.loseReplies(0xD2, 4);
        assertEquals(0, update().getInt("code"));
        goBack();

        // the answer to the last chunk is lost and its resend temporarily rejected: the FC holds
        // the image, so the update ends
        fc.loseReplies(0xD5, 1);
        assertEquals(1, update().getInt("status"));
        assertArrayEquals(image, fc.uploadedFirmware(0));
    }

    /** Serves the image as the T1's FCU firmware 1.05 to an FCU at 1.02. */
    private void serve(byte[] image) throws Exception {
        File firmware = new File(tmp.newFolder(), "T1");
        assertTrue(firmware.mkdir());
        Files.write(new File(firmware, "FCU_1.05.bin").toPath(), image);
        server = new ServerStandIn(firmware.getParentFile(), tmp.newFolder());
        server.start(0);
        TXGCache.setApiBaseUrl(server.baseUrl());
        fc.setModuleVersion(0, 1, 2);
        // the downloader's service, bound as the host binds it
        AppHost.bindDownloadService(app);
    }

    /** Updates the FCU from the page; returns the progress that ends the update, failed or done. */
    private JSONObject update() throws JSONException {
        send("updateFirmware", "{\"moduleName\":\"FCU\"}");
        confirm();
        Wait.until("update's end", 15000, () -> {
            JSONObject last = lastToPage();
            if (!"com.nortetor.updateProgress".equals(last.optString("handlerName"))) {
                return false;
            }
            JSONObject progress = json(last.getString("data"));
            return progress.getInt("code") == 0 || progress.getInt("status") == 1;
        });
        return json(lastToPage().getString("data"));
    }

    private void goBack() throws JSONException {
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("com.nortetor.goback", lastToPage().getString("handlerName"));
    }

    /** Sends a message to a Java handler as the page's script does, wanting no answer. */
    private void send(String handler, String data) throws JSONException {
        JSONObject message = new JSONObject().put("handlerName", "com.nortetor." + handler).put("data", data);
        bridge.handleMessageFromJs(message.toString());
        Wait.step(20);
    }

    /** Calls a Java handler as the page's script does and returns its answer. */
    private String call(String handler, String data) throws JSONException {
        final String callbackId = "js_" + (++callbackIds);
        JSONObject message = new JSONObject().put("handlerName", "com.nortetor." + handler)
                .put("data", data).put("callbackId", callbackId);
        bridge.handleMessageFromJs(message.toString());
        Wait.until(handler, 10000, () -> callbackId.equals(lastToPage().optString("responseId")));
        return lastToPage().getString("responseData");
    }

    /** Waits until the last message to the page calls the page's handler; returns its data. */
    private String awaitPush(final String handlerName) throws JSONException {
        Wait.until(handlerName, 10000, () -> handlerName.equals(lastToPage().optString("handlerName")));
        return lastToPage().optString("data", null);
    }

    /** The last message the bridge loaded into the page. */
    private JSONObject lastToPage() throws JSONException {
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith(TO_PAGE) && url.endsWith(");"));
        return json((String) new JSONTokener(url.substring(TO_PAGE.length(), url.length() - 2)).nextValue());
    }

    private static JSONObject json(String text) throws JSONException {
        return new JSONObject(text);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.step(20);
    }
}
