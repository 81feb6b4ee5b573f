/*
 * Event carrying a single public flag for network availability.
 */
package com.nortetor.gcssdk.event;

public class NetStatusChangeEvent {
	public boolean hasNetWork;

}
