package com.nortetor.topxgungcs.opt.callback;

/**
 * Reply of com.nortetor.wheelbase; code 1 read, 0 failed.
 */
public class WheelBaseCallback {
    public int code;
    public int wheelbase;
}
