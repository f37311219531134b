/*
 * Holds two same-sized web views in a RelativeLayout, one on screen and one parked just past the
 * bottom-right corner, and swaps them with a pair of animations. animateExchange animates both
 * views and flips mDirect, which decides which field getActiveView and getNextView return. The
 * listener on the outgoing animation then hides that view, parks it at the hidden position and
 * lays the incoming view at the origin. AnimationState goes from EMPTY to DECLARED when a swap is
 * requested, to IN_PROGRESS when it starts, and back to EMPTY when it ends. Attaching to the
 * window replays a swap that never started, and detaching finishes a running one.
 */
package com.norlenia.view.animation;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.norlenia.ads.Dimension;
import com.norlenia.ormma.OrmmaWebViewClient;
import com.norlenia.utils.DeviceUtils;

public class AnimationLayout<T extends WebView> extends RelativeLayout {

	/**
	 * DECLARED means a swap was requested but its animation has not started yet;
	 * isAnimationCorrupted reports this state.
	 */
	private static class AnimationState {
		private static final int EMPTY = 1;
		private static final int DECLARED = 2;
		private static final int IN_PROGRESS = 3;
		
		private int mState = EMPTY;

		public int getState() {
			return mState;
		}

		public void setState(int state) {
			this.mState = state;
		}
		
		public boolean isEmpty(){
			return mState == EMPTY;
		}
		
		public boolean isDeclared(){
			return mState == DECLARED;
		}
		
		public boolean isInProgress(){
			return mState == IN_PROGRESS;
		}
	}
	
	
	private static class AnimationListener implements Animation.AnimationListener{
		
		private final WebView mNextView;
		private final WebView mActiveView;
		private final Point mHiddenPosition;
		private final AnimationState mState;
		private final ImageButton mCloseButton;
		
		private boolean mFinished = false;
		
		private Animation.AnimationListener mNestedListener;
		private Animation mAnimation;
		
		
		/**
		 * actView is always the incoming view and nextView the outgoing one, because
		 * animateExchange passes them that way in both directions.
		 */
		private AnimationListener(WebView actView, WebView nextView, Point hiddenPos, AnimationState state,
                                  ImageButton closeButton){
			this.mNextView = nextView;
			this.mActiveView = actView;
			
			this.mHiddenPosition = hiddenPos;
			this.mState = state;
			this.mCloseButton = closeButton; 
		}
		
		public void setNestedListener(Animation.AnimationListener nested){
			mNestedListener = nested;
		}
		
		@Override
		public void onAnimationStart(Animation a) {
			// Kept so onAnimationEnd can pass the real animation to the nested listener even when
			// it is called with null from onDetachedFromWindow.
			mAnimation = a;
			
			mState.setState(AnimationState.IN_PROGRESS);
			
			if (mCloseButton != null)
				mCloseButton.setVisibility(View.GONE);
			
			// The incoming view may still be GONE from the end of an earlier swap, so it is made
			// visible before it slides in.
			this.mActiveView.setVisibility(View.VISIBLE);
			
			if (mNestedListener != null)
				mNestedListener.onAnimationStart(a);
		}
		
		@Override
		public void onAnimationRepeat(Animation a) {
            mNestedListener.onAnimationRepeat(a);
		}
		
		@Override
		public void onAnimationEnd(Animation a) {
			
			// May be called more than once, handle only the first call
			synchronized (this) {
				if(mFinished)
					return;
				
				mFinished = true;
			}
			
			mState.setState(AnimationState.EMPTY);
			
			// Hide the previous view and move it off-screen
			this.mNextView.setVisibility(View.GONE);
			
			// The hidden position is the container's width and height, so the outgoing view sits
			// just past the bottom-right corner at the same size as the incoming view.
			this.mNextView.layout(
					mHiddenPosition.x,
					mHiddenPosition.y,
					mHiddenPosition.x + this.mActiveView.getMeasuredWidth(),
					mHiddenPosition.y + this.mActiveView.getMeasuredHeight());
						
			this.mActiveView.layout(0, 0,
					this.mActiveView.getMeasuredWidth(),
					this.mActiveView.getMeasuredHeight());
			
			// Removing the fill-after transform hands the view's placement back to the layout at
			// the origin, which is where the enter animation ended.
			this.mActiveView.clearAnimation();
			
			if (mNestedListener != null)
				mNestedListener.onAnimationEnd(mAnimation);
			
			if (mCloseButton != null)
				mCloseButton.setVisibility(View.VISIBLE);
			
		}
	}

