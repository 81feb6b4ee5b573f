package com.nortetor.gcssdk.cloud.bean;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

/**
 * Job parameters kept with a flight record: the spray width in metres. It is only stored and
 * read back from the flight CSV, never sent over the link.
 */
public class MsgParamsUpload extends TXGLinkMessage {

    /**
     * Spray width in metres, set and read directly; neither pack nor unpack touches it.
     */
    public float sparyWidth;

    @Override
    public void unpack(TXGLinkPacket packet) {
    }

    @Override
    public TXGLinkPacket pack() {
        return null;
    }
}
