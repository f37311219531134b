/*
 * An in-app web browser screen that loads the URL passed in the launching intent into a WebView,
 * with a centred spinner over the page and a bottom bar of back, forward, refresh, external and
 * close buttons. The button bitmaps are extracted on a background thread, and the buttons and bar
 * are built on the UI thread only after that finishes. Until then, page start and finish events
 * only record whether forward navigation is possible. Each page event also writes a timestamp.
 * After a page finishes, a ProgressHider thread removes the spinner only if no newer page event
 * has replaced that timestamp. Cookie syncing starts in onCreate and onResume and stops in
 * onPause.
 */
package com.norlenia.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.norlenia.ormma.OrmmaURLHandler;
import com.norlenia.utils.JarUtils;

/**
 * Browser activity class.
 */
public class Browser extends Activity {
    protected static final String TAG = "NORLENIA:Browser";
    /**
     * Extra to determine if the back button should be displayed to the user.
     */
    public static final String SHOW_BACK_EXTRA = "open_show_back";

    /**
     * Extra to determine if the forward button should be displayed to the user.
     */
    public static final String SHOW_FORWARD_EXTRA = "open_show_forward";

    /**
     * Extra to determine if the refresh button should be displayed to the user.
     */
    public static final String SHOW_REFRESH_EXTRA = "open_show_refresh";

    /**
     * Extra to determine the URL.
     */
    public static final String URL_EXTRA = "extra_url";

    /**
     * The button bar gets this id so that the WebView's RelativeLayout.ABOVE rule can refer to it
     * and keep the page above the bar.
     */
    private static final int BUTTON_BAR_ID = 100;

    /**
     * The URL the external button opens. It is set only by createWebView and by
     * shouldOverrideUrlLoading, so back and forward history moves leave it unchanged.
     */
    private String mUrl;

    private WebView mWebView;
    private ProgressBar mProgressBar;
    private RelativeLayout mMainLayout;

    private ImageButton mBack;
    private ImageButton mForward;
    private ImageButton mRefresh;
    private ImageButton mExternal;
    private ImageButton mClose;

    /**
     * These are filled by the loadResources thread and stay null until it finishes. The button
     * factories read them, which is why the buttons are created only in the runOnUiThread step
     * that follows extraction.
     */
    private Bitmap mForwardBitmap;
    private Bitmap mForwardDisabledBitmap;
    private Bitmap mCloseBitmap;
    private Bitmap mBackBitmap;
    private Bitmap mExternalBitmap;
    private Bitmap mRefreshBitmap;
    private Bitmap mBackgroundBitmap;

    /**
     * Acts as a generation stamp: every page start or finish overwrites it, and a ProgressHider
     * quits once it no longer matches the value it was given.
     */
    private volatile long mLastPageFinished = 0;
    /**
     * Cleared on page start and set on page finish, back press, close, and the back button's
     * finish path. Setting it ends a ProgressHider's polling loop. It is volatile because that
     * loop reads it from its own thread.
     */
    private volatile boolean mPageFinished = false;
    /**
     * Cached result of canGoForward from the latest page event. It lets updateButtonState apply
     * the right image even when the event came before the buttons existed.
     */
    private boolean mForwardEnabled = false;

