/*
 * Event carrying a public home point as a GeoPoint.
 */
package com.nortetor.gcssdk.event;

import com.nortetor.gcssdk.protocol.model.GeoPoint;

public class StartFlyEvent {

	public GeoPoint homePoint;

}
