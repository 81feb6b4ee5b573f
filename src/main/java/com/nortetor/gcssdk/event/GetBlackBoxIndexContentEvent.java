/*
 * Describes one index entry: a success flag, an index number, a timestamp stored as a long and a
 * data size, all set once in the constructor.
 */
package com.nortetor.gcssdk.event;

public class GetBlackBoxIndexContentEvent {
    private boolean retCode = false;
    private int index = 0;
    private long timestamp = 0;
    private int dataSize =0;

    public GetBlackBoxIndexContentEvent(boolean result,int indexNo, long timestamp, int size)
    {
        this.retCode = result;
        this.index = indexNo;
        this.timestamp = timestamp;
        this.dataSize = size;
    }

    public boolean getRetCode() {
        return retCode;
    }
    public long getTimestamp() {
        return timestamp;
    }
    public int getDataSize() {
        return dataSize;
    }
    public int getIndex(){
        return index;
    }
}
