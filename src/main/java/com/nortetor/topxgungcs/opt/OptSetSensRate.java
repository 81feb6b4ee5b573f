package com.nortetor.topxgungcs.opt;

/**
 * Attitude P/D and altitude-hold P gains to set (handler com.nortetor.setSensRate).
 */
public class OptSetSensRate {
    public int sensRateP;
    public int sensRateD;
    public int altRateP;
}
