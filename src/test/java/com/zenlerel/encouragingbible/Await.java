package com.zenlerel.encouragingbible;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManagerGlobal;

import com.zenlerel.encouragingbible.common.SessionManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import example.backend.BackendServer;

/** Test helpers: the backend stand-in in a known state, a logged-in session, and waiting for async answers. */
public final class Await {

    private Await() {
    }

    private static final List<Intent> LOCAL_BROADCASTS = new ArrayList<>();

    /**
     * Starts the backend stand-in (once per JVM) and reloads its seed data. The in-app broadcast
     * manager is a singleton that outlives each test's application, so a fresh one is made (the
     * last test's screens no longer receive) and what is sent on it is recorded.
     */
    public static void backend() {
        BackendServer.start();
        BackendServer.reset();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        LOCAL_BROADCASTS.clear();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LOCAL_BROADCASTS.add(intent);
            }
        }, new IntentFilter("local_broadcast"));
    }

    /** The in-app broadcasts delivered since backend(). */
    public static Stream<Intent> localBroadcasts() {
        return new ArrayList<>(LOCAL_BROADCASTS).stream();
    }

    /** Sends an in-app broadcast, as the app's screens and models do. */
    public static void sendLocal(Intent intent) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
    }

    /** Stores a logged-in user in the session, as LoginActivity does after a log-in. */
    public static void loggedIn(String username, String name) {
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        session.setUserName(username);
        session.setName(name);
    }

    /** Runs the main looper until the condition holds; the backend answers on AsyncTask threads. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the answers still in flight, then closes every window: a late answer that lands in
     * the next test would lay out a main screen whose tabs no longer match that test's session.
     */
    public static void closeScreens() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        until(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
        WindowManagerGlobal.getInstance().closeAll(null, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
