package com.nortetor.topxgungcs.opt;

/**
 * Wheelbase code to set (handler com.nortetor.setWheelbase).
 */
public class OptSetWheelBase {
    public int wheelbase;
}
