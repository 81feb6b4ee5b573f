package com.nortetor.topxgungcs.opt;

/**
 * Copter type to set (handler com.nortetor.setCopterType).
 */
public class OptSetCopterType {
    public int copterType;
}
