package com.norlenia.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.norlenia.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdStaticViewTest {

    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    static String shownContent(AdStaticView view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof WebView && child.getVisibility() == View.VISIBLE
                    && shadowOf((WebView) child).getLastLoadDataWithBaseURL() != null) {
                return shadowOf((WebView) child).getLastLoadDataWithBaseURL().data;
            }
        }
        return null;
    }

    @Test
    public void bannerInCodeIsShownRotatedAndReloaded() throws Exception {
        final AdStaticView view = new AdStaticView(mActivity, Dimension.MAD_SIZE_320x50, "1001", false);
        RecordingListener listener = new RecordingListener();
        view.setListener(listener);
        mActivity.setContentView(view);

        view.showBanners(new AdRequest.Builder().getRequest());
        StandIn.waitFor("the first banner", 20000, () -> view.getVisibility() == View.VISIBLE);
        assertEquals("[RESPONSE_OK, onReady]", listener.events().toString());
        StandIn.waitFor("the first banner's content", 5000, () -> shownContent(view) != null);
        final String first = shownContent(view);
        assertTrue(first, first.contains("https://dsp.ads.example/click/"));

        // One banner a request: after its duration the queue is empty, the view loads again and
        // the stand-in's next ad of the space rotates in.
        StandIn.waitFor("the next banner", 30000, () -> !first.equals(shownContent(view)));
        assertEquals("[RESPONSE_OK, onReady, RESPONSE_OK, onReady]", listener.events().toString());
    }
}
