/*
 * Floating ad container: a FloatingLayout that wraps one AdStaticView in the floating format and
 * forwards most public calls to it. Settings come from the programmatic constructors or, when
 * inflated from XML, from Options parsed from the attributes. The inner view is built lazily in
 * getAdView from those settings and is replaced by reinitializeBanner. As a WrapperListener the
 * layout shows or hides the ad when its showable state changes, animating only the first showing.
 * Its ORMMA listener tracks expand and resize, so the inherited button appears only while the ad
 * is in its default state.
 */
package com.norlenia.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.norlenia.ormma.OrmmaView;
import com.norlenia.utils.Log;
import com.norlenia.view.Options;
import com.norlenia.view.WrapperListener;
import com.norlenia.view.floating.FloatingLayout;

public final class AdFloatingLayout extends FloatingLayout implements WrapperListener {
    
    private static final String TAG = "NORLENIA:AdFloatingLayout";

    private String          mSpaceId;
    private boolean         mAutoload;
    private String          mUrlToLoad;

    private Dimension       mDimension;
    private boolean         mTestmode;

    /**
     * Set only by getAdView or reinitializeBanner, and the delegating methods below need it to
     * exist.
     */
    private AdStaticView    mAdStaticView;
    
    /**
     * False until the ad first becomes showable; that first time plays the entry animation instead
     * of showing the button.
     */
    protected boolean       mBannerAlreadyShown = false;
    
    /**
     * the state of a view: expanded or not.
     */
    private boolean         mDefaultState       = true;
    
    public AdFloatingLayout(Context context, Dimension dimension, String spaceId, boolean testmode, boolean autoLoad) {
        super(context);
        mDimension = dimension;
        mSpaceId = spaceId;
        mTestmode  = testmode;
        mAutoload = autoLoad;
    }
    
    /**
     * Defaults to live mode with autoload on and no URL.
     */
    public AdFloatingLayout(Context context, Dimension dimension, String spaceId) {
        this(context, dimension, spaceId, false, true);
    }

