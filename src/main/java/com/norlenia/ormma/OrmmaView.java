/*
 * Wraps a JavaScript-enabled WebView around one banner's HTML. loadBanner keeps the Banner and
 * loads its markup, the page's script calls into the nested bridge, and the bridge posts size
 * changes and opens to the main thread. Expand and resize enlarge this view and, when it sits in
 * an AnimationLayout, that parent too, saving both original sizes on the first change so close can
 * restore them. Each change is reported to the app's AdListener and the SDK's OrmmaViewListener.
 * Touches set a flag that OrmmaWebViewClient reads to tell clicks apart from script navigation.
 */
package com.norlenia.ormma;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.norlenia.activity.InterstitialActivity;
import com.norlenia.ads.AdStaticView;
import com.norlenia.ads.Dimension;
import com.norlenia.request.Banner;
import com.norlenia.utils.DeviceUtils;
import com.norlenia.utils.Log;
import com.norlenia.view.animation.AnimationLayout;

/**
 * The web view that shows one ad. The ad's script reaches it through the JavaScript object
 * "ormma"; its size changes (expand, resize, close) and what it opens are told to the listeners.
 */
public class OrmmaView extends WebView {

    private static final String TAG = "NORLENIA:OrmmaView";
    private static final String JS_INTERFACE = "ormma";

    public interface OrmmaViewListener {
        boolean onEventFired();
        void onReady();
        void onResize();
        void onExpand();
        void onResizeClose();
        void onExpandClose();
        void handleRequest(String request);
    }

    public interface CustomCloseChangeListener {
        void onCustomCloseChanged(boolean newValue);
    }

    /**
     * Read by OrmmaRedirectManager when the ad is clicked.
     */
    Banner mCurrentBanner;

    private AdStaticView.AdListener mListener;
    /**
     * Either listener may be null; every call site checks before firing.
     */
    private OrmmaViewListener mOrmmaListener;
    private CustomCloseChangeListener mCustomCloseListener;
    /**
     * Created by the first playAudio and released by stopAllListeners.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Bound to the main looper so that bridge calls, which arrive on another thread, can be moved
     * to the UI thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by any touch, a scroll included, and stays true until resetUserActionPerformed clears
     * it.
     */
    private volatile boolean mUserActionPerformed = false;
    /**
     * Both flags can be true at once after an expanded view is resized; the saved defaults are
     * written only while both are false.
     */
    private boolean mExpanded = false;
    private boolean mResized = false;
    /**
     * The view's own size, and that of the banner layout that holds it, kept while it is expanded
     * or resized.
     */
    private int mDefaultWidth;
    private int mDefaultHeight;
    private int mBannerWidth;
    private int mBannerHeight;

