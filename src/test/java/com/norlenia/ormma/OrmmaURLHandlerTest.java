/*
 * Checks which links OrmmaURLHandler.handleURL takes over and the VIEW intent it starts for each.
 * setUp registers an app for each scheme the tests use (tel and sms, market, mailto, and a maps
 * app for http and https), so that every rewritten link has a handler. handled asserts that the
 * URL was taken and returns the next started activity; links the handler does not take return
 * false and start nothing.
 */
package com.norlenia.ormma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.norlenia.Apps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrmmaURLHandlerTest {

    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Apps.install("com.example.phone", "Phone", "tel", "sms");
        Apps.install("com.example.store", "Store", "market");
        Apps.install("com.example.mail", "Mail", "mailto");
        Apps.install("com.google.android.apps.maps", "com.google.android.maps.MapsActivity", "http", "https");
    }

    /**
     * The URL is the assertion message, so a failure names the link.
     */
    private Intent handled(String url) {
        assertTrue(url, OrmmaURLHandler.handleURL(url, mActivity));
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(url, Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    @Test
    public void phoneAndSmsLinks() {
        assertEquals("tel:+4930123", handled("tel:+4930123").getDataString());
        // "telto:" is rewritten to a plain "tel:" URI.
        assertEquals("tel:+4930123", handled("telto:+4930123").getDataString());
        // The body query leaves the URI and is sent decoded as the sms_body extra.
        Intent sms = handled("sms:+4930123?body=Hello%20there");
        assertEquals("sms:+4930123", sms.getDataString());
        assertEquals("Hello there", sms.getStringExtra("sms_body"));
        // An encoded "&" or "=" belongs to the body.
        assertEquals("Tea & cake", handled("sms:+4930123?body=Tea%20%26%20cake").getStringExtra("sms_body"));
        assertEquals("a=b", handled("sms:+4930123?body=a%3Db").getStringExtra("sms_body"));
        // "smsto:" becomes "sms:", and with no body query there is no sms_body extra.
        Intent smsTo = handled("smsto:+4930123");
        assertEquals("sms:+4930123", smsTo.getDataString());
        assertNull(smsTo.getStringExtra("sms_body"));
    }

    @Test
    public void storeMailMapsAndYouTubeLinks() throws Exception {
        assertEquals("market://details?id=com.example.game", handled("market://details?id=com.example.game").getDataString());
        // A store web page for an app becomes the market details URI with the same id.
        assertEquals("market://details?id=com.example.game",
                handled("https://play.google.com/store/apps/details?id=com.example.game").getDataString());
        assertEquals("mailto:ads@example.com", handled("mailto:ads@example.com").getDataString());

        // A geo link becomes a maps web URL with the coordinates as its query, sent to the
        // registered maps activity.
        Intent geo = handled("geo:52.52,13.40");
        assertEquals("http://maps.google.com/?52.52,13.40", geo.getDataString());
        assertEquals("com.google.android.maps.MapsActivity", geo.getComponent().getClassName());
        // A maps link of another host is rewritten to maps.google.com and keeps its q parameter.
        assertEquals("https://maps.google.com/?q=Berlin", handled("https://maps.apple.com/maps?q=Berlin").getDataString());

        // Without an app for YouTube's own scheme the link opens as a plain link.
        assertEquals("https://www.youtube.com/watch?v=abc123", handled("https://www.youtube.com/watch?v=abc123").getDataString());
        // With an app for the vnd.youtube scheme, the watch link becomes that scheme with the
        // video id.
        Apps.install("com.example.tube", "Tube", "vnd.youtube");
        assertEquals("vnd.youtube:abc123", handled("https://www.youtube.com/watch?v=abc123").getDataString());
    }

    @Test
    public void ordinaryLinksAreNotHandled() {
        // An ordinary web page is not taken over, so the caller loads it itself.
        assertFalse(OrmmaURLHandler.handleURL("https://dsp.ads.example/page/offer", mActivity));
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }
}
