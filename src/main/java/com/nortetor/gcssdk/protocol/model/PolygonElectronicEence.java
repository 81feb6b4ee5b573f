/*
 * Polygon fence with separate bottom and top point lists and an endPointSize count; it passes 1 to
 * ElectronicEenceBase.
 */
package com.nortetor.gcssdk.protocol.model;

import java.util.ArrayList;
import java.util.List;

public class PolygonElectronicEence extends ElectronicEenceBase {

    public int endPointSize = 0;
    
    public List<GeoPoint> lstBottomPoint = new ArrayList<GeoPoint>();
    public List<GeoPoint> lstTopPoint = new ArrayList<GeoPoint>();

    public PolygonElectronicEence() {
        super(1);
    }
}
