/*
 * Checks which device ids AdIdUtils puts into an ad request: a stored advertising id when the live
 * lookup fails, and the extended ids when the app's manifest meta-data allows them. setUp puts the
 * class's static cache fields back to their first values before each test, so no state from
 * another test is reused. request builds the query the way a view does, through
 * Options.getHttpRequestString, and parses it so that each id can be asserted by name.
 */
package com.norlenia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.norlenia.ads.AdRequest;
import com.norlenia.view.Options;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdIdUtilsTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // The static fields persist across tests in the same JVM and must be reset here.
        ReflectionHelpers.setStaticField(AdIdUtils.class, "mState", -1);
        ReflectionHelpers.setStaticField(AdIdUtils.class, "mIdfa", null);
        ReflectionHelpers.setStaticField(AdIdUtils.class, "mIsLimitAdTrackingEnabled", null);
        ReflectionHelpers.setStaticField(AdIdUtils.class, "mIsExtendedIdsAllowed", null);
        ReflectionHelpers.setStaticField(AdIdUtils.class, "mIsTryPerformed", false);
    }

    private Uri request() {
        Options options = new Options();
        options.setAdRequest(new AdRequest.Builder().getRequest());
        options.setP("1001");
        return Uri.parse(options.getHttpRequestString(mApp));
    }

    @Test
    public void persistedIdIsSentWhenTheGoogleClientFails() throws Exception {
        // Stores an id with limitAd set under the preference file and keys that AdIdUtils reads.
        mApp.getSharedPreferences("com.norlenia.prefs.tracking.settings", Context.MODE_PRIVATE).edit()
                .putString("googleId", "38400000-8cf0-11bd-b23e-10b96e40000d").putBoolean("limitAd", true).commit();
        // The real client finds no Google Play services app on this host and changes nothing.
        AdIdUtils.initAdvertisementId(mApp);
        // Polls every 50 ms, for up to 5 s, until the lookup running in the background sets mState
        // to 1.
        for (int i = 0; i < 100 && (int) ReflectionHelpers.getStaticField(AdIdUtils.class, "mState") != 1; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, (int) ReflectionHelpers.getStaticField(AdIdUtils.class, "mState"));

        Uri sent = request();
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", sent.getQueryParameter("idfa"));
        // With limitAd stored as true, idfatracking goes out as "0".
        assertEquals("0", sent.getQueryParameter("idfatracking"));
        // Extended ids are not allowed in this test, so no androidid is sent.
        assertNull(sent.getQueryParameter("androidid"));
    }

    @Test
    public void extendedIdsFollowTheManifestMetaData() {
        // Gives the device an ANDROID_ID for the extended ids to read.
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        Bundle metaData = new Bundle();
        metaData.putBoolean("com.norlenia.utils.extids", true);
        // Sets the application's meta-data flag that allows extended ids.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).applicationInfo.metaData = metaData;

        Uri sent = request();
        // No advertising id was fetched, so idfa is absent.
        assertNull(sent.getQueryParameter("idfa"));
        assertEquals("a1b2c3d4", sent.getQueryParameter("androidid"));
        assertNotNull(sent.getQueryParameter("dpidsha1"));
        // The uid is derived from the same ANDROID_ID.
        assertEquals(DeviceUtils.getUuid(mApp, "a1b2c3d4"), sent.getQueryParameter("uid"));
    }
}
