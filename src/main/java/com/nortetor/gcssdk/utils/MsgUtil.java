/*
 * Builds fixed-size binary command frames that are broadcast to the group-wide receiver ID. There
 * are three kinds: follow-me coordinates, velocity control and a loiter command. Every frame has
 * the same layout: 2 start bytes, 4 RX ID bytes, a message ID byte, a length byte, the payload,
 * the CRC low byte, the CRC high byte and 2 end bytes. That is 12 bytes of framing around the
 * payload. A fresh CRC is fed every byte from the start marker through the payload, in frame
 * order, before the buffer is filled with the same bytes.
 */
package com.nortetor.gcssdk.utils;

import com.nortetor.gcssdk.message.CRC;
import com.nortetor.gcssdk.message.TXGLinkPayload;
import com.nortetor.gcssdk.protocol.operationalorder.MsgCmd;
import com.nortetor.gcssdk.protocol.operationalorder.MsgControl;
import com.nortetor.gcssdk.protocol.operationalorder.MsgFollow;

public class MsgUtil {
    /**
     * The values are held as ints 0–255 because Java bytes are signed; each (byte) cast keeps the
     * low eight bits, so 235 becomes 0xEB.
     */
    public static final int[] TXGLINK_STX = {235, 144};
    /**
     * The end marker follows the checksum and is not fed into the CRC.
     */
    public static final int[] TXGLINK_END = {81, 90};
    public static final int[] RX_ID = {255, 255, 255, 255}; //group all


    /**
     * follow me，发送经纬度
     */
    public static byte[] getMsgFollow(double lon,double lat) {
        // The CRC calls below must mirror the buffer writes further down byte for byte; a field
        // added to only one of the two makes the checksum disagree with the frame.
        int msg_id = MsgFollow.TXG_MSG_FOLLOW_CONTROL;

        int lenth = MsgFollow.TXG_MSG_FOLLOW_LENGTH; //fix value= 2x4 bytes
        CRC mytx_crc = new CRC();
        /***************************************************************************
         Build Header
         */
        mytx_crc.update_checksum((byte) TXGLINK_STX[0]);
        mytx_crc.update_checksum((byte) TXGLINK_STX[1]);
        /***************************************************************************
         Copy the RX ID values
         */

        mytx_crc.update_checksum((byte) RX_ID[0]);
        mytx_crc.update_checksum((byte) RX_ID[1]);
        mytx_crc.update_checksum((byte) RX_ID[2]);
        mytx_crc.update_checksum((byte) RX_ID[3]);

        /***************************************************************************
         Build Header
         */
        mytx_crc.update_checksum((byte) msg_id);
        mytx_crc.update_checksum((byte) lenth);

        TXGLinkPayload data = new TXGLinkPayload(lenth);
        // Degrees are scaled by 10^7 and truncated toward zero: 113.9 becomes 1139000000. This
        // fits an int for any value within ±180, since the int limit corresponds to about 214.7.
        data.putInt((int) (lon * 10000000));
        data.putInt((int) (lat * 10000000));
        // The byte count actually written into the payload drives both the CRC loop and the copy
        // loop.
        int data_lenth = data.size();
        for (int i = 0; i < data_lenth; i++) {
            mytx_crc.update_checksum(data.payload.get(i));
        }

        // 20 bytes = 12 framing + 8 payload; a payload longer than 8 bytes overruns with
        // ArrayIndexOutOfBoundsException.
        byte[] buffer = new byte[20];
        int k = 0;
        buffer[k++] = (byte) TXGLINK_STX[0];
        buffer[k++] = (byte) TXGLINK_STX[1];
        /***************************************************************************
         Copy the RX ID values
         */

        buffer[k++] = (byte) RX_ID[0];
        buffer[k++] = (byte) RX_ID[1];
        buffer[k++] = (byte) RX_ID[2];
        buffer[k++] = (byte) RX_ID[3];

        /***************************************************************************
         Build Header
         */
        buffer[k++] = (byte) msg_id;
        buffer[k++] = (byte) lenth;

        for (int i = 0; i < data_lenth; i++) {
            buffer[k++] = data.payload.get(i);
        }
        // The checksum is stored low byte first, then high byte.
        buffer[k++] = (byte) mytx_crc.getLSB();
        buffer[k++] = (byte) mytx_crc.getMSB();
        buffer[k++] = (byte) TXGLINK_END[0];
        buffer[k++] = (byte) TXGLINK_END[1];
        return buffer;
    }


