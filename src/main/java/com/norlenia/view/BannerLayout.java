/*
 * A banner view built on OrmmaLayout, which holds an active and a next OrmmaView. Settings live in
 * Options, filled from XML attributes or from constructor arguments, while loading, pausing and
 * rotating are driven by a BannerLayoutController that is given this layout. Every constructor
 * leaves the layout GONE, and with autoload set it calls startOnLoadTask(0) once the options are
 * filled. Attach and detach are forwarded to the controller as unhold and hold when it is wrapped,
 * and as resume and pause otherwise. Methods that touch the two views do nothing until the parent
 * layout has created them.
 */
package com.norlenia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;

import com.norlenia.ads.AdRequest;
import com.norlenia.ads.AdStaticView;
import com.norlenia.ads.Dimension;
import com.norlenia.ormma.OrmmaView;
import com.norlenia.utils.DeviceUtils;
import com.norlenia.utils.Log;
import com.norlenia.view.animation.AnimationProperties;

public class BannerLayout extends OrmmaLayout {
    private static final String TAG = "NORLENIA:BannerLayout";
    
    /**
     * The attribute constructors replace this instance; the dimension constructors keep it and
     * fill it through setters.
     */
    protected Options                  mOptions = new Options();
    protected BannerLayoutController   mController;
    
    protected BannerLayout(Context context, AttributeSet attrs) {
        // Options are parsed here and again below because the super call must come first, before
        // any field can be assigned.
        super(context, attrs, new Options(attrs).getBannerDimension());
        mOptions = new Options(attrs);
        mController = new BannerLayoutController(this);
        if (mOptions.isAutoload()) {
            mController.startOnLoadTask(0);
        }
        setVisibility(View.GONE);
    }
    
    protected BannerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, new Options(attrs).getBannerDimension());
        mOptions = new Options(attrs);
        mController = new BannerLayoutController(this);
        if (mOptions.isAutoload()) {
            mController.startOnLoadTask(0);
        }
        setVisibility(View.GONE);
    }

    protected BannerLayout(Context context, Dimension dimension, String pId) {
        this(context, dimension, pId, false);
    }
    
    protected BannerLayout(Context context, Dimension dimension, String pId, boolean testMode) {
        super(context, dimension);
        mOptions.setP(pId); 
        mOptions.setTestmode(testMode);
        mOptions.setBannerDimension(dimension);
        // The banner dimension is kept as passed, and the container dimension is the
        // density-converted copy from DeviceUtils.
        dimension = DeviceUtils.getDensityDimension(context, dimension);
        mOptions.setContainerDimension(dimension);
        // Created only after the options are filled, since the controller is handed this layout.
        mController = new BannerLayoutController(this);
        setVisibility(View.GONE);
    }

    @Deprecated
    protected BannerLayout(Context context, Dimension dimension, String pId, String urlToLoad, boolean testMode, AnimationProperties.AnimType animType) {
        this(context, dimension, pId, testMode);
        mOptions.setUrl(urlToLoad);
        // The delegated constructor already set P, test mode and both dimensions; this one adds
        // the URL and the animation type.
        mOptions.setP(pId);
        mOptions.setAnimationType(animType);
    }
    
    @Deprecated
    protected BannerLayout(Context context, Dimension dimension, String pId, String urlToLoad, boolean testMode) {
        this(context, dimension, pId, testMode);
        mOptions.setUrl(urlToLoad);
        mOptions.setP(pId);
    }

    protected BannerLayout(Context context, Dimension dimension, String pId, boolean testMode, boolean autoload, AnimationProperties.AnimType animType) {
        this(context, dimension, pId, testMode);
        mOptions.setAutoload(autoload);
        // Autoloading gets a default request built by AdRequest.Builder.
        mOptions.setAdRequest(new AdRequest.Builder().getRequest());
        mOptions.setAnimationType(animType);
        // Loading starts only after the request and animation type are stored, so the first load
        // sees them.
        if (autoload) {
            mController.startOnLoadTask(0);
        }
    }

    /**
     * Listeners are stopped and the user-action flag reset on the outgoing view before the swap;
     * with no animation type set, a random type is picked for each rotation.
     */
    void rotate() {
        if (!mViewsCreated) {
            return;
        }
        
        Log.info(TAG, "Show next banner");

        getActiveOrmmaView().stopAllListeners();
        getActiveOrmmaView().resetUserActionPerformed();
        if (mOptions.getAnimationType() == null) {
            super.rotate(AnimationProperties.getRandomType(), mOptions.getAnimationDuration());
        } else {
            super.rotate(mOptions.getAnimationType(), mOptions.getAnimationDuration());
        }
    }

    /**
     * Both views are closed so neither remains expanded, whichever one is showing.
     */
    public void collapse() {
        Log.info_(TAG, "Called banner's collapse");
        if (mViewsCreated) {
            mActiveView.closeExpandByJS();
            mActiveView.close();
            mNextView.closeExpandByJS();
            mNextView.close();
        }
    }

    protected void setAdRequest(AdRequest adRequest) {
        mOptions.setAdRequest(adRequest);
    }

    protected BannerRequest getAdRequest() {
        return mOptions.getAdRequest();
    }

    public synchronized Options getOptions() {
        return mOptions;
    }

    public void addWrapperListener(WrapperListener listener) {
        mController.addWrapperListener(listener);
    }

    protected void setListener(AdStaticView.AdListener adListener) {
        mController.setListener(adListener);
    }
    
    @Override
    protected void setNestedListener(Animation.AnimationListener listener) {
        super.setNestedListener(listener);
    }
    
    protected void clearListener() {
        mController.setListener(null);
    }

    /**
     * The controller is dismissed first, then the parent clears its views.
     */
    protected void dismiss() {
        mController.dismiss();
        clearAll();
    }
    
    OrmmaView getNextOrmmaView() {
        return getNextView();
    }
    
    OrmmaView getActiveOrmmaView() {
        return getActiveView();
    }
    
    @Override
    protected void onDetachedFromWindow() {
        // Only an active controller is told; the super call follows so the controller learns of
        // the detach before the view leaves the window.
        if (mController.isActive()) { 
            if (mController.isWrapped()) {
                mController.hold();
            } else {
                mController.pause();
            }
        }
        super.onDetachedFromWindow();
        Log.info_(TAG, "Banner view dettached from screen");
    }
    
    @Override
    protected void onAttachedToWindow() {
        // The mirror of onDetachedFromWindow, run after the super call, with unhold for a wrapped
        // controller and resume otherwise.
        super.onAttachedToWindow();
        Log.info_(TAG, "Banner view attached to screen");
        if (mController.isActive()) { 
            if (mController.isWrapped()) {
                mController.unhold();
            } else {
                mController.resume();
            }
        }        
    }
    
    /**
     * Set on both views so the listener stays in place after rotation swaps active and next.
     */
    public void setOrmmaListener(OrmmaView.OrmmaViewListener ormmaListener) {
        if (mViewsCreated) {
            mActiveView.setOrmmaListener(ormmaListener);
            mNextView.setOrmmaListener(ormmaListener);
        }        
    }
    
    protected void clearWrapperListener() {
        if (mViewsCreated) {
            mActiveView.clearOrmmaListener();
            mNextView.clearOrmmaListener();
        }
    }
}
