package com.nortetor.topxgungcs;

import android.app.Activity;

import com.nortetor.testsupport.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: the app as its users open it (README: mvn -q test -Dtest=AppStart). Saves a
 * screenshot of the first screen under target/ and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The flight controller and the server start before launch; the printed endpoints are
        // where the app reaches them.
        AppHost host = AppHost.start();
        System.out.println("Stand-in flight controller: Bluetooth " + AppHost.FC_NAME + " ("
                + AppHost.FC_ADDRESS + "), TCP 127.0.0.1:" + host.fcPort);
        System.out.println("Stand-in server: " + host.server.baseUrl());
        Activity main = host.launch();
        File shot = AppHost.screenshot(main, "start");
        System.out.println("Screen " + main.getClass().getSimpleName() + ", screenshot " + shot.getPath());
        // The texts are only printed; this test asserts nothing about them.
        System.out.print(AppHost.texts(main));
        host.stop();
    }
}
