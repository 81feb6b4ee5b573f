package com.nortetor.topxgungcs.opt;

/**
 * Low-voltage protection to set (handler com.nortetor.setLvProtect).
 */
public class OptSetLvProject {
    public double lvTrigger1;
    public double lvTrigger2;
    public int lvStrategy;
}
