package com.nortetor.topxgungcs.opt;

/**
 * The page the web assistant shows (handler com.nortetor.curPage): "Main", "Meter",
 * "ControlSetting", "LvProjectSetting" or another; canGoBack is 1 when the page can go back itself.
 */
public class OptCurPage {
    public String page;
    public int canGoBack;
}
