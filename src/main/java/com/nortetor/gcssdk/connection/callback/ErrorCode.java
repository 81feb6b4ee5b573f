/*
 * Groups numeric failure codes as public int constants, numbered from 1 to 3.
 */
package com.nortetor.gcssdk.connection.callback;

public class ErrorCode {

    /**
     * 超时
     */
    public static final int ERROR_TIMEOUT = 1;

    /**
     * 不支持的指令
     */
    public static final int ERROR_UNSUPPORTED = 2;

    /**
     * CRC校验失败
     */
    public static final int ERROR_CRC = 3;


}
