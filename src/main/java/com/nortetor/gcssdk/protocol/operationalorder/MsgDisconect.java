/*
 * Packs an empty-payload message under control code 0xC1, the same code as the connection and
 * heartbeat messages, which differ from it only by payload length (7 and 1). unpack only rewinds
 * the payload index.
 */
package com.nortetor.gcssdk.protocol.operationalorder;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

public class MsgDisconect extends TXGLinkMessage{
	public final static int TXG_MSG_DISCONECT_LENGTH = 0;
	public final static int TXG_MSG_DISCONECT_CONTROL = 0xC1;

	@Override
	public TXGLinkPacket pack() {
		TXGLinkPacket packet = new TXGLinkPacket(TXG_MSG_DISCONECT_LENGTH);
		packet.control = TXG_MSG_DISCONECT_CONTROL;
		
		return packet;
	}

	@Override
	public void unpack(TXGLinkPacket packet) {
		packet.data.resetIndex();
	}
	
	public MsgDisconect(){
		
	}
	
}
