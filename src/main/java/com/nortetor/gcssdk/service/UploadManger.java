/*
 * Keeps two socket connections to one server: an online one that forwards live packets and an
 * offline one that replays packets cached on disk. Each connection is authorized right after it
 * connects. A connect triggers authFcc, the server's accept reply marks that link authorized and
 * starts its sender thread, and a disconnect clears the flag and interrupts that thread. Live
 * packets arrive as MessageEvents on the EventBus, wait in sendingDataQueue and are sent one by
 * one. When the network or the client link is lost, the unsent queue is serialized into a cache
 * file named after the connect time, which the offline thread later replays. onStart must be
 * called before any of this, since it supplies the Context the cache directory comes from and
 * registers for events.
 */
package com.nortetor.gcssdk.service;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;

import com.nortetor.gcssdk.event.ClientConnectionFail;
import com.nortetor.gcssdk.event.ClientConnectionSuccess;
import com.nortetor.gcssdk.event.MessageEvent;
import com.nortetor.gcssdk.event.NetStatusChangeEvent;
import com.nortetor.gcssdk.message.CRC;
import com.nortetor.gcssdk.socketclient.SocketClient;
import com.nortetor.gcssdk.socketclient.helper.SocketClientAddress;
import com.nortetor.gcssdk.socketclient.helper.SocketClientDelegate;
import com.nortetor.gcssdk.socketclient.helper.SocketClientSendingDelegate;
import com.nortetor.gcssdk.socketclient.helper.SocketPacket;
import com.nortetor.gcssdk.socketclient.helper.SocketResponsePacket;
import com.nortetor.gcssdk.utils.CommonUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UploadManger {


    public static final String IP="192.168.2.19";
    public static final int onlinePort=9999;
    public static final int offlinePort=9898;

    /**
     * Lazily created by getInstance; constructing it builds both clients and registers all their
     * callbacks.
     */
    private static UploadManger instance;
    private SocketClient onlineSocketClient;
    private SocketClient offlineSocketClient;
    /**
     * Set true only on the accept reply, and false on the refusal reply or on disconnect. The
     * upload methods check it before sending anything on that link.
     */
    private boolean isOnlineAuthed;
    private boolean isOffineAuthed;
    /**
     * The 12 id values whose low bytes, followed by their CRC, make up the authorization frame.
     */
    private int boomId[]=new int[12];
    /**
     * Seconds since the epoch at the last ClientConnectionSuccess. It becomes the cache file name
     * for live packets, and the offline thread later parses that name back with Integer.valueOf.
     */
    private long conecetedTime;
    /**
     * Name and queue of the cache file the offline thread is replaying. They are shared with the
     * network-loss handler so the unsent rest can be written back.
     */
    private String offlineCurFileName;
    private LinkedBlockingQueue<byte[]> offlineCurData;
    private Context mContext;

    /**
     * Creates the single shared instance on the first call and returns that same object
     * afterwards.
     */
    public static UploadManger getInstance(){
        if (instance == null) {
            instance=new UploadManger();
        }
        return instance;
    }
    private UploadManger(){
        boomId=new int[]{0xff,0xff,0xff,0xff,0xff,0xff,0xff,0xff,0xff,0xff,0xff,0xff};
        onlineSocketClient=new SocketClient(new SocketClientAddress(IP,onlinePort,1000*15));
        offlineSocketClient=new SocketClient(new SocketClientAddress(IP,offlinePort,1000*15));

        // Online flow: connect sends the auth frame, and the accept reply starts the thread that
        // drains sendingDataQueue.
        onlineSocketClient.registerSocketClientDelegate(new SocketClientDelegate.SimpleSocketClientDelegate() {
            @Override
            public void onConnected(SocketClient client) {
                super.onConnected(client);
                authFcc(true);
            }

            @Override
            public void onDisconnected(SocketClient client) {
                super.onDisconnected(client);
                isOnlineAuthed=false;
                // Nulling the field lets getEnqueueSendingQueueThread build a fresh thread for the
                // next accept reply.
                if (enqueueSendingQueueThread != null) {
                    enqueueSendingQueueThread.interrupt();
                    enqueueSendingQueueThread = null;
                }
            }

            @Override
            public void onResponse(SocketClient client, @NonNull SocketResponsePacket responsePacket) {
                super.onResponse(client, responsePacket);
                if (responsePacket.getMessage().equals("!?(TOP)@&")) {
                    isOnlineAuthed=true;
                    getEnqueueSendingQueueThread().start();
                } else if(responsePacket.getMessage().equals("No Auth!")){
                    isOnlineAuthed=false;
                }
            }
        });
        onlineSocketClient.registerSocketClientSendingDelegate(new SocketClientSendingDelegate.SimpleSocketClientSendingDelegate() {
            @Override
            public void onSendPacketEnd(SocketClient client, SocketPacket packet) {
                super.onSendPacketEnd(client, packet);
                Log.d("upload-online-success", CommonUtil.bytesToHexString(packet.getData()));
            }

            @Override
            public void onSendPacketBegin(SocketClient client, SocketPacket packet) {
                super.onSendPacketBegin(client, packet);
                Log.d("upload-online-begin", CommonUtil.bytesToHexString(packet.getData()));
            }
        });

        // The offline link mirrors the online one, but its accept reply starts the cache replay
        // thread.
        offlineSocketClient.registerSocketClientDelegate(new SocketClientDelegate.SimpleSocketClientDelegate() {
            @Override
            public void onConnected(SocketClient client) {
                super.onConnected(client);
                authFcc(false);
            }

            @Override
            public void onDisconnected(SocketClient client) {
                super.onDisconnected(client);
                isOffineAuthed=false;
                if (offlineSendThread != null) {
                    offlineSendThread.interrupt();
                    offlineSendThread = null;
                }
            }

            @Override
            public void onResponse(SocketClient client, @NonNull SocketResponsePacket responsePacket) {
                super.onResponse(client, responsePacket);
                if (responsePacket.getMessage().equals("!?(TOP)@&")) {
                    isOffineAuthed=true;
                    getOfflineSendThread().start();
                } else if(responsePacket.getMessage().equals("No Auth!")){
                    isOffineAuthed=false;
                }
            }
        });

        offlineSocketClient.registerSocketClientSendingDelegate(new SocketClientSendingDelegate.SimpleSocketClientSendingDelegate() {
            @Override
            public void onSendPacketEnd(SocketClient client, SocketPacket packet) {
                super.onSendPacketEnd(client, packet);
                Log.d("upload-offline", CommonUtil.bytesToHexString(packet.getData()));
            }
        });
    }

    /**
     * Stores the Context used by getCacheDir and the network check. Registers for events only
     * once, so repeated calls are harmless, and connects only when a network is up.
     */
    public void onStart(Context context){
        mContext=context;
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        if (CommonUtil.isNetworkConnected(mContext)) {
            onlineSocketClient.connect();
            offlineSocketClient.connect();
        }
    }

    /**
     * Builds a 14-byte frame: bytes 0 to 11 are the id bytes, each also fed to the CRC in order,
     * then byte 12 holds the CRC's low byte and byte 13 its high byte. With every id value 0xff,
     * bytes 0 to 11 are all 0xff.
     */
    public void authFcc(boolean isOnline){
        byte[] authBuffer=new byte[14];
        CRC crc=new CRC();
        for (int i = 0; i < boomId.length; i++) {
            authBuffer[i]=(byte) boomId[i];
            crc.update_checksum((byte)boomId[i]);
        }
        authBuffer[12]=(byte) crc.getLSB();
        authBuffer[13]=(byte) crc.getMSB();

        if (isOnline) {
            onlineSocketClient.sendData(authBuffer);
        }else{
            offlineSocketClient.sendData(authBuffer);
        }
    }

    EnqueueSendingQueueThread enqueueSendingQueueThread;
    private EnqueueSendingQueueThread getEnqueueSendingQueueThread() {
        if (enqueueSendingQueueThread == null) {
            enqueueSendingQueueThread = new EnqueueSendingQueueThread();
        }
        return enqueueSendingQueueThread;
    }
    class EnqueueSendingQueueThread extends Thread {

        @Override
        public void run() {
            super.run();
            try {
                // Runs until the online client drops or the thread is interrupted. take() blocks
                // while the queue is empty, and an interrupt from onDisconnected during that wait
                // ends the thread through the catch below.
                while (onlineSocketClient.isConnected() && !interrupted()) {
                    byte[] packet = sendingDataQueue.take();
                    if (packet == null) {
                        break;
                    }
                    uploadOnlineData(packet);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }


    OfflineSendThread offlineSendThread;
    private OfflineSendThread getOfflineSendThread() {
        if (offlineSendThread == null) {
            offlineSendThread = new OfflineSendThread();
        }
        return offlineSendThread;
    }
    class OfflineSendThread extends Thread {

        @Override
        public void run() {
            super.run();

            // Each file in the cache directory holds one serialized queue, named by the connect
            // time in seconds.
            File file=new File(getCacheDir());
            if (file.exists()) {
                File[] files = file.listFiles();
                for (File datafile : files) {
                    // Published before sending so the network-loss handler can save whatever this
                    // queue still holds.
                    offlineCurFileName =datafile.getName();
                    LinkedBlockingQueue<byte[]> data=getData(datafile.getName());
                    offlineCurData=data;
                    if (data != null) {
                        //发送标识
                        ByteBuffer byteBuffer=ByteBuffer.allocate(8);
                        // The 8-byte header is big-endian: a 2-byte marker, the file name as a
                        // 4-byte int, then the same marker. For file "1234" the middle bytes are
                        // 00 00 04 D2.
                        byteBuffer.putShort((short)-32640);
                        byteBuffer.putInt(Integer.valueOf(datafile.getName()));
                        byteBuffer.putShort((short)-32640);
                        uploadOfflineData(byteBuffer.array());
                        try {
                            while (offlineSocketClient.isConnected()) {
                                // A zero timeout returns null at once on an empty queue instead of
                                // blocking, so the loop ends when the queue is drained or the link
                                // drops.
                                byte[] packet = data.poll(0, TimeUnit.MILLISECONDS);
                                if (packet == null) {
                                    break;
                                }
                                uploadOfflineData(packet);
                            }
                            // Only a fully drained queue removes its file, so it is not replayed
                            // again.
                            if (data.size() == 0) {
                                datafile.delete();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }else{
                file.mkdirs();
            }
        }
    }


    /**
     * On loss, the partly replayed queue is saved back under its own name. Live packets are saved
     * under conecetedTime and cleared only when TXGLinkManager reports no connection.
     */
    public void onEventBackground(NetStatusChangeEvent event) {
        if (event.hasNetWork) {
            onlineSocketClient.connect();
            offlineSocketClient.connect();
        }else{
            onlineSocketClient.disconnect();
            offlineSocketClient.disconnect();

            if (offlineCurData != null) {
                if (offlineCurData.size() > 0) {
                    saveData(offlineCurFileName, offlineCurData);
                }
            }
            if (!TXGLinkManager.getIntance().isConected()) {
                saveData(""+conecetedTime, sendingDataQueue);
                sendingDataQueue.clear();
            }
        }
    }

    public void onEventBackground(ClientConnectionSuccess event) {
        conecetedTime=System.currentTimeMillis()/1000;
    }

    /**
     * Saves and clears the live queue only when the failure coincides with no network.
     */
    public void onEventBackground(ClientConnectionFail event) {
        if (!CommonUtil.isNetworkConnected(mContext)) {
            saveData(""+conecetedTime, sendingDataQueue);
            sendingDataQueue.clear();
        }
    }

    private LinkedBlockingQueue<byte[]> sendingDataQueue=new LinkedBlockingQueue<>();
    public void onEventBackground(MessageEvent event) {
        // Only control codes 65 to 76 inclusive, twelve values, are queued for upload. The packet
        // is stored in its encoded byte form.
        if (event.getPacket().control >= 65 && event.getPacket().control <= 76) {
            sendingDataQueue.add(event.getPacket().encodePacket());
        }
    }

    /**
     * Without a connection this only starts a connect. Connected but unauthorized, it resends the
     * auth frame instead of this packet. Only when both hold is the data sent.
     */
    public void uploadOnlineData(byte[] data){
        if (onlineSocketClient.isConnected()) {
            if(isOnlineAuthed) {
                onlineSocketClient.sendData(data);
            }else{
                authFcc(true);
            }
        }else{
            onlineSocketClient.connect();
        }
    }

    public void uploadOfflineData(byte[] data){
        if (offlineSocketClient.isConnected()) {
            if(isOffineAuthed) {
                offlineSocketClient.sendData(data);
            }else{
                authFcc(false);
            }
        }else{
            offlineSocketClient.connect();
        }
    }

    /**
     * Uses the external cache when storage is mounted or not removable, otherwise the internal
     * cache, with "/cmddata" appended in both cases.
     */
    private String getCacheDir() {
        String cacheDir="";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable()) {
            cacheDir =mContext.getExternalCacheDir().getPath()+"/cmddata";
        } else {
            cacheDir =mContext.getCacheDir().getPath()+"/cmddata";
        }
        return cacheDir;
    }

    private void saveData(String name,LinkedBlockingQueue<byte[]> data){
        // A null or empty queue writes nothing. The rest of a replayed queue replaces its file;
        // live packets saved again under the same connect time are added to what the file holds.
        if (data != null && data.size() != 0) {
            ObjectOutputStream oos = null;
            try {
                File dir = new File(getCacheDir());
                if (!dir.exists()) {
                   dir.mkdirs();
                }
                // The queue being replayed is never merged, so its file is overwritten with what
                // is left. Otherwise an existing file is read first and the new packets are
                // appended. For example, 3 saved packets plus 2 new ones are written as 5. If
                // reading fails, the new queue alone replaces the file.
                LinkedBlockingQueue<byte[]> saved = data != offlineCurData && new File(dir, name).exists() ? getData(name) : null;
                if (saved != null) {
                    saved.addAll(data);
                    data = saved;
                }
                oos = new ObjectOutputStream(new FileOutputStream(getCacheDir()+"/"+name));
                oos.writeObject(data);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns null when the file is missing or unreadable, or when the stream names any class
     * outside isQueueDataClass. resolveClass throws InvalidClassException for those, which the
     * IOException catch absorbs.
     */
    private LinkedBlockingQueue<byte[]> getData(String name){
        LinkedBlockingQueue<byte[]> sendingDataQueue = null;
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(getCacheDir()+"/"+name)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isQueueDataClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in cached data");
                    }
                    return super.resolveClass(desc);
                }
            }) {
            sendingDataQueue= (LinkedBlockingQueue<byte[]>) ois.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return sendingDataQueue;
    }

    /**
     * Accepts byte arrays, LinkedBlockingQueue, AtomicInteger, Number and anything in
     * java.util.concurrent.locks. Every other class name makes getData fail.
     */
    private static boolean isQueueDataClass(String className) {
        return "[B".equals(className)
                || "java.util.concurrent.LinkedBlockingQueue".equals(className)
                || "java.util.concurrent.atomic.AtomicInteger".equals(className)
                || "java.lang.Number".equals(className)
                || className.startsWith("java.util.concurrent.locks.");
    }

}
