package com.nortetor.topxgungcs.opt;

/**
 * Current battery voltage pushed to the page.
 */
public class OptCurBatVolt {
    public float batVolt;

    /**
     * The page handler that receives this data.
     */
    public String getOpt() {
        return "com.nortetor.curBatVolt";
    }
}
