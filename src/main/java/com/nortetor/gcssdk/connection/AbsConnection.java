package com.nortetor.gcssdk.connection;

import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.message.TXGLinkParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of every link: opens it on a worker thread, feeds the received bytes to a TXGLinkParser,
 * writes queued frames from a writer thread and tells its listeners.
 * Status: 0 disconnected, 1 connecting, 2 connected.
 */
public abstract class AbsConnection {

    public static final int STATUS_DISCONNECTED = 0;
    public static final int STATUS_CONNECTING = 1;
    public static final int STATUS_CONNECTED = 2;

    private static final int READ_BUFFER_SIZE = 4096;

    /**
     * Changed only by compareAndSet or getAndSet, so concurrent connect and disconnect calls agree
     * on one transition.
     */
    private final AtomicInteger connectionStatus = new AtomicInteger(STATUS_DISCONNECTED);

    private final Map<String, ConnectionListener> listeners = new ConcurrentHashMap<>();

    /**
     * Any thread may queue frames, but only the writer thread writes them, so frames never
     * interleave on the link.
     */
    private final LinkedBlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<>();

    private Thread readThread;
    private Thread writeThread;

    /** Opens the link; blocks until it is open or throws. */
    protected abstract void openConnection() throws IOException;

    /** The streams of a link that has them; links without override the two calls below. */
    protected InputStream inputStream;
    protected OutputStream outputStream;

    /** Blocks for incoming bytes; returns their count, 0 for none yet, -1 at the end. */
    protected int readDataBlock(byte[] buffer) throws IOException {
        return inputStream.read(buffer);
    }

    protected void sendBuffer(byte[] buffer) throws IOException {
        outputStream.write(buffer);
        outputStream.flush();
    }

    protected abstract void closeConnection() throws IOException;

    public void connect() {
        // Only a disconnected link starts; a call while connecting or connected does nothing.
        if (!connectionStatus.compareAndSet(STATUS_DISCONNECTED, STATUS_CONNECTING)) {
            return;
        }
        for (ConnectionListener listener : listeners.values()) {
            listener.onStartingConnection();
        }
        // Drops frames left over from an earlier session so they are not sent on the new one.
        sendQueue.clear();
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runConnection();
            }
        }, "TXGLink-read");
        readThread.start();
    }

    private void runConnection() {
        try {
            openConnection();
            // Fails when disconnect ran during the open; the new link is then closed and nothing
            // more is reported.
            if (!connectionStatus.compareAndSet(STATUS_CONNECTING, STATUS_CONNECTED)) {
                closeConnection();
                return;
            }
            // Started only after the status is CONNECTED, because its loop exits on any other
            // status.
            writeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runWriter();
                }
            }, "TXGLink-write");
            writeThread.start();
            long time = System.currentTimeMillis();
            for (ConnectionListener listener : listeners.values()) {
                listener.onConnect(time);
            }

            TXGLinkParser parser = new TXGLinkParser();
            // the parser spots the start marker from the byte before, so the previous byte stays
            // in the window across reads
            byte[] window = new byte[2];
            byte[] buffer = new byte[READ_BUFFER_SIZE];
            // Ends once disconnect changes the status; a read returning 0 just loops again.
            while (connectionStatus.get() == STATUS_CONNECTED) {
                int count = readDataBlock(buffer);
                // End of stream (-1) ends the session.
                if (count < 0) {
                    break;
                }
                for (int i = 0; i < count; i++) {
                    window[0] = window[1];
                    window[1] = buffer[i];
                    // Listeners run on this read thread; a slow listener delays all further
                    // reading.
                    TXGLinkPacket packet = parser.txglinkParse(1, window);
                    if (packet != null) {
                        for (ConnectionListener listener : listeners.values()) {
                            listener.onReceivePacket(packet);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // a failed open reports only the disconnect below
            if (connectionStatus.get() == STATUS_CONNECTED) {
                for (ConnectionListener listener : listeners.values()) {
                    listener.onComError(e.getMessage() == null ? e.toString() : e.getMessage());
                }
            }
        }
        // Every exit path, including a failed open, ends here; disconnect closes the link and
        // reports onDisconnect once.
        disconnect();
    }

    private void runWriter() {
        try {
            while (connectionStatus.get() == STATUS_CONNECTED) {
                // Blocks until a frame arrives; disconnect interrupts this thread to end the wait.
                byte[] bytes = sendQueue.take();
                // Checked again because the status may have changed while waiting.
                if (connectionStatus.get() == STATUS_CONNECTED) {
                    sendBuffer(bytes);
                }
            }
        } catch (InterruptedException e) {
            // closed
        } catch (IOException e) {
            for (ConnectionListener listener : listeners.values()) {
                listener.onComError(e.getMessage());
            }
            disconnect();
        }
    }

    public void disconnect() {
        // Only the first caller closes and notifies; later calls return at once.
        if (connectionStatus.getAndSet(STATUS_DISCONNECTED) == STATUS_DISCONNECTED) {
            return;
        }
        try {
            // Closing the link also unblocks the read thread, whose loop then sees the new status.
            closeConnection();
        } catch (IOException e) {
            // already closed
        }
        if (writeThread != null) {
            // Interrupts the blocking take so the writer thread ends.
            writeThread.interrupt();
        }
        long time = System.currentTimeMillis();
        for (ConnectionListener listener : listeners.values()) {
            listener.onDisconnect(time);
        }
    }

    /** Queues raw bytes for the writer thread; dropped unless connected. */
    public void sendBytes(byte[] bytes) {
        if (connectionStatus.get() == STATUS_CONNECTED) {
            // Unbounded queue, so offer never rejects a frame.
            sendQueue.offer(bytes);
        }
    }

    public void sendTXGLinkPacket(TXGLinkPacket packet) {
        sendBytes(packet.encodePacket());
    }

    /** Links that can read their signal strength report it through onReadRssi. */
    public void readRssi() {
    }

    protected void notifyReadRssi(int rssi) {
        for (ConnectionListener listener : listeners.values()) {
            listener.onReadRssi(rssi);
        }
    }

    public int getConnectionStatus() {
        return connectionStatus.get();
    }

    public void addConnectionListener(String tag, ConnectionListener listener) {
        // A listener under an existing tag replaces the earlier one.
        listeners.put(tag, listener);
    }

    public void removeAllConnectionListeners() {
        listeners.clear();
    }

    public int getConnectionListenersCount() {
        return listeners.size();
    }
}
