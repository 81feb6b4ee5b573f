/*
 * Checks how TXGClient matches replies to pending requests by driving it over a loopback TCP
 * socket. setUp points the client at a local ServerSocket, accepts its connection as peer and
 * starts a thread that parses every frame the client writes into frames. The tests send requests
 * through the client, count them with sent and answer with reply. They then read the outcome
 * recorded in each Links.Outcome's calls string.
 */
package com.nortetor.gcssdk.manager;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.nortetor.gcssdk.connection.ConnectionParameter;
import com.nortetor.gcssdk.connection.DataLink;
import com.nortetor.gcssdk.connection.TXGClient;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.message.TXGLinkParser;
import com.nortetor.gcssdk.protocol.blackbox.MsgRequestBlackboxDataContent;
import com.nortetor.gcssdk.protocol.fileparameter.MsgReturnHeight;
import com.nortetor.gcssdk.protocol.fileparameter.MsgWorkSpeed;
import com.nortetor.gcssdk.utils.CommonUtil;
import com.nortetor.testsupport.Links;
import com.nortetor.testsupport.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Request/reply rules, against a peer whose replies the test writes. */
@RunWith(RobolectricTestRunner.class)
public class ListenerQueueTest {

    private ServerSocket server;
    private Socket peer;
    /**
     * Written by the reader thread and read by the test thread through sent, hence a copy-on-write
     * list.
     */
    private final List<TXGLinkPacket> frames = new CopyOnWriteArrayList<>();
    private TXGClient client;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the client learns it through the bundle.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Bundle params = new Bundle();
        params.putString("extra_tcp_server_ip", "127.0.0.1");
        params.putInt("extra_tcp_server_port", server.getLocalPort());
        client = new TXGClient(RuntimeEnvironment.getApplication(), new DataLink.DataLinkListener<TXGLinkPacket>() {
            public void notifyStartingConnection() { }
            public void notifyConnected() { }
            public void notifyDisconnected() { }
            public void notifyReceivedData(TXGLinkPacket packet) { }
            public void onStreamError(String errorMsg) { }
            public void onNotifyRssi(int rssi) { }
        }, new ConnectionParameter(2, params));
        // The client must start connecting before accept, which blocks until a connection arrives.
        client.openConnection();
        peer = server.accept();
        new Thread(new Runnable() {
            @Override
            public void run() {
                TXGLinkParser parser = new TXGLinkParser();
                // The parser is handed this two-byte array each time with index 1, so the newest
                // byte always sits at that index while the previous one is shifted into window[0].
                byte[] window = new byte[2];
                try {
                    InputStream in = peer.getInputStream();
                    // Runs until the client closes its end (read returns -1) or the socket is
                    // closed in tearDown (an exception, ignored).
                    for (int b; (b = in.read()) >= 0; ) {
                        window[0] = window[1];
                        window[1] = (byte) b;
                        TXGLinkPacket p = parser.txglinkParse(1, window);
                        if (p != null) {
                            frames.add(p);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }).start();
        Wait.until("link up", 3000, () -> client.isConnected());
    }

    @After
    public void tearDown() throws Exception {
        client.closeConnection();
        // Closing the peer socket ends the reader thread's read loop.
        peer.close();
        server.close();
    }

    /**
     * Encodes a frame with the given control and payload bytes and writes it to the client, as the
     * device side would.
     */
    private void reply(int control, int... payload) throws Exception {
        TXGLinkPacket p = new TXGLinkPacket(payload.length);
        p.control = control;
        for (int b : payload) {
            p.data.putByte((byte) b);
        }
        OutputStream out = peer.getOutputStream();
        out.write(p.encodePacket());
        out.flush();
    }

    /**
     * Counts the frames of one control the client has written so far.
     */
    private int sent(int control) {
        int n = 0;
        for (TXGLinkPacket p : frames) {
            n += p.control == control ? 1 : 0;
        }
        return n;
    }

    @Test
    public void repliesMatchByControlCodeAndEndInOneCallback() throws Exception {
        Links.Outcome height = new Links.Outcome(5000);
        height.setMessage(new MsgReturnHeight(true));
        client.sendMessage(height.getMessage(), height);
        Wait.until("request", 2000, () -> sent(MsgReturnHeight.TXG_MSG_RETURN_HEIGHT_CONTROL) == 1);

        // a reply of another control leaves the request pending
        reply(MsgWorkSpeed.TXG_MSG_WORK_SPEED_CONTROL, 0, 0x5E, 0x01);
        // The 200 ms pause gives a wrongly matched reply time to complete the request before the
        // check.
        Wait.run(200);
        assertEquals("", height.calls.toString());
        reply(MsgReturnHeight.TXG_MSG_RETURN_HEIGHT_CONTROL, 30, 0);
        Wait.until("reply", 2000, () -> height.calls.length() > 0);
        // The reply payload starts with 30, the first byte passed to reply.
        assertEquals(30, height.reply.data.getByte());
        // a late duplicate reply reaches nobody
        reply(MsgReturnHeight.TXG_MSG_RETURN_HEIGHT_CONTROL, 30, 0);
        Wait.run(200);
        // Still one entry, so the answered request no longer receives replies.
        assertEquals("success;", height.calls.toString());

        // 0x03: unsupported, a failure
        Links.Outcome unsupported = new Links.Outcome(5000);
        unsupported.setMessage(new MsgReturnHeight(true));
        client.sendMessage(unsupported.getMessage(), unsupported);
        reply(MsgReturnHeight.TXG_MSG_RETURN_HEIGHT_CONTROL, 0x03);
        Wait.until("nak", 2000, () -> unsupported.calls.length() > 0);
        // Waiting again after the first callback shows the failure is reported once only.
        Wait.run(200);
        assertEquals("faild;", unsupported.calls.toString());

        // 0x04: sent again, still pending, then answered
        Links.Outcome resend = new Links.Outcome(5000);
        resend.setMessage(new MsgReturnHeight(true));
        // Counted before sending, so before + 2 means the original send plus one resend.
        int before = sent(MsgReturnHeight.TXG_MSG_RETURN_HEIGHT_CONTROL);
        client.sendMessage(resend.getMessage(), resend);
        reply(MsgReturnHeight.TXG_MSG_RETURN_HEIGHT_CONTROL, 0x04);
        Wait.until("resend", 2000, () -> sent(MsgReturnHeight.TXG_MSG_RETURN_HEIGHT_CONTROL) == before + 2);
        assertEquals("", resend.calls.toString());
        reply(MsgReturnHeight.TXG_MSG_RETURN_HEIGHT_CONTROL, 0x00);
        Wait.until("answer", 2000, () -> resend.calls.length() > 0);
        assertEquals("success;", resend.calls.toString());

        // black-box data requests wait side by side, keyed by package number
        Links.Outcome first = new Links.Outcome(5000);
        Links.Outcome second = new Links.Outcome(5000);
        client.sendMessage(new MsgRequestBlackboxDataContent(1, 1), first);
        client.sendMessage(new MsgRequestBlackboxDataContent(1, 2), second);
        // Both requests go out before either reply; package number 2 is written as the four bytes
        // CommonUtil.intToBytes gives, followed by one data byte, 7.
        byte[] no2 = CommonUtil.intToBytes(2);
        reply(0xE5, no2[0], no2[1], no2[2], no2[3], 7);
        Wait.until("package 2", 2000, () -> second.calls.length() > 0);
        // Package 1 stays pending because its number does not match the reply.
        assertEquals("", first.calls.toString());
    }

    @Test
    public void anUnansweredRequestIsSentFourTimesThenTimesOutOnce() {
        // With 150 passed to Outcome, the unanswered request ends in a timeout well inside the 3 s
        // wait.
        Links.Outcome outcome = new Links.Outcome(150);
        outcome.setMessage(new MsgReturnHeight(true));
        client.sendMessage(outcome.getMessage(), outcome);
        Wait.until("timeout", 3000, () -> outcome.calls.length() > 0);
        // The extra 600 ms would reveal a second callback or a fifth send if either followed the
        // timeout.
        Wait.run(600);
        assertEquals("timeout;", outcome.calls.toString());
        assertEquals(4, sent(MsgReturnHeight.TXG_MSG_RETURN_HEIGHT_CONTROL));

        // while disconnected a request fails at once
        client.closeConnection();
        Links.Outcome refused = new Links.Outcome(150);
        client.sendMessage(new MsgReturnHeight(true), refused);
        // Checked with no wait, so the failure is reported on the calling thread before
        // sendMessage returns.
        assertEquals("faild;", refused.calls.toString());
    }
}
