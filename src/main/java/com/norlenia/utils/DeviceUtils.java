/*
 * Gathers device, network, identity and display facts for an Android app and turns some of them
 * into hashed or formatted strings. Identifier getters check AdIdUtils.isExtendedIdsAllowed,
 * checkAccess or both, and return null when a check fails. Otherwise they read from the platform
 * managers and may pass the value through md5 or SHA1, both of which format digests via
 * convertToHex. Three results are kept in static fields after first use: the display density, the
 * permission summary string and a random id persisted in SharedPreferences. getUuid hashes up to
 * ten fields and reshapes the hex through parseUUIDhash, and getBrowser picks an http-capable
 * activity with a three-stage fallback.
 */
package com.norlenia.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.norlenia.ads.Dimension;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Helper class to retrieve various device parameters.
 * 
 */
public final class DeviceUtils {

    /**
     * Log tag for the warnings written by checkAccess and isResourceAvailable.
     */
    private static final String TAG = "NORLENIA:DeviceUtils";

    // Device density
    private static float mDensity = -1f;

    /**
     * Reads the default display's density once and caches it in mDensity, where -1 marks a value
     * not yet read. Later calls ignore their context and return the cached value, for example 2.0
     * on a screen at twice the baseline density.
     */
    public static float getDeviceDensity(Context context) {
        if (mDensity < 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            mDensity = metrics.density;
        }

        return mDensity;
    }

    /**
     * Scales each side by the density and rounds it, e.g. 320x50 at density 1.5 gives 480x75.
     * Math.round sends .5 upward, so 3x3 at 1.5 yields 5x5 (4.5 becomes 5).
     */
    public static Dimension getDensityDimension(Context context, Dimension size) {
        float density = getDeviceDensity(context);
        int w = Math.round(size.getWidth() * density);
        int h = Math.round(size.getHeight() * density);
        return new Dimension(w, h);
    }

    private static final String LDPI = "ldpi";
    private static final String MDPI = "mdpi";
    private static final String HDPI = "hdpi";
    private static final String XHDPI = "xhdpi";

    /**
     * Buckets the density into a resource-style prefix, treating each threshold as inclusive
     * within a 0.01 tolerance. At most 0.75 gives ldpi, at most 1 gives mdpi, at most 1.5 gives
     * hdpi, and anything above gives xhdpi. So 1.33 maps to hdpi, while 2.0 and 3.0 both map to
     * xhdpi.
     */
    public static String getDeviceDensityPrefix(Context context) {
        if (context == null)
            return null;

        float density = getDeviceDensity(context);
        if (isFloatEqual(density, 0.75f) || density < 0.75) {
            return LDPI;
        } else if (isFloatEqual(density, 1f) || density < 1f) {
            return MDPI;
        } else if (isFloatEqual(density, 1.5f) || density < 1.5) {
            return HDPI;
        } else {
            return XHDPI;
        }
    }

    /**
     * Treats two floats within 0.01 of each other as equal, e.g. 1.495 matches 1.5 because their
     * difference is 0.005.
     */
    private static boolean isFloatEqual(float f1, float f2) {
        return Math.abs(f1 - f2) < 0.01;
    }

    /**
     * Returns null when extended ids are not allowed or no MAC string can be read. Otherwise
     * returns the lowercase hex MD5 of the MAC text, which is itself null if MD5 is unavailable.
     */
    public static String getMacMD5(Context context) {

        if (!AdIdUtils.isExtendedIdsAllowed(context)) {
            return null;
        }

        String mac = getMac(context);
        if (mac != null) {
            return md5(mac);
        }
        return null;
    }

    /**
     * Uses the same gate as getMacMD5 but hashes with SHA1. Any exception thrown while hashing is
     * swallowed and reported as null.
     */
    public static String getMacSHA1(Context context) {

        if (!AdIdUtils.isExtendedIdsAllowed(context)) {
            return null;
        }

        String mac = getMac(context);
        if (mac != null) {
            try {
                return SHA1(mac);
            } catch (Exception ex) {
            }
        }
        return null;
    }

