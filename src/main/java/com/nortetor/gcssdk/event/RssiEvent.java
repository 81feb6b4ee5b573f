/*
 * Event carrying a single public RSSI reading as an int.
 */
package com.nortetor.gcssdk.event;

public class RssiEvent {
	public int rssi;

}