    /**
     * {@inheritDoc}
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // createInstance must run before any getInstance call, including the ones in onPause and
        // onResume.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();

        // The window progress feeds the title-bar progress that onProgressChanged drives.
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        getWindow().requestFeature(Window.FEATURE_PROGRESS);

        this.mMainLayout = new RelativeLayout(this);
        // createWebView reads URL_EXTRA and already calls loadUrl, so loading begins before the
        // clients below are attached.
        this.mWebView = createWebView();
        // DOM storage is enabled only on API 7 and above, which is why onCreate carries the
        // @TargetApi annotation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1)
        {
            mWebView.getSettings().setDomStorageEnabled(true);
        }
        this.mProgressBar = new ProgressBar(this);
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mProgressBar.setLayoutParams(progressParams);

        // The spinner is added after the WebView so that RelativeLayout draws it on top of the
        // page.
        mMainLayout.addView(mWebView);
        mMainLayout.addView(mProgressBar);
        // This returns immediately. The button bar is added to the layout later, on the UI thread.
        loadResources();

        mWebView.setWebViewClient(new WebViewClient() {
            // Always returning true stops the WebView from loading the link itself. If
            // OrmmaURLHandler.handleURL returns false, the URL is loaded here and recorded in
            // mUrl; otherwise nothing is loaded.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (!OrmmaURLHandler.handleURL(url, Browser.this)) {
                    webView.loadUrl(url);
                    mUrl = url;
                }

                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mForwardEnabled = view.canGoForward();
                updateButtonState();

                mPageFinished = false;
                // A new stamp makes any ProgressHider started by an earlier finish quit, so the
                // spinner stays up for this page.
                mLastPageFinished = System.currentTimeMillis();

                // This re-adds the spinner that a previous hider removed. The parent check
                // prevents adding it twice, since addView throws for a view that already has a
                // parent.
                if (mWebView.getParent() != null && mProgressBar.getParent() == null) {
                    mMainLayout.addView(mProgressBar);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                mForwardEnabled = view.canGoForward();
                updateButtonState();

                // The stamp is written before the flag and passed to the hider. If another page
                // starts within the hider's 250 ms sleep, the stamps differ and the hider returns
                // without touching the spinner.
                mLastPageFinished = System.currentTimeMillis();
                mPageFinished = true;
                showPage(mLastPageFinished);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // The cast holds because createWebView builds the WebView with this activity as
                // its context.
                final Activity activity = (Activity)view.getContext();
                activity.setTitle("Loading...");
                // WebView progress runs from 0 to 100 and the window scale from 0 to 10000, so 50
                // becomes 5000.
                activity.setProgress(progress * 100);
                if(progress == 100) {
                    activity.setTitle(view.getUrl());
                }
            }
        });

        this.setContentView(mMainLayout);
    }

    @Override
    public void onBackPressed() {
        // Setting the flag ends any waiting hider loop before the default back handling closes the
        // activity.
        mPageFinished = true;
        super.onBackPressed();
    }

    /**
     * Extracting the bitmaps off the UI thread keeps onCreate from blocking. The updateButtonState
     * call at the end applies any forward state recorded while the buttons were still null.
     */
    private void loadResources() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mForwardBitmap = JarUtils.extractBitmap(Browser.this, JarUtils.Image.FORWARD);
                mForwardDisabledBitmap = JarUtils.extractBitmap(Browser.this, JarUtils.Image.FORWARD_DISABLED);
                mBackBitmap = JarUtils.extractBitmap(Browser.this, JarUtils.Image.BACK);
                mCloseBitmap = JarUtils.extractBitmap(Browser.this, JarUtils.Image.CLOSE_VIEW);
                mBackgroundBitmap = JarUtils.extractBitmap(Browser.this, JarUtils.Image.BACKGROUND);
                mRefreshBitmap =JarUtils.extractBitmap(Browser.this, JarUtils.Image.REFRESH);
                mExternalBitmap = JarUtils.extractBitmap(Browser.this, JarUtils.Image.EXTERNAL);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initButtons();
                        LinearLayout buttonBar = createButtonBar();
                        buttonBar.addView(mBack);
                        buttonBar.addView(mForward);
                        buttonBar.addView(mRefresh);
                        buttonBar.addView(mExternal);
                        buttonBar.addView(mClose);

