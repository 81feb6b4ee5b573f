package com.nortetor.topxgungcs.opt.callback;

/**
 * Reply of com.nortetor.batSeries: battery cells in series.
 */
public class BatSeriesCallback {
    public int batSeries;
}
