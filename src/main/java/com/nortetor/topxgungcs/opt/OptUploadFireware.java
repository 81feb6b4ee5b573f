package com.nortetor.topxgungcs.opt;

/**
 * Module whose firmware to update (handler com.nortetor.updateFirmware).
 */
public class OptUploadFireware {
    public String moduleName;
}
