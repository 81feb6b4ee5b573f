/*
 * Tracks commands waiting for an acknowledgement, and resends or times them out.
 * onCommandSubmitted stores each listener in callBackQueue under a key built from the packet. A
 * self-rescheduling Handler task runs timerImpl every 300 ms: it resends overdue commands through
 * mTXGClient, or drops them past the listener's limit and reports a timeout. onCommandAck removes
 * the matching listener and reports the reply. Listener callbacks are posted to the main thread.
 */
package com.nortetor.gcssdk.manager;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.nortetor.gcssdk.connection.TXGClient;
import com.nortetor.gcssdk.connection.callback.ErrorCode;
import com.nortetor.gcssdk.connection.callback.Packetlistener;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.protocol.blackbox.MsgRequestBlackboxDataContent;
import com.nortetor.gcssdk.protocol.type.MAV_RESULT;
import com.nortetor.gcssdk.utils.CommonUtil;
import com.nortetor.gcssdk.utils.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 自动重发队列
 *
 */
public class ListenerQueue
{

    private Logger logger = Logger.getLogger(ListenerQueue.class);

    /**
     * 最大重发次数
     */
    private static final int MAX_RESEND_TIMES = 3;

    /**
     * 是否停止定时，当前控制是否运行任务
     */
    private volatile boolean stopFlag = false;
    /**
     * 是否有任务在进行
     */
    private volatile boolean hasTask = false;
    /**
     * 用于判断消息回调是否成功
     */
    private Map<String, Packetlistener> callBackQueue = new ConcurrentHashMap<String, Packetlistener>();

    private Handler timerHandler;
    private Handler uiHandler; // 默认为主线程Handler，为了保证超时回调时能正常的更新UI
    private TXGClient mTXGClient;

    private static ListenerQueue listenerQueue;

    public ListenerQueue(TXGClient client)
    {
        // new Handler() binds to the constructing thread's Looper, so the queue must be created on
        // a thread that has one; the timer runs there.
        timerHandler = new Handler();
        uiHandler = new Handler(Looper.getMainLooper());
        mTXGClient = client;
    }

    /**
     * The first call fixes the client, and later calls return that instance and ignore their
     * argument. The public constructor still allows separate instances.
     */
    public static ListenerQueue getInstance(TXGClient client)
    {
        if(listenerQueue==null)
        {
            listenerQueue = new ListenerQueue(client);
        }
        return listenerQueue;
    }

    public void onStart()
    {
        logger.d("ListenerQueue#onStart run");
        stopFlag = false;
        startTimer();
    }

    /**
     * Pending listeners are discarded without any callback, and the timer stops after at most one
     * more tick.
     */
    public void onDestory()
    {
        logger.d("LonDestoryistenerQueue#onDestory ");
        callBackQueue.clear();
        stopTimer();
    }

