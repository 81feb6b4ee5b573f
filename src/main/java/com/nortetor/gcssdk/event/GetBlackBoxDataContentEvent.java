/*
 * Holds a success flag, a package number and raw bytes, all fixed by the constructor;
 * getDataContent returns the stored array itself, not a copy.
 */
package com.nortetor.gcssdk.event;

public class GetBlackBoxDataContentEvent {
    private boolean retCode = false;
    private int packageNo = 0;
    private byte[] dataContent = null;

    public GetBlackBoxDataContentEvent(boolean result,int no, byte[] data)
    {
        retCode = result;
        packageNo = no;
        dataContent = data;
    }

    public boolean getRetCode() {
        return retCode;
    }
    public int getPackageNo() {
        return packageNo;
    }
    public byte[] getDataContent(){
        return dataContent;
    }
}