    public OrmmaView(Context context) {
        super(context);
        // JavaScript must be on for the ad's script, and so for the bridge, to work at all.
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new OrmmaBridge(), JS_INTERFACE);
        setWebViewClient(new OrmmaWebViewClient());
    }

    public void loadBanner(Banner banner) {
        // Kept before loading, so the bridge's open and OrmmaRedirectManager see this banner's
        // fields.
        mCurrentBanner = banner;
        loadDataWithBaseURL(null, banner.getContent(), "text/html", "UTF-8", null);
    }

    public void loadInterstitialBanner(Banner banner) {
        loadBanner(banner);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Set before the event is passed on, so it is already true when a link the touch follows
        // reaches shouldOverrideUrlLoading.
        mUserActionPerformed = true;
        return super.onTouchEvent(event);
    }

    boolean isUserActionPerformed() {
        return mUserActionPerformed;
    }

    public void resetUserActionPerformed() {
        mUserActionPerformed = false;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public boolean isResized() {
        return mResized;
    }

    /**
     * Grows the view to the activity's content area.
     */
    public void expand() {
        // A second expand is ignored, so it neither saves the sizes again nor fires the events
        // twice.
        if (mExpanded) {
            return;
        }
        Context context = getContext();
        Dimension max = context instanceof Activity ? DeviceUtils.getMaxSize(context) : DeviceUtils.getScreenSize(context);
        // setSize runs before mExpanded is set, so it still sees the unchanged state and saves the
        // original sizes.
        setSize(max.getWidth(), max.getHeight());
        mExpanded = true;
        if (mListener != null) {
            mListener.onExpand();
        }
        if (mOrmmaListener != null) {
            mOrmmaListener.onExpand();
        }
    }

    /**
     * Sets the view to the given size in dp.
     */
    public void resize(int width, int height) {
        // Width and height come in dp and are turned into pixels; unlike expand, every resize
        // applies and fires onResize.
        Dimension size = DeviceUtils.getDensityDimension(getContext(), new Dimension(width, height));
        setSize(size.getWidth(), size.getHeight());
        mResized = true;
        if (mListener != null) {
            mListener.onResize();
        }
        if (mOrmmaListener != null) {
            mOrmmaListener.onResize();
        }
    }

    private void setSize(int width, int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            // Without params, the view counts as MATCH_PARENT in both directions, and that is what
            // close later restores.
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        View banner = getBannerLayout();
        // The defaults are captured only on the first change, so after a resize followed by an
        // expand they still hold the size from before the resize.
        if (!mExpanded && !mResized) {
            mDefaultWidth = params.width;
            mDefaultHeight = params.height;
            if (banner != null) {
                mBannerWidth = banner.getLayoutParams().width;
                mBannerHeight = banner.getLayoutParams().height;
            }
        }
        setSize(this, params, width, height);
        // The banner layout has a fixed size of its own, which would clip the grown view.
        if (banner != null) {
            setSize(banner, banner.getLayoutParams(), width, height);
        }
    }

    /**
     * The banner layout that holds this view, or null when it is held by anything else.
     */
    private View getBannerLayout() {
        return getParent() instanceof AnimationLayout ? (View) getParent() : null;
    }

    /**
     * Writes into the given params and sets them back, which makes the parent lay the view out
     * again.
     */
    private static void setSize(View view, ViewGroup.LayoutParams params, int width, int height) {
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * Brings an expanded or resized view, and its banner layout, back to their own size. In its
     * own size, an interstitial's view ends its screen, and any other view does nothing.
     */
    public void close() {
        if (!mExpanded && !mResized) {
            if (getContext() instanceof InterstitialActivity) {
                ((Activity) getContext()).finish();
            }
            return;
        }
        // Read before both flags are cleared: a view that was expanded, even if it was resized
        // afterwards, fires onExpandClose rather than onResizeClose.
        boolean wasExpanded = mExpanded;
        // getLayoutParams is not null here, because the setSize that grew the view set params on
        // it.
        setSize(this, getLayoutParams(), mDefaultWidth, mDefaultHeight);
        View banner = getBannerLayout();
        if (banner != null) {
            setSize(banner, banner.getLayoutParams(), mBannerWidth, mBannerHeight);
        }
        mExpanded = false;
        mResized = false;
        if (wasExpanded) {
            if (mListener != null) {
                mListener.onExpandClose();
            }
            if (mOrmmaListener != null) {
                mOrmmaListener.onExpandClose();
            }
        } else {
            if (mListener != null) {
                mListener.onResizeClose();
            }
            if (mOrmmaListener != null) {
                mOrmmaListener.onResizeClose();
            }
        }
    }

    /**
     * Asks the ad's script to close, which comes back through the "ormma" object.
     */
    public void closeExpandByJS() {
        // The null callback drops the script's return value; the close itself comes back through
        // OrmmaBridge.close on the main thread.
        evaluateJavascript(JS_INTERFACE + ".close();", null);
    }

    /**
     * Only forwards the flag to the listener; nothing here draws or hides a close button.
     */
    public void useCustomClose(boolean useCustomClose) {
        if (mCustomCloseListener != null) {
            mCustomCloseListener.onCustomCloseChanged(useCustomClose);
        }
    }

    /**
     * Special links go to their apps; others open in the SDK's browser when inner (null counts as
     * inner), else outside it.
     */
    public void open(String url, boolean back, boolean forward, boolean refresh, Boolean inner, boolean disableChoice) {
        Context context = getContext();
        if (!OrmmaURLHandler.handleURL(url, context)) {
            if (inner == null || inner) {
                OrmmaURLHandler.openInternal(context, url, back, forward, refresh);
            } else if (disableChoice) {
                OrmmaURLHandler.openExternalWithoutChoice(context, url);
            } else {
                OrmmaURLHandler.openExternal(context, url);
            }
        }
        // Fires even when handleURL took the link, so every open counts as an opened ad.
        onAdOpened();
    }

    /**
     * @param loop     plays the audio again from the start when it ends.
     * @param autoPlay starts playing as soon as the audio is prepared.
     */
    public void playAudio(String url, boolean loop, final boolean autoPlay) {
        try {
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
            } else {
                // reset returns an existing player to its idle state, the only state in which
                // setDataSource is allowed.
                mMediaPlayer.reset();
            }
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.setLooping(loop);
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    if (autoPlay) {
                        player.start();
                    }
                }
            });
            // Prepares without blocking; playback starts in onPrepared, and only when autoPlay is
            // set.
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Any failure, such as a bad URL or an illegal player state, is only logged.
            Log.error_(TAG, "Cannot play audio '" + url + "': " + e.getMessage());
        }
    }

    public void pauseMedia() {
        // pause is valid only during playback, hence the check.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    /**
     * Hands the video to a player app.
     */
    public void playVideo(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        // NEW_TASK is needed when the context is not an activity, because starting an activity
        // from such a context fails without it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.error_(TAG, "No player for video '" + url + "'");
        }
    }

    /**
     * Stops what the view started for its ad.
     */
    public void stopAllListeners() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            // Set to null so a later playAudio builds a new player instead of reusing the released
            // one.
            mMediaPlayer = null;
        }
    }

    public void setListener(AdStaticView.AdListener listener) {
        mListener = listener;
    }

    public void setOrmmaListener(OrmmaViewListener listener) {
        mOrmmaListener = listener;
    }

    public void clearOrmmaListener() {
        mOrmmaListener = null;
    }

    public void setCustomCloseChangeListener(CustomCloseChangeListener listener) {
        mCustomCloseListener = listener;
    }

    void onPageReady() {
        // The finished page is reported only to the OrmmaViewListener, not to the AdListener.
        if (mOrmmaListener != null) {
            mOrmmaListener.onReady();
        }
    }

    void onClick() {
        if (mListener != null) {
            mListener.onClick();
        }
    }

    public void onAdOpened() {
        if (mListener != null) {
            mListener.onAdOpened();
        }
    }

    public void onAdClosed() {
        if (mListener != null) {
            mListener.onAdClosed();
        }
    }

    /**
     * The "ormma" object of the ad's script. Its calls come on a background thread, so each one
     * that changes the view runs on the UI thread.
     */
    final class OrmmaBridge {

        @JavascriptInterface
        public void expand() {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    OrmmaView.this.expand();
                }
            });
        }

        @JavascriptInterface
        public void resize(final int width, final int height) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    OrmmaView.this.resize(width, height);
                }
            });
        }

        @JavascriptInterface
        public void close() {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    OrmmaView.this.close();
                }
            });
        }

        @JavascriptInterface
        public void useCustomClose(boolean useCustomClose) {
            OrmmaView.this.useCustomClose(useCustomClose);
        }

        @JavascriptInterface
        public void open(final String url) {
            // The banner's inner-open flag is read on the bridge thread at call time; it is null
            // when no banner was loaded, which open treats as inner.
            final Boolean inner = mCurrentBanner == null ? null : mCurrentBanner.isInnerOpen();
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Links opened by the script always allow back, forward and refresh, and they
                    // leave the choice of outside app to the user.
                    OrmmaView.this.open(url, true, true, true, inner, false);
                }
            });
        }

        @JavascriptInterface
        public void playAudio(String url) {
            OrmmaView.this.playAudio(url, false, true);
        }

        @JavascriptInterface
        public void playVideo(String url) {
            OrmmaView.this.playVideo(url);
        }
    }
}
