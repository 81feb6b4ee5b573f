package com.nortetor.gcssdk.connection.callback;

/**
 * Outcome callback for a request; T is the type of the returned data.
 */
public interface TXGLinkListener<T> {

    /**
     * 处理成功
     * @param data  返回数据
     */
    void onSuccess(T data);

    /**
     * 请求超时
     */
    void onTimeout();

    /**
     * 处理失败
     */
    void onFaild();
}
