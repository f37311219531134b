/*
 * Tests AdFloatingLayout over a three-item ListView: the footer position with its close button,
 * show and hide on scroll, and closing the ad, then the header position. setUp starts the ad
 * server, grants network access and puts the list and the floating layout into one FrameLayout.
 * Each test chooses the position with setupAd.
 */
package com.norlenia.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;

import com.norlenia.TestHost;
import com.norlenia.ormma.OrmmaView;
import com.norlenia.view.floating.FloatingLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdFloatingLayoutTest {

    private Activity mActivity;
    private ListView mList;
    private AdFloatingLayout mFloating;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        mActivity = TestHost.networkApp();
        mList = new ListView(mActivity);
        mList.setAdapter(new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1,
                new String[] {"one", "two", "three"}));
        mFloating = new AdFloatingLayout(mActivity, Dimension.MAD_SIZE_320x50, "1001");
        FrameLayout root = new FrameLayout(mActivity);
        root.addView(mList);
        root.addView(mFloating);
        mActivity.setContentView(root);
    }

    @Test
    public void floatingAdInFooterShowsHidesOnScrollAndCloses() throws Exception {
        // In the footer position with the last flag true, setupAd adds one footer view to the
        // list, and a close button appears once the ad is shown.
        mFloating.setupAd(mList, FloatingLayout.IN_FOOTER, true);
        assertEquals(1, mList.getFooterViewsCount());
        final ViewGroup holder = (ViewGroup) mFloating.getChildAt(0);
        final AdStaticView ad = (AdStaticView) holder.getChildAt(0);
        assertEquals("floating", ad.getOptions().getFormat());

        // The ad's visibility and its close button both arrive asynchronously, so the test waits
        // up to 20 s for them.
        TestHost.waitFor("the floating ad", 20000, () -> ad.getVisibility() == View.VISIBLE && TestHost.child(holder, ImageButton.class) != null);
        assertEquals(View.VISIBLE, TestHost.child(holder, ImageButton.class).getVisibility());

        // While the ad is expanded its close button is off.
        OrmmaView shown = null;
        // The visible OrmmaView is the ad currently shown; if several are visible, the last one
        // found is used.
        for (int i = 0; i < ad.getChildCount(); i++) {
            if (ad.getChildAt(i) instanceof OrmmaView && ad.getChildAt(i).getVisibility() == View.VISIBLE) {
                shown = (OrmmaView) ad.getChildAt(i);
            }
        }
        shown.expand();
        assertNull(TestHost.child(holder, ImageButton.class));
        shown.close();
        assertEquals(View.VISIBLE, TestHost.child(holder, ImageButton.class).getVisibility());

        // Touch scrolling starts a hide animation on the holder, and going idle replaces it with a
        // different animation.
        mFloating.onScrollStateChanged(mList, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        Animation hide = holder.getAnimation();
        mFloating.onScrollStateChanged(mList, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertNotSame(hide, holder.getAnimation());

        // Closing detaches the holder from the floating layout and hides the first child of the
        // list's last row, the footer.
        TestHost.child(holder, ImageButton.class).performClick();
        assertNull(holder.getParent());
        assertEquals(View.GONE, ((ViewGroup) mList.getChildAt(mList.getChildCount() - 1)).getChildAt(0).getVisibility());
    }

    @Test
    public void floatingAdInHeaderHasPlaceholder() {
        // In the header position with the flag false, the list gets a header and no footer, and no
        // close button is present.
        mFloating.setupAd(mList, FloatingLayout.IN_HEADER, false);
        assertEquals(1, mList.getHeaderViewsCount());
        assertEquals(0, mList.getFooterViewsCount());
        assertNull(TestHost.child((ViewGroup) mFloating.getChildAt(0), ImageButton.class));
    }
}
