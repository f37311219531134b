/*
 * Tests the in-app Browser activity started by OrmmaURLHandler.openInternal: its WebView, its
 * five-button bar, how the buttons act on history and links, and which image set each theme
 * selects. open builds the Browser from the intent the caller started and finds the views by
 * position. colour samples button images so the tests can compare them with reference bitmaps and
 * colours.
 */
package com.norlenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.norlenia.Apps;
import com.norlenia.TestHost;
import com.norlenia.ads.AdStyleManager;
import com.norlenia.ormma.OrmmaURLHandler;
import com.norlenia.utils.JarUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowserTest {

    private static final String URL = "https://dsp.ads.example/page/offer";

    private Activity mCaller;
    private Browser mBrowser;
    private WebView mWebView;
    private LinearLayout mBar;

    @Before
    public void setUp() {
        mCaller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The theme is set through a static call, so it is put back to holo light, which
        // themePicksTheImageSet expects first.
        AdStyleManager.setCurrentTheme(AdStyleManager.THEME_HOLO_LIGHT);
    }

    private void open(boolean back, boolean forward, boolean refresh) throws Exception {
        // The last flag decides whether refresh is shown; false leaves button 2 invisible.
        OrmmaURLHandler.openInternal(mCaller, URL, back, forward, refresh);
        Intent intent = shadowOf(mCaller).getNextStartedActivity();
        assertEquals(Browser.class.getName(), intent.getComponent().getClassName());
        mBrowser = Robolectric.buildActivity(Browser.class, intent).setup().get();
        // The views are found by position: child 0 of the content view holds the WebView first
        // and, once it is added, the button bar last.
        final ViewGroup main = (ViewGroup) ((ViewGroup) mBrowser.findViewById(android.R.id.content)).getChildAt(0);
        mWebView = (WebView) main.getChildAt(0);
        // The bar is added after setup, so the test waits until the last child is a LinearLayout.
        TestHost.waitFor("the button bar", 10000, () -> main.getChildAt(main.getChildCount() - 1) instanceof LinearLayout);
        mBar = (LinearLayout) main.getChildAt(main.getChildCount() - 1);
    }

    private ImageButton button(int index) {
        return (ImageButton) mBar.getChildAt(index);
    }

    private Bitmap image(int index) {
        return ((BitmapDrawable) button(index).getDrawable()).getBitmap();
    }

    @Test
    public void browserShowsPageAndButtons() throws Exception {
        open(true, true, false);
        assertEquals(URL, shadowOf(mWebView).getLastLoadedUrl());
        // As the clicks below show, the buttons by index are back, forward, refresh, open outside
        // and close.
        assertEquals(5, mBar.getChildCount());
        assertEquals(View.INVISIBLE, button(2).getVisibility());
        for (int i = 0; i < 5; i++) {
            // A width above 1 shows that each button got a real image.
            assertTrue(image(i).getWidth() > 1);
        }

        // Forward shows its disabled image until there is a page to go forward to.
        assertEquals(colour(JarUtils.extractBitmap(mBrowser, JarUtils.Image.FORWARD_DISABLED)), colour(image(1)));
        WebViewClient client = shadowOf(mWebView).getWebViewClient();
        // Returning true means the Browser loads the link into its own WebView.
        assertTrue(client.shouldOverrideUrlLoading(mWebView, "https://dsp.ads.example/page/next"));
        assertEquals("https://dsp.ads.example/page/next", shadowOf(mWebView).getLastLoadedUrl());
        // Two history entries followed by goBack leave a page to go forward to. onPageFinished
        // then makes the Browser switch forward to its enabled image.
        shadowOf(mWebView).pushEntryToHistory(URL);
        shadowOf(mWebView).pushEntryToHistory("https://dsp.ads.example/page/next");
        mWebView.goBack();
        client.onPageFinished(mWebView, URL);
        assertEquals(colour(JarUtils.extractBitmap(mBrowser, JarUtils.Image.FORWARD)), colour(image(1)));
        button(1).performClick();
        assertEquals(1, shadowOf(mWebView).getGoForwardInvocations());

        // Refresh still reacts to a click while it is invisible, because performClick does not
        // check visibility.
        button(2).performClick();
        assertEquals(1, shadowOf(mWebView).getReloadInvocations());

        // An app for https must be installed for the outside-browser intent to resolve. The intent
        // carries the page/next address.
        Apps.install("com.example.browser", "Browser", "https");
        button(3).performClick();
        Intent outside = shadowOf(mBrowser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://dsp.ads.example/page/next", outside.getDataString());

        // A special link followed inside goes to its app and the page stays.
        Apps.install("com.example.phone", "Phone", "tel");
        assertTrue(client.shouldOverrideUrlLoading(mWebView, "tel:+4930123"));
        assertEquals("tel:+4930123", shadowOf(mBrowser).getNextStartedActivity().getDataString());

        button(4).performClick();
        assertTrue(mBrowser.isFinishing());
    }

    @Test
    public void backWithoutHistoryClosesBrowser() throws Exception {
        open(true, true, true);
        // With no history to go back to, back finishes the Browser.
        button(0).performClick();
        assertTrue(mBrowser.isFinishing());
    }

    /** The colour of a button image's shape, left of its word. */
    private static int colour(Bitmap image) {
        // Samples the pixel a tenth of the way across and halfway down; on a 100 by 40 image that
        // is pixel (10, 20).
        return image.getPixel(image.getWidth() / 10, image.getHeight() / 2);
    }

    private void assertBackColour(String expected) {
        int colour = colour(image(0));
        int wanted = Color.parseColor(expected);
        // Each channel may differ from the expected colour by at most 11, and a failure message
        // shows the sampled colour in hex.
        assertTrue(Integer.toHexString(colour), Math.abs(Color.red(colour) - Color.red(wanted)) < 12
                && Math.abs(Color.green(colour) - Color.green(wanted)) < 12 && Math.abs(Color.blue(colour) - Color.blue(wanted)) < 12);
    }

    @Test
    public void themePicksTheImageSet() throws Exception {
        open(true, true, true);
        assertBackColour("#a9cdf5");

        // Each open starts a new Browser, which picks its images from whatever theme is current at
        // that time.
        AdStyleManager.setCurrentTheme("holo_dark");
        open(true, true, true);
        assertBackColour("#0d3466");

        // An unknown theme name is replaced by THEME_DEFAULT, which has its own images.
        AdStyleManager.setCurrentTheme("no such theme");
        assertEquals(AdStyleManager.THEME_DEFAULT, AdStyleManager.getCurrentTheme());
        open(true, true, true);
        assertBackColour("#1e6fd9");
    }
}
