/*
 * Packs a one-byte steering engine switch command under control code 0xC9. turnType is private and
 * set only through the constructor, so each instance always packs the value it was built with; for
 * example, TURN_ON sends the byte 1.
 */
package com.nortetor.gcssdk.protocol.operationalorder;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

public class MsgTurnSteeringEngine extends TXGLinkMessage{
	public final static int TXG_MSG_TURN_LENGTH = 1;
	public final static int TXG_MSG_TURN_CONTROL = 0xC9;

	public static final int TURN_OFF = 0;//舵机关
	public static final int TURN_ON = 1;//舵机开
	
	private int turnType;

	
	public MsgTurnSteeringEngine(int turnType) {
		super();
		this.turnType = turnType;
	}

	
	@Override
	public TXGLinkPacket pack() {
		TXGLinkPacket packet = new TXGLinkPacket(TXG_MSG_TURN_LENGTH);
		packet.control = TXG_MSG_TURN_CONTROL;
		packet.data.putByte((byte) turnType);
		return packet;
	}

	@Override
	public void unpack(TXGLinkPacket packet) {
		packet.data.resetIndex();
	}

}
