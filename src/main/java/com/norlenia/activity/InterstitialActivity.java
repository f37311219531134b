/*
 * Shows one interstitial ad full screen in an OrmmaView over a tiled background, with a close
 * button in the top-right corner. The launcher puts a serialized Response in the intent under
 * BANNER_EXTRA and hands over a click and close listener through the static setListener before
 * starting the activity. onCreate then takes the first banner and builds a RelativeLayout holding
 * the OrmmaView. It attaches the web client and the custom-close listener, loads the banner, and
 * adds the button last. The static listener is shared by every instance: ad clicks are forwarded
 * to it, and finish reports the close once and then drops it.
 */
package com.norlenia.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norlenia.ads.AdInterstitialView;
import com.norlenia.ads.AdResponseStatus;
import com.norlenia.ads.AdStaticView;
import com.norlenia.ormma.OrmmaView;
import com.norlenia.ormma.OrmmaWebViewClient;
import com.norlenia.request.Banner;
import com.norlenia.request.Response;
import com.norlenia.utils.JarUtils;
import com.norlenia.utils.Log;

public final class InterstitialActivity extends Activity
                                        implements OrmmaView.CustomCloseChangeListener {
    
    private static final String TAG = "NORLENIA:InterstitialActivity";
    
    /**
     * Only onClick does anything: it forwards to the static listener, read at the moment of the
     * click. The other ad events have empty bodies, and closing is reported from finish instead.
     */
    private AdStaticView.AdListener mAdOrmmaListener = new AdStaticView.AdListener() {
        @Override public void         onAdClosed()     {}
        @Override public void         onAdOpened()     {}
        @Override public void         onClick()
        {
            if (mAdListener != null)
                mAdListener.onClick();
        }
        @Override public void         onReady()           {}
        @Override public void         onGetResponse(AdResponseStatus status)     {}
        @Override public void         onExpandClose()     {}
        @Override public void         onExpand()          {}
        @Override public void         onResizeClose()     {}
        @Override public void         onResize()          {}
    };
    /**
     * Static so the launcher can set it before the activity exists. It outlives any one instance
     * and stays set until finish clears it or setListener replaces it.
     */
    private static AdInterstitialView.AdListener  mAdListener        = null;


    public  static final String               BANNER_EXTRA              =   "banner_to_load";
    
    protected          OrmmaView              mOrmmaView;
    private            Banner                 mBanner;
    private            RelativeLayout         mLayout;
    private            ImageView              mCloseButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initBanner has already called finish when there is nothing to show, so returning here
        // only skips the rest of the setup.
        if (!initBanner())
            return;
        
        // Must run before setContentView, because Android rejects requestWindowFeature once
        // content has been added.
        applyAppearance();
        
        View contentView;
        try {
            contentView = createContentView();
        }
        catch (Exception e) {
            // Any failure while building the views ends the activity rather than leaving a blank
            // screen, and finish still notifies the listener.
            Log.error(TAG, "Cannot create ormmaview, full screen will not be shown: " + e.getClass().getSimpleName() + " - " + e.getMessage());
            finish();
            return;
        }
        setContentView(contentView);
        
        // The web client copies mOrmmaView in its constructor, so it can only be created after
        // createContentView has set that field.
        mOrmmaView.setWebViewClient(new InterstitialWebviewClient(this));
        mOrmmaView.setCustomCloseChangeListener(this);
        mOrmmaView.loadInterstitialBanner(mBanner);
        
        // Added after the OrmmaView so the button is the last child and is drawn above the ad.
        showInterstitialCloseButton();
    }

    
    @Override
    public void finish() {
        if (mAdListener != null)
        {
            mAdListener.onAdClosed();
            mAdListener = null;
        }
        super.finish();
    }
    
    /**
     * A null or an object of another type is ignored, and any listener stored earlier stays in
     * place.
     */
    public static void setListener(Object listener)
    {
        if (listener == null)
            return;
        if (listener instanceof AdInterstitialView.AdListener)
            mAdListener = (AdInterstitialView.AdListener)listener;
    }


    /**
     * Reads the Response from the intent and keeps only its first banner. Missing extras, a
     * missing Response or an empty banner list each finish the activity and return false.
     */
    private boolean initBanner() {
        Bundle extras = getIntent().getExtras();
        if (extras == null)  {
            finish();
            return false;
        }

        Response bannersToLoad = (Response) extras.getSerializable(BANNER_EXTRA);
        if (bannersToLoad == null || bannersToLoad.getBanners().isEmpty()){
            finish();
            return false;
        }
        mBanner = bannersToLoad.getBanners().get(0);
        
        return true;
    }

    
    private void applyAppearance() {
        Bitmap background = JarUtils.extractBitmap(this, JarUtils.Image.INTERSTITIAL_BACK);
        BitmapDrawable backgroundDrawable = new BitmapDrawable(background);
        // The background image is tiled in both directions rather than stretched across the
        // window.
        backgroundDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        getWindow().setBackgroundDrawable(backgroundDrawable);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

    }
    
    private View createContentView() {
        mLayout = createMainLayout();

        mOrmmaView = createOrmmaView();
        mLayout.addView(mOrmmaView);

        return mLayout;
    }

    private RelativeLayout createMainLayout() {
        RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        layout.setLayoutParams(mainLayoutParams);
        // Transparent so the tiled window background shows around the ad.
        layout.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        return layout;
    }
    
    private OrmmaView createOrmmaView() {
        RelativeLayout.LayoutParams ormmaLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        ormmaLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        OrmmaView ormmaView = new OrmmaView(this);
        if (mAdOrmmaListener != null)
        	ormmaView.setListener(mAdOrmmaListener);
        ormmaView.setLayoutParams(ormmaLayoutParams);
        
        return ormmaView;
    }


    
    /**
     * The button is created on first use. On later calls it is removed and re-added, which avoids
     * adding a view that already has a parent and puts it back on top of the OrmmaView.
     */
    protected void showInterstitialCloseButton() {
        if (mCloseButton == null)
            mCloseButton = createCloseButton();
        else
            mLayout.removeView(mCloseButton);
        mLayout.addView(mCloseButton);
    }



    protected void hideInterstitialCloseButton() {
        if (mCloseButton != null)
            mLayout.removeView(mCloseButton);
    }

    private ImageView createCloseButton() {
        Bitmap close = JarUtils.extractBitmap(this, JarUtils.Image.CLOSE_BANNER);

        ImageView closeButton = new ImageButton(this);

        closeButton.setBackgroundDrawable(new BitmapDrawable(close));
        closeButton.setLayoutParams(createCloseButtonLayout());
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the ad's content before closing, and swallows any exception from that so
                // the activity still finishes.
                if (mOrmmaView != null) {
                    try { mOrmmaView.clearView(); }
                    catch (Exception e) { }
                }
                finish();
            }
        });

        return closeButton;
    }
    
    private static final float CLOSE_BUTTON_SIZE_DP = 32;
    private static final float CLOSE_BUTTON_PADDING_DP = 10;

    /**
     * Converts dp to pixels, rounding by adding 0.5 before the cast. At density 1.5 the button is
     * (int)(32*1.5+0.5)=48 px square with a (int)(10*1.5+0.5)=15 px margin; at density 2 these are
     * 64 and 20. Only ALIGN_PARENT_RIGHT is set, so the button sits at the top right.
     */
    private RelativeLayout.LayoutParams createCloseButtonLayout() {
        float densityFactor = getResources().getDisplayMetrics().density;
        int imageSize = (int) (CLOSE_BUTTON_SIZE_DP * densityFactor + 0.5f);
        int padding = (int) (CLOSE_BUTTON_PADDING_DP * densityFactor + 0.5f);

        RelativeLayout.LayoutParams buttonLayout = new RelativeLayout.LayoutParams(imageSize, imageSize);
        buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonLayout.setMargins(padding, padding, padding, padding);

        return buttonLayout;
    }
    
    @Override
    protected void onDestroy() {
        // Detaches the listener and the child views so the ad no longer calls back into this
        // activity once it is destroyed.
        if (mOrmmaView != null) {
        	mOrmmaView.setListener(null);
        }
        if (mLayout != null) {
            mLayout.removeAllViews();
        }
        super.onDestroy();
    }
    
    /**
     * The back key does nothing, so the screen is left through the close button, or through finish
     * after a setup or page-load error.
     */
    @Override
    public void onBackPressed() {
        // ignore!
    }
    
    @Override
    public void onCustomCloseChanged(final boolean newValue) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (newValue)
                    hideInterstitialCloseButton();
                else
                    showInterstitialCloseButton();
            }
        });
    }
    
    
    /**
     * Differs from the parent only in ending the activity when a page fails to load;
     * onPageFinished just defers to the parent.
     */
    private static class InterstitialWebviewClient extends OrmmaWebViewClient {
        
        private final InterstitialActivity mOwnerActivity;
        private final OrmmaView            mOrmmaView;
        
        public InterstitialWebviewClient(InterstitialActivity owner) {
            mOwnerActivity = owner;
            mOrmmaView = owner.mOrmmaView;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
        
        @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            mOwnerActivity.finish();
        }
        
    }

}
