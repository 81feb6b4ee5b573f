/*
 * Public holder of an id, a version string, a type and an insertion-ordered OnlineInfo map.
 */
package com.nortetor.gcssdk.event;

import com.nortetor.gcssdk.cloud.bean.OnlineInfo;

import java.util.LinkedHashMap;

public class FccInfo {
    public byte[]   fccId;
    public String   fcuVersion;
    public int      fccType;
    public LinkedHashMap<String,OnlineInfo> modules;
}
