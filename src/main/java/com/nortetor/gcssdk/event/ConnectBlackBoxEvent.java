/*
 * Holds a success flag and a sync flag that are set only by the constructors; the single-argument
 * constructor leaves the sync flag at its default of true.
 */
package com.nortetor.gcssdk.event;

public class ConnectBlackBoxEvent {
    private boolean bResult = false;     //true:成功，false:失败
    private boolean bSyncType = true;   //true:同步，false:异步

    public ConnectBlackBoxEvent(boolean result)
    {
        bResult=result;
    }

    public ConnectBlackBoxEvent(boolean result,boolean isSyncType)
    {
        bResult=result;
        bSyncType = isSyncType;
    }

    public boolean getResult() {
        return bResult;
    }

    public boolean getSyncType() {
        return bSyncType;
    }
}
