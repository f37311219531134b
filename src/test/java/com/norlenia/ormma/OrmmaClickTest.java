/*
 * Drives OrmmaWebViewClient.shouldOverrideUrlLoading with links from an OrmmaView and checks which
 * activity the click ends in. adView loads a parsed Banner and sends a touch, so that the next
 * link counts as a user click. click then polls the shadow activity, because the click is handled
 * away from the test thread. The tests cover redirect chains on the test ad server, banner action
 * types, mraid links, a link with no touch and a redirect cycle.
 */
package com.norlenia.ormma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;

import com.norlenia.Apps;
import com.norlenia.TestHost;
import com.norlenia.activity.Browser;
import com.norlenia.activity.ImageActivity;
import com.norlenia.ads.RecordingListener;
import com.norlenia.request.Banner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A link that the user taps in an ad, as the WebView hands it to the ad's client.
 */
@RunWith(RobolectricTestRunner.class)
public class OrmmaClickTest {

    private Activity mActivity;
    /**
     * Shared by all views of a test, so its event list holds every click in that test.
     */
    private final RecordingListener mListener = new RecordingListener();
    private final OrmmaWebViewClient mClient = new OrmmaWebViewClient();

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The ACTION_DOWN at (5, 5) marks a user action on the view; without it the client does not
     * treat the link as a click, as the second test shows.
     */
    private OrmmaView adView(String banner) throws Exception {
        OrmmaView view = new OrmmaView(mActivity);
        view.setListener(mListener);
        view.loadBanner(Banner.parseInstance(new JSONObject(banner)));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        return view;
    }

    private Intent click(OrmmaView view, String url) throws Exception {
        // true means the client took over the link instead of letting the WebView load it.
        assertTrue(mClient.shouldOverrideUrlLoading(view, url));
        final Intent[] started = new Intent[1];
        // Polls for up to 20 s and keeps the first activity the click starts.
        TestHost.waitFor("the click's activity", 20000, () -> (started[0] = shadowOf(mActivity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void clickFollowsRedirectsToImageViewerBrowserOrPhone() throws Exception {
        OrmmaView view = adView("{\"content\":\"<a href='https://dsp.ads.example/click/1'>ad</a>\",\"api\":\"ormma\"}");
        // Click 1 redirects to an image, so it opens ImageActivity with the image URL as its
        // extra, and the listener hears onClick followed by onAdOpened.
        Intent image = click(view, "https://dsp.ads.example/click/1");
        assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals("https://dsp.ads.example/img/sample.png", image.getStringExtra("url_to_load"));
        assertEquals("[onClick, onAdOpened]", mListener.events().toString());

        // The same view can be clicked again; click 2 redirects to a page, which opens in the
        // SDK's Browser.
        Intent page = click(view, "https://dsp.ads.example/click/2");
        assertEquals(Browser.class.getName(), page.getComponent().getClassName());
        assertEquals("https://dsp.ads.example/page/offer", page.getStringExtra(Browser.URL_EXTRA));
        // The final link opens as it was requested, its encoded query left as it is.
        Intent query = click(view, "https://dsp.ads.example/page/offer?q=tea%26cake+shop");
        assertEquals("https://dsp.ads.example/page/offer?q=tea%26cake+shop", query.getStringExtra(Browser.URL_EXTRA));

        // Once an app is registered for the tel scheme, a click whose redirects end in a phone
        // link starts a VIEW intent with the tel URI.
        Apps.install("com.example.phone", "Dialer", "tel");
        Intent call = click(view, "https://dsp.ads.example/click/7");
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:+4930123456", call.getDataString());
    }

    @Test
    public void linkWithoutTouchIsNoClickAndFinishedPageIsReady() throws Exception {
        OrmmaView view = adView("{\"content\":\"ad\",\"api\":\"ormma\"}");
        final boolean[] ready = new boolean[1];
        // onPageFinished reports readiness through this listener; its other callbacks do nothing
        // here.
        view.setOrmmaListener(new OrmmaView.OrmmaViewListener() {
            @Override public boolean onEventFired() { return true; }
            @Override public void onReady() { ready[0] = true; }
            @Override public void onResize() { }
            @Override public void onExpand() { }
            @Override public void onResizeClose() { }
            @Override public void onExpandClose() { }
            @Override public void handleRequest(String request) { }
        });
        mClient.onPageFinished(view, "about:blank");
        assertTrue(ready[0]);

        // Clears the touch that adView recorded, so the next link is no click.
        view.resetUserActionPerformed();
        assertFalse(mClient.shouldOverrideUrlLoading(view, "https://dsp.ads.example/click/1"));
        // Gives any background work half a second to show up before checking that nothing
        // happened.
        Thread.sleep(500);
        assertTrue(mListener.events().isEmpty());
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void bannerActionsDecideWithoutRedirects() throws Exception {
        // An open_url action opens the click URL itself, outside when the banner says so.
        Apps.install("com.example.browser", "Browser", "https");
        // With open_url and inner_open false, the click URL itself goes out in a VIEW intent
        // rather than in the Browser.
        OrmmaView outside = adView("{\"content\":\"ad\",\"api\":\"ormma\",\"action_type\":\"open_url\",\"inner_open\":false}");
        Intent external = click(outside, "https://dsp.ads.example/click/2");
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://dsp.ads.example/click/2", external.getDataString());

        OrmmaView video = adView("{\"content\":\"ad\",\"api\":\"ormma\",\"action_type\":\"play_video\"}");
        Intent player = click(video, "https://dsp.ads.example/media/clip.mp4");
        assertEquals("video/*", player.getType());

        // An mraid banner's link is taken as it is, with no redirect followed.
        OrmmaView mraid = adView("{\"content\":\"ad\",\"api\":\"mraid\"}");
        Intent browser = click(mraid, "https://dsp.ads.example/click/1");
        assertEquals(Browser.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://dsp.ads.example/click/1", browser.getStringExtra(Browser.URL_EXTRA));
        // A page whose path only holds a media extension is no media.
        Intent page = click(mraid, "https://dsp.ads.example/page/clip.mp4.html");
        assertEquals(Browser.class.getName(), page.getComponent().getClassName());
    }

    @Test
    public void redirectCycleEndsWithoutOpeningAnything() throws Exception {
        final Throwable[] uncaught = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Catches any exception thrown on the click thread, which would otherwise not reach the
        // test thread.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught[0] = error);
        try {
            // The stand-in's ad 11 redirects to its own click URL.
            OrmmaView view = adView("{\"content\":\"ad\",\"api\":\"ormma\"}");
            assertTrue(mClient.shouldOverrideUrlLoading(view, "https://dsp.ads.example/click/11"));
            // Waits up to two minutes until no thread with the click thread's name is left.
            TestHost.waitFor("the click to end", 120000, () -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(thread -> thread.getName().equals("NORLENIA click thread")));
        } finally {
            // The previous handler is put back even when the wait fails, so later tests are not
            // affected.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // The cycle must end with no exception and no started activity.
        assertNull(uncaught[0]);
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }
}
