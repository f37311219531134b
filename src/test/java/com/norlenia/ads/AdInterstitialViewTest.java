/*
 * Tests AdInterstitialView from the load through to the InterstitialActivity it starts. The ad is
 * loaded with or without a listener, the screen is shown, and it is closed either by its own
 * button or through the ad's ormma bridge. The listener's event list is checked at each step.
 * Without network permissions, loading must throw.
 */
package com.norlenia.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.norlenia.TestHost;
import com.norlenia.activity.InterstitialActivity;
import com.norlenia.ormma.OrmmaView;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdInterstitialViewTest {

    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * This is not done in setUp, because interstitialNeedsNetworkPermissions needs the permissions
     * to be missing.
     */
    private void grantNetwork() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
    }

    private Intent waitForStartedActivity() throws Exception {
        // A one-element array lets the lambda store the intent it found, since a lambda can only
        // capture effectively final locals.
        final Intent[] started = new Intent[1];
        TestHost.waitFor("an activity", 20000, () -> (started[0] = shadowOf(mActivity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void interstitialIsLoadedShownAndClosed() throws Exception {
        grantNetwork();
        AdInterstitialView interstitial = new AdInterstitialView(mActivity, "1001", false);
        final RecordingListener listener = new RecordingListener();
        interstitial.setListener(listener);
        // One listener records both the load results and the ad events, in the order they arrive.
        interstitial.setAdListener(listener);
        interstitial.loadBanner(new AdRequest.Builder().getRequest());
        TestHost.waitFor("the interstitial", 20000, () -> listener.events().contains("onReady"));
        assertEquals("[RESPONSE_OK, onReady]", listener.events().toString());
        // With a listener set, loading only reports readiness; nothing is shown until showBanner.
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        interstitial.showBanner();
        Intent intent = waitForStartedActivity();
        assertEquals(InterstitialActivity.class.getName(), intent.getComponent().getClassName());
        InterstitialActivity screen = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
        // The interstitial's layout is child 0 of the content view and holds the OrmmaView and the
        // close button.
        ViewGroup layout = (ViewGroup) screen.findViewById(android.R.id.content);
        layout = (ViewGroup) layout.getChildAt(0);
        OrmmaView ad = TestHost.child(layout, OrmmaView.class);
        // The OrmmaView is a WebView, and the ad markup from the server is loaded into it as data.
        assertTrue(shadowOf((WebView) ad).getLastLoadDataWithBaseURL().data.contains("Full screen offer"));

        // Back alone must not end the interstitial.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        // The ad's own close hides the screen's close button, and giving it up shows it again.
        Object bridge = shadowOf((WebView) ad).getJavascriptInterface("ormma");
        // The bridge registered as ormma is called by reflection. setAccessible lets invoke reach
        // it even if the bridge's class is not public, and idling the main looper runs whatever
        // the call queued.
        Method useCustomClose = bridge.getClass().getMethod("useCustomClose", boolean.class);
        useCustomClose.setAccessible(true);
        useCustomClose.invoke(bridge, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(TestHost.child(layout, ImageButton.class));
        useCustomClose.invoke(bridge, false);
        shadowOf(Looper.getMainLooper()).idle();
        ImageButton close = TestHost.child(layout, ImageButton.class);
        assertNotNull(close);

        close.performClick();
        assertTrue(screen.isFinishing());
        // onAdClosed is appended when the screen closes.
        assertEquals("[RESPONSE_OK, onReady, onAdClosed]", listener.events().toString());
    }

    @Test
    public void interstitialWithoutListenerIsShownAtOnceAndClosedByTheAd() throws Exception {
        grantNetwork();
        AdInterstitialView interstitial = new AdInterstitialView(mActivity, "1001", false);
        RecordingListener listener = new RecordingListener();
        // Only setAdListener is given here, so the load starts the screen at once and onAdClosed
        // is the only event recorded.
        interstitial.setAdListener(listener);
        interstitial.loadBanner(new AdRequest.Builder().getRequest());
        Intent intent = waitForStartedActivity();
        assertEquals(InterstitialActivity.class.getName(), intent.getComponent().getClassName());

        // An ad with its own close control ends the screen with ormma.close().
        InterstitialActivity screen = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        Object bridge = shadowOf((WebView) TestHost.child(layout, OrmmaView.class)).getJavascriptInterface("ormma");
        Method useCustomClose = bridge.getClass().getMethod("useCustomClose", boolean.class);
        Method close = bridge.getClass().getMethod("close");
        useCustomClose.setAccessible(true);
        close.setAccessible(true);
        useCustomClose.invoke(bridge, true);
        close.invoke(bridge);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals("[onAdClosed]", listener.events().toString());
    }

    @Test
    public void interstitialNeedsNetworkPermissions() {
        try {
            // Without INTERNET and ACCESS_NETWORK_STATE, loadBanner must throw
            // IllegalStateException; fail() marks the case where it does not.
            new AdInterstitialView(mActivity, "1001", false).loadBanner(new AdRequest.Builder().getRequest());
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
