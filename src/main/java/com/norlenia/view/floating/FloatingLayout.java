/*
 * Hosts a floating ad over a ListView and drives it through a FloatingController. setupAd must run
 * first: it picks the controller, adds the list placeholder, builds the holder around the
 * subclass's ad view and takes over the list's scroll listener. Scroll state changes hide or show
 * the holder by animation. The close button is added to or removed from the holder as it is
 * enabled or disabled.
 */
package com.norlenia.view.floating;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.norlenia.ads.AdStaticView;
import com.norlenia.ads.Dimension;

/**
 * Layout used to put added into view
 * 
 */
public abstract class FloatingLayout extends RelativeLayout implements AbsListView.OnScrollListener, View.OnClickListener {

	public static final int IN_HEADER = 1;
	public static final int IN_FOOTER = 2;

	protected boolean mAddHeaderAdView = true;
	protected boolean mUseCustomClose = false;
	protected RelativeLayout mAdHolder;
	private AbsListView.OnScrollListener mOnListScrollListener;
	private AdStaticView.OnCloseListener mOnFloatingCloseListener;
	protected ImageButton mAdCloseButton;
	protected FloatingController mController;

	public FloatingLayout(Context context) {
		super(context);
	}

	public FloatingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FloatingLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	protected abstract View getAdView();
	
	protected abstract Dimension getDimension();
	
	protected void showButton() {
		// The parent check keeps the button from being added twice, and it is added last so that
		// it draws over the ad view.
		if (mAdCloseButton != null && mAdCloseButton.getParent() == null) {
			int pos = mAdHolder.getChildCount();
			mAdCloseButton.setVisibility(View.VISIBLE);
			mAdHolder.addView(mAdCloseButton, pos);
		}
	}
	
	protected void hideButton() {
		if (mAdCloseButton != null && mAdCloseButton.getParent() != null) {
			mAdCloseButton.setVisibility(View.GONE);
			mAdHolder.removeView(mAdCloseButton);
		}
	}
	
	protected void dismiss() {
		// Hides the list placeholder through the controller so the space kept for the ad
		// collapses, then detaches the holder.
		mController.onDismiss();
		removeView(mAdHolder);
	}
	
	public void setupAd(ListView lv, int type, boolean useCustomClose) {
		// The controller is made once, and later calls ignore type; any type other than IN_FOOTER
		// gets a header controller.
		if (mController == null) {
			if (type == IN_FOOTER) {
				mController = new FootFloatingController(getContext(), getDimension());
			} else {
				mController = new HeadFloatingController(getContext(), getDimension());
			}
		}
		mController.addPlaceholder(lv);
		mAdHolder = mController.getAdHolderLayout();
		View adView = getAdView();
        adView.setId(FloatingController.AD_VIEW_ID);
		// The holder is new and empty, so the index is -1, which appends the ad view.
		mAdHolder.addView(adView, mAdHolder.getChildCount() - 1, mController.getAdContainerParams());
		addView(mAdHolder);
		setCloseButtonEnabled(useCustomClose);
		// Replaces the list's own scroll listener; other listeners get events through
		// setOnListScrollListener.
		lv.setOnScrollListener(this);
	}
	
	/**
	 * Shows close button with animation
	 * @param timeToClose Time to close from AdView
	 */
	protected void onAnimateFirstTime(long timeToClose) {
		if (!mUseCustomClose) {
			return;
		}
		Animation closeButtonAnimation = mController.getCloseButtonAnimation(timeToClose);
		showButton();
		mAdCloseButton.startAnimation(closeButtonAnimation);
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mOnListScrollListener != null) {
			mOnListScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView lv, int state) {
		animateAdViewOnScroll(state);
		if (mOnListScrollListener != null) {
			mOnListScrollListener.onScrollStateChanged(lv, state);
		}
	}

	private void animateAdViewOnScroll(int state) {
		Animation animate;
		// Touch scrolling hides the holder and going idle shows it again; fling states start no
		// animation.
		if (state == SCROLL_STATE_TOUCH_SCROLL) {
			animate = mController.getDisappearAnimation();
		} else if (state == SCROLL_STATE_IDLE) {
			animate = mController.getAppearAnimation();
		} else {
			return;
		}
		mAdHolder.startAnimation(animate);
	}

	@Override
	public void onClick(View view) {
		// With no close listener the layout dismisses itself; otherwise the listener gets this
		// layout and decides what to do.
		if (mOnFloatingCloseListener == null) {
			dismiss();
		} else {
			mOnFloatingCloseListener.onCloseClicked(this);
		}
	}
	
	/**
	 * Sets scroll listener to ListView
	 * @param listener
	 */
	public void setOnListScrollListener(AbsListView.OnScrollListener listener) {
		mOnListScrollListener = listener;
	}
	
	/**
	 * Sets close listener
	 * @param closeListener
	 */
	public void setOnFloatingCloseListener(AdStaticView.OnCloseListener closeListener) {
		mOnFloatingCloseListener = closeListener;
	}
	
	/**
	 * Sets close button enabled or disabled. When button disabled {@link #dismiss()}
	 * call is your responsibility
	 * @param show True if close button are shown
	 */
	public void setCloseButtonEnabled(boolean show) {
		mUseCustomClose = show;
		if (mUseCustomClose) {
			// Needs mController, so setupAd must run first; the button is made once and reused
			// while enabled, and is shown only if the ad view is visible.
			if (mAdCloseButton == null) {
				mAdCloseButton = mController.getCloseButton();
			}
			mAdCloseButton.setOnClickListener(this);
			if (getAdView().getVisibility() == View.VISIBLE) {
				showButton();
			}
		} else {
			// Disabling removes the button and drops it, so enabling again builds a new one.
			hideButton();
			mAdCloseButton = null;
		}
	}
	
}
