package com.nortetor.topxgungcs.event;

/**
 * Posted by the title bar's link icon: the screen in front shows the device list.
 */
public class ScanEvent {
}
