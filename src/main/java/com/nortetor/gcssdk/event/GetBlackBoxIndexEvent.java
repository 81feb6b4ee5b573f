/*
 * Pairs a success flag with the last index number, both set once by the constructor and read
 * through getters.
 */
package com.nortetor.gcssdk.event;

public class GetBlackBoxIndexEvent {
    private boolean retCode = false;
    private int lastIndex = 0;
    public GetBlackBoxIndexEvent(boolean result,int index)
    {
        retCode = result;
        lastIndex = index;
    }
    public boolean getRetCode() {
        return retCode;
    }
    public int getLastIndex() {
        return lastIndex;
    }
}