    public AdFloatingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public AdFloatingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }
    
    /**
     * XML path: reads the space id, autoload flag, size, test mode and an optional URL. A non-null
     * URL makes createAdView load that URL instead of loading by space id.
     */
    private void init(AttributeSet attrs) {
        Options options = new Options(attrs);
        mSpaceId     = options.getP();
        mAutoload = options.isAutoload();
        mDimension   = options.getBannerDimension();
        mTestmode    = options.isTestmode();
        mUrlToLoad    = options.getUrl();
    }
    
    
    
    
    
    public void showBanners(AdRequest request) {
        mAdStaticView.showBanners(request);
    }
    
    public String getSpaceId() {
        return mAdStaticView.getSpaceId();
    }

    public void setSpaceId(String spaceId) {
        mAdStaticView.setSpaceId(spaceId);
    }

    public boolean isTestmode() {
        return mAdStaticView.isTestmode();
    }

    public void setTestmode(boolean testmode) {
        mAdStaticView.setTestmode(testmode);
    }

    public void setDuration(Long duration) {
        mAdStaticView.setDuration(duration);
    }

    public void setListener(AdStaticView.AdListener listener)
    {
        mAdStaticView.setListener(listener);
    }

    public void clearListener()
    {
        mAdStaticView.clearListener();
    }
    
    @Deprecated
    public void setUrl(String url) {
        // Changes both the field that later createAdView calls use and the options of the current
        // view, creating that view first if needed.
        mUrlToLoad = url;
        ((AdStaticView)getAdView()).getOptions().setUrl(url);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        mAdStaticView.dismiss();
    }
    
    public void pause() {
        mAdStaticView.pause();
    }

    public void resume() {
        mAdStaticView.resume();
    }
    
   @Deprecated
   public void reinitializeBanner(String currentUrl, AdRequest request) {
       
       // With no current view the method stops after these checks. Otherwise the old view is
       // dismissed, and its id is carried over to the replacement so lookups by id still find it.
       if (mAdStaticView != null) {
           hideButton();
           mAdStaticView.dismiss();
       }
       
       if (mAdStaticView == null) {
           return;
       }
      
       
       int id = mAdStaticView.getId();
       
       mController.onDismiss();
       
       // Stored before createAdView, which takes the URL path when this is non-null.
       mUrlToLoad = currentUrl;
       
      
       mAdStaticView = createAdView();
       
       mAdStaticView.addWrapperListener(this);
       mAdStaticView.setOrmmaListener(mOrmmaListener);
       mBannerAlreadyShown = false;
       mAdStaticView.setId(id);
       
       mController.addPlaceholder(null);
       // Inserted before the holder's last child, at index childCount-1: with two children already
       // present it goes to index 1.
       mAdHolder.addView(mAdStaticView, mAdHolder.getChildCount()-1, mController.getAdContainerParams());    
       
       // The holder is attached only when it has no parent, because adding a view that already has
       // one would throw.
       if(mAdHolder.getParent()==null){
           addView(mAdHolder);
       }
    }
   
   /**
    * Creates an AdStaticView instance for current layout state
    *
    * @return  the instance
    */
   private AdStaticView createAdView(){
       
       AdStaticView adView;
       
       // Without a URL the view loads by space id. With one it loads that URL as "standard". Both
       // paths then set the format to "floating"; autoload starts only after that, so the first
       // request carries it.
       if (mUrlToLoad == null)
       {
           adView = new AdStaticView(getContext(), mDimension, mSpaceId, mTestmode, false, mController.getBannerAnimationType());
       }
       else
       {
           adView = new AdStaticView(getContext(), mDimension, mSpaceId, "standard", mUrlToLoad, true,mController.getBannerAnimationType());
       }
       
       adView.getOptions().setFormat("floating");
       if (mUrlToLoad == null && mAutoload) {
           adView.showBanners(new AdRequest.Builder().getRequest());
       }
       // Registers this layout for showable changes and ORMMA events before the view is returned.
       adView.addWrapperListener(this);
       adView.setOrmmaListener(mOrmmaListener);
       return adView;
   }

    @Override
    public void onShowableChanged(boolean isShowable) {
        if (isShowable) {
            mAdStaticView.setVisibility(View.VISIBLE);
            if(mBannerAlreadyShown==false){
                mBannerAlreadyShown = true;
                onAnimateFirstTime(mAdStaticView.getDuration());
            }
            else {
                if(mDefaultState){
                    showButton();
                }
            }
        } else {
            mAdStaticView.setVisibility(View.GONE);
            hideButton();
        }
    }
    
    protected OrmmaView.OrmmaViewListener mOrmmaListener = new OrmmaView.OrmmaViewListener() {
        
        @Override
        public boolean onEventFired() {
            // Every event is accepted, and handleRequest below ignores requests.
            return true;
        }

        @Override
        public void onReady() {
            Log.debug_(TAG, "Recieved ON READY");
        }

        @Override
        public void onResize() {
            // Resize and expand hide the button and leave the default state, and their close
            // events restore both; onShowableChanged checks that state before showing the button.
            Log.debug_(TAG, "Recieved ON RESIZE");
            hideButton();
            mDefaultState = false;
        }

        @Override
        public void onExpand() {
            Log.debug_(TAG, "Recieved ON EXPAND");
            hideButton();
            mDefaultState = false;
        }

        @Override
        public void onResizeClose() {
            Log.debug_(TAG, "Recieved RESIZE CLOSED");
            showButton();
            mDefaultState = true;
        }

        @Override
        public void onExpandClose() {
            Log.debug_(TAG, "Recieved EXPAND CLOSED");
            showButton();
            mDefaultState = true;
        }

        @Override
        public void handleRequest(String request) {}
    };

    @Override
    public void onMadAnimationStart() {}

    public void onMadAnimationEnd() {}

    public void onBannerLoaded() {}
    
    @Override
    protected View getAdView() {
        // The view is created on first request, so settings changed on this layout before then are
        // used.
        if (mAdStaticView == null) {
            mAdStaticView = createAdView();
        }
        return mAdStaticView;
    }

    @Override
    protected Dimension getDimension() {
        return mDimension;
    }
}
