package com.nortetor.gcssdk.connection;

import android.os.Bundle;

/**
 * The kind of link (0 USB, 2 TCP, 3 Bluetooth, 4 BLE) and its settings.
 */
public class ConnectionParameter {

    /**
     * Taken as given; the constructor checks neither the type nor whether the bundle is null.
     */
    private final int connectionType;
    private final Bundle paramsBundle;

    public ConnectionParameter(int connectionType, Bundle paramsBundle) {
        this.connectionType = connectionType;
        this.paramsBundle = paramsBundle;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public Bundle getParamsBundle() {
        return paramsBundle;
    }
}
