/*
 * Holds the charset, packet helper and heartbeat helper for a socket client. Setters return this
 * so calls can be chained, and the helper setters store the result of the argument's copy().
 */
package com.nortetor.gcssdk.socketclient.helper;

public class SocketConfigure {

    private String charsetName;

    private SocketPacketHelper socketPacketHelper;

    private HeartBeatHelper heartBeatHelper;

    final SocketConfigure self = this;

    public SocketConfigure setCharsetName(String charsetName) {
        this.charsetName = charsetName;
        return this;
    }

    public String getCharsetName() {
        // An unset charset becomes "UTF-8" on the first read and stays stored.
        if (charsetName == null) {
            charsetName = "UTF-8";
        }
        return charsetName;
    }

    public SocketConfigure setSocketPacketHelper(SocketPacketHelper socketPacketHelper) {
        // Calls copy() on the argument, so passing null throws NullPointerException.
        this.socketPacketHelper = socketPacketHelper.copy();
        return this;
    }

    public SocketPacketHelper getSocketPacketHelper() {
        return socketPacketHelper;
    }

    public SocketConfigure setHeartBeatHelper(HeartBeatHelper heartBeatHelper) {
        this.heartBeatHelper = heartBeatHelper.copy();
        return this;
    }

    public HeartBeatHelper getHeartBeatHelper() {
        return heartBeatHelper;
    }
}
