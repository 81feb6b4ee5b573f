/*
 * Sends a one-byte status under control code 97 and decodes a returned status byte into six flags.
 * The no-argument constructor sets isGet, so pack sends a zero-length payload; the int constructor
 * sends that status as one byte. unpack always reads the first byte and spreads six of its bits
 * over the flags, whichever constructor was used. getStatus then turns the flags into a single
 * Chinese text.
 */
package com.nortetor.gcssdk.protocol.telemeasuringdata;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.utils.CommonUtil;

/**
 * Description :监管状态
 */

public class MsgRegulatoryState extends TXGLinkMessage {
    public static final int TXG_MSG_REGULATORY_STATE_HEAD = 97;
    private static final int REQUEST_LENGTH = 0;

    /**
     * Set only by the constructors; decides whether pack writes the status byte.
     */
    private boolean isGet = false;
    private int status = 0;

    private boolean hasConnected = false;
    private boolean hasFetchFence = false;
    private boolean hasAuthToFly = false;
    private boolean warningLevel1 = false;
    private boolean warningLevel2 = false;
    private boolean enterNoFlyZone = false;



    public MsgRegulatoryState() {
        super();
        isGet = true;
    }

    public MsgRegulatoryState(int status) {
        super();
        isGet = false;
        this.status = status;
    }

    @Override
    public TXGLinkPacket pack() {
        int length = isGet ? REQUEST_LENGTH : 1;
        TXGLinkPacket msg = new TXGLinkPacket(length);
        msg.control = TXG_MSG_REGULATORY_STATE_HEAD;
        if(!isGet){
            msg.data.putByte((byte)status);
        }
        return msg;
    }

    @Override
    public void unpack(TXGLinkPacket pack) {
        pack.data.resetIndex();
        // Only array indices 0 to 5 are used, and index 3 maps to enterNoFlyZone, ahead of the two
        // warning levels.
        byte state = pack.data.getByte();
        byte[] result = CommonUtil.getBitArray2(state);
        hasConnected = result[0] == 1 ? true : false;
        hasFetchFence = result[1] == 1 ? true : false;
        hasAuthToFly = result[2] == 1 ? true : false;
        enterNoFlyZone = result[3] == 1 ? true : false;
        warningLevel1 = result[4] == 1 ? true : false;
        warningLevel2 = result[5] == 1 ? true : false;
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

    public boolean isWarningLevel1() {
        return warningLevel1;
    }

    public boolean isWarningLevel2() {
        return warningLevel2;
    }

    public void setWarningLevel2(boolean warningLevel2) {
        this.warningLevel2 = warningLevel2;
    }

    public boolean isEnterNoFlyZone() {
        return enterNoFlyZone;
    }

    /**
     * The checks run in the order connected, fence, authorised, so the first missing step decides
     * the text. Once authorised, each later check overwrites the earlier one. With enterNoFlyZone
     * and warningLevel2 both set, the result is the level-two warning text.
     */
    public String getStatus() {
        String statusText = "";
        // 0 未与监管服务器建立连接
        if (!hasConnected) {
            statusText = "未与监管服务器建立连接";
        } else if (!hasFetchFence) { // 1 未获得到电子围栏
            statusText = "未获取到电子围栏";
        } else if (!hasAuthToFly) { // 2 未被授权起飞
            statusText = "未被授权起飞";
        } else { // 3 已被授权起飞
            statusText = "已被授权起飞";
            // 4 进入禁飞区
            if (enterNoFlyZone) {
                statusText = "进入禁飞区";
            }
            // 5 即将进入禁飞区，一级警报
            if (warningLevel1) {
                statusText = "即将进入禁飞区，一级警报";
            }
            // 6 即将进入禁飞区，二级警报
            if (warningLevel2) {
                statusText = "即将进入禁飞区，二级警报";
            }
        }

        return statusText;
    }
}
