/*
 * Checks AdStaticView as an app uses it, against the test ad server that TestHost.start() brings
 * up: loading and rotating banners, setup from layout attributes, empty and failed answers, pause
 * and resume, detaching, dismissing, and the close button. shownContent reads what the active
 * OrmmaView last loaded, and tests poll it with TestHost.waitFor, because banners arrive on other
 * threads. mListener records the listener callbacks, which tests compare with the exact expected
 * sequences.
 */
package com.norlenia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.norlenia.LayoutAttributes;
import com.norlenia.TestHost;
import com.norlenia.ads.AdRequest;
import com.norlenia.ads.AdStaticView;
import com.norlenia.ads.Dimension;
import com.norlenia.ads.RecordingListener;
import com.norlenia.ormma.OrmmaView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Banner views as an app uses them, against the ad-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AdStaticViewTest {

    private Activity mActivity;
    private final RecordingListener mListener = new RecordingListener();

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        mActivity = TestHost.networkApp();
    }

    /** The content of the view that shows, or null. */
    static String shownContent(BannerLayout view) {
        // Content counts as shown only if the layout and its active OrmmaView are both visible and
        // the WebView has been given data; otherwise the result is null.
        OrmmaView active = view.getActiveOrmmaView();
        if (view.getVisibility() != View.VISIBLE || active.getVisibility() != View.VISIBLE
                || shadowOf(active).getLastLoadDataWithBaseURL() == null) {
            return null;
        }
        return shadowOf(active).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Attaches the view to the activity, requests banners with an empty request, and waits up to
     * 20 s for content.
     */
    private AdStaticView showBanner(String spaceId, Dimension dimension) throws Exception {
        final AdStaticView view = new AdStaticView(mActivity, dimension, spaceId, false);
        view.setListener(mListener);
        mActivity.setContentView(view);
        view.showBanners(new AdRequest.Builder().getRequest());
        TestHost.waitFor("a banner", 20000, () -> shownContent(view) != null);
        return view;
    }

    @Test
    public void bannerInCodeIsShownRotatedAndReloaded() throws Exception {
        // A space of its own, so that no other view's request takes a turn of its two ads.
        final AdStaticView view = showBanner("1006", Dimension.MAD_SIZE_320x50);
        // A successful load reports the status first and then onReady.
        assertEquals("[RESPONSE_OK, onReady]", mListener.events().toString());
        final String first = shownContent(view);
        assertTrue(first, first.contains("https://dsp.ads.example/click/"));

        // One banner a request: after its duration the queue is empty, the view loads again and
        // the stand-in's next ad of the space rotates in.
        TestHost.waitFor("the next banner", 30000, () -> shownContent(view) != null && !first.equals(shownContent(view)));
        assertEquals("[RESPONSE_OK, onReady, RESPONSE_OK, onReady]", mListener.events().toString());
    }

    @Test
    public void bannerFromLayoutAttributesLoadsByItself() throws Exception {
        final AdStaticView named = new AdStaticView(mActivity, LayoutAttributes.of("space_id", "1001",
                "dimension", "MAD_SIZE_320x50", "autoload", "true"));
        final AdStaticView custom = new AdStaticView(mActivity, LayoutAttributes.of("space_id", "1001",
                "mad_width", "320", "mad_height", "50", "autoload", "true"));
        // A named dimension resolves to the Dimension constant itself, while mad_width and
        // mad_height give an equal custom size.
        assertSame(Dimension.MAD_SIZE_320x50, named.getOptions().getBannerDimension());
        assertEquals("320x50", custom.getOptions().getBannerDimension().toString());
        // autoload makes each view request banners without a showBanners call.
        TestHost.waitFor("both banners", 30000, () -> shownContent(named) != null && shownContent(custom) != null);
    }

    @Test
    public void bothSizeFormsInLayoutAreRefused() throws Exception {
        // Either order of dimension and mad_* attributes, and even one mad_* attribute next to a
        // dimension, must throw IllegalArgumentException.
        String[][] bothForms = {{"mad_width", "320", "mad_height", "50", "dimension", "MAD_SIZE_320x50"},
            {"dimension", "MAD_SIZE_320x50", "mad_width", "320"}};
        for (String[] both : bothForms) {
            try {
                new AdStaticView(mActivity, LayoutAttributes.of(both));
                fail(String.join(" ", both));
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void noAdOrFailedRequestKeepsTheViewGoneAndRetries() throws Exception {
        AdStaticView empty = new AdStaticView(mActivity, Dimension.MAD_SIZE_320x50, "1003", false);
        RecordingListener emptyListener = new RecordingListener();
        empty.setListener(emptyListener);
        // A space id that is no number is refused by the stand-in.
        AdStaticView failed = new AdStaticView(mActivity, Dimension.MAD_SIZE_320x50, "no-space", false);
        failed.setListener(mListener);
        empty.showBanners(new AdRequest.Builder().getRequest());
        failed.showBanners(new AdRequest.Builder().getRequest());

        // Both views answer through their own listeners, each within 20 s.
        TestHost.waitFor("two answers", 20000, () -> !emptyListener.events().isEmpty() && !mListener.events().isEmpty());
        assertEquals("[RESPONSE_EMPTY]", emptyListener.events().toString());
        assertEquals("[RESPONSE_ERROR]", mListener.events().toString());
        // Neither view becomes visible after an empty or failed answer.
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.GONE, failed.getVisibility());
        // The empty space retries by itself within 30 s, and the view stays gone.
        TestHost.waitFor("a retry", 30000, () -> emptyListener.events().size() == 2);
        assertEquals(View.GONE, empty.getVisibility());
    }

    /** Load answers parked by a pause, each on a thread of its own until resume. */
    private static long parkedAnswers() {
        // Counts the parked threads by their name and WAITING state.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("NORLENIA Pause Thread")
                && thread.getState() == Thread.State.WAITING).count();
    }

    @Test
    public void answerThatArrivesWhilePausedIsHandledOnResume() throws Exception {
        AdStaticView view = new AdStaticView(mActivity, Dimension.MAD_SIZE_320x50, "1003", false);
        view.setListener(mListener);
        // The count taken before the pause excludes threads parked by other views.
        final long parked = parkedAnswers();
        view.pause();
        view.showBanners(new AdRequest.Builder().getRequest());
        TestHost.waitFor("the parked answer", 20000, () -> parkedAnswers() > parked);
        // A parked answer reaches no listener until resume.
        assertTrue(mListener.events().isEmpty());
        view.resume();
        // The retry after a failed load comes only 15 s later, so this answer is the parked one.
        TestHost.waitFor("the answer", 5000, () -> mListener.events().contains("RESPONSE_EMPTY"));
    }

    @Test
    public void pauseResumeDetachAndDismiss() throws Exception {
        final AdStaticView view = showBanner("1001", Dimension.MAD_SIZE_320x50);
        view.pause();
        assertTrue(view.mController.isPaused());
        String shown = shownContent(view);
        Thread.sleep(3000);
        // Runs all pending main-thread work, so any rotation or reload that a pause failed to stop
        // would show in the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, shownContent(view));
        // Still only the first RESPONSE_OK and onReady.
        assertEquals(2, mListener.events().size());

        // Resume is held back while the ad is expanded, and goes on once it is closed.
        ((BannerLayout) view).getActiveOrmmaView().expand();
        view.resume();
        // The view stays paused while its ad is expanded.
        assertTrue(view.mController.isPaused());
        ((BannerLayout) view).getActiveOrmmaView().close();
        assertFalse(view.mController.isPaused());

        // Taken off the screen the view pauses; back on it, it resumes.
        mActivity.setContentView(new FrameLayout(mActivity));
        // Detaching the view from the window pauses it, and attaching it again resumes it.
        assertTrue(view.mController.isPaused());
        mActivity.setContentView(view);
        assertFalse(view.mController.isPaused());

        view.dismiss();
        // Dismissing stops the controller and takes the view out of its parent.
        assertFalse(view.mController.isActive());
        assertNull(view.getParent());
    }

    @Test
    public void closeButtonShowsAfterRotationAndDismisses() throws Exception {
        AdStaticView small = new AdStaticView(mActivity, Dimension.MAD_SIZE_168x28, "1001", false);
        small.setCloseButtonEnabled(true);
        // No close button is added for this small size.
        assertNull(TestHost.child(small, ImageButton.class));

        final AdStaticView view = new AdStaticView(mActivity, Dimension.MAD_SIZE_320x50, "1001", false);
        view.setCloseButtonEnabled(true);
        final ImageButton button = TestHost.child(view, ImageButton.class);
        assertNotNull(button);
        // The button exists at once but stays gone until a banner is shown.
        assertEquals(View.GONE, button.getVisibility());
        mActivity.setContentView(view);
        view.showBanners(new AdRequest.Builder().getRequest());
        TestHost.waitFor("the close button", 20000, () -> button.getVisibility() == View.VISIBLE);

        final View[] closed = new View[1];
        view.setCloseButtonListener(active -> closed[0] = active);
        button.performClick();
        // The listener receives the button, and the view stays active.
        assertSame(button, closed[0]);
        assertTrue(view.mController.isActive());

        view.setCloseButtonListener(null);
        // With no listener, the click dismisses the view.
        button.performClick();
        assertFalse(view.mController.isActive());
        assertNull(view.getParent());
    }

    @Test
    public void closeButtonEnabledOnAShownBannerFollowsItsSetting() throws Exception {
        final AdStaticView view = showBanner("1001", Dimension.MAD_SIZE_320x50);
        view.setCloseButtonEnabled(true);
        final ImageButton button = TestHost.child(view, ImageButton.class);
        // Enabled on a banner that is already shown, the button is visible at once.
        assertEquals(View.VISIBLE, button.getVisibility());

        // Off while expanded; a button disabled meanwhile stays off after the close, and one enabled
        // again meanwhile is there once.
        OrmmaView ad = ((BannerLayout) view).getActiveOrmmaView();
        ad.expand();
        // Expanding takes the button out of the view.
        assertNull(TestHost.child(view, ImageButton.class));
        view.setCloseButtonEnabled(false);
        ad.close();
        // A button disabled during the expand is not put back on close.
        assertNull(TestHost.child(view, ImageButton.class));
        ad.expand();
        view.setCloseButtonEnabled(true);
        ad.close();
        // Enabled again during an expand, the same button comes back once on close.
        assertSame(button, TestHost.child(view, ImageButton.class));
    }
}
