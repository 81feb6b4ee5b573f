/*
 * Base for link messages: pack builds a TXGLinkPacket from a message, and unpack reads one back
 * into it.
 */
package com.nortetor.gcssdk.message;

public abstract class TXGLinkMessage {

    public int[] RX_ID;

    public abstract void unpack(TXGLinkPacket packet);

    public abstract TXGLinkPacket pack();
}
