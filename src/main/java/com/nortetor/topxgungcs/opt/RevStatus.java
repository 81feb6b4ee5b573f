package com.nortetor.topxgungcs.opt;

/**
 * Reversal flags (0 or 1) of the remote controller channels.
 */
public class RevStatus {
    /**
     * Same channel names as OptControlData.InputData, one flag per channel.
     */
    public int rc_ail;
    public int rc_ele;
    public int rc_thr;
    public int rc_rud;
    public int rc_ch5;
    public int rc_ch6;
}
