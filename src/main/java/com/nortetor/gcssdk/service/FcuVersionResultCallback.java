/*
 * Receives the flight controller version string once it is returned.
 */
package com.nortetor.gcssdk.service;

/**
 * Description: 飞控版本返回回调
 */

public interface FcuVersionResultCallback {

    void onResult(String version);

}
