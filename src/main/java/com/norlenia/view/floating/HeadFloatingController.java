/*
 * Places the floating ad at the top. The placeholder goes in the list header, the holder is pinned
 * to the layout's top with the ad at the holder's top, and the close button hangs below the ad's
 * lower right corner. It appears with the ANIMATION_VERTICAL_DOWN type and hides with
 * ANIMATION_VERTICAL_UP.
 */
package com.norlenia.view.floating;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.norlenia.ads.Dimension;
import com.norlenia.utils.DeviceUtils;
import com.norlenia.view.animation.AnimationFactory;
import com.norlenia.view.animation.AnimationProperties;

/**
 * Floating controller, overrides main functions for advertisement view
 * 
 */
public class HeadFloatingController extends FloatingController {

	public HeadFloatingController(Context context, Dimension dimension) {
		super(context, dimension);
	}

	@Override
	public void addPlaceholder(ListView lv) {
		super.addPlaceholder(lv);
		// Adds the wrapper as a header only if it has no parent, with no divider; the placeholder
		// is made visible on every call, which undoes onDismiss.
		if (mOwner != null && mPlaceholderWrapper.getParent() == null) {
			mOwner.addHeaderView(mPlaceholderWrapper);
			mOwner.setHeaderDividersEnabled(false);
		}
		mPlaceholder.setVisibility(View.VISIBLE);
	}
	
	@Override
	public ImageButton getCloseButton() {
		float density = DeviceUtils.getDeviceDensity(mContext);
		
		// Size and padding are worked out again here instead of read from the fields, and this
		// padding rounds to nearest, so at density 2.625 it is 37 where mButtonPadding is 36.
		int closeButtonSize = (int) (CLOSE_BUTTON_SIZE * density);
		int closeButtonPadding = (int)(CLOSE_BUTTON_PADDING * density + 0.5f);
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(closeButtonSize, closeButtonSize);
		
		closeParams.rightMargin = closeButtonPadding / 2;
		// Puts the button's top the padding above the ad's bottom, so the button ends at the
		// holder's bottom; a 100 px ad at density 2 gives a top of 72 and a bottom of 72 + 64 =
		// 136, equal to mFloatingHeight.
		closeParams.topMargin = mContainerRealSize.getHeight() - closeButtonPadding;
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
		lParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		holder.setLayoutParams(lParams);
		return holder;
	}
	
	@Override
	public RelativeLayout.LayoutParams getAdContainerParams() {
		RelativeLayout.LayoutParams staticAdViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		staticAdViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		staticAdViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		return staticAdViewParams;
	}

	@Override
	public AnimationProperties.AnimType getBannerAnimationType() {
		return AnimationProperties.AnimType.ANIMATION_TOAST_DOWN;
	}

	@Override
	public Animation getCloseButtonAnimation(Long timeToClose) {
		AnimationProperties animDetails = new AnimationProperties(timeToClose, AnimationProperties.AnimType.ANIMATION_VERTICAL_DOWN);
		return mAnimFactory.createAnimation(animDetails, AnimationFactory.ORDER_NEXT);
	}

	@Override
	public Animation getAppearAnimation() {
		AnimationProperties animDetails = new AnimationProperties(ANIMATION_DURATION, AnimationProperties.AnimType.ANIMATION_VERTICAL_DOWN);
		return mAnimFactory.createAnimation(animDetails, AnimationFactory.ORDER_NEXT);
	}

	@Override
	public Animation getDisappearAnimation() {
		AnimationProperties animDetails = new AnimationProperties(ANIMATION_DURATION, AnimationProperties.AnimType.ANIMATION_VERTICAL_UP);
		// Uses ORDER_ACTIVE where the appear and close-button animations use ORDER_NEXT.
		return mAnimFactory.createAnimation(animDetails, AnimationFactory.ORDER_ACTIVE);
	}

	@Override
	public void onDismiss() {
		mPlaceholder.setVisibility(View.GONE);
	}

}