    private void startTimer()
    {
        // hasTask keeps only one pending run, so calling onStart while a run is queued posts
        // nothing new. After stopTimer, the queued run still executes timerImpl once; startTimer
        // then sees stopFlag and does not reschedule.
        if(!stopFlag && !hasTask)
        {
            hasTask = true;
            timerHandler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    timerImpl();
                    hasTask = false;
                    startTimer();
                }
            }, 300);
        }
    }

    public void stopTimer()
    {
        stopFlag = true;
    }

    private void timerImpl()
    {
        long current_realtime = System.currentTimeMillis();
        for(Iterator<Entry<String, Packetlistener>> it = callBackQueue.entrySet().iterator();it.hasNext();)
        {
            Entry<String, Packetlistener> entry = it.next();
            final Packetlistener listener = entry.getValue();
            final String key = entry.getKey();
            // Age since creation is compared against timeOut times the current count, so each
            // resend raises the threshold. Example: with timeOut 1000 ms and count 1, the first
            // tick at or after 1000 ms resends and sets count 2, and the next resend waits until
            // 2000 ms. Ticks are 300 ms apart, so a send can lag by up to that much.
            long time = current_realtime - listener.getCreateTime();
            try
            {
                if(time >= listener.getTimeOut()*listener.getReSendCount())
                {
                    logger.d("ListenerQueue#find timeout msg");
                    // A timeout is reported only once the count passes the maximum. With max 3,
                    // count goes up to 4 before the listener is popped.
                    if(listener.getReSendCount() > listener.getMaxSendCount())
                    {
                        // This goes through the same synchronized pop as onCommandAck. A null
                        // result means an ack took the listener first, so no timeout is posted.
                        final Packetlistener savedListener=pop(key);
                        if(savedListener != null)
                        {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    savedListener.onTimeout();
                                }
                            });
                        }
                    }
                    else
                    {
                        mTXGClient.sendMessage(listener.getMessage(), listener);
                        listener.setReSendCount(listener.getReSendCount() + 1);
                    }
                }
            }
            catch (Exception e)
            {
                logger.d("ListenerQueue#timerImpl onTimeout is Error,exception is %s", e.getCause());
            }
        }
    }

    public void push(String key, Packetlistener listener)
    {
        if(TextUtils.isEmpty(key) || listener==null)
        {
            logger.d("ListenerQueue#push error, cause by Illegal params");
            return;
        }
        // put replaces any listener already under this key, and the replaced listener then gets no
        // callback from this queue.
        callBackQueue.put(key, listener);
    }

    public void onCommandSubmitted(TXGLinkPacket packet, Packetlistener listener)
    {
        String key;
        if (packet == null || listener == null)
        {
            return;
        }
        else if(packet.control == MsgRequestBlackboxDataContent.TXG_MSG_REQUEST_BLACKBOX_DATA_CONTENT)
        {
            // For blackbox content the key adds a package number from the next four data bytes, so
            // several content requests can wait at once. Other commands share one slot per control
            // value.
            byte[] recvPackageNoBytes = new byte[4];
            for (int i = 0; i < 4; i++)
            {
                recvPackageNoBytes[i] = packet.data.getByte();
            }
            int recvPackageNo = CommonUtil.bytesToInt(recvPackageNoBytes, 0);
            key = "229-" + recvPackageNo;
        }
        else
        {
            key = packet.control + "";
        }

        push(key, listener);
    }

    public boolean onCommandAck(TXGLinkPacket packet)
    {
        if(packet == null)
        {
            return false;
        }

        // The listener is removed before its callbacks run, so a later timer tick cannot resend it
        // or time it out.
        final Packetlistener listener = pop(getListenerKey(packet));
        if(null != listener)
        {
           uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A one-byte payload is read as a MAV_RESULT ordinal. Longer replies go
                    // straight to onSuccess with the data index where getListenerKey left it,
                    // which for blackbox content is past the four package-number bytes.
                    if(packet.length==1)
                    {
                        int result = packet.data.getByte();
                        if(result == MAV_RESULT.MAV_RESULT_UNSUPPORTED.ordinal())
                        {
                            listener.onFaild();
                            listener.onFaild(ErrorCode.ERROR_UNSUPPORTED);
                        }
                        else if ( result == MAV_RESULT.MAV_RESULT_CRC_ERROR.ordinal() )
                        {
                            // The message is resent with the count reset to 1, but the listener is
                            // not put back into callBackQueue here.
                            listener.setReSendCount(1);
                            mTXGClient.sendMessage(listener.getMessage(), listener);
                        }
                        else
                        {
                            // Rewinds past the result byte so onSuccess sees the payload from its
                            // start.
                            packet.data.resetIndex();
                            listener.onSuccess(packet);
                        }
                    }
                    else
                    {
                        listener.onSuccess(packet);
                    }
                }
            });

            // True only means a listener matched; its callbacks run later on the main thread.
            return true;
        }

        return false;
    }

    private String getListenerKey(TXGLinkPacket packet)
    {
        // An empty key never matches, because push rejects empty keys.
        String key = "";
        if(packet != null && packet.data != null)
        {
            packet.data.resetIndex();
            // Packets with fewer than four data bytes fall back to the plain control key.
            if (packet.control == MsgRequestBlackboxDataContent.TXG_MSG_REQUEST_BLACKBOX_DATA_CONTENT && packet.data.size() >= 4) {
                packet.data.resetIndex();
                byte[] packageNo = new byte[4];
                for (int i = 0; i < 4; i++) {
                    packageNo[i] = packet.data.getByte();
                }
                int recvPackageNo = CommonUtil.bytesToInt(packageNo, 0);
                key = packet.control + "-" + recvPackageNo;
            } else {
                key = "" + packet.control;
            }
        }

        return key;
    }

    public Packetlistener pop(String key)
    {
        // The lock makes the contains-and-remove pair atomic among pop callers, so a listener goes
        // to either the ack path or the timeout path, not both.
        synchronized(this)
        {
            Packetlistener callbackListener = null;
            if(callBackQueue.containsKey(key))
            {
                callbackListener = callBackQueue.remove(key);
            }

            return callbackListener;
        }
    }


}