	/**
	 * True while mActiveView is the view on screen. Each animateExchange flips it, so right after
	 * a swap starts, getActiveView already returns the incoming view.
	 */
	protected boolean mDirect = true;
	protected T mActiveView;
	protected T mNextView;
	/**
	 * False when either supplied view is null. In that case init stops before layout, and
	 * animateExchange and onAttachedToWindow return early.
	 */
	protected boolean mViewsCreated = true;
	protected Dimension mBannerDimension;
	protected Dimension mContainerDimension;
	protected ImageButton mCloseButton;

	private final AnimationState mAnimState = new AnimationState();
	private AnimationFactory mAnimFactory;	
	private AnimationProperties mLastAnimationProperties;
	/**
	 * Copied into each new AnimationListener when a swap starts, so setNestedListener only affects
	 * later swaps.
	 */
	private Animation.AnimationListener mNestedListener;
	private AnimationListener mCurrentListener;
	private Point mHiddenPos;
	
	protected boolean mAttached = false;
	
	private AnimationLayout(Context context){
		super(context);
	}
	
	protected AnimationLayout(Context context, AttributeSet attrs, Dimension size, 
            T activeView, T nextView){
		super(context, attrs);
		init(size, activeView, nextView);
	}
	
	protected AnimationLayout(Context context, AttributeSet attrs, int defStyle, Dimension size,
            T activeView, T nextView){
		super(context, attrs, defStyle);
		init(size, activeView, nextView);
	}
	
	protected AnimationLayout(Context context, Dimension size,
            T activeView, T nextView){
		this(context);
		init(size, activeView, nextView);
	}
	
	private void init(Dimension size, T activeView, T nextView){
		this.mBannerDimension = size;
		// All layout sizes and animation distances use this container dimension derived from the
		// banner size, not the banner size itself.
		this.mContainerDimension = DeviceUtils.getDensityDimension(getContext(), size);
		this.mAnimFactory = new AnimationFactory(this.mContainerDimension);
		
		this.mActiveView = activeView;
		this.mNextView = nextView;

		if(mActiveView == null || mNextView == null)
		{
			mViewsCreated = false;
			return;
		}
		
		initLayout();
		initWebClients();
		initTouchListeners();
	}
	
	/**
	 * Returning true from onTouch consumes the event. With the default isBannerClickable, a web
	 * view therefore receives touches only when no animation is in progress; overriding
	 * isBannerClickable changes this.
	 */
	private void initTouchListeners() {
		// Consume touch events in the webviews while an animation is running
		mActiveView.setOnTouchListener(new RelativeLayout.OnTouchListener() {
            @Override
			public boolean onTouch(View v, MotionEvent event) {
                return isBannerClickable();
            }
        });
        mNextView.setOnTouchListener(new RelativeLayout.OnTouchListener() {
            @Override
			public boolean onTouch(View v, MotionEvent event) {
                return isBannerClickable();
            }
        });		
	}

	private void initLayout() {
		int width = mContainerDimension.getWidth();
        int height = mContainerDimension.getHeight();

        mHiddenPos = new Point(width, height);
		
        LayoutParams lpActive = new LayoutParams(width, height);
		LayoutParams lpNext = new LayoutParams(width, height);
        // BELOW together with RIGHT_OF places the next view diagonally outside the container,
        // matching mHiddenPos at (width, height).
        lpNext.addRule(RelativeLayout.BELOW, mActiveView.getId());
        lpNext.addRule(RelativeLayout.RIGHT_OF, mActiveView.getId());

        ViewGroup.LayoutParams lpTotal = new ViewGroup.LayoutParams(width, height);
        setLayoutParams(lpTotal);
        setMinimumWidth(width);
        setMinimumHeight(height);

        addView(mActiveView, lpActive);
        addView(mNextView, lpNext);
	}

