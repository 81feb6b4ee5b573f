package com.nortetor.topxgungcs.api.model;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * The latest app version on the server.
 */
public class AppInfo {
    public int versionCode;
    public String description;
    /** 1 = the update is forced */
    public int force;
    public String url;

    /**
     * @return the app info, or null when the text is not one
     */
    public static AppInfo parse(String json) {
        try {
            // Fields missing from the JSON keep their defaults: 0 for versionCode and force, null
            // for the strings.
            return new Gson().fromJson(json, AppInfo.class);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
