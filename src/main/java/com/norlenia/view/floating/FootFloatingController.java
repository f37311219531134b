/*
 * Places the floating ad at the bottom. The placeholder goes in the list footer, the holder is
 * pinned to the layout's bottom with the ad at the holder's bottom, and the close button sits at
 * the holder's top. It appears with the ANIMATION_VERTICAL_UP type and hides with
 * ANIMATION_VERTICAL_DOWN.
 */
package com.norlenia.view.floating;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.norlenia.ads.Dimension;
import com.norlenia.view.animation.AnimationFactory;
import com.norlenia.view.animation.AnimationProperties;

/**
 * Floating controller, overrides main functions for advertisement view
 * 
 */
public class FootFloatingController extends FloatingController {

	public FootFloatingController(Context context, Dimension dimension) {
		super(context, dimension);
	}
	
	@Override
	public void addPlaceholder(ListView lv) {
		super.addPlaceholder(lv);
		// Adds the wrapper only if it has no parent, and turns off the footer divider; the
		// placeholder is made visible on every call, which undoes onDismiss.
		if (mOwner != null && mPlaceholderWrapper.getParent() == null) {
			mOwner.addFooterView(mPlaceholderWrapper);
			mOwner.setFooterDividersEnabled(false);
		}
		mPlaceholder.setVisibility(View.VISIBLE);
	}
	
	@Override
	public ImageButton getCloseButton() {
		// With no vertical rule the button sits at the holder's top, over the strip above the ad
		// and overlapping the ad by the padding; at density 2 the 64 px button covers 36 px of
		// strip and 28 px of ad.
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(mButtonSize, mButtonSize);
		// The button is inset by half the padding from the ad view's right edge, e.g. 14 px at
		// density 2.
		closeParams.rightMargin = mButtonPadding / 2;
		closeParams.addRule(RelativeLayout.ALIGN_RIGHT, AD_VIEW_ID);
		ImageButton button = super.getCloseButton();
		button.setLayoutParams(closeParams);
		return button;
	}
	
	@Override
	public RelativeLayout getAdHolderLayout() {
		RelativeLayout holder = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mFloatingHeight);
		lParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		holder.setLayoutParams(lParams);
		return holder;
	}
	
	@Override
	public RelativeLayout.LayoutParams getAdContainerParams() {
		RelativeLayout.LayoutParams staticAdViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		staticAdViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		staticAdViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		return staticAdViewParams;
	}

	@Override
	public AnimationProperties.AnimType getBannerAnimationType() {
		return AnimationProperties.AnimType.ANIMATION_TOAST_UP;
	}
	
	@Override
	public Animation getCloseButtonAnimation(Long timeToClose) {
		AnimationProperties animDetails = new AnimationProperties(timeToClose, AnimationProperties.AnimType.ANIMATION_VERTICAL_UP);
		return mAnimFactory.createAnimation(animDetails, AnimationFactory.ORDER_NEXT);
	}

	@Override
	public Animation getAppearAnimation() {
		AnimationProperties animDetails = new AnimationProperties(ANIMATION_DURATION, AnimationProperties.AnimType.ANIMATION_VERTICAL_UP);
		return mAnimFactory.createAnimation(animDetails, AnimationFactory.ORDER_NEXT);
	}

	@Override
	public Animation getDisappearAnimation() {
		AnimationProperties animDetails = new AnimationProperties(ANIMATION_DURATION, AnimationProperties.AnimType.ANIMATION_VERTICAL_DOWN);
		// Uses ORDER_ACTIVE where the appear and close-button animations use ORDER_NEXT.
		return mAnimFactory.createAnimation(animDetails, AnimationFactory.ORDER_ACTIVE);
	}

	@Override
	public void onDismiss() {
		mPlaceholder.setVisibility(View.GONE);
	}

}
