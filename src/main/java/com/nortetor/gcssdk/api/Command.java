package com.nortetor.gcssdk.api;

/**
 * Pairs a command id with its full packet bytes; both fields are public and mutable.
 */
public class Command {
    public int cmd;
    /**
     * long mav packet data
     */
    public byte[] fulldata;
}
