/*
 * Runs the example under Robolectric as one JUnit test. It makes sure something answers on local
 * port 443, launching the ad server from source when nothing does. It then builds ExampleActivity
 * and drives the main looper until the banner, the floating ad and the interstitial's started
 * activity have all shown up, or a minute passes. It prints what each one shows and fails if any
 * is missing.
 */
package com.norlenia.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norlenia.activity.InterstitialActivity;
import com.norlenia.ads.AdStaticView;
import com.norlenia.request.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of the example: what Android and the app's manifest would do. It starts the
 * ad-server stand-in, grants the network permissions, starts ExampleActivity and runs the main
 * looper until the ads have arrived, then prints what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * A TCP connect to local port 443 tells whether a server is up; the try-with-resources closes
     * the socket at once.
     */
    private static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The content of the banner that a view shows, or null while it shows none. */
    private static String shown(ViewGroup view) {
        // Looks only at direct children and takes the first visible WebView that has had data
        // loaded; OrmmaView loads its banner with loadDataWithBaseURL, which is the call the
        // shadow records.
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof WebView && child.getVisibility() == View.VISIBLE
                    && shadowOf((WebView) child).getLastLoadDataWithBaseURL() != null) {
                return shadowOf((WebView) child).getLastLoadDataWithBaseURL().data;
            }
        }
        return null;
    }

    private static String visibility(View view) {
        return view.getVisibility() == View.VISIBLE ? "VISIBLE" : view.getVisibility() == View.GONE ? "GONE" : "INVISIBLE";
    }

    @Test
    public void run() throws Exception {
        Process server = null;
        if (!listening()) {
            // The server source file is run by the java binary of the JVM running the test, with a
            // keystore path taken from a system property.
            String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
            // Error output is merged into the same stream, so the single printer thread drains
            // both and the process never blocks on a full pipe.
            server = new ProcessBuilder(java, "stubs/ad-server/AdServer.java", System.getProperty("stand-in.keystore"))
                    .redirectErrorStream(true).start();
            // The stand-in prints each request it gets: the requests the app's views sent.
            final BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream()));
            Thread printer = new Thread(() -> log.lines().forEach(System.out::println));
            printer.setDaemon(true);
            printer.start();
            // Waits up to 600 × 100 ms, about 60 s, for the port; if it never opens, the test
            // still goes on and fails on the missing ads.
            for (int i = 0; i < 600 && !listening(); i++) {
                Thread.sleep(100);
            }
        }
        try {
            // Granted before the activity is built, since its onCreate already starts the
            // requests.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_NETWORK_STATE);
            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
            ExampleActivity app = controller.get();
            // The casts rely on the floating layout's first child holding the AdStaticView that
            // shows the ad.
            AdStaticView floatingAd = (AdStaticView) ((ViewGroup) app.mFloating.getChildAt(0)).getChildAt(0);

            Intent started = null;
            long end = System.currentTimeMillis() + 60000;
            while ((started == null || shown(app.mBanner) == null || shown(floatingAd) == null)
                    && System.currentTimeMillis() < end) {
                // idleFor runs main-looper tasks due within 50 ms of simulated time, while the
                // real sleep gives the SDK's background threads time to finish their network
                // calls.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
                if (started == null) {
                    // getNextStartedActivity removes the intent it returns, so it is asked only
                    // until the first one is kept.
                    started = shadowOf(app).getNextStartedActivity();
                }
            }

            ExampleActivity.print("banner view " + visibility(app.mBanner) + ", showing: " + shown(app.mBanner));
            ExampleActivity.print("floating ad " + visibility(floatingAd) + ", showing: " + shown(floatingAd));
            if (started == null) {
                throw new AssertionError("the interstitial started no activity");
            }
            // The interstitial's Response travels as a Serializable extra; get(0) expects at least
            // one banner in it.
            Response response = (Response) started.getSerializableExtra(InterstitialActivity.BANNER_EXTRA);
            ExampleActivity.print("interstitial started " + started.getComponent().getClassName() + " with: "
                    + response.getBanners().get(0).getContent());
            InterstitialActivity screen = Robolectric.buildActivity(InterstitialActivity.class, started).setup().get();
            ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            ExampleActivity.print("InterstitialActivity showing: " + shown(layout));
            if (shown(app.mBanner) == null || shown(floatingAd) == null || shown(layout) == null) {
                throw new AssertionError("an ad did not arrive");
            }
            controller.pause().stop().destroy();
        } finally {
            if (server != null) {
                server.destroy();
            }
        }
    }
}
