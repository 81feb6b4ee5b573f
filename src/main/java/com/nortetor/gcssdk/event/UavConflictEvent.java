/*
 * Event with one public int type field that defaults to 0.
 */
package com.nortetor.gcssdk.event;

public class UavConflictEvent {
	public  int eventType=0;
}
