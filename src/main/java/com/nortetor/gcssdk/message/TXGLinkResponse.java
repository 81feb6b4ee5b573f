/*
 * Base for replies: unpack reads a received TXGLinkPacket, and result holds a MAV_RESULT for
 * subclasses to set.
 */
package com.nortetor.gcssdk.message;

import com.nortetor.gcssdk.protocol.type.MAV_RESULT;

public abstract class TXGLinkResponse {

    public MAV_RESULT result;

    public abstract void unpack(TXGLinkPacket packet);

}
