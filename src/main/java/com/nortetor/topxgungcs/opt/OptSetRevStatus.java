package com.nortetor.topxgungcs.opt;

/**
 * Channel reversal flags to set (handler com.nortetor.setControlRevStatus).
 */
public class OptSetRevStatus {
    /**
     * Stays null unless set, unlike OptControlData.inputData.
     */
    public RevStatus revStatus;
}
