/*
 * Holds an airport fence as twelve points in three groups of four (a, b, c) plus four radii, each
 * named after a pair of b and c points. All points start at 0,0 and all radii at 0. It passes 0 to
 * ElectronicEenceBase, where the polygon and sector fences pass 1 and 2.
 */
package com.nortetor.gcssdk.protocol.model;

/**
 * 机场电子围栏数据
 */
public class AirportElectronicEence extends ElectronicEenceBase {

    /**
     * 起飞点
     */
    public GeoPoint a1 = new GeoPoint();
    public GeoPoint a2 = new GeoPoint();
    public GeoPoint a3 = new GeoPoint();
    public GeoPoint a4 = new GeoPoint();
    public GeoPoint b1 = new GeoPoint();
    public GeoPoint b2 = new GeoPoint();
    public GeoPoint b3 = new GeoPoint();
    public GeoPoint b4 = new GeoPoint();
    public GeoPoint c1 = new GeoPoint();
    public GeoPoint c2 = new GeoPoint();
    public GeoPoint c3 = new GeoPoint();
    public GeoPoint c4 = new GeoPoint();
    public double radiusC2B2 = 0.00;
    public double radiusB3C3 = 0.00;
    public double radiusC4B4 = 0.00;
    public double radiusB1C1 = 0.00;

    public AirportElectronicEence() {
        super(0);
    }
}
