/*
 * Checks the helpers that requests and images are built on: the uid derived in DeviceUtils,
 * joining keywords, parsing Dimension names, choosing a density bucket, scaling a size by density,
 * and reading the Wi-Fi address. The density test writes DeviceUtils' cached density through
 * reflection and always puts it back in finally.
 */
package com.norlenia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.norlenia.ads.Dimension;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The rules that requests and images rest on: the uid, keywords, sizes and density buckets.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void uidIsAStableVersion4UuidOfItsFields() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String uid = DeviceUtils.getUuid(app, "android-id");
        // The same id gives the same uid each time, and a different id gives a different one.
        assertEquals(uid, DeviceUtils.getUuid(app, "android-id"));
        assertNotEquals(uid, DeviceUtils.getUuid(app, "other-id"));
        // A null second field gives the same uid as the one-field form.
        assertEquals(DeviceUtils.getUuid(app, "a", null), DeviceUtils.getUuid(app, "a"));
        // No id at all: a random id kept in the app's preferences stands in.
        assertEquals(DeviceUtils.getUuid(app, (String) null), DeviceUtils.getUuid(app, (String) null));
        // The output keeps the hash's leading digits in UUID groups and sets the version digit to
        // 4. The variant digit changes with the hash's last characters: "ad" gives b and "a0"
        // gives 8.
        assertEquals("0123abcd-ef01-4234-b567-899abcdef012", DeviceUtils.parseUUIDhash("0123abcdef01234567899abcdef01234567890ad"));
        assertEquals("0123abcd-ef01-4234-8567-899abcdef012", DeviceUtils.parseUUIDhash("0123abcdef01234567899abcdef01234567890a0"));
        // A hash too short to fill a UUID gives null.
        assertNull(DeviceUtils.parseUUIDhash("0123abcdef"));
    }

    @Test
    public void keywordsAndSizes() {
        // Null entries are skipped; an empty collection gives null rather than an empty string.
        assertEquals("shoes,sport", Utils.collectionToString(Arrays.asList("shoes", null, "sport")));
        assertNull(Utils.collectionToString(Collections.<String>emptyList()));
        assertEquals("320x50", Dimension.parseDimension("MAD_SIZE_320x50").toString());
        // A name that is no known size constant gives a 0x0 dimension rather than an error.
        assertEquals("0x0", Dimension.parseDimension("custom").toString());
        try {
            // Bare "WxH" text is refused with IllegalArgumentException.
            Dimension.parseDimension("320x50");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void densityPicksTheImageBucket() {
        Application app = RuntimeEnvironment.getApplication();
        // Each pair is a density and its expected prefix; both 1.33 and 1.5 fall into hdpi.
        String[][] buckets = {{"0.75", "ldpi"}, {"1.0", "mdpi"}, {"1.33", "hdpi"}, {"1.5", "hdpi"}, {"2.0", "xhdpi"}};
        try {
            for (String[] bucket : buckets) {
                ReflectionHelpers.setStaticField(DeviceUtils.class, "mDensity", Float.parseFloat(bucket[0]));
                assertEquals(bucket[0], bucket[1], DeviceUtils.getDeviceDensityPrefix(app));
            }
            ReflectionHelpers.setStaticField(DeviceUtils.class, "mDensity", 1.5f);
            // At density 1.5, 320x50 scales to 480x75.
            assertEquals("480x75", DeviceUtils.getDensityDimension(app, Dimension.MAD_SIZE_320x50).toString());
        } finally {
            // Puts the field back to -1f, so the density set here does not reach other tests.
            ReflectionHelpers.setStaticField(DeviceUtils.class, "mDensity", -1f);
        }
    }

    @Test
    public void wifiAddressIsReadLowByteFirst() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        DhcpInfo dhcp = new DhcpInfo();
        // 192.168.1.20 as the platform stores it: the first octet in the low byte.
        dhcp.ipAddress = 20 << 24 | 1 << 16 | 168 << 8 | 192;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        assertEquals("192.168.1.20", DeviceUtils.getIP(app));
    }
}
