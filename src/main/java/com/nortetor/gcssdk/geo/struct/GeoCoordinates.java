/*
 * Immutable longitude and latitude pair in degrees, plus a flag telling whether the values are
 * WGS84; the two-argument constructor leaves the flag false, and the KML parser always sets it
 * true.
 */
package com.nortetor.gcssdk.geo.struct;

public class GeoCoordinates {
    private double longitude = 0.0;  // 经度
    private double latitude = 0.0;  // 纬度
    private boolean isWGS84 = false; //是否wgs84坐标系

    /**
     * 构造函数
     *
     * @param longitude 经度
     * @param latitude  纬度
     */
    public GeoCoordinates(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.isWGS84 = false;
    }

    /**
     * Used when the coordinate system is known, as when the KML parser passes true.
     */
    public GeoCoordinates(double longitude, double latitude, boolean isWGS84) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.isWGS84 = isWGS84;
    }

    /**
     * 取经度
     *
     * @return 经度
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * 取纬度
     *
     * @return 返回纬度
     */
    public double getLatitude() {
        return latitude;
    }

    public boolean isWGS84Coordinates() {
        return isWGS84;
    }

}
