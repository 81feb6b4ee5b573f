/*
 * Pairs a success flag with a reported data size, both fixed in the constructor and read through
 * getters.
 */
package com.nortetor.gcssdk.event;

public class GetBlackBoxDataSizeEvent {
    private boolean retCode = false;
    private int dataSize = 0;

    public GetBlackBoxDataSizeEvent(boolean result, int size)
    {
        retCode = result;
        dataSize = size;
    }

    public boolean getRetCode() {
        return retCode;
    }
    public int getDataSize() {
        return dataSize;
    }
}
