package com.nortetor.topxgungcs.opt.callback;

import com.nortetor.topxgungcs.opt.RevStatus;

/**
 * Reply of com.nortetor.controlRevStatus; code 1 read, 0 failed.
 */
public class RevStatusCallback {
    public int code;
    public RevStatus revStatus;
}
