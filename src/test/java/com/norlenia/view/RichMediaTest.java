package com.norlenia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norlenia.TestHost;
import com.norlenia.activity.Browser;
import com.norlenia.ads.AdRequest;
import com.norlenia.ads.AdStaticView;
import com.norlenia.ads.Dimension;
import com.norlenia.ads.RecordingListener;
import com.norlenia.ormma.OrmmaView;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The ad's script calling the "ormma" object of a banner that is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class RichMediaTest {

    private Activity mActivity;
    private AdStaticView mView;
    private OrmmaView mAd;
    private final RecordingListener mListener = new RecordingListener();

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        mActivity = TestHost.networkApp();
        mView = new AdStaticView(mActivity, Dimension.MAD_SIZE_320x50, "1002", false);
        mView.setListener(mListener);
        // Added as an app adds it, without layout params of its own.
        LinearLayout root = new LinearLayout(mActivity);
        root.addView(mView);
        mActivity.setContentView(root);
        mView.showBanners(new AdRequest.Builder().getRequest());
        TestHost.waitFor("the banner", 20000, () -> AdStaticViewTest.shownContent(mView) != null);
        mAd = ((BannerLayout) mView).getActiveOrmmaView();
    }

    private void script(String method, Object... args) throws Exception {
        Object bridge = shadowOf(mAd).getJavascriptInterface("ormma");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asserts the size in pixels that the ad measures and its banner has after a layout pass
     * (Robolectric's web view takes no bounds from a layout).
     */
    private void assertLaidOut(int width, int height) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(width + "x" + height, mAd.getMeasuredWidth() + "x" + mAd.getMeasuredHeight());
        assertEquals(width + "x" + height, mView.getWidth() + "x" + mView.getHeight());
    }

    @Test
    public void expandAndResizePauseRotationUntilClosed() throws Exception {
        ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
        script("expand");
        assertTrue(mAd.isExpanded());
        assertTrue(content.getHeight() > 50);
        assertLaidOut(content.getWidth(), content.getHeight());
        assertTrue(mView.mController.isPaused());
        script("close");
        assertFalse(mAd.isExpanded());
        assertLaidOut(320, 50);
        assertFalse(mView.mController.isPaused());

        script("resize", 300, 100);
        assertTrue(mAd.isResized());
        assertLaidOut(300, 100);
        assertTrue(mView.mController.isPaused());
        script("close");
        assertLaidOut(320, 50);
        assertFalse(mView.mController.isPaused());
        // Closing a view of its own size changes nothing.
        script("close");
        assertLaidOut(320, 50);
        assertEquals("[RESPONSE_OK, onReady, onExpand, onExpandClose, onResize, onResizeClose]", mListener.events().toString());
    }

    @Test
    public void scriptOpensLinksAndPlaysMedia() throws Exception {
        script("open", "https://dsp.ads.example/page/more");
        Intent browser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Browser.class.getName(), browser.getComponent().getClassName());
        assertTrue(mListener.events().contains("onAdOpened"));

        script("playVideo", "https://dsp.ads.example/media/clip.mp4");
        assertEquals("video/*", shadowOf(mActivity).getNextStartedActivity().getType());

        String audio = "https://dsp.ads.example/media/jingle.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(5000, 10));
        script("playAudio", audio);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        MediaPlayer player = ReflectionHelpers.getField(mAd, "mMediaPlayer");
        assertTrue(player.isPlaying());
        mAd.pauseMedia();
        assertFalse(player.isPlaying());
        mAd.stopAllListeners();
        assertNull(ReflectionHelpers.getField(mAd, "mMediaPlayer"));
    }
}