    /**
     * Returns null for a null context or when ACCESS_WIFI_STATE is not granted. Otherwise returns
     * whatever address string the Wi-Fi connection info reports.
     */
    private static String getMac(Context context) {
        if (context == null)
            return null;
        if (!checkAccess(context, Manifest.permission.ACCESS_WIFI_STATE))
            return null;
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wifiManager.getConnectionInfo();
        return wInfo.getMacAddress();
    }

    /**
     * Needs both the extended-id gate and READ_PHONE_STATE, then returns the telephony device id
     * as the platform reports it.
     */
    public static String getDeviceIMEI(Context context) {

        if (!AdIdUtils.isExtendedIdsAllowed(context)) {
            return null;
        }

        if (!checkAccess(context, Manifest.permission.READ_PHONE_STATE))
            return null;
        TelephonyManager tManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tManager.getDeviceId();
    }

    /**
     * getDeviceIMEI repeats the extended-id check, so a null from it covers both a missing
     * permission and a refused gate. Any hashing exception is swallowed and gives null.
     */
    public static String getDidSHA1(Context context) {
        if (!AdIdUtils.isExtendedIdsAllowed(context)) {
            return null;
        }
        String imei = getDeviceIMEI(context);
        if (imei == null)
            return null;
        try {
            return SHA1(imei);
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * MD5 counterpart of getDidSHA1. A null from md5 also passes straight through as the result.
     */
    public static String getDidMD5(Context context) {
        if (!AdIdUtils.isExtendedIdsAllowed(context)) {
            return null;
        }
        String imei = getDeviceIMEI(context);
        if (imei == null)
            return null;
        try {
            return md5(imei);
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Joins manufacturer and brand with a comma when both are non-null, e.g. manufacturer X and
     * brand Y give "X,Y". When only one is present that one is returned alone, and when neither is
     * present the result is null.
     */
    public static String getDevicemake() {
        String parameter = null;
        if (Build.MANUFACTURER != null) {
            parameter = Build.MANUFACTURER;
            if (Build.BRAND != null) {
                parameter = parameter + "," + Build.BRAND;
            }
        } else if (Build.BRAND != null) {
            parameter = Build.BRAND;
        }
        return parameter;
    }

    /**
     * Lists the package name of each application the package manager reports, in the order it
     * reports them. GET_META_DATA only affects the ApplicationInfo objects, and of those only
     * packageName is read.
     */
    public static List<String> getInstalledApps(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> installedApplications = packageManager
                .getInstalledApplications(PackageManager.GET_META_DATA);
        List<String> result = new LinkedList<String>();
        for (ApplicationInfo appInfo : installedApplications) {
            result.add(appInfo.packageName);
        }
        return result;
    }

    /**
     * Accepts at most ten fields and throws ArrayIndexOutOfBoundsException beyond that. The fields
     * fill a fixed ten-slot string with "::" after each of the first nine slots, so missing or
     * null slots still keep their positions. For example, getUuid(ctx, "a", "b") builds "a::b::"
     * followed by seven more "::". The SHA1 hex of that string is reshaped by parseUUIDhash, and
     * null is returned if hashing throws.
     */
    public static String getUuid(Context context, String... params) {
        if (params.length > 10)
            throw new ArrayIndexOutOfBoundsException();

        // Only a call with exactly one null argument gets the persistent random id, written into
        // the caller's array. A null among several fields just leaves that slot empty.
        if ((params.length == 1) && (params[0] == null))
            params[0] = getRandomId(context);

        StringBuilder preConcatenateBuffer = new StringBuilder();
        String determiner = "::";
        for (int i = 0; i < 10; i++) {
            if (i >= params.length || params[i] == null) {
                // missing or null fields stay empty; the last field gets no determiner
                if (i != 9)
                    preConcatenateBuffer.append(determiner);
            } else if (i != 9) {
                preConcatenateBuffer.append(params[i]).append(determiner);
            } else {
                preConcatenateBuffer.append(params[i]);
            }
        }
        String hashedString;
        try {
            hashedString = SHA1(preConcatenateBuffer.toString());
        } catch (NoSuchAlgorithmException ex) {
            return null;
        } catch (UnsupportedEncodingException ex) {
            return null;
        }
        // SHA1 output here is always 40 hex characters, so the length guard in parseUUIDhash is
        // passed and the whole hash is available.
        return parseUUIDhash(hashedString);
    }

    /**
     * Method contract - if string length is less than 30, it returns null
     * otherwise, it returns a uuid string whose third part starts with '4'
     * and whose fourth part starts with one of 8, 9, a, b (chosen by the
     * last character of the hash)
     * 
     * @param hashedString
     *            - uuid base to build uuid string
     * @return uuid string
     */
    protected static String parseUUIDhash(String hashedString) {
        if (hashedString.length() < 30)
            return null;
        // Characters 0-7 and 8-11 of the hash become the first two groups unchanged.
        String firstUuidPart = hashedString.substring(0, 8);
        String secondUuidPart = hashedString.substring(8, 12);

        // the 3rd part of the UUID starts with the UUID version ('4'),
        // followed by 3 characters of the hash
        String thirdUuidPart = "4" + hashedString.substring(12, 15);

        // the 4th part starts with one of the symbols 8, 9, a, b, picked
        // by the last character of the hash, followed by 3 characters
        // of the hash
        String fourthPartFirstSymbol = "";
        // The last character picks the variant symbol in groups of four: 0-3 give 8, 4-7 give 9,
        // 8-b give a, and c-f give b. For example, a hash ending in 'e' produces a fourth group
        // starting with b. Any other character, such as an uppercase letter, leaves the symbol
        // empty and the fourth group only three characters long.
        String lastChar = hashedString.substring(hashedString.length() - 1);
        if (lastChar.equals("0") || lastChar.equals("1") || lastChar.equals("2")
                || lastChar.equals("3")) {
            fourthPartFirstSymbol = "8";
        } else if (lastChar.equals("4") || lastChar.equals("5") || lastChar.equals("6")
                || lastChar.equals("7")) {
            fourthPartFirstSymbol = "9";
        } else if (lastChar.equals("8") || lastChar.equals("9") || lastChar.equals("a")
                || lastChar.equals("b")) {
            fourthPartFirstSymbol = "a";
        } else if (lastChar.equals("c") || lastChar.equals("d") || lastChar.equals("e")
                || lastChar.equals("f")) {
            fourthPartFirstSymbol = "b";
        }
        // Characters 15-17 and 18-29 complete the last two groups, so exactly the first 30
        // characters are copied. Characters past index 29 matter only through the last one, which
        // chose the variant symbol.
        String fourthUuidPart = fourthPartFirstSymbol + hashedString.substring(15, 18);
        String fifthUuidPart = hashedString.substring(18, 30);
        String uuidDeterminer = "-";
        // For a lowercase hex input the result has groups of 8, 4, 4, 4 and 12 characters joined
        // by hyphens, 36 characters in all.
        return new StringBuilder().append(firstUuidPart).append(uuidDeterminer)
                .append(secondUuidPart).append(uuidDeterminer).append(thirdUuidPart)
                .append(uuidDeterminer).append(fourthUuidPart).append(uuidDeterminer)
                .append(fifthUuidPart).toString();
    }

    /**
     * Emits two lowercase hex digits per byte, high nibble first, so the output is always twice as
     * long as the input. The unsigned shift followed by the 0x0F mask isolates the high nibble
     * even when the byte is negative. The do-while then runs exactly once more, with the low
     * nibble. Byte 0xAF (-81) becomes "af".
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte)
                        : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * Encodes the text as ISO-8859-1, which maps each char to one byte, so text.length() equals
     * the byte count passed to update. Returns 40 lowercase hex characters. The checked exceptions
     * come from the digest lookup and the charset name and are left to callers.
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException,
            UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(text.getBytes("iso-8859-1"), 0, text.length());
        byte[] sha1hash = md.digest();
        return convertToHex(sha1hash);
    }

    /**
     * Returns the JVM's http.agent system property, or null when it is unset or reading it throws,
     * for example with a SecurityException. The context argument is not used.
     */
    public static String getDeviceInfo(Context context) {
        String userAgent = null;
        try {
            userAgent = System.getProperty("http.agent");
        } catch (Exception ex) {
            return null;
        }
        return userAgent;
    }

    /**
     * Holds the summary string once getPermissions has built it. It is volatile so a value written
     * by one thread is visible to others.
     */
    private static volatile String mPermissions = null;

    public static final String PERM_NETWORK = "network";

    public static final String PERM_CALENDAR_W = "write_calendar";
    public static final String PERM_CALENDAR_R = "read_calendar";

    /**
     * Label that the permission summary uses for WRITE_EXTERNAL_STORAGE.
     */
    public static final String PERM_EXTERNAL_STORAGE = "photoalbum";
    public static final String PERM_FINE_LOCATION = "fine_location";
    public static final String PERM_COARSE_LOCATION = "coarse_location";

    public static final String PERM_NETWORK_STATE = "network_state";
    public static final String PERM_WIFI_STATE = "wifi_state";

    /**
     * Checks eight platform permissions in a fixed order and adds the matching label for each
     * granted one. It then stores Utils.collectionToString of that list in mPermissions. After
     * that first build, later calls return the same string even if grants change. A null context
     * returns null without touching the cache.
     */
    public static String getPermissions(Context context) {
        if (context == null) {
            return null;
        }

        if (mPermissions != null) {
            return mPermissions;
        }

        List<String> permissions = new LinkedList<String>();

        if (checkAccess(context, Manifest.permission.INTERNET)) {
            permissions.add(PERM_NETWORK);
        }
        if (checkAccess(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            permissions.add(PERM_COARSE_LOCATION);
        }
        if (checkAccess(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissions.add(PERM_FINE_LOCATION);
        }
        if (checkAccess(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            permissions.add(PERM_NETWORK_STATE);
        }
        if (checkAccess(context, Manifest.permission.ACCESS_WIFI_STATE)) {
            permissions.add(PERM_WIFI_STATE);
        }

        if (checkAccess(context, Manifest.permission.WRITE_CALENDAR)) {
            permissions.add(PERM_CALENDAR_W);
        }

        if (checkAccess(context, Manifest.permission.READ_CALENDAR)) {
            permissions.add(PERM_CALENDAR_R);
        }

        if (checkAccess(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissions.add(PERM_EXTERNAL_STORAGE);
        }

        mPermissions = Utils.collectionToString(permissions);
        return mPermissions;
    }

    /**
     * Uses checkCallingOrSelfPermission, so it answers for the calling process or this app. Any
     * exception, including the one a null context causes, is logged and treated as not granted.
     */
    public static boolean checkAccess(Context context, String permission) {
        try {
            int state = context.checkCallingOrSelfPermission(permission);
            return state == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            Log.warning(TAG, "Cant check permission '" + permission
                    + "', weird exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns the package name taken from the application context, or null for a null context.
     */
    public static String getPackageName(Context context) {
        if (context == null)
            return null;
        return context.getApplicationContext().getPackageName();
    }

    /**
     * Resolves the application's label resource id to a string. A label with no resource id
     * (labelRes 0), or any other failure, throws inside the try and yields null.
     */
    public static String getDisplayedName(Context context) {
        if (context == null)
            return null;

        try {
            int stringId = context.getApplicationInfo().labelRes;
            return context.getString(stringId);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getIP(Context context) {
        if (context == null)
            return null;

        if (!checkAccess(context, Manifest.permission.ACCESS_WIFI_STATE))
            return null;

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

        // IPv4 address from DHCP packed into an int, e.g. 0x0100A8C0 prints as 192.168.0.1.
        // Masking each shifted value with 0xFF keeps octets above 127 positive even though >> is a
        // signed shift.
        int address = dhcpInfo.ipAddress;

        // The platform keeps the first octet in the low byte.
        return (address & 0xFF) + "." + ((address >> 8) & 0xFF) + "." + ((address >> 16) & 0xFF) + "."
                + ((address >> 24) & 0xFF);
    }

    /**
     * Needs READ_PHONE_STATE, then returns the operator name the telephony service reports.
     */
    public static String getCarrierName(Context context) {
        if (context == null)
            return null;

        if (!checkAccess(context, Manifest.permission.READ_PHONE_STATE))
            return null;
        TelephonyManager manager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        return manager.getNetworkOperatorName();
    }

    /**
     * Splits the numeric operator code into the first three digits and the rest, parsing each as
     * an int so leading zeros drop. For example, "12345" gives 123-45 and "12305" gives 123-5.
     * Strings of three characters or fewer, a null code, or non-numeric parts all lead to null,
     * the first and last through exceptions caught inside the try.
     */
    public static String getCarrierCode(Context context) {
        if (context == null)
            return null;

        if (!checkAccess(context, Manifest.permission.READ_PHONE_STATE))
            return null;

        TelephonyManager manager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String carrierEndIdent = manager.getNetworkOperator();

        if (carrierEndIdent != null) {
            try {
                int mcc = Integer.parseInt(carrierEndIdent.substring(0, 3));
                int mnc = Integer.parseInt(carrierEndIdent.substring(3));

                return mcc + "-" + mnc;
            } catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * Reads Settings.Secure.ANDROID_ID only when extended ids are allowed. Otherwise, and for a
     * null context, it returns null without querying.
     */
    public static String getAndroidId(Context context) {
        if (context == null)
            return null;

        String androidId = null;
        if (AdIdUtils.isExtendedIdsAllowed(context))
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        return androidId;
    }

    /**
     * In-memory copy of the persistent random id. Once set, it is returned without touching
     * storage.
     */
    private static String randomId = null;
    private static final String RANDOM_ID_STORAGE = "random_id_storage";
    private static final String RANDOM_ID_FIELD = "random_id";

    // fast and synchronized getter for device id token
    private static synchronized String getRandomId(Context context) {

        // The method is synchronized so concurrent first callers in a process cannot generate and
        // store two different ids. A null context before any id exists returns an empty string,
        // and that empty value is not cached.
        if (randomId != null)
            return randomId;

        if (context == null)
            return "";

        // Mode 0 is the private mode. The id survives restarts because it is persisted here on
        // first generation and read back on later calls.
        SharedPreferences storage = context.getSharedPreferences(RANDOM_ID_STORAGE, 0);
        String storedId = storage.getString(RANDOM_ID_FIELD, null);

        if (storedId != null) {
            randomId = storedId;
        } else {
            SecureRandom random = new SecureRandom();
            // A non-negative random 128-bit integer in hex without leading zeros, prefixed with
            // RAI, so the total length ranges from 4 to 35 characters.
            randomId = "RAI" + new BigInteger(128, random).toString(16);
            // commit writes synchronously, so the id is on disk before it is returned.
            storage.edit().putString(RANDOM_ID_FIELD, randomId).commit();
        }

        return randomId;
    }

    /**
     * SHA1 of the Android id. Returns null when getAndroidId gives null or hashing throws.
     */
    public static String getDpidSHA1(Context context) {
        String deviceId = getAndroidId(context);
        if (deviceId == null) {
            return null;
        }
        try {
            return SHA1(deviceId);
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * MD5 counterpart of getDpidSHA1, with the same null cases.
     */
    public static String getDpidMD5(Context context) {
        String deviceId = getAndroidId(context);
        if (deviceId == null) {
            return null;
        }
        try {
            return md5(deviceId);
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Formats the default locale with Locale.toString, e.g. en_US.
     */
    public static String getCurrentLocale() {
        return Locale.getDefault().toString();
    }

    // Network type codes

    private static final String NT_UNRECOGNIZEABLE = "0";
    /**
     * Values returned by getNetworkType. "0" is an active network of an unhandled type, and "3" is
     * a mobile subtype not listed in getSubTypeOfMobileConnectivity.
     */
    private static final String NT_ETHERNET = "1";
    private static final String NT_WIFI = "2";
    private static final String NT_UNKNOWN = "3";
    private static final String NT_2G = "4";
    private static final String NT_3G = "5";
    private static final String NT_4G = "6";

    /**
     * Needs ACCESS_NETWORK_STATE and an active network, otherwise returns null. Wi-Fi gives "2"
     * and Ethernet gives "1". Mobile connections are refined by subtype, and any other connection
     * type gives "0".
     */
    public static String getNetworkType(Context context) {
        if (context == null)
            return null;

        if (!checkAccess(context, Manifest.permission.ACCESS_NETWORK_STATE))
            return null;

        ConnectivityManager mgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mgr.getActiveNetworkInfo();
        if (info == null)
            return null;

        switch (info.getType()) {
            case ConnectivityManager.TYPE_MOBILE: {
                return getSubTypeOfMobileConnectivity(info);
            }
            case ConnectivityManager.TYPE_WIFI: {
                return NT_WIFI;
            }
            case ConnectivityManager.TYPE_ETHERNET: {
                return NT_ETHERNET;
            }
            default:
                return NT_UNRECOGNIZEABLE;
        }
    }

    /**
     * Groups mobile subtypes into 2G ("4"), 3G ("5") and LTE ("6"). Any subtype not listed falls
     * through to "3".
     */
    private static String getSubTypeOfMobileConnectivity(NetworkInfo info) {
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NT_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return NT_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NT_4G;
            default:
                return NT_UNKNOWN;
        }
    }

    /**
     * True only when an active network exists and reports connected. A network that is still
     * connecting counts as offline.
     */
    public static boolean isOnline(Context context) {

        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The context must be an Activity, otherwise the cast throws. It walks up to the top-level
     * parent activity and reports that activity's content view width and height in pixels. Both
     * are 0 until the view has been laid out.
     */
    public static Dimension getMaxSize(Context context) {
        View view = getMainActivity(
                (Activity) context).getWindow().getDecorView();
        ViewGroup parent = (ViewGroup) view.findViewById(android.R.id.content);
        return new Dimension(parent.getWidth(), parent.getHeight());
    }

    /**
     * Divides each side by the density and rounds it, e.g. 1080x1920 pixels at density 3 gives
     * 360x640 dp.
     */
    public static Dimension getMaxSizeInDp(Context context) {
        Dimension result = getMaxSize(context);
        float density = getDeviceDensity(context);
        return new Dimension(Math.round(result.getWidth() / density),
                Math.round(result.getHeight() / density));
    }

    /**
     * Recurses through getParent until it reaches an activity with no parent, so an activity
     * without a parent returns itself.
     */
    private static Activity getMainActivity(Activity activity) {
        if (activity.getParent() != null) {

            return getMainActivity(activity.getParent());

        } else {
            return activity;
        }
    }

    /**
     * Reads the pixel size of the default display fresh on every call, unlike the density, which
     * is cached.
     */
    public static Dimension getScreenSize(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return new Dimension(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    /**
     * Converts like getMaxSizeInDp, e.g. 720x1280 pixels at density 2 gives 360x640 dp.
     */
    public static Dimension getScreenSizeInDp(Context context) {
        Dimension result = getScreenSize(context);
        float density = getDeviceDensity(context);
        return new Dimension(Math.round(result.getWidth() / density),
                Math.round(result.getHeight() / density));
    }

    /**
     * Returns true only when the active network is connected or connecting and the url answers
     * with HTTP 200. Any other response code gives false. The 1 second timeout bounds connecting
     * only, not reading the response. IOExceptions give false quietly, other exceptions are logged
     * with their stack trace, and any opened connection is disconnected in finally.
     */
    public static boolean isResourceAvailable(Context context, String url) {
        HttpURLConnection urlc = null;
        try {
            boolean network = false;
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm.getActiveNetworkInfo().isConnectedOrConnecting())
            {
                urlc = (HttpURLConnection) new URL(url).openConnection();
                urlc.setConnectTimeout(1000);
                urlc.connect();
                network = (urlc.getResponseCode() == HttpURLConnection.HTTP_OK);
            }
            return network;
        } catch (IOException e) {
            return (false);
        } catch (Exception e) {
            Log.warning(TAG, "Unexpected connection error in resource availability check: " +
                    e.getMessage());
            Log.warning(TAG, Log.getStack(e));
            return false;
        } finally {
            if (urlc != null) {
                try {
                    urlc.disconnect();
                } catch (Exception e) {
                    // no-op
                }
            }
        }
    }

    /**
     * Checks Wi-Fi, then mobile, then the active network, returning true as soon as one reports
     * connected. Unlike isResourceAvailable, it sends no request.
     */
    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isConnected()) {
            return true;
        }

        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetwork != null && mobileNetwork.isConnected()) {
            return true;
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        }

        return false;
    }

    /**
     * Digests the string's bytes in the platform default charset and returns 32 lowercase hex
     * characters. Returns null if MD5 is unavailable, and a null argument throws.
     */
    public static String md5(String data) {
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(data.getBytes());
            byte[] messageDigest = digester.digest();
            return convertToHex(messageDigest);
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    /**
     * Throws IllegalStateException unless both INTERNET and ACCESS_NETWORK_STATE are granted. It
     * returns normally only when both checks pass.
     */
    public static void checkPermissions(Context context) {
        boolean internet = DeviceUtils.checkAccess(context, Manifest.permission.INTERNET);
        boolean network = DeviceUtils.checkAccess(context, Manifest.permission.ACCESS_NETWORK_STATE);
        if (!internet || !network) {
            throw new IllegalStateException("You should specify at least INTERNET and ACCESS_NETWORK_STATE permissions to use mAd SDK!");
        }
    }

    /**
     * Applies the same gates as getDeviceIMEI and returns the same value.
     */
    public static String getDeviceId(Context context) {
        if (!AdIdUtils.isExtendedIdsAllowed(context)) {
            return null;
        }

        if (!checkAccess(context, Manifest.permission.READ_PHONE_STATE))
            return null;
        TelephonyManager manager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getDeviceId();
    }

    /**
     * List of top-used generic browsers
     */
    private static final List<String> BROWSERS = Arrays
            .asList(new String[]{
                    "com.android.browser",
                    "com.android.chrome",
                    "com.yandex.browser",
                    "com.ucmobile.intl",
                    "com.uc.browser.hd",
                    "org.mozilla.firefox",
                    "com.opera.mini.android",
                    "com.opera.browser"
            });

    /**
     * Looks for the device default browser first, then for one of the
     * known generic browsers, then for any activity that handles http
     * links. Returns the package and activity name, or null if no
     * browser is found.
     */
    public static Pair<String, String> getBrowser(Context context) {

        PackageManager packageManager = context.getPackageManager();

        // The intent is only resolved, never started, so this URL is not loaded.
        Intent intent = new Intent().setAction(Intent.ACTION_VIEW)
                .setData(new Uri.Builder().scheme("http")
                        .authority("x.y.z").appendQueryParameter("q", "x").build());

        // The activity the system would pick for this intent, used below to recognise that entry
        // in the list.
        ResolveInfo resolvedInfo =
                packageManager.resolveActivity(intent, 0);

        // MATCH_DEFAULT_ONLY limits the list to activities accepting the DEFAULT category, which
        // an implicit startActivity requires.
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);

        // first scan for default browser and return it immediately
        for (ResolveInfo info : list) {
            // An entry flagged isDefault is returned if it has an activity name. One without a
            // name is skipped rather than compared against resolvedInfo.
            if (info.isDefault) {
                if (info.activityInfo.name != null) {
                    return new Pair<>(info.activityInfo.packageName, info.activityInfo.name);
                }
                continue;
            }
            // An entry matching both the class name and package of the system's resolved choice is
            // returned as the effective default.
            if (info.activityInfo.name != null && info.activityInfo.name.equals(resolvedInfo.activityInfo.name) && info.activityInfo.packageName != null && info.activityInfo.packageName.equals(resolvedInfo.activityInfo.packageName)) {
                return new Pair<>(info.activityInfo.packageName, info.activityInfo.name);
            }
        }

        // if no default browser was found - try to guess browser based on list of top generic
        // browsers

        for (String topBrowser : BROWSERS) {
            // The outer loop over BROWSERS gives list order priority, so an earlier name wins even
            // if a later one comes first in the query results. Package names are compared
            // case-insensitively.
            for (ResolveInfo info : list) {
                String packageName = info.activityInfo.packageName;
                if (topBrowser.equalsIgnoreCase(packageName)) {
                    String activityName = info.activityInfo.name;
                    if (activityName != null) {
                        return new Pair<>(info.activityInfo.packageName, info.activityInfo.name);
                    }
                }
            }
        }

        // if all previous attempts were unsuccesful - try to return ANY installed browser

        for (ResolveInfo info : list) {
            String packageName = info.activityInfo.packageName;
            String activityName = info.activityInfo.name;
            // Any entry with both names set is accepted. Null is returned only when the list is
            // empty or every entry lacks a name.
            if (packageName != null && activityName != null) {
                return new Pair<>(packageName, activityName);
            }
        }

        // if no browsers installed - return null
        return null;

    }
}
