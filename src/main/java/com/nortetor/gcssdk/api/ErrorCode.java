package com.nortetor.gcssdk.api;

/**
 * Failure codes passed to CommandCallback.onFailture; both values start at 300.
 */
public class ErrorCode {

    /**
     * no connect established
     */
    public static final int NO_CONNECTION = 300;
    /**
     * the receive gcs command response is time out
     */
    public static final int TIME_OUT = 301;

}
