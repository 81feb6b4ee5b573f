package com.nortetor.gcssdk.protocol.fileparameter;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.message.TXGLinkResponse;
import com.nortetor.gcssdk.protocol.type.MAV_RESULT;
import com.nortetor.gcssdk.protocol.type.ModuleType;
import com.nortetor.gcssdk.utils.CommonUtil;

import java.util.HashMap;

public class MsgMoudleStatus extends TXGLinkMessage
{
    public static final int TXG_MSG_MOUDLE_STATUS_CONTROL = 0x14;
    public static final int TXG_MSG_MOUDLE_STATUS_LENGTH = 0;

    public MsgMoudleStatus()
    {

    }

    @Override
    public TXGLinkPacket pack()
    {
        TXGLinkPacket pack = new TXGLinkPacket(TXG_MSG_MOUDLE_STATUS_LENGTH);
        pack.control = TXG_MSG_MOUDLE_STATUS_CONTROL;
        return pack;
    }

    @Override
    public void unpack(TXGLinkPacket pack)
    {

    }

    public static class MoudleStatusResponse extends TXGLinkResponse
    {
        /**
         * Filled only when the result byte is MAV_RESULT_GET and the body is 3 or 5 bytes long.
         * Otherwise the map stays empty.
         */
        public HashMap<String, Integer> statusMap = new HashMap<>();

        @Override
        public void unpack(TXGLinkPacket pack)
        {
            pack.data.resetIndex();
            result = MAV_RESULT.getType(pack.data.getByte());
            if (result == MAV_RESULT.MAV_RESULT_GET)
            {
                // Both accepted sizes read only the result byte and the next two bytes, so the
                // last two bytes of a 5-byte body are left unread.
                if (pack.data.size() == 3 || pack.data.size() == 5)
                {
                    // one status bit per module, indexed by module type
                    byte[] array = CommonUtil.getBitArray(pack.data.getShort());
                    CommonUtil.reverseByteArray(array);
                    int i = 0;
                    for (byte by : array)
                    {
                        // Bit index i doubles as the module type code. Indices with no ModuleType
                        // are skipped, so the map holds at most 16 entries.
                        ModuleType type = ModuleType.getType(i);
                        if (type != null)
                            statusMap.put(type.getName(), (int) by);
                        i++;
                    }
                }
            }
        }
    }

}
