/*
 * Holds a single OkHttpClient made with the enum constant and shared by every caller, including
 * ApiManager.
 */
package com.nortetor.topxgungcs.api;

import okhttp3.OkHttpClient;

/**
 * The app's one HTTP client.
 */
public enum ClientFactory {
    INSTANCE;

    private final OkHttpClient httpClient = new OkHttpClient();

    public OkHttpClient getHttpClient() {
        return httpClient;
    }
}
