/*
 * Carries a one-byte order code under control code 98. The no-argument constructor sets isGet, so
 * pack sends a zero-length packet and unpack stores the first returned byte in order. The int
 * constructor sends that order as a single byte; its unpack reads the byte and discards it.
 * getOrderInfo maps codes 1 to 3 to a Chinese description.
 */
package com.nortetor.gcssdk.protocol.telemeasuringdata;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

/**
 * Description :控制命令
 */

public class MsgControlOrder extends TXGLinkMessage {
    public static final int TXG_MSG_CONTROL_ORDER_CONTROL = 98;

    private boolean isGet = false;
    private int order = 0;



    public MsgControlOrder() {
        super();
        isGet = true;
    }

    public MsgControlOrder(int order) {
        super();
        isGet = false;
        this.order = order;
    }

    @Override
    public TXGLinkPacket pack() {
        int length = isGet ? 0 : 1;
        TXGLinkPacket msg = new TXGLinkPacket(length);
        msg.control = TXG_MSG_CONTROL_ORDER_CONTROL;
        if(!isGet){
            // Only the low 8 bits of order are sent, so 257 goes out as 1.
            msg.data.putByte((byte)order);
        }
        return msg;
    }

    @Override
    public void unpack(TXGLinkPacket pack) {
        pack.data.resetIndex();
        if(!isGet){
            pack.data.getByte();
        }else{
            order = pack.data.getByte();
        }
    }

    public int getOrder() {
        return order;
    }

    public String getOrderInfo() {
        // Code 0 and any value other than 1, 2 or 3 leave this empty string as the result.
        String orderInfo = "";
        switch (order){
            case 1:
                orderInfo = "无人机需立即降落";
                break;
            case 2:
                orderInfo = "无人机一小时之内离开指定区域，无法离开的完成返航备降";
                break;
            case 3:
                orderInfo = "无人机三小时之内离开指定区域，无法离开的完成返航备降";
                break;
            case 0:
                break;
        }
        return orderInfo;

    }
}
