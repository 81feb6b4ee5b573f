package com.nortetor.topxgungcs.opt;

/**
 * One firmware module of the update list: the server's version and notes against the module's
 * own version.
 */
public class UpdateInfo {
    public String name;
    public int moduleId;
    public String releaseNote;
    public String eng_releaseNote;
    public boolean needUpdate;
    public String orginVersion;
    public String localVersion;
}
