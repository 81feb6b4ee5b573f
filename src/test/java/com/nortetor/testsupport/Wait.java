package com.nortetor.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Runs the paused main looper in step with real time while the link's threads work.
 */
public final class Wait {

    private Wait() {
    }

    public static void until(String what, long timeoutMs, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            // An AssertionError, whether from the condition or from the timeout, passes unwrapped;
            // any other exception becomes an AssertionError.
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                step(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets ms of real time pass, running the main looper's due messages. */
    public static void step(long ms) {
        try {
            // Real time passes first so the link's threads progress, then the looper's clock moves
            // by the same amount.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static void run(long ms) {
        // Steps of 20 ms, rounded up: run(50) takes three steps.
        for (long t = 0; t < ms; t += 20) {
            step(20);
        }
    }
}
