package com.norlenia.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;

import com.norlenia.StandIn;
import com.norlenia.ormma.OrmmaView;
import com.norlenia.view.floating.FloatingLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdFloatingLayoutTest {

    private Activity mActivity;
    private ListView mList;
    private AdFloatingLayout mFloating;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mList = new ListView(mActivity);
        mList.setAdapter(new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1,
                new String[] {"one", "two", "three"}));
        mFloating = new AdFloatingLayout(mActivity, Dimension.MAD_SIZE_320x50, "1001");
        FrameLayout root = new FrameLayout(mActivity);
        root.addView(mList);
        root.addView(mFloating);
        mActivity.setContentView(root);
    }

    private static ImageButton closeButton(ViewGroup holder) {
        for (int i = 0; i < holder.getChildCount(); i++) {
            if (holder.getChildAt(i) instanceof ImageButton) {
                return (ImageButton) holder.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void floatingAdInFooterShowsHidesOnScrollAndCloses() throws Exception {
        mFloating.setupAd(mList, FloatingLayout.IN_FOOTER, true);
        assertEquals(1, mList.getFooterViewsCount());
        final ViewGroup holder = (ViewGroup) mFloating.getChildAt(0);
        final AdStaticView ad = (AdStaticView) holder.getChildAt(0);
        assertEquals("floating", ad.getOptions().getFormat());

        StandIn.waitFor("the floating ad", 20000, () -> ad.getVisibility() == View.VISIBLE && closeButton(holder) != null);
        assertEquals(View.VISIBLE, closeButton(holder).getVisibility());

        // While the ad is expanded its close button is off.
        OrmmaView shown = null;
        for (int i = 0; i < ad.getChildCount(); i++) {
            if (ad.getChildAt(i) instanceof OrmmaView && ad.getChildAt(i).getVisibility() == View.VISIBLE) {
                shown = (OrmmaView) ad.getChildAt(i);
            }
        }
        shown.expand();
        assertNull(closeButton(holder));
        shown.close();
        assertEquals(View.VISIBLE, closeButton(holder).getVisibility());

        mFloating.onScrollStateChanged(mList, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        Animation hide = holder.getAnimation();
        mFloating.onScrollStateChanged(mList, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertNotSame(hide, holder.getAnimation());

        closeButton(holder).performClick();
        assertNull(holder.getParent());
        assertEquals(View.GONE, ((ViewGroup) mList.getChildAt(mList.getChildCount() - 1)).getChildAt(0).getVisibility());
    }

    @Test
    public void floatingAdInHeaderHasPlaceholder() {
        mFloating.setupAd(mList, FloatingLayout.IN_HEADER, false);
        assertEquals(1, mList.getHeaderViewsCount());
        assertEquals(0, mList.getFooterViewsCount());
        assertNull(closeButton((ViewGroup) mFloating.getChildAt(0)));
    }
}
