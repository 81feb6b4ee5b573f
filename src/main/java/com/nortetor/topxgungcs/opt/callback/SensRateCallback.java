package com.nortetor.topxgungcs.opt.callback;

/**
 * Reply of com.nortetor.sensRate; code 1 read, 0 failed.
 */
public class SensRateCallback {
    public int code;
    public int sensRateP;
    public int sensRateD;
    public int altRateP;
}
