/*
 * start and listening decide whether a server is up by connecting to port 443 on the loopback
 * address, and they launch one only when none answers. networkApp and child set up and inspect
 * views. waitFor alternates between the main looper's clock and real time so that work from
 * background threads gets posted and run.
 */
package com.norlenia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part in the tests: starts the ad-server stand-in (stubs/ad-server) once per JVM unless
 * one already listens, grants what an app's manifest would, and runs the main looper while the
 * SDK's threads talk to the stand-in.
 */
public final class TestHost {

    private TestHost() {
    }

    public static synchronized void start() throws Exception {
        if (listening()) {
            return;
        }
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        final Process server = new ProcessBuilder(java, "stubs/ad-server/AdServer.java", System.getProperty("stand-in.keystore"))
                .redirectErrorStream(true).redirectOutput(new File("target/stand-in/server.log")).start();
        // The hook destroys the server process when the test JVM ends, so one server serves every
        // test class in the run.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls every 100 ms for at most 600 tries, about 60 s. If the server never listens, start
        // still returns normally.
        for (int i = 0; i < 600 && !listening(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        // Only a completed TCP connection counts, and try-with-resources closes the socket again
        // at once.
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Grants the network permissions that the SDK requires and starts an app's activity.
     */
    public static Activity networkApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The first child of the given type, or null.
     */
    public static <T> T child(ViewGroup layout, Class<T> type) {
        // Searches only direct children, in index order.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (type.isInstance(layout.getChildAt(i))) {
                return type.cast(layout.getChildAt(i));
            }
        }
        return null;
    }

    /**
     * Runs the main looper, moving its clock on, until the condition holds; fails after timeoutMs.
     */
    public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before the deadline, so a condition that is already true passes
        // even with a zero timeout.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Each round moves the looper's clock on 50 ms, running the tasks that fall due, then
            // sleeps 20 ms of real time so background threads can progress. The deadline follows
            // wall-clock time, not the looper's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
