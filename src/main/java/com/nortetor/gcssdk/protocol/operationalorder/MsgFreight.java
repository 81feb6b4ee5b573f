/*
 * Packs a one-byte command under control code 0xC7 whose payload is always 1, with no fields to
 * fill. unpack only rewinds the payload index and reads nothing.
 */
package com.nortetor.gcssdk.protocol.operationalorder;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

public class MsgFreight extends TXGLinkMessage{
	public final static int TXG_MSG_FREIGHT_LENGTH = 1;
	public final static int TXG_MSG_FREIGHT_CONTROL = 0xC7;

	public MsgFreight(){
		super();
	}
	@Override
	public TXGLinkPacket pack() {
		TXGLinkPacket packet = new TXGLinkPacket(TXG_MSG_FREIGHT_LENGTH);
		packet.control = TXG_MSG_FREIGHT_CONTROL;
		packet.data.putByte((byte)1);
		return packet;
	}

	@Override
	public void unpack(TXGLinkPacket packet) {
		packet.data.resetIndex();
	}
}
