package com.nortetor.topxgungcs.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings: the chosen flight controller type and the server addresses are kept in
 * SharedPreferences across starts; the local-update switch lives for the session only.
 */
public class TXGCache {

    private static final String PREFERENCE_NAME = "txg_cache";
    private static final String KEY_FLIGHT_CONTROLLER_TYPE = "flight_controller_type";
    private static final String KEY_API_BASE_URL = "api_base_url";
    private static final String KEY_ANALYSIS_UPLOAD_URL = "analysis_upload_url";

    /** Placeholder hosts until a server is set. */
    public static final String DEFAULT_API_BASE_URL = "http://api.example/";
    public static final String DEFAULT_ANALYSIS_UPLOAD_URL = "http://analysis.example/upload";

    /**
     * Not stored: every start begins with the local update hidden.
     */
    private static boolean isShowLocalUpdate = false;

    private static SharedPreferences getPreferences() {
        // Needs TXGApplication.onCreate to have run first, or getContext gives null.
        return TXGApplication.getContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The name of the chosen FlightControllerType, or null when none was chosen yet.
     */
    public static String getFlightControllerType() {
        return getPreferences().getString(KEY_FLIGHT_CONTROLLER_TYPE, null);
    }

    public static void setFlightControllerType(String flightControllerType) {
        // apply() writes to disk in the background; a read right after still sees the new value.
        getPreferences().edit().putString(KEY_FLIGHT_CONTROLLER_TYPE, flightControllerType).apply();
    }

    public static boolean isShowLocalUpdate() {
        return isShowLocalUpdate;
    }

    public static void setIsShowLocalUpdate(boolean showLocalUpdate) {
        isShowLocalUpdate = showLocalUpdate;
    }

    /**
     * Base URL of the firmware and app-version server (ApiManager).
     */
    public static String getApiBaseUrl() {
        return getPreferences().getString(KEY_API_BASE_URL, DEFAULT_API_BASE_URL);
    }

    /**
     * ApiManager builds a new API on its next call after this changes.
     */
    public static void setApiBaseUrl(String apiBaseUrl) {
        getPreferences().edit().putString(KEY_API_BASE_URL, apiBaseUrl).apply();
    }

    /**
     * Where a flight log is uploaded for analysis; the paths the server answers are relative to it.
     */
    public static String getAnalysisUploadUrl() {
        return getPreferences().getString(KEY_ANALYSIS_UPLOAD_URL, DEFAULT_ANALYSIS_UPLOAD_URL);
    }

    public static void setAnalysisUploadUrl(String analysisUploadUrl) {
        getPreferences().edit().putString(KEY_ANALYSIS_UPLOAD_URL, analysisUploadUrl).apply();
    }
}
