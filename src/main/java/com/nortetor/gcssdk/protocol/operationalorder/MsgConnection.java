/*
 * Builds and parses the connection message under control code 0xC1: a data mode byte followed by
 * the sender's current time. pack() formats the local clock with DATE_FORMAT, splits it at the
 * dashes into six fields and writes each as one byte, for 1 + 6 = 7 bytes. unpack() reads the mode
 * and the six time bytes back into date.
 */
package com.nortetor.gcssdk.protocol.operationalorder;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.message.TXGLinkPayload;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MsgConnection extends TXGLinkMessage {
	public final static int TXG_MSG_CONNECTION_LENGTH = 7;
	public final static int TXG_MSG_CONNECTION_CONTROL = 0xC1;
	public final static int DATA_MODE_TEST = 0;
	public final static int DATA_MODE_ALL = 0xFF;
	public final static String DATE_FORMAT = "yy-MM-dd-HH-mm-ss";

	public int data_mode = DATA_MODE_ALL;

	public byte[] date;

	public MsgConnection(int data_mode) {
		super();
		this.data_mode = data_mode;
	}
	
	public MsgConnection(TXGLinkPacket packet) {
		super();
		RX_ID = packet.RX_ID;
	}
	
	public MsgConnection() {
		this(DATA_MODE_ALL);
	}

	@Override
	public TXGLinkPacket pack() {
		TXGLinkPacket packet = new TXGLinkPacket(TXG_MSG_CONNECTION_LENGTH);
		packet.control = TXG_MSG_CONNECTION_CONTROL;
		packet.data.putByte((byte) data_mode);
		// current time, one byte per date/time field
		Date now = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
		// Every field in the pattern has two digits, so each parses to at most 99 and fits a
		// signed byte.
		String[] nowDate = formatter.format(now).split("-");
		for (String field : nowDate) {
			packet.data.putByte((byte) Integer.parseInt(field));
		}
		return packet;
	}

	@Override
	public void unpack(TXGLinkPacket packet) {
		TXGLinkPayload msg = packet.data;
		msg.resetIndex();
		data_mode = msg.getUnsignedByte();
		// Sized 6, one slot for each time field after the mode byte.
		date = new byte[TXG_MSG_CONNECTION_LENGTH - 1];
		date[0] = msg.getByte();
		date[1] = msg.getByte();
		date[2] = msg.getByte();
		date[3] = msg.getByte();
		date[4] = msg.getByte();
		date[5] = msg.getByte();
	}

}
