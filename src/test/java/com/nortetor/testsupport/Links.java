/*
 * Clears the SDK's static link manager and the default event bus between tests, and records what
 * the bus posts. reset reads the private manager instance by reflection and unregisters its USB
 * receiver from its context. It then destroys the manager, turns off its heartbeat, status-check
 * and USB-refresh switches, and nulls the instance and the bus. record registers an Events object
 * with whatever bus getDefault returns at that moment, so it belongs after reset. Outcome gathers
 * a request's terminal callbacks in the order they arrive.
 */
package com.nortetor.testsupport;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;

import com.nortetor.gcssdk.connection.callback.Packetlistener;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.service.TXGLinkManager;

import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;

/**
 * The SDK keeps its link manager and the event bus in statics, which outlive a Robolectric test:
 * reset() closes the old link and forgets both. Events records what is posted.
 */
public final class Links {

    private Links() {
    }

    public static void reset() {
        try {
            // The field names must match the manager's private fields; a rename shows up as
            // NoSuchFieldException, rethrown as an AssertionError.
            Field instance = TXGLinkManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            TXGLinkManager old = (TXGLinkManager) instance.get(null);
            if (old != null) {
                Field receiver = TXGLinkManager.class.getDeclaredField("usbRecevier");
                Field context = TXGLinkManager.class.getDeclaredField("mContext");
                receiver.setAccessible(true);
                context.setAccessible(true);
                // unregisterReceiver throws for a receiver not registered with that context;
                // swallowing it lets the rest of the cleanup still run.
                try {
                    ((Context) context.get(old)).unregisterReceiver((BroadcastReceiver) receiver.get(old));
                } catch (RuntimeException notRegistered) {
                    // an application of an earlier test
                }
                old.onDestroy();
                old.setHeartBeatActive(false);
                old.setStatusCheckActive(false);
                old.setUsbRefreshActive(false);
                // With the static cleared, later code no longer finds this test's manager through
                // that field.
                instance.set(null, null);
            }
            // greenrobot's getDefault builds a new bus when defaultInstance is null, so
            // subscribers of the last test are dropped.
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The host reports the app's process as the one in front, as a device does while it shows. */
    public static void foreground(Context context) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                context.getPackageName(), android.os.Process.myPid(), null);
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Shadows.shadowOf(am).setProcesses(Collections.singletonList(info));
    }

    /**
     * Must come after reset: a bus built later by getDefault would not know this subscriber.
     */
    public static Events record() {
        Events events = new Events();
        EventBus.getDefault().register(events);
        return events;
    }

    public static class Events {
        /**
         * The bus calls onEvent on the posting thread; copy-on-write lets of() iterate while
         * events still arrive.
         */
        public final List<Object> all = new CopyOnWriteArrayList<>();

        /**
         * An Object parameter subscribes to every event, since the bus also matches an event's
         * superclasses.
         */
        public void onEvent(Object event) {
            all.add(event);
        }

        /**
         * Keeps posting order and includes subclasses of type.
         */
        public <T> List<T> of(Class<T> type) {
            List<T> result = new ArrayList<>();
            for (Object o : all) {
                if (type.isInstance(o)) {
                    result.add(type.cast(o));
                }
            }
            return result;
        }

        public int count(Class<?> type) {
            return of(type).size();
        }
    }

    /** Writes down which terminal callbacks a request got. */
    public static class Outcome extends Packetlistener {
        /**
         * A synchronized buffer, since callbacks can arrive on SDK threads; for example
         * "success;timeout;" means two terminal calls.
         */
        public final StringBuffer calls = new StringBuffer();
        public volatile TXGLinkPacket reply;

        public Outcome() {
        }

        public Outcome(long timeout) {
            super(timeout);
        }

        @Override
        public void onSuccess(Object response) {
            // Set only on success; a response of any other type fails this cast.
            reply = (TXGLinkPacket) response;
            calls.append("success;");
        }

        @Override
        public void onFaild() {
            calls.append("faild;");
        }

        @Override
        public void onTimeout() {
            calls.append("timeout;");
        }
    }
}
