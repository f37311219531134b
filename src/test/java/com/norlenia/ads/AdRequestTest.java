/*
 * Checks how AdRequest turns targeting values and device state into ad-server query parameters,
 * and that AdRequest.checkUrl accepts or refuses a query. Each test builds a request with
 * AdRequest.Builder and parses the string from createHTTPrequest with Uri, so each parameter can
 * be asserted by name. Location comes from Robolectric's LocationManager shadow and the
 * permissions granted on the application. The first test also sends the same request through an
 * AdStaticView to the test ad server that TestHost.start() brings up.
 */
package com.norlenia.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.norlenia.TestHost;
import com.norlenia.location.AdLocationManager;

import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Every test needs these two permissions; each test grants any location permission it
        // needs for itself.
        shadowOf(mApp).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Clears the AdLocationManager singleton, so each test gets a new one that sees only that
        // test's grants and simulated fixes.
        ReflectionHelpers.setStaticField(AdLocationManager.class, "sInstance", null);
    }

    /**
     * Enables the provider on the shadow LocationManager and feeds it one fix, stamped with the
     * current time, as that provider's latest location.
     */
    private void knownLocation(String provider, double lat, double lon) {
        LocationManager manager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(provider, true);
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
    }

    private static AdRequest targeted() {
        // Adds "shoes" twice; the expected keywords parameter holds it once. The calendar month is
        // zero-based, so month 1 is February, which gives the dob value 19900215.
        return new AdRequest.Builder()
                .addKeyword("shoes").addKeyword("sport").addKeyword("shoes")
                .setAge(34)
                .setBirthDay(new GregorianCalendar(1990, 1, 15).getTime())
                .setGender(AdRequest.Gender.FEMALE)
                .setIncome(AdRequest.Income.FROM_40_TO_60)
                .setEducation(AdRequest.Education.UNIVERSITY)
                .setEthnicity(AdRequest.Ethnicity.LATINO)
                .setMaritalStatus(AdRequest.MaritalStatus.MARRIED)
                .setGenderInterest(AdRequest.GenderInterest.BOTH)
                .addPlacementDescription(AdRequest.PlacementDescription.EXT1, "front page")
                .addPlacementDescription(AdRequest.PlacementDescription.EXT5, "top")
                .addUserIdentifier(AdRequest.UserIdentifier.VK, "id 7")
                .getRequest();
    }

    @Test
    public void targetedRequestCarriesEachValueAndIsServed() throws Exception {
        // Only this test grants fine location, so the GPS fix below may be read.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        knownLocation(LocationManager.GPS_PROVIDER, 52.5, 13.25);
        AdRequest request = targeted();

        // The arguments are the context, the banner size, the space id "1001", the count 1, the
        // format "standard" and test mode off; each reappears as p, num, format, testmode, w and
        // h.
        Uri sent = Uri.parse(request.createHTTPrequest(mApp, Dimension.MAD_SIZE_320x50, "1001", 1, "standard", false));
        assertTrue(AdRequest.checkUrl(sent.toString()));
        assertEquals("dsp.ads.example", sent.getHost());
        // Each pair is a parameter name and its exact expected value, for example income
        // FROM_40_TO_60 sent as "40to59" and the GPS fix as "lat,lon".
        String[][] expected = {{"keywords", "shoes,sport"}, {"age", "34"}, {"dob", "19900215"}, {"gen", "f"},
            {"income", "40to59"}, {"education", "university"}, {"ethnicity", "latino"}, {"maritalstatus", "m"},
            {"gendersought", "b"}, {"ext1", "front page"}, {"ext5", "top"}, {"vk_id", "id 7"}, {"gps", "52.5,13.25"},
            {"p", "1001"}, {"num", "1"}, {"format", "standard"}, {"testmode", "false"}, {"w", "320"}, {"h", "50"},
            {"v", AdRequest.VERSION}, {"sitetype", "2"}, {"appname", mApp.getPackageName()}};
        for (String[] pair : expected) {
            // The parameter name is the assertion message, so a failure shows which parameter
            // differs.
            assertEquals(pair[0], pair[1], sent.getQueryParameter(pair[0]));
        }
        // Thirty-six characters is the length of a UUID in its usual dashed text form.
        assertEquals(36, sent.getQueryParameter("uid").length());

        // The same request sent through a view passes the stand-in's checks and gets banners.
        TestHost.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdStaticView view = new AdStaticView(activity, Dimension.MAD_SIZE_320x50, "1001", false);
        final RecordingListener listener = new RecordingListener();
        view.setListener(listener);
        view.showBanners(request);
        // The first listener event is the response status; the view reports it by its name.
        TestHost.waitFor("an answer", 20000, () -> !listener.events().isEmpty());
        assertEquals("RESPONSE_OK", listener.events().get(0));
    }

    @Test
    public void gpsIsLeftOutWhenDisabledOrNotAllowed() {
        // A GPS fix is there, but no location permission has been granted yet, so no gps parameter
        // is sent.
        knownLocation(LocationManager.GPS_PROVIDER, 52.5, 13.25);
        AdRequest notAllowed = new AdRequest.Builder().getRequest();
        assertNull(Uri.parse(notAllowed.createHTTPrequest(mApp, null, "1001", 1, "standard", true)).getQueryParameter("gps"));

        // Coarse permission is enough for the network provider's fix, whose value is then sent.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        knownLocation(LocationManager.NETWORK_PROVIDER, 1.5, 2.5);
        AdRequest coarse = new AdRequest.Builder().getRequest();
        Uri test = Uri.parse(coarse.createHTTPrequest(mApp, null, "1001", 1, "standard", true));
        assertEquals("1.5,2.5", test.getQueryParameter("gps"));
        // With test mode on, the request goes to this path.
        assertEquals("/api/service/mob", test.getPath());

        AdRequest disabled = new AdRequest.Builder().getRequest();
        // Once disableLocation has been called, the request leaves gps out even though permission
        // and a fix are present.
        disabled.disableLocation();
        assertNull(Uri.parse(disabled.createHTTPrequest(mApp, null, "1001", 1, "standard", true)).getQueryParameter("gps"));
    }

    @Test
    public void checkUrlRefusesBadParameters() {
        String base = "https://dsp.ads.example/mob?p=1001&num=1";
        // Each of these values is in an accepted form: the carrier code with a dash and the gps
        // pair with an encoded comma.
        assertTrue(AdRequest.checkUrl(base + "&gen=m&carriercode=250-1&gps=1.5%2C2.5&v=5484"));
        // Each fragment is added on its own to the accepted base query, and each one alone must
        // make checkUrl refuse it.
        for (String bad : new String[] {"&age=", "&unknown=1", "&gen=x", "&format=video", "&v=548", "&sitetype=1",
                "&carriercode=250", "&gps=1.5", "&idfatracking=2", "&p=abc"}) {
            assertFalse(bad, AdRequest.checkUrl(base + bad));
        }
        // A URL with no query at all is refused, and so is text that is not a URL.
        assertFalse(AdRequest.checkUrl("https://dsp.ads.example/mob"));
        assertFalse(AdRequest.checkUrl("not a url"));
    }
}
