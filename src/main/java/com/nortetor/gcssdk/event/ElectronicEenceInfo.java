/*
 * Mutable holder for fence data: a fetched flag, a total count starting at 0, and a list that
 * starts empty rather than null.
 */
package com.nortetor.gcssdk.event;

import com.nortetor.gcssdk.protocol.model.ElectronicEenceBase;

import java.util.ArrayList;
import java.util.List;

public class ElectronicEenceInfo {
    public boolean fetched = false;
    public int     totalSize = 0;      //电子围栏数据包总数
    public List<ElectronicEenceBase> lstElectronicEenceBase = new ArrayList<>();
}
