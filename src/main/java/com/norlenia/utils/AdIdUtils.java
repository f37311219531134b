/*
 * Caches the Google advertising id, the limit-ad-tracking flag and two manifest meta-data switches
 * in static volatile fields. initAdvertisementId starts a background thread that asks
 * AdvertisingIdClient for the id, then stores it both in the fields and in private
 * SharedPreferences. getGoogleAdState returns a snapshot of the cached values, loading persisted
 * ones from preferences when no fresh id is held. AD_ID_LOCK guards writes of the id and flag
 * pair. A NoClassDefFoundError during init is taken to mean Play Services are absent, which turns
 * off the preference fallback.
 */
package com.norlenia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Utility class to interact with Google AdvertId
 */
public class AdIdUtils {

    private static final String TAG = "NORLENIA:AdIdUtils";

    private static final String META_DATA_EXTENDED_IDS = "com.norlenia.utils.extids";
    private static final String META_DATA_APP_REPORT = "com.norlenia.utils.appreport";

    private static final String SHARED_PREFERENCES = "com.norlenia.prefs.tracking.settings";
    private static final String GOOGLE_LIMIT_AD_ENABLED = "limitAd";
    private static final String GOOGLE_ADVERTISEMENT_ID = "googleId";

    /**
     * -1 before any init, 0 while a background init runs, and 1 once one has finished, whether or
     * not it got an id.
     */
    private static final int STATE_NOT_INITED = -1;
    private static final int STATE_INITED = 1;
    private static final int STATE_IN_PROGRESS = 0;


    private static final String AD_ID_LOCK = "AdIdLock";
    private static final String NORLENIA_IDS_LOCK = "IdsLock";

    private static volatile int mState = STATE_NOT_INITED;
    private static volatile String mIdfa = null;
    private static volatile Boolean mIsLimitAdTrackingEnabled = null;
    private static volatile Boolean mIsExtendedIdsAllowed = null;
    private static volatile Boolean mIsAppReportEnabled = null;

    /**
     * Set once the preference fallback in getGoogleAdState has run. init clears it after storing a
     * fresh id.
     */
    private static volatile boolean mIsTryPerformed = false;

    /**
     * Cleared by init when the Play Services client class cannot be loaded, and never set back to
     * true.
     */
    private static volatile boolean mIsGoogleServicesIncluded = true;