                        mMainLayout.addView(buttonBar);
                        updateButtonState();
                    }
                });
            }
        }).start();
    }

    /**
     * This returns early until initButtons has run. Until then only mForwardEnabled records the
     * state.
     */
    private void updateButtonState() {
        if (mForward == null) {
            return;
        }
        if (mForwardEnabled) {
            mForward.setImageBitmap(mForwardBitmap);
        } else {
            mForward.setImageBitmap(mForwardDisabledBitmap);
        }
    }

    private void showPage(long pageFinished) {
        new Thread(new ProgressHider(pageFinished)).start();
    }

    /**
     * Polls every 250 ms until mPageFinished is set, and gives up as soon as mLastPageFinished
     * differs from its own stamp. The stamp is checked again after the loop, so only a hider whose
     * finish event is still the latest removes the spinner.
     */
    private class ProgressHider implements Runnable {
        private long pageFinished;

        public ProgressHider(long pageFinishedTimestamp) {
            this.pageFinished = pageFinishedTimestamp;
        }

        public void run() {
            do {
                try {
                    Thread.sleep(250);
                }
                catch (InterruptedException ex) {
                    // An interrupt ends the hider without hiding the spinner.
                    return;
                }

                if (pageFinished != mLastPageFinished) {
                    return;
                }
            } while (!mPageFinished);

            if (pageFinished == mLastPageFinished) {
                Browser.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // The spinner may already be detached if another hider removed it first.
                        if (mProgressBar.getParent() != null) {
                            mMainLayout.removeView(mProgressBar);
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * Builds the JavaScript-enabled page view, sized to fill the parent above the button bar, with
     * scrollbars drawn over the content.
     */
    private WebView createWebView() {
        WebView webview = new WebView(this);
        webview.getSettings().setJavaScriptEnabled(true);

        mUrl = getIntent().getStringExtra(URL_EXTRA);

        webview.loadUrl(mUrl);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        layoutParams.addRule(RelativeLayout.ABOVE, BUTTON_BAR_ID);
        webview.setLayoutParams(layoutParams);
        webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        return webview;
    }

    /**
     * Each show extra defaults to true when absent. Hidden buttons are made INVISIBLE, not GONE,
     * so they keep their weight slot and the other buttons do not shift. The external and close
     * buttons are always visible.
     */
    private void initButtons() {
        final Intent    	intent = getIntent();
        final boolean       showBackButton = intent.getBooleanExtra(SHOW_BACK_EXTRA, true);
        final boolean       showForwardButton = intent.getBooleanExtra(SHOW_FORWARD_EXTRA, true);
        final boolean       showRefreshButton = intent.getBooleanExtra(SHOW_REFRESH_EXTRA, true);

        mBack = createBackButton();
        if (!showBackButton) {
            mBack.setVisibility(View.INVISIBLE);
        }

        mForward = createForwardButton();
        if (!showForwardButton) {
            mForward.setVisibility(View.INVISIBLE);
        }

        mRefresh = createRefreshButton();
        if (!showRefreshButton) {
            mRefresh.setVisibility(View.INVISIBLE);
        }

        mExternal = createExternalButton();
        mClose = createCloseButton();
    }

    /**
     * The weight sum of 100 matches the five buttons of weight 20 each, so every button gets one
     * fifth of the width.
     */
    private LinearLayout createButtonBar() {
        final LinearLayout result = new LinearLayout(this);

        result.setOrientation(LinearLayout.HORIZONTAL);
        result.setId(BUTTON_BAR_ID);
        result.setWeightSum(100f);
        result.setBackgroundDrawable(new BitmapDrawable(mBackgroundBitmap));

        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        result.setLayoutParams(params);

        return result;
    }

    private ImageButton createCloseButton() {
        ImageButton result = createButtonDummy();

        result.setImageBitmap(mCloseBitmap);

        result.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting the flag lets a running hider loop end before the activity finishes.
                mPageFinished = true;
                finish();
            }
        });

        return result;
    }

    private ImageButton createExternalButton() {
        ImageButton result = createButtonDummy();

        result.setImageBitmap(mExternalBitmap);

        result.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the last recorded in-app URL to OrmmaURLHandler.openExternal.
                OrmmaURLHandler.openExternal(Browser.this, mUrl);
            }
        });

        return result;
    }

    private ImageButton createRefreshButton() {
        ImageButton result = createButtonDummy();

        result.setImageBitmap(mRefreshBitmap);

        result.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mWebView.reload();
            }
        });

        return result;
    }

    private ImageButton createForwardButton() {
        ImageButton result = createButtonDummy();

        // The button starts with the enabled image. updateButtonState swaps in the disabled image
        // right after the bar is built when forward is unavailable, but a click still calls
        // goForward either way.
        result.setImageBitmap(mForwardBitmap);

        result.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mWebView.goForward();
            }
        });

        return result;
    }

    private ImageButton createBackButton() {
        ImageButton result = createButtonDummy();

        result.setImageBitmap(mBackBitmap);

        result.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no history left, this button closes the screen the same way the close
                // button does.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
                else {
                    mPageFinished = true;
                    finish();
                }
            }
        });

        return result;
    }

    /**
     * Shared layout for every bar button: weight 20 against the bar's sum of 100, full bar height,
     * vertically centred, and a transparent background so the bar bitmap shows through.
     */
    private ImageButton createButtonDummy() {
        final LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
        buttonLayoutParams.weight = 20.0f;
        buttonLayoutParams.gravity = Gravity.CENTER_VERTICAL;

        final ImageButton result = new ImageButton(this);
        result.setBackgroundColor(Color.TRANSPARENT);
        result.setLayoutParams(buttonLayoutParams);
        return result;
    }
}
