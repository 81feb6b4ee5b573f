/*
 * Pairs a TXGLinkMessage with a TXGLinkPacket; both fields are public and mutable, so getData and
 * getPacket are not the only way to reach them.
 */
package com.nortetor.gcssdk.event;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

public class MessageEvent {
	public TXGLinkMessage message;
	public TXGLinkPacket packet;
	public MessageEvent(TXGLinkMessage message, TXGLinkPacket packet) {
		super();
		this.message = message;
		this.packet = packet;
	}
	public TXGLinkMessage getData()
	{
		return message;
	}
	public TXGLinkPacket getPacket(){
		return packet;
	}

}
