package com.nortetor.topxgungcs.opt;

/**
 * Firmware update progress pushed to the page: code 1 running or done, 0 failed or cancelled;
 * status 1 when done; progress 0..100.
 */
public class OptUpdateProgress {
    public int progress;
    public int code;
    public int status;

    /**
     * The page handler that receives this data.
     */
    public String getOpt() {
        return "com.nortetor.updateProgress";
    }
}
