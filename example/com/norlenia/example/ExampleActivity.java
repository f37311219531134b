/*
 * Builds a vertical screen in onCreate: a banner view on top, then a list filling the rest of the
 * screen with a floating ad layered over it. It also loads an interstitial that shows itself from
 * its own onReady callback. One AdRequest, with a keyword, an age and a gender, goes to both the
 * banner and the interstitial. Each view's callbacks are printed to standard output with the
 * view's name. The view fields are package-visible so ExampleHost can read what they show.
 */
package com.norlenia.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.norlenia.ads.AdFloatingLayout;
import com.norlenia.ads.AdInterstitialView;
import com.norlenia.ads.AdRequest;
import com.norlenia.ads.AdResponseStatus;
import com.norlenia.ads.AdStaticView;
import com.norlenia.ads.Dimension;
import com.norlenia.view.floating.FloatingLayout;

/**
 * An app's screen with the SDK's three kinds of ad: a banner on top, a floating ad over a list and
 * an interstitial shown as soon as it is ready.
 */
public class ExampleActivity extends Activity {

    /**
     * The same space id is passed to all three ad views.
     */
    static final String SPACE_ID = "1001";

    AdStaticView mBanner;
    AdFloatingLayout mFloating;
    AdInterstitialView mInterstitial;

    /** Prints each callback of a view with its name. */
    static class PrintingListener implements AdStaticView.AdListener {
        private final String mName;

        PrintingListener(String name) {
            mName = name;
        }

        @Override public void onReady() { print(mName + ": onReady"); }
        @Override public void onResize() { print(mName + ": onResize"); }
        @Override public void onExpand() { print(mName + ": onExpand"); }
        @Override public void onResizeClose() { print(mName + ": onResizeClose"); }
        @Override public void onExpandClose() { print(mName + ": onExpandClose"); }
        @Override public void onClick() { print(mName + ": onClick"); }
        @Override public void onGetResponse(AdResponseStatus status) { print(mName + ": onGetResponse " + status); }
        @Override public void onAdOpened() { print(mName + ": onAdOpened"); }
        @Override public void onAdClosed() { print(mName + ": onAdClosed"); }
    }

    /**
     * Writes to standard output rather than the Android log, so these lines appear in the host's
     * console next to the lines the server prints.
     */
    static void print(String line) {
        System.out.println("example: " + line);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        mBanner = new AdStaticView(this, Dimension.MAD_SIZE_320x50, SPACE_ID, false);
        mBanner.setListener(new PrintingListener("banner"));
        root.addView(mBanner);

        // A FrameLayout stacks its children, so the floating ad, added after the list, is drawn
        // over the list rather than beside it.
        FrameLayout listArea = new FrameLayout(this);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                new String[] {"Berlin", "Lisbon", "Oslo", "Rome", "Vienna"}));
        mFloating = new AdFloatingLayout(this, Dimension.MAD_SIZE_320x50, SPACE_ID);
        listArea.addView(list);
        listArea.addView(mFloating);
        // A height of 0 with weight 1 makes the list area take all the height the banner leaves.
        root.addView(listArea, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        // The floating ad is given the list it floats over and the IN_FOOTER position; its
        // listener is set right after.
        mFloating.setupAd(list, FloatingLayout.IN_FOOTER, true);
        mFloating.setListener(new PrintingListener("floating"));

        AdRequest request = new AdRequest.Builder()
                .addKeyword("travel")
                .setAge(29)
                .setGender(AdRequest.Gender.FEMALE)
                .getRequest();
        mBanner.showBanners(request);

        mInterstitial = new AdInterstitialView(this, SPACE_ID, false);
        mInterstitial.setListener(new AdInterstitialView.AdInterstitialListener() {
            @Override
            public void onReady() {
                print("interstitial: onReady");
                // Showing from onReady means the interstitial appears as soon as its banner is
                // loaded, with no other trigger.
                mInterstitial.showBanner();
            }

            @Override
            public void onGetResponse(AdResponseStatus status) {
                print("interstitial: onGetResponse " + status);
            }
        });
        // loadBanner only fetches; the screen appears when the onReady above calls showBanner.
        mInterstitial.loadBanner(request);
    }
}
