package com.nortetor.topxgungcs.opt;

/**
 * GPS antenna offset to set (handler com.nortetor.setGpsLocation).
 */
public class OptSetGpsLocation {
    public int gpsX;
    public int gpsY;
}
