/*
 * Holds what a sender needs to track one request: its creation time, timeout, send count and
 * message, next to the result callbacks, of which only onSuccess and onTimeout must be
 * implemented.
 */
package com.nortetor.gcssdk.connection.callback;

import com.nortetor.gcssdk.message.TXGLinkMessage;

/**
 * Outcome of one request: ListenerQueue calls exactly one of onSuccess (the reply packet),
 * onFaild (refused or unsupported) and onTimeout (no reply after the resends).
 */
public abstract class Packetlistener {

    /**
     * Milliseconds; used when the no-argument constructor is called.
     */
    private static final long DEFAULT_TIMEOUT = 1000;

    private static final int MAX_SEND_COUNT = 3;

    private final long createTime;

    private final long timeOut;

    /**
     * Counts sends including the first, hence it starts at 1; getMaxSendCount gives the limit of
     * 3.
     */
    private int reSendCount = 1;

    private TXGLinkMessage message;

    public Packetlistener() {
        this(DEFAULT_TIMEOUT);
    }

    public Packetlistener(long timeOut) {
        this.timeOut = timeOut;
        // Set once at construction and has no setter, so resends do not move the start time.
        this.createTime = System.currentTimeMillis();
    }

    public void onStart() {
    }

    public abstract void onSuccess(Object response);

    public void onFaild() {
    }

    /**
     * @param errorCode see ErrorCode
     */
    public void onFaild(int errorCode) {
    }

    public abstract void onTimeout();

    public TXGLinkMessage getMessage() {
        return message;
    }

    public void setMessage(TXGLinkMessage message) {
        this.message = message;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getTimeOut() {
        return timeOut;
    }

    public int getReSendCount() {
        return reSendCount;
    }

    public void setReSendCount(int reSendCount) {
        this.reSendCount = reSendCount;
    }

    public int getMaxSendCount() {
        return MAX_SEND_COUNT;
    }
}
