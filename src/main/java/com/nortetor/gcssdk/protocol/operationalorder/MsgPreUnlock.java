/*
 * Packs a pre-unlock command under control code 0xC8 with a fixed one-byte payload of 1 and no
 * settable fields. unpack only rewinds the payload index.
 */
package com.nortetor.gcssdk.protocol.operationalorder;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

public class MsgPreUnlock extends TXGLinkMessage {
	public final static int TXG_MSG_PRE_UNLOCK_LENGTH = 1;
	public final static int TXG_MSG_PRE_UNLOCK_CONTROL = 0xC8;

	public MsgPreUnlock() {
		super();
	}

	@Override
	public TXGLinkPacket pack() {
		TXGLinkPacket packet = new TXGLinkPacket(TXG_MSG_PRE_UNLOCK_LENGTH);
		packet.control = TXG_MSG_PRE_UNLOCK_CONTROL;
		packet.data.putByte((byte)1);
		
		return packet;
	}

	@Override
	public void unpack(TXGLinkPacket packet) {
		packet.data.resetIndex();
	}

}
