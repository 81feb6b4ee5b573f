/*
 * Receives the flight controller information once it is returned.
 */
package com.nortetor.gcssdk.service;

import com.nortetor.gcssdk.event.FccInfo;

/**
 * Description: 飞控信息返回回调
 */

public interface FccInfoResultCallback {

    void onResult(FccInfo fccInfo);

}
