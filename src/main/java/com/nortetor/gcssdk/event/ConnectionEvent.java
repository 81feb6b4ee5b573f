package com.nortetor.gcssdk.event;

/**
 * connection_state is a plain int and stays 0 until assigned.
 */
public class ConnectionEvent {
    ///连接状态：
    /// 常量         /    含义
    /// STATE_DISCONNECTED        关闭
    /// STATE_CONNECTED           连接上
    /// STATE_CONNECTING          连接中

    public int connection_state;
}
