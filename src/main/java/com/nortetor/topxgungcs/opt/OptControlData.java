package com.nortetor.topxgungcs.opt;

/**
 * Remote controller stick and switch positions (0..100) pushed to the page.
 */
public class OptControlData {
    /**
     * Created up front, so callers fill the fields without a null check.
     */
    public InputData inputData = new InputData();

    /**
     * The page handler that receives this data.
     */
    public String getOpt() {
        return "com.nortetor.controlData";
    }

    public static class InputData {
        public float rc_ail;
        public float rc_ele;
        public float rc_thr;
        public float rc_rud;
        public float rc_ch5;
        public float rc_ch6;
    }
}
