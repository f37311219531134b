/*
 * Base for the controllers that size and place a floating ad over a ListView. The constructor
 * turns the ad dimension into pixel sizes through DeviceUtils and builds a placeholder the ad's
 * height inside a wrapper the list can hold. It also creates an animation factory for that size.
 * FloatingLayout calls addPlaceholder, then asks the subclass for the holder layout, the ad view
 * params and the close button, and later for the appear, disappear and close-button animations.
 * Each subclass decides whether the placeholder goes in the list header or footer, and where the
 * ad and button sit.
 */
package com.norlenia.view.floating;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.norlenia.ads.Dimension;
import com.norlenia.utils.DeviceUtils;
import com.norlenia.utils.JarUtils;
import com.norlenia.view.animation.AnimationFactory;
import com.norlenia.view.animation.AnimationProperties;

/**
 * AdStaticView floating controller, used to place floating ad into list
 *
 */
public abstract class FloatingController {

	protected final Context mContext;
	protected final View mPlaceholder;
	protected final LinearLayout mPlaceholderWrapper;
	protected ListView mOwner;
	/**
	 * Close-button padding and size in pixels: the dp constants below times device density,
	 * truncated toward zero.
	 */
	protected final int mButtonPadding;
	protected final int mButtonSize;
	/**
	 * Holder height is the ad height plus the part of the close button that sticks out past the
	 * ad; at density 2 a 100 px ad gives 100 + (64 - 28) = 136.
	 */
	protected final int mFloatingHeight;
	protected AnimationFactory mAnimFactory;
	protected final Dimension mContainerRealSize;
	
	/**
	 * View id given to the ad view so that subclasses can align the close button's right edge to
	 * it.
	 */
	protected static final int AD_VIEW_ID = 1000001;
	protected static final int ANIMATION_DURATION = 200;
	protected static final float CLOSE_BUTTON_SIZE = 32.0f;
	protected static final float CLOSE_BUTTON_PADDING = 14.0f;
	
	public FloatingController(Context context, Dimension dimension) {
		mContext = context;
		mContainerRealSize = DeviceUtils.getDensityDimension(context, dimension);
		float density = DeviceUtils.getDeviceDensity(context);
		mButtonPadding = (int) (CLOSE_BUTTON_PADDING * density);
		mButtonSize = (int) (CLOSE_BUTTON_SIZE * density);
		
		mFloatingHeight = mContainerRealSize.getHeight() + (mButtonSize - mButtonPadding);
		mPlaceholder = new View(context);
		LinearLayout.LayoutParams placeholderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mContainerRealSize.getHeight());
		mPlaceholder.setLayoutParams(placeholderParams);
		mPlaceholderWrapper = new LinearLayout(context);
		mPlaceholderWrapper.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		mPlaceholderWrapper.addView(mPlaceholder);
		mAnimFactory = new AnimationFactory(mContainerRealSize);
	}
	
	/**
	 * Adds placeholder view into list view
	 * @param owner ListView owner
	 */
	public void addPlaceholder(ListView owner) {
		if (owner != null) {
			mOwner = owner;
		}
	}
	
	public ImageButton getCloseButton() {
		ImageButton button;
		Bitmap closeBtnBmp = JarUtils.extractBitmap(mContext, JarUtils.Image.CLOSE_BANNER);
		button = new ImageButton(mContext);
		button.setBackgroundDrawable(new BitmapDrawable(closeBtnBmp));
		button.setVisibility(View.GONE);
		return button;
	}
	
	/**
	 * Animation which called when the floating appeared
	 * @return
	 */
	public abstract Animation getAppearAnimation();
	
	public abstract Animation getDisappearAnimation();
	
	public abstract RelativeLayout getAdHolderLayout();
	
	public abstract AnimationProperties.AnimType getBannerAnimationType();
	
	public abstract Animation getCloseButtonAnimation(Long timeToClose);
	
	public abstract void onDismiss();

	public abstract RelativeLayout.LayoutParams getAdContainerParams();

}
