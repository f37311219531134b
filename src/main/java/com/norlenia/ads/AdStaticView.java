package com.norlenia.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.norlenia.utils.AdIdUtils;
import com.norlenia.utils.DeviceUtils;
import com.norlenia.utils.JarUtils;
import com.norlenia.utils.Log;
import com.norlenia.view.BannerLayout;
import com.norlenia.view.animation.AnimationProperties;

import java.io.Serializable;

/**
 * AdStaticView is simple widget that represents Norlenia banner object.
 * <p>
 * To show advertisement you need to configure parameters and send them to current object
 * using {@link #showBanners(AdRequest)} method.
 * <p>
 * You can also specify duration of banner animation using {@link #setDuration(Long)}.
 * Also you may want to add listener {@link #setListener(AdListener)} or close button listener {@link
 * #setCloseButtonListener(com.norlenia.ads.AdStaticView.OnCloseListener)}.
 * <p>
 * You can also add AdStaticView directly from xml file.
 *
 * @see #showBanners(AdRequest)
 */

public final class AdStaticView extends BannerLayout {
    /**
     * Log tag shared by this view's messages, such as the close button warning.
     */
    private static final String TAG = "NORLENIA:AdRequest";

    /**
     * This listener is used to detect common Norlenia Ads actions.
     * Users can implement this listeners to expand application
     * functionality, synchronize some process, or exactly know when
     * user leaves your application, e.g. if add was clicked or expanded.
     */
    public interface AdListener extends Serializable {

        /**
         * Called when banner was shown first time.
         */
        void onReady();

        /**
         * Called when banner was resized.
         */
        void onResize();

        /**
         * Called then banner was expanded.
         */
        void onExpand();

        /**
         * Called when resized banner closes.
         */
        void onResizeClose();

        /**
         * Called when expanded banner closes.
         */
        void onExpandClose();

        /**
         * This method is called when user click banner.
         */
        void onClick();

        /**
         * This method is called when advertisement response was received.
         */

        void onGetResponse(AdResponseStatus status);

        /**
         * This method is called when banner opens real browser.
         */

        void onAdOpened();

        /**
         * This method is called when user close interstitial or closes
         * expanded/resized banner.
         */
        void onAdClosed();
    }

    /**
     * Interface which is used to notify the client when user press close
     * on banner.
     */
    public interface OnCloseListener {

        /**
         * This method is called when user click close button.
         *
         * @param active a view which triggered this method.
         */
        void onCloseClicked(View active);
    }

    /**
     * Scale factor to create proper close button.
     * Note that this value is minimum allowed banner height,
     * because we need to show close button on banner.
     */
    private static final float CLOSE_BUTTON_SIZE_DP = 32F;

    /**
     * Optional. When null, the close button dismisses the banner itself.
     */
    private OnCloseListener mCloseListener;
    /**
     * Whether the client enabled the close button, so that closing an expanded or resized banner
     * puts back only an enabled button that is not already there.
     */
    private boolean mCloseButtonEnabled = false;
    /**
     * The client listener is kept apart from mInnerListener, which the base layout always calls.
     * It may be null, so every forward checks it first.
     */
    private AdListener mClientListener;

    private final OnClickListener mOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // A set close listener replaces the default dismissal, and the banner then stays until
            // the client acts.
            if (mCloseListener == null) {
                dismiss();
                return;
            }

