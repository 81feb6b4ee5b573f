/*
 * Packs a manual velocity command under control code 0xC6. It sends x and y velocities as shorts
 * scaled by 1000, z velocity as a byte scaled by 10, then r_yaw_d and two reserved bytes
 * defaulting to 0xFF, for 2+2+1+1+1+1 = 8 bytes.
 */
package com.nortetor.gcssdk.protocol.operationalorder;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

public class MsgControl extends TXGLinkMessage {
	public final static int TXG_MSG_CONTROL_LENGTH = 8;
	public final static int TXG_MSG_CONTROL_CONTROL = 0xC6;

	public double vel_x_d = 0;//NE 北东
	public double vel_y_d = 0;
	public float vel_z_d = 0;
	public int r_yaw_d = 0;
	public int res_1 = 0xFF;
	public int res_2 = 0xFF;

	@Override
	public TXGLinkPacket pack() {
		TXGLinkPacket packet = new TXGLinkPacket(TXG_MSG_CONTROL_LENGTH);
		packet.control = TXG_MSG_CONTROL_CONTROL;

		// Example: 1.5 becomes 1500; values beyond ±32.767 do not fit the short.
		packet.data.putShort((short) (vel_x_d * 1000));
		packet.data.putShort((short) (vel_y_d * 1000));
		packet.data.putByte((byte) (vel_z_d * 10));
		packet.data.putByte((byte) r_yaw_d);
		packet.data.putByte((byte) res_1);
		packet.data.putByte((byte) res_2);

		return packet;

	}

	@Override
	public void unpack(TXGLinkPacket packet) {

	}
	
	public MsgControl(TXGLinkPacket packet) {
		super();
		RX_ID = packet.RX_ID;
	}
	
	public MsgControl() {
		super();
	}

}
