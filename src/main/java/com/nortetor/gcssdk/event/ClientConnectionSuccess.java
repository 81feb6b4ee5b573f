/*
 * Carries a client name and address as public, mutable strings.
 */
package com.nortetor.gcssdk.event;

public class ClientConnectionSuccess {
    public String     name;
    public String     address;
}
