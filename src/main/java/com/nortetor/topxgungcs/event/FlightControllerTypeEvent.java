package com.nortetor.topxgungcs.event;

/**
 * Posted when the user picks another flight controller type.
 */
public class FlightControllerTypeEvent {
    public FlightControllerType flightControllerType;
}
