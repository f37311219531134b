/*
 * Shows ORMMA banners through the two-view rotation of AnimationLayout. Each constructor builds
 * two OrmmaView instances, one for the active slot and one for the next slot. drawNextBanner loads
 * a banner into the hidden view, rotate brings it in with an animation, and clearAll tears both
 * views down.
 */
package com.norlenia.view;

import android.content.Context;
import android.util.AttributeSet;

import com.norlenia.ads.Dimension;
import com.norlenia.ormma.OrmmaView;
import com.norlenia.request.Banner;
import com.norlenia.utils.Log;
import com.norlenia.view.animation.AnimationLayout;
import com.norlenia.view.animation.AnimationProperties;

class OrmmaLayout extends AnimationLayout<OrmmaView> {
	
	private static final String TAG = "NORLENIA:OrmmaLayout";
	
	public OrmmaLayout(Context context, AttributeSet attrs, Dimension size) {
		super(context, attrs, size, createOrmmaView(context), createOrmmaView(context));
	}

	public OrmmaLayout(Context context, AttributeSet attrs, int defStyle, Dimension size) {
		super(context, attrs, defStyle, size, createOrmmaView(context), createOrmmaView(context));
	}
	
	public OrmmaLayout(Context context, Dimension size) {
		super(context, size, createOrmmaView(context), createOrmmaView(context));
	}
	
	/**
	 * Returns null instead of throwing. A null view makes AnimationLayout mark the views as not
	 * created, after which rotate and clearAll do nothing.
	 */
	private static OrmmaView createOrmmaView(Context context){
		try{
           return new OrmmaView(context);
        } catch(Exception e) {
            Log.error(TAG, "Cannot create ormmaview, banner will be disabled: " + e.getClass().getSimpleName() + " - " + e.getMessage());
        }
        return null;

	}

	/**
	 * Loads into the view that is currently hidden; it becomes visible only when rotate runs.
	 */
	protected void drawNextBanner(Banner loaded) {
		OrmmaView next = getNextView();
	    next.loadBanner(loaded);
	}
	
	/**
	 * duration is unboxed into the long field of AnimationProperties, so it must not be null.
	 */
	protected void rotate(AnimationProperties.AnimType animType, Long duration){
		AnimationProperties animP = new AnimationProperties(duration, animType);
		super.animateExchange(animP);
	}
	
	protected void clearAll(){
        if (mViewsCreated){
            clearNext();
            clearActive();
        }
	}
	
	/**
	 * Both teardowns end by loading about:blank, so the view is left on an empty page.
	 */
	private void clearActive(){
		OrmmaView actView = getActiveView();
		
		actView.stopAllListeners();
		actView.close();
		actView.pauseMedia();
		actView.stopLoading();
		actView.removeAllViews();
		actView.loadUrl("about:blank");
	}
	
	private void clearNext(){
		OrmmaView nextView = getNextView();
		
		nextView.stopAllListeners();
		nextView.close();
		nextView.pauseMedia();
		nextView.clearView();
		nextView.removeAllViews();
		nextView.loadUrl("about:blank");
	}

}