            mCloseListener.onCloseClicked(v);
        }
    };

    /**
     * Every constructor installs this on the base layout. It forwards each event to the client
     * listener. It also takes the close button off while the banner is resized or expanded, and
     * puts it back when that state closes.
     */
    private final AdListener mInnerListener = new AdListener() {

        @Override
        public void onReady() {
            if (mClientListener != null) {
                mClientListener.onReady();
            }
        }

        @Override
        public void onResize() {
            if (mClientListener != null) {
                mClientListener.onResize();
            }
            // The button stays off while resized, and onResizeClose adds it back.
            if (mCloseButton != null) {
                removeView(mCloseButton);
            }
        }

        @Override
        public void onExpand() {
            if (mClientListener != null) {
                mClientListener.onExpand();
            }
            // The button stays off while expanded, and onExpandClose adds it back.
            if (mCloseButton != null) {
                removeView(mCloseButton);
            }
        }

        @Override
        public void onResizeClose() {
            if (mClientListener != null) {
                mClientListener.onResizeClose();
            }
            // Restores the button removed by onResize.
            if (mCloseButtonEnabled && mCloseButton.getParent() == null) {
                addView(mCloseButton);
            }
        }

        @Override
        public void onExpandClose() {
            if (mClientListener != null) {
                mClientListener.onExpandClose();
            }
            // Restores the button removed by onExpand.
            if (mCloseButtonEnabled && mCloseButton.getParent() == null) {
                addView(mCloseButton);
            }
        }

        @Override
        public void onClick() {
            if (mClientListener != null) {
                mClientListener.onClick();
            }
        }

        @Override
        public void onGetResponse(AdResponseStatus status) {
            if (mClientListener != null) {
                mClientListener.onGetResponse(status);
            }
        }

        @Override
        public void onAdOpened() {
            if (mClientListener != null) {
                mClientListener.onAdOpened();
            }
        }

        @Override
        public void onAdClosed() {
            if (mClientListener != null) {
                mClientListener.onAdClosed();
            }
        }
    };

    public AdStaticView(Context context, Dimension bd, String spaceID, boolean testMode) {
        super(context, bd, spaceID, testMode);
        AdIdUtils.initAdvertisementId(context);
        // This must call the base method, because the overridden setListener only stores the
        // client listener. It links mInnerListener, so close button handling keeps working
        // whatever the client sets or clears.
        super.setListener(mInnerListener);
    }

    public AdStaticView(Context context, Dimension bd, String spaceID) {
        super(context, bd, spaceID);
        AdIdUtils.initAdvertisementId(context);
        super.setListener(mInnerListener);
    }

    /**
     * @deprecated not necessary. Use {@link #AdStaticView(Context,
     * Dimension, String, boolean)} instead
     */
    @Deprecated
    public AdStaticView(Context context, Dimension bd, String spaceID, String url, String data,
            boolean isFullScreen, AnimationProperties.AnimType animType) {
        super(context, bd, spaceID, data, isFullScreen, animType);
        AdIdUtils.initAdvertisementId(context);
        super.setListener(mInnerListener);
    }

    /**
     * @deprecated not necessary. Use {@link #AdStaticView(Context,
     * Dimension, String, boolean)} instead
     */
    @Deprecated
    public AdStaticView(Context context, Dimension bd, String spaceID, final String url, String data, boolean isFullScreen) {
        super(context, bd, spaceID, data, isFullScreen);
        AdIdUtils.initAdvertisementId(context);
        super.setListener(mInnerListener);
    }

    public AdStaticView(Context context, AttributeSet attrs) {
        super(context, attrs);
        AdIdUtils.initAdvertisementId(context);
        super.setListener(mInnerListener);
    }

    public AdStaticView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        AdIdUtils.initAdvertisementId(context);
        super.setListener(mInnerListener);
    }

    protected AdStaticView(final Context context, Dimension bd, String spaceID, boolean isFullScreen,
            boolean enableInterstitial, AnimationProperties.AnimType animType) {
        super(context, bd, spaceID, isFullScreen, enableInterstitial, animType);
        AdIdUtils.initAdvertisementId(context);
        super.setListener(mInnerListener);
    }

    /**
     * Method is used to set advertisement parameters and send ad request.
     * Request can contain different parameters, such as keywords, coordinates,
     * zip code etc.
     *
     * @param request contains all parameters needed for advertisement request.
     */
    public void showBanners(AdRequest request) {
        // The request is stored in the options before the load task starts, so the task reads this
        // request.
        mOptions.setAdRequest(request);
        mController.startOnLoadTask(0L);
    }

    public String getSpaceId() {
        return mOptions.getP();
    }

    public void setSpaceId(String spaceId) {
        mOptions.setP(spaceId);
    }

    public boolean isTestmode() {
        return mOptions.isTestmode();
    }

    public void setTestmode(boolean testmode) {
        mOptions.setTestmode(testmode);
    }

    public void setDuration(Long duration) {
        mOptions.setAnimationDuration(duration);
    }

    public Long getDuration() {
        return mOptions.getAnimationDuration();
    }

    /**
     * Method adds listener to current object.
     * Note, you can't add more than one listener to current object.
     *
     * @param adListener is a implementation of AdListener object.
     *                   It replaces any listener previously added to this
     *                   component.
     */
    @Override
    public void setListener(AdListener adListener) {
        // Only the client listener changes. The base layout keeps mInnerListener, so close button
        // handling survives a replacement or clearListener.
        mClientListener = adListener;
    }

    /**
     * Method removes any listener from current object.
     */
    @Override
    public void clearListener() {
        mClientListener = null;
    }

    /**
     * Method adds close button listener to current object.
     * If no listener is set, clicking the close button dismisses the banner.
     *
     * @param closeListener is a implementation of CloseButtonListener object.
     *                      Note, you can't add more than one close button listener to
     *                      current object.
     */
    public void setCloseButtonListener(OnCloseListener closeListener) {
        mCloseListener = closeListener;
    }

    /**
     * Enable or disable default close button.
     * <p>
     * Note that if your banner will have height less
     * {@link #CLOSE_BUTTON_SIZE_DP} this close button won't be added
     * to banner.
     *
     * @param enable if <code>true</code> enable default close button,
     *               <code>false</code> -- othervize.
     */
    public void setCloseButtonEnabled(boolean enable) {
        // if close button is enable, then show it, othervize delete
        if (enable) {
            // Height is compared with 32 as stored in the dimension, without density scaling. For
            // example, 320x50 passes, while 168x28 and 120x20 are refused with a warning and get
            // no button.
            final Dimension bd = mOptions.getBannerDimension();
            // check banner height is enough for showing close button.
            if (bd.getHeight() < CLOSE_BUTTON_SIZE_DP) {
                Log.warning(TAG, "Too small ad dimension to show close button, height should be greater than 32dp");
                return;
            }
            // then if close button wasn't created yet,
            if (mCloseButton == null) {
                // The button is built once and reused on later enable calls, so its listener and
                // layout params are set only once.
                mCloseButton = createCloseButton();
                mCloseButton.setLayoutParams(getCloseButtonLayoutParams());
            }
            mCloseButtonEnabled = true;
            // Adding a view that already has a parent throws IllegalStateException, so repeated
            // enabling adds it only once.
            if (mCloseButton.getParent() == null) {
                // add it to current layout
                addView(mCloseButton);
                // A banner already on screen shows it now; else the next rotation shows it.
                if (getVisibility() == View.VISIBLE && isAnimationEmpty()) {
                    mCloseButton.setVisibility(View.VISIBLE);
                }
            }
        }
        else {
            mCloseButtonEnabled = false;
            // and if it is added to current layout
            if (mCloseButton != null && mCloseButton.getParent() != null) {
                // remove it
                removeView(mCloseButton);
            }
        }
    }

    /**
     * Method created close button for current banner and set appropriate
     * onClick listener for it.
     * Note, that close button isn't added to any layout, and isn't visible
     * when created.
     */
    private ImageButton createCloseButton() {
        final ImageButton closeButton = new ImageButton(getContext());
        final Bitmap img = JarUtils.extractBitmap(getContext(), JarUtils.Image.CLOSE_BANNER);
        // Clearing the background leaves only the bitmap drawn, without the default button frame.
        closeButton.setBackgroundDrawable(null);
        closeButton.setImageBitmap(img);
        closeButton.setOnClickListener(mOnClickListener);
        // The button starts GONE; the end of a rotation, or enabling it over a shown banner,
        // shows it.
        closeButton.setVisibility(View.GONE);
        return closeButton;
    }

    /**
     * Scale close button to look nice on devices with different resolutions.
     */
    private RelativeLayout.LayoutParams getCloseButtonLayoutParams() {
        final float density = DeviceUtils.getDeviceDensity(getContext());
        // scale 32dp to device resolution
        final int size = (int) (CLOSE_BUTTON_SIZE_DP * density);
        // The side length in pixels is 32 times density, truncated to an int. At density 1.5 it is
        // 48, at 2.0 it is 64, and at 1.33 it is 42 (42.56 truncated). Only a right alignment is
        // set, so RelativeLayout keeps the button at the top edge.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        // close button will appear in top right corner of banner always
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        return params;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Pause updating advertisement.
     */
    public void pause() {
        mController.pause();
    }

    /**
     * Notifies the active and next views that the ad was closed and resumes
     * updating advertisement, unless the active view is expanded or resized.
     * Does nothing if there is no active view.
     */
    public void resume() {
        // With no active view, nothing is notified and the controller is not resumed.
        if (getActiveView() == null) {
            return;
        }
        if (getActiveView() != null) {
            getActiveView().onAdClosed();
        }
        // Both the active and next views are told the ad closed before the resume decision.
        if (getNextView() != null) {
            getNextView().onAdClosed();
        }
        // Updating stays paused while the active view is expanded or resized, though the
        // notifications above are still sent.
        if (getActiveView().isExpanded() || getActiveView().isResized()) {
            return;
        }
        mController.resume();
    }

    /**
     * Method checks the state of banner and returns whether its views were created.
     *
     * @deprecated
     */
    @Deprecated
    public boolean isOK() {
        // Reports the base layout's mViewsCreated flag as is.
        return mViewsCreated;
    }
}
