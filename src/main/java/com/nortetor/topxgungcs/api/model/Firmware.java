package com.nortetor.topxgungcs.api.model;

/**
 * A module's latest firmware on the server; version is "major.minor".
 */
public class Firmware {
    /**
     * Gson maps these fields by name, so each name must match the server's key.
     */
    public String version;
    public String url;
    public String releaseNote;
    public String eng_releaseNote;
}
