package com.nortetor.gcssdk.protocol.fileparameter;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.message.TXGLinkResponse;
import com.nortetor.gcssdk.protocol.type.MAV_RESULT;

public class MsgMoudleVersion extends TXGLinkMessage
{
    public static final int TXG_MSG_MOUDLE_VERSION_CONTROL = 0x10;
    public static final int TXG_MSG_MOUDLE_VERSION_LENGTH = 1;

    public int moudleId;


    public MsgMoudleVersion()
    {

    }

    @Override
    public TXGLinkPacket pack()
    {
        TXGLinkPacket pack = new TXGLinkPacket(TXG_MSG_MOUDLE_VERSION_LENGTH);
        pack.data.putByte((byte) moudleId);
        pack.control = TXG_MSG_MOUDLE_VERSION_CONTROL;
        return pack;
    }

    @Override
    public void unpack(TXGLinkPacket pack)
    {

    }

    public static class MoudleVersionResponse extends TXGLinkResponse
    {
        public int moudleId;
        public int moudleType;
        public int firstVer;//主版本号
        public int secondVer;//副版本号
        @Override
        public void unpack(TXGLinkPacket pack)
        {
            pack.data.resetIndex();
            // The reply length picks the layout: 3 bytes hold id, major and minor, and 6 bytes add
            // a type byte. Any other length sets nothing, leaving result as it was.
            if(pack.data.size() == 3)
            {
                this.result = MAV_RESULT.MAV_RESULT_GET;
                this.moudleId = pack.data.getUnsignedByte();
                this.firstVer = pack.data.getUnsignedByte();
                this.secondVer = pack.data.getUnsignedByte();
            }
            else if(pack.data.size() == 6)
            {
                this.result = MAV_RESULT.MAV_RESULT_GET;
                this.moudleId = pack.data.getUnsignedByte();
                this.firstVer = pack.data.getUnsignedByte();
                this.secondVer = pack.data.getUnsignedByte();
                // The type is read as a signed byte, unlike the unsigned version bytes. The last
                // two bytes of a 6-byte body are not read.
                this.moudleType = pack.data.getByte();
            }
        }
    }

}
