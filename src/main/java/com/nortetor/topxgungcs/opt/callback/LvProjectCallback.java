package com.nortetor.topxgungcs.opt.callback;

/**
 * Reply of com.nortetor.lvProtect; code 1 read, 0 failed.
 */
public class LvProjectCallback {
    public int code;
    /**
     * The trigger and strategy values matter only when code is 1.
     */
    public double lvTrigger1;
    public double lvTrigger2;
    public int lvStrategy;
}
