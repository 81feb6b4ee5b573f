package com.nortetor.topxgungcs.opt;

/**
 * Receiver type to set (handler com.nortetor.setRecevierType).
 */
public class OptSetRecevierType {
    public int recevierType;
}
