/*
 * Packs a follow target under control code 0xC5 as longitude then latitude, each an int scaled by
 * 1e7, for 8 bytes. The packet constructor copies only RX_ID, so lon and lat stay 0 until set.
 */
package com.nortetor.gcssdk.protocol.operationalorder;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

public class MsgFollow extends TXGLinkMessage {
	public final static int TXG_MSG_FOLLOW_LENGTH = 8;
	public final static int TXG_MSG_FOLLOW_CONTROL = 0xC5;

	public double lon;
	public double lat;

	@Override
	public TXGLinkPacket pack() {
		TXGLinkPacket packet = new TXGLinkPacket(TXG_MSG_FOLLOW_LENGTH);
		packet.control = TXG_MSG_FOLLOW_CONTROL;
		packet.data.putInt((int) (lon * 1e7));
		packet.data.putInt((int) (lat * 1e7));

		return packet;
	}

	@Override
	public void unpack(TXGLinkPacket packet) {

	}
	
	public MsgFollow(TXGLinkPacket packet) {
		super();
		RX_ID = packet.RX_ID;
	}
	
	public MsgFollow() {
		super();
	}

}
