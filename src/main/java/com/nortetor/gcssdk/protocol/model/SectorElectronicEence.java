/*
 * Sector fence defined by an origin, a radius and start and end direction angles, all zero until
 * set; it passes 2 to ElectronicEenceBase.
 */
package com.nortetor.gcssdk.protocol.model;

public class SectorElectronicEence extends ElectronicEenceBase {

    /**
     * 饼扇原点
     */
    public GeoPoint originPoint = new GeoPoint();
    /**
     * 半径
     */
    public double radius = 0;
    /**
     * 起始方向角
     */
    public double startDirection = 0;
    /**
     * 结束方向角
     */
    public double endDirection = 0;

    public SectorElectronicEence() {
        super(2);
    }
}
