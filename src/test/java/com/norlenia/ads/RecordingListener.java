/*
 * Collects every listener callback of the static and interstitial views as a string, in the order
 * of arrival, for tests to compare with expected sequences.
 */
package com.norlenia.ads;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the SDK's listener calls in order, from whichever thread they come.
 */
public class RecordingListener implements AdStaticView.AdListener, AdInterstitialView.AdInterstitialListener,
        AdInterstitialView.AdListener {

    /**
     * Guarded by this object's lock, because callbacks arrive on SDK threads while the test thread
     * reads.
     */
    private final List<String> mEvents = new ArrayList<String>();

    private synchronized void add(String event) {
        mEvents.add(event);
    }

    public synchronized List<String> events() {
        // Returns a copy, so callers can read it while more events keep arriving.
        return new ArrayList<String>(mEvents);
    }

    @Override public void onReady() { add("onReady"); }
    @Override public void onResize() { add("onResize"); }
    @Override public void onExpand() { add("onExpand"); }
    @Override public void onResizeClose() { add("onResizeClose"); }
    @Override public void onExpandClose() { add("onExpandClose"); }
    @Override public void onClick() { add("onClick"); }
    /**
     * The status is recorded by its enum name, for example "RESPONSE_OK".
     */
    @Override public void onGetResponse(AdResponseStatus status) { add(status.name()); }
    @Override public void onAdOpened() { add("onAdOpened"); }
    @Override public void onAdClosed() { add("onAdClosed"); }
}
