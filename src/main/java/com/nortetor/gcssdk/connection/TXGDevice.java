/*
 * Declares an empty device type with no fields or behaviour.
 */
package com.nortetor.gcssdk.connection;

public class TXGDevice {
}
