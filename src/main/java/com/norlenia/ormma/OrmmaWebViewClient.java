/*
 * Ties each OrmmaView's page finish to its onPageReady and sorts its link loads. A link reached by
 * script navigation loads in place, while a link followed after a user touch is reported as a
 * click and handed to a redirect manager on a new thread.
 */
package com.norlenia.ormma;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * What every ad view needs from its client: onReady when a page is finished, and a link that the
 * user followed inside the ad handled as a click.
 */
public class OrmmaWebViewClient extends WebViewClient {

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Any other WebView using this client gets only the default behaviour.
        if (view instanceof OrmmaView) {
            ((OrmmaView) view).onPageReady();
        }
    }

    /**
     * A link followed without a touch on the view is no click, and the view loads it itself.
     * After a touch, the redirect manager handles the link off the UI thread, as it may do network
     * I/O, and the view stays on the ad.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
        if (!(view instanceof OrmmaView) || !((OrmmaView) view).isUserActionPerformed()) {
            return false;
        }
        final OrmmaView ormmaView = (OrmmaView) view;
        // onClick fires on the calling thread before the redirect thread starts.
        ormmaView.onClick();
        new Thread(new Runnable() {
            @Override
            public void run() {
                new OrmmaRedirectManager(ormmaView, url).manageLink(true, true, true);
            }
        }, "NORLENIA click thread").start();
        return true;
    }
}
