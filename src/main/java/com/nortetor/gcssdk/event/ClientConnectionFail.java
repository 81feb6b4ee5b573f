/*
 * Empty marker event type that carries no data.
 */
package com.nortetor.gcssdk.event;

public class ClientConnectionFail {
}
