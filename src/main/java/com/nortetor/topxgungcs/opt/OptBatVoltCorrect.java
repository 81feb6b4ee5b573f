package com.nortetor.topxgungcs.opt;

/**
 * Measured battery voltage to calibrate against (handler com.nortetor.batVoltCorrect).
 */
public class OptBatVoltCorrect {
    public float batVolt;
}
