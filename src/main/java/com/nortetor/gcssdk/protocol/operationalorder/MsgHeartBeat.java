/*
 * Builds and parses a heartbeat under control code 0xC1 that carries a single data mode byte,
 * defaulting to DATA_MODE_ALL. pack() writes the mode, and unpack() rewinds the payload and reads
 * it back with getUnsignedByte.
 */
package com.nortetor.gcssdk.protocol.operationalorder;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.message.TXGLinkPayload;

public class MsgHeartBeat extends TXGLinkMessage {
	public final static int TXG_MSG_HEART_BEAT_LENGTH = 1;
	public final static int TXG_MSG_HEART_BEAT_CONTROL = 0xC1;
	public final static int DATA_MODE_TEST = 0;
	public final static int DATA_MODE_ALL = 0xFF;

	public int data_mode = DATA_MODE_ALL;

	public MsgHeartBeat(int data_mode) {
		super();
		this.data_mode = data_mode;
	}

	public MsgHeartBeat() {
		this(DATA_MODE_ALL);
	}

	@Override
	public TXGLinkPacket pack() {
		TXGLinkPacket packet = new TXGLinkPacket(TXG_MSG_HEART_BEAT_LENGTH);
		packet.control = TXG_MSG_HEART_BEAT_CONTROL;
		// DATA_MODE_ALL is 0xFF, which casts to the byte -1 but keeps the bit pattern 0xFF in the
		// payload.
		packet.data.putByte((byte) data_mode);
		return packet;
	}

	@Override
	public void unpack(TXGLinkPacket packet) {
		TXGLinkPayload msg = packet.data;
		msg.resetIndex();
		data_mode = msg.getUnsignedByte();
	}

}