    /**
     * The velocity payload is two shorts, then four single bytes: vertical speed, sub-command,
     * script ID and enable mask.
     */
    public static byte[] getMsgControl(double vel_x_d, double vel_y_d, float vel_z_d) {
        int msg_id = MsgControl.TXG_MSG_CONTROL_CONTROL;
        int lenth = MsgControl.TXG_MSG_CONTROL_LENGTH; //fix value= 2x2 + 4x1 bytes
        CRC mytx_crc = new CRC();
        /***************************************************************************
         Build Header
         */
        mytx_crc.update_checksum((byte) TXGLINK_STX[0]);
        mytx_crc.update_checksum((byte) TXGLINK_STX[1]);
        /***************************************************************************
         Copy the RX ID values
         */

        mytx_crc.update_checksum((byte) RX_ID[0]);
        mytx_crc.update_checksum((byte) RX_ID[1]);
        mytx_crc.update_checksum((byte) RX_ID[2]);
        mytx_crc.update_checksum((byte) RX_ID[3]);

        /***************************************************************************
         Build Header
         */
        mytx_crc.update_checksum((byte) msg_id);
        mytx_crc.update_checksum((byte) lenth);

        TXGLinkPayload data = new TXGLinkPayload(lenth);
        // Scaled by 1000 and narrowed through int to short: 1.5 becomes 1500. Values beyond about
        // ±32.767 wrap instead of saturating.
        data.putShort((short) (vel_x_d * 1000));//vel_x
        data.putShort((short) (vel_y_d * 1000));//vel_y

        // Scaled by 10 into one signed byte: 2.5 becomes 25. Magnitudes above about 12.7 wrap
        // around.
        data.putByte((byte) (vel_z_d * 10));//vel_z
        data.putByte((byte) 0);//sub_cmd
        //默认使能所有自动脚本控制
        data.putByte((byte) 0xFF);//script_id
        data.putByte((byte) 0xFF);//ctr_enable

        int data_lenth = data.size();
        for (int i = 0; i < data_lenth; i++) {
            mytx_crc.update_checksum(data.payload.get(i));
        }
        // 20 = 12 framing + 8 payload bytes (2 + 2 + 1 + 1 + 1 + 1).
        byte[] buffer = new byte[20];
        int k = 0;
        buffer[k++] = (byte) TXGLINK_STX[0];
        buffer[k++] = (byte) TXGLINK_STX[1];
        /***************************************************************************
         Copy the RX ID values
         */

        buffer[k++] = (byte) RX_ID[0];
        buffer[k++] = (byte) RX_ID[1];
        buffer[k++] = (byte) RX_ID[2];
        buffer[k++] = (byte) RX_ID[3];

        /***************************************************************************
         Build Header
         */
        buffer[k++] = (byte) msg_id;
        buffer[k++] = (byte) lenth;

        for (int i = 0; i < data_lenth; i++) {
            buffer[k++] = data.payload.get(i);
        }
        buffer[k++] = (byte) mytx_crc.getLSB();
        buffer[k++] = (byte) mytx_crc.getMSB();
        buffer[k++] = (byte) TXGLINK_END[0];
        buffer[k++] = (byte) TXGLINK_END[1];
        return buffer;
    }

    /**
     * The loiter payload is only the sub-command byte and a zero parameter length, so no
     * parameters follow.
     */
    public static byte[] getMsgEnterLOITER () {
        int msg_id = MsgCmd.TXG_MSG_CMD_CONTROL;
        int lenth = MsgCmd.TXG_MSG_CMD_LENGTH; //fix value= 2x1 bytes
        CRC mytx_crc = new CRC();
        /***************************************************************************
         Build Header
         */
        mytx_crc.update_checksum((byte) TXGLINK_STX[0]);
        mytx_crc.update_checksum((byte) TXGLINK_STX[1]);
        /***************************************************************************
         Copy the RX ID values
         */

        mytx_crc.update_checksum((byte) RX_ID[0]);
        mytx_crc.update_checksum((byte) RX_ID[1]);
        mytx_crc.update_checksum((byte) RX_ID[2]);
        mytx_crc.update_checksum((byte) RX_ID[3]);

        /***************************************************************************
         Build Header
         */
        mytx_crc.update_checksum((byte) msg_id);
        mytx_crc.update_checksum((byte) lenth);


        TXGLinkPayload data = new TXGLinkPayload(lenth);


        data.putByte((byte) MsgCmd.CMD_TYPE_LOITER);//sub_cmd
        data.putByte((byte)0);//param_len

        int data_lenth = data.size();
        for (int i = 0; i < data_lenth; i++) {
            mytx_crc.update_checksum(data.payload.get(i));
        }
        // 14 = 12 framing bytes + the 2 payload bytes.
        byte[] buffer = new byte[14];
        int k = 0;
        buffer[k++] = (byte) TXGLINK_STX[0];
        buffer[k++] = (byte) TXGLINK_STX[1];
        /***************************************************************************
         Copy the RX ID values
         */
        buffer[k++] = (byte) RX_ID[0];
        buffer[k++] = (byte) RX_ID[1];
        buffer[k++] = (byte) RX_ID[2];
        buffer[k++] = (byte) RX_ID[3];

        /***************************************************************************
         Build Header
         */
        buffer[k++] = (byte) msg_id;
        buffer[k++] = (byte) lenth;

        for (int i = 0; i < data_lenth; i++) {
            buffer[k++] = data.payload.get(i);
        }
        buffer[k++] = (byte) mytx_crc.getLSB();
        buffer[k++] = (byte) mytx_crc.getMSB();
        buffer[k++] = (byte) TXGLINK_END[0];
        buffer[k++] = (byte) TXGLINK_END[1];
        return buffer;
    }

}
