package com.nortetor.gcssdk.cloud.bean;

/**
 * One module of the flight controller: whether it is online and its version.
 */
public class OnlineInfo {
    /**
     * Online flag kept as an int; ver holds the module's version text.
     */
    public int online;
    public String ver;
}
