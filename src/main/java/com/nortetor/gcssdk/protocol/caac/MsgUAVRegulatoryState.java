/*
 * Polls a status byte: pack sends an empty body on control 49. unpack skips the reply's first
 * byte, splits the second into a bit array through CommonUtil.getBitArray2, and maps five entries
 * onto the flags read by the getters.
 */
package com.nortetor.gcssdk.protocol.caac;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.utils.CommonUtil;

public class MsgUAVRegulatoryState extends TXGLinkMessage {

    private static final int REQUEST_LENGTH = 0;
    public static final int TXG_MSG_REGULATORY_STATE_HEAD = 49;

    /**
     * All five flags stay false until unpack runs, and each unpack overwrites every one of them.
     */
    private boolean hasConnected = false;
    private boolean hasFetchFence = false;
    private boolean hasAuthToFly = false;
    private boolean enterWarningZone = false;
    private boolean enterNoFlyZone = false;

    @Override
    public TXGLinkPacket pack() {
        TXGLinkPacket packet = new TXGLinkPacket(REQUEST_LENGTH);
        packet.control = TXG_MSG_REGULATORY_STATE_HEAD;
        return packet;
    }

    @Override
    public void unpack(TXGLinkPacket packet) {
        packet.data.resetIndex();
        // skip the leading byte
        packet.data.getUnsignedByte();
        // Only entries 0 to 4 are used, and which bit each index holds is set by getBitArray2. An
        // entry counts as set only when it equals exactly 1.
        byte[] states = CommonUtil.getBitArray2(packet.data.getByte());
        hasConnected = (states[0] == 1);
        hasFetchFence = (states[1] == 1);
        hasAuthToFly = (states[2] == 1);
        enterWarningZone = (states[3] == 1);
        enterNoFlyZone = (states[4] == 1);
    }

    public boolean isHasConnected() {
        return hasConnected;
    }

    public boolean isHasFetchFence() {
        return hasFetchFence;
    }

    public boolean isHasAuthToFly() {
        return hasAuthToFly;
    }

    public boolean isEnterWarningZone() {
        return enterWarningZone;
    }

    public boolean isEnterNoFlyZone() {
        return enterNoFlyZone;
    }
}
