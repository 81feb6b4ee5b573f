/*
 * A plain latitude/longitude pair of doubles, both 0 until assigned.
 */
package com.nortetor.gcssdk.protocol.model;

public class GeoPoint {
    /**
     * 坐标点纬度
     */
    public double lat;
    /**
     * 坐标点经度
     */
    public double lon;
}
