/*
 * Entry point for the SDK: init takes an Android Context, connect takes connection parameters and
 * a ConnectionCallback, and sendCommand takes a Command with a CommandCallback.
 */
package com.nortetor.gcssdk.api;

import android.content.Context;

import com.nortetor.gcssdk.connection.ConnectionParameter;

public class TopSDK {


    public void init(Context context) {

    }

    /**
     * connect to the  specify aircraft
     *
     * @param connectionParameter
     * @param listener
     */
    public void connect(ConnectionParameter connectionParameter, ConnectionCallback listener) {

    }


    public void sendCommand(Command command, CommandCallback callback) {

    }
}
