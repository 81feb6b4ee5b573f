/*
 * Packs a fly-to-point command under control code 0xC4. Longitude and latitude are ints scaled by
 * 1e7, altitude is a short scaled by 10 and velocity is one byte scaled by 10, for 4+4+2+1 = 11
 * bytes.
 */
package com.nortetor.gcssdk.protocol.operationalorder;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

public class MsgClickFly extends TXGLinkMessage {
	public final static int TXG_MSG_CLICKFLAY_LENGTH = 11;
	public final static int TXG_MSG_CLICKFLAY_CONTROL = 0xC4;

	public double lon;
	public double lat;
	public float alt;
	public float velocity;
	
	@Override
	public TXGLinkPacket pack() {
		TXGLinkPacket packet = new TXGLinkPacket(TXG_MSG_CLICKFLAY_LENGTH);
		packet.control = TXG_MSG_CLICKFLAY_CONTROL;
		// Example: a longitude of 116.5 becomes 1165000000, and even 180 degrees (1800000000) fits
		// an int.
		packet.data.putInt((int) (lon * 1e7));
		packet.data.putInt((int) (lat * 1e7));
		packet.data.putShort((short) (alt * 10));
		// A velocity of 5.0 becomes 50; only the low 8 bits of the scaled value are sent.
		packet.data.putByte((byte) (velocity * 10));

		return packet;

	}

	@Override
	public void unpack(TXGLinkPacket packet) {

	}
	
	public MsgClickFly(TXGLinkPacket packet) {
		super();
		RX_ID = packet.RX_ID;
	}
	
	public MsgClickFly() {
		super();
	}

}