	/**
	 * One client serves both views, so a finished page load in either view calls
	 * onBannerLoadedToOrmmaView.
	 */
	private void initWebClients() {
		OrmmaWebViewClient webclient = new OrmmaWebViewClient() {
			
			@Override
			public void onPageFinished(final WebView view, final String url) {
				super.onPageFinished(view, url);
				AnimationLayout.this.onBannerLoadedToOrmmaView();
			}
		};
		
		mActiveView.setWebViewClient(webclient);
		mNextView.setWebViewClient(webclient);
		
	}
	
	// Banner loaded in ormma view and can be turned to active one
	protected void onBannerLoadedToOrmmaView(){}
	
	// Invoked on touch event
	protected boolean isBannerClickable(){
		return isAnimationInProgress();
	}
	
	protected boolean isAttached(){
		return mAttached;
	}
	
	protected boolean isAnimationCorrupted() {
		return mAnimState.isDeclared();
	}
	
	protected boolean isAnimationInProgress(){
		return mAnimState.isInProgress();
	}
	
	protected boolean isAnimationEmpty(){
		return mAnimState.isEmpty();
	}
	
	protected T getActiveView(){
		return mDirect ?  mActiveView : mNextView;
	}
	
	protected T getNextView(){
		return !mDirect ?  mActiveView : mNextView;
	}

	protected void animateExchange(AnimationProperties animProperties){
		if(!mViewsCreated)
			return;
		
		// Stored so onAttachedToWindow can replay the swap if it was requested but never started.
		mLastAnimationProperties = animProperties;
		
		Animation animationActiveView = mAnimFactory.createAnimation(
				animProperties, AnimationFactory.ORDER_ACTIVE);
		
		Animation animationNextView = mAnimFactory.createAnimation(
				animProperties, AnimationFactory.ORDER_NEXT);

		// onAnimationStart later moves the state to IN_PROGRESS; if no start arrives, the state
		// stays DECLARED.
		mAnimState.setState(AnimationState.DECLARED);
		
		if (mDirect){		
			mCurrentListener = new AnimationListener(mNextView, mActiveView, mHiddenPos, mAnimState, mCloseButton);
			
			// Only the outgoing animation gets the listener, so its end alone finalizes the swap.
			animationActiveView.setAnimationListener(mCurrentListener);
			mCurrentListener.setNestedListener(mNestedListener); 
			
			mNextView.startAnimation(animationNextView);
			mActiveView.startAnimation(animationActiveView);

		} else {
			mCurrentListener = new AnimationListener(mActiveView,mNextView, mHiddenPos, mAnimState, mCloseButton);
			
			animationActiveView.setAnimationListener(mCurrentListener);
			mCurrentListener.setNestedListener(mNestedListener);
			
			mActiveView.startAnimation(animationNextView);
			mNextView.startAnimation(animationActiveView);
		}
		
		// Example: with mDirect true, mNextView slides in and mActiveView slides out. Afterwards
		// mDirect is false, so getActiveView returns mNextView.
		mDirect = !mDirect;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.FROYO)
	protected void onDetachedFromWindow() {
		mAttached = false;
		
		// A running swap is finished at once so layout and state are final while detached; the
		// listener's guard ignores any later end call.
		if(mAnimState.isInProgress() && mViewsCreated)
		{
			if(mCurrentListener != null){
				mCurrentListener.onAnimationEnd(null);
			}
			
			// Animation.cancel exists only from FROYO on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
				if(mActiveView.getAnimation() != null)
					mActiveView.getAnimation().cancel();
				
				if(mNextView.getAnimation() != null)
					mNextView.getAnimation().cancel();
			}
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		if(!mViewsCreated)
			return;
		
		mAttached = true;
		
		// A swap that was requested but never started is replayed. mDirect is flipped back first
		// because animateExchange flips it again: true becomes false on the first call, back to
		// true here, and false after the replay.
		if (mAnimState.isDeclared()){
			
			mNextView.clearAnimation();
			mActiveView.clearAnimation();
			
			mDirect = !mDirect;
			animateExchange(mLastAnimationProperties);
		}
		
		requestLayout();
		postInvalidate();
	}

	protected void setNestedListener(Animation.AnimationListener nested){
		this.mNestedListener = nested;
	}
}
