package com.nortetor.topxgungcs.opt.callback;

/**
 * Reply of com.nortetor.gpsLocation; code 1 read, 0 failed.
 */
public class GpsLocationCallback {
    public int code;
    /**
     * gpsX and gpsY matter only when code is 1.
     */
    public int gpsX;
    public int gpsY;
}
