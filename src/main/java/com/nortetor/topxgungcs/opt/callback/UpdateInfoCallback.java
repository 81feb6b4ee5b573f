package com.nortetor.topxgungcs.opt.callback;

import com.nortetor.topxgungcs.opt.UpdateInfo;

import java.util.List;

/**
 * Reply of com.nortetor.updateInfo: one row per firmware module.
 */
public class UpdateInfoCallback {
    public int code;
    public List<UpdateInfo> updateInfo;
}