    /**
     * The result is cached after the first call. A missing key gives true through the getBoolean
     * default, and a null metaData bundle or a failed lookup also gives true through the catch.
     */
    public static boolean isAppReportEnabled(Context context) {
        if (mIsAppReportEnabled != null) return mIsAppReportEnabled;

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            mIsAppReportEnabled = bundle.getBoolean(META_DATA_APP_REPORT, true);
        } catch (Exception ex) {
            Log.warning(TAG, "Unable to retrieve '" + META_DATA_APP_REPORT + "' value, will be set 'true' as default");
            mIsAppReportEnabled = true;
        }
        return mIsAppReportEnabled;
    }

    /**
     * A null context returns false without caching anything. Otherwise the manifest is read under
     * NORLENIA_IDS_LOCK; an absent key gives false through the Bundle default, and any exception
     * also gives false.
     */
    public static boolean isExtendedIdsAllowed(Context context) {
        if (context == null) return false;

        if (mIsExtendedIdsAllowed == null) {
            synchronized (NORLENIA_IDS_LOCK) {
                try {
                    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    Bundle bundle = ai.metaData;
                    mIsExtendedIdsAllowed = bundle.getBoolean(META_DATA_EXTENDED_IDS);
                    Log.info_(TAG, "Norlenia extended ids is allowed: " + mIsExtendedIdsAllowed);
                } catch (Exception ex) {
                    Log.warning(TAG, "Can not determine is allowed NORLENIA ids... False as default");
                    mIsExtendedIdsAllowed = false;
                }
            }
        }
        return mIsExtendedIdsAllowed;
    }

    public static GoogleAdState getGoogleAdState(Context context) {
        // State is read before the fallback below, so it reflects the moment of the call rather
        // than any later change.
        final int state = mState;

        // Only warns when isExtendedIdsAllowed has already cached true; the manifest is not read
        // here.
        if (Boolean.TRUE.equals(mIsExtendedIdsAllowed)) {
            Log.warning(TAG, "You application uses identifiers different from Google Advertisement ID, you may" +
                    "\n disable this identifiers by setting 'com.norlenia.utils.extids'=false in manifest");
        }

        if (!mIsGoogleServicesIncluded) {
            Log.error(TAG, "------------------- WARNING! -------------------\n" +
                    "There is no Google Play Services SDK in Application!");
        }

        // Falls back to the persisted values once, until init stores fresh ones, also after an
        // init that found no id. The limit flag stays null if it was never saved.
        if (mIsTryPerformed == false && mIsGoogleServicesIncluded) {
            synchronized (AD_ID_LOCK) {
                // Checked inside the lock so that persisted values never overwrite an id that init
                // has just stored. mIsTryPerformed is set even when the persisted id is null, so
                // the lookup is not repeated.
                if (mIdfa == null) {
                    SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
                    mIdfa = prefs.getString(GOOGLE_ADVERTISEMENT_ID, null);
                    // The contains check keeps a never-saved flag null instead of letting it take
                    // the getBoolean default.
                    mIsLimitAdTrackingEnabled = prefs.contains(GOOGLE_LIMIT_AD_ENABLED) ? prefs.getBoolean(GOOGLE_LIMIT_AD_ENABLED, true) : null;
                    mIsTryPerformed = true;
                }
            }
        }

        return new GoogleAdState(state, mIdfa, mIsLimitAdTrackingEnabled);
    }

    /**
     * The caller holds AD_ID_LOCK and must have set mIsLimitAdTrackingEnabled, because putBoolean
     * unboxes it. commit writes synchronously on the init thread.
     */
    private static void saveCurrent(SharedPreferences prefs) {
        prefs
                .edit()
                .putString(GOOGLE_ADVERTISEMENT_ID, mIdfa)
                .putBoolean(GOOGLE_LIMIT_AD_ENABLED, mIsLimitAdTrackingEnabled)
                .commit();
    }

    /**
     * Synchronizing on the class makes the check and set of mState atomic, so a call while a
     * thread is running returns at once. Once the state reaches 1, a later call starts a fresh
     * refresh.
     */
    public static synchronized void initAdvertisementId(final Context context) {
        if (mState == STATE_IN_PROGRESS) return;
        mState = STATE_IN_PROGRESS;

        Thread initThread = new Thread() {
            @Override
            public void run() {
                init(context);
            }
        };
        initThread.start();
    }

    /**
     * Runs on the background thread. If the AdvertisingIdClient call fails, the cached and
     * persisted values are left as they were.
     */
    private static void init(Context context) {
        try {
            Log.info(TAG, "Trying to refresh Google Advertisement Id... ");
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            } catch (Exception ex) {
                Log.warning(TAG, "Google Play Services found, but failed to retrieve AdId... " + ex.getMessage());
            }

            if (adInfo != null) {
                String adId = adInfo.getId();
                boolean isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();

                SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

                synchronized (AD_ID_LOCK) {
                    mIdfa = adId;
                    mIsLimitAdTrackingEnabled = isLimitAdTrackingEnabled;
                    saveCurrent(prefs);
                    // Cleared so that getGoogleAdState may load from preferences again if mIdfa is
                    // null at that point.
                    mIsTryPerformed = false;
                }
                Log.info(TAG, "IDFA refreshed, everything is fine: " + mIdfa);
            }
        } catch (NoClassDefFoundError error) {
            // Raised when the Play Services client classes are not on the classpath.
            mIsGoogleServicesIncluded = false;
        }

        // Reached after success, after a failed lookup and after the NoClassDefFoundError case
        // alike.
        mState = STATE_INITED;
    }

    /**
     * Snapshot of the id and limit flag; either may be null when nothing was fetched or persisted.
     */
    public static class GoogleAdState {

        private final String mIdfa;
        private final Boolean mLimitAd;

        public GoogleAdState(int state, String idfa, Boolean limitAd) {
            mIdfa = idfa;
            mLimitAd = limitAd;
        }

        public String getIdfa() {
            return mIdfa;
        }

        public Boolean isLimitAd() {
            return mLimitAd;
        }
    }
}
