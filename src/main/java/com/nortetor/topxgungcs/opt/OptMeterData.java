/*
 * Plain holder of flight readings pushed to the page under handler com.nortetor.meterdata; its
 * public fields carry values only, with no logic.
 */
package com.nortetor.topxgungcs.opt;

import java.util.List;

/**
 * Flight data pushed to the page (handler com.nortetor.meterdata).
 */
public class OptMeterData {
    public float shockExp;
    public int throttleOut;
    public float battVoltage;
    public String lockStatus;
    public int D_RTL;
    public String flightTime;
    public String flightMode;
    public List<String> fault;
    public float relaAlt;
    public float climbRate;
    public float speed;
    public int satNum;
}
