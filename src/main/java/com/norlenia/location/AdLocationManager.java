/*
 * Keeps one process-wide location source. getLastLocation picks the newest fix among the last
 * fresh update and each allowed provider's last known location. updateLocation asks the first
 * enabled allowed provider for a single new fix, which the listener stores. The allowed providers
 * are worked out anew on every call from the app's location permissions, so a permission granted
 * later takes effect at once.
 */
package com.norlenia.location;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.norlenia.utils.DeviceUtils;
import com.norlenia.utils.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * One per process, backed by android.location.LocationManager and limited to the providers that
 * the app's location permissions allow.
 */
public class AdLocationManager extends AbstractLocationManager {

    private static final String TAG = "NORLENIA:AdLocationManager";

    private static AdLocationManager sInstance;

    private final Context mContext;
    private final LocationManager mLocationManager;
    /**
     * Written by the listener on the main looper and read from whatever thread asks for a
     * location, hence volatile; it stays null until the first update arrives.
     */
    private volatile Location mFreshLocation;

    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mFreshLocation = location;
        }
    };

    private AdLocationManager(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Synchronized so concurrent first calls make only one instance; the singleton keeps the
     * application context, so it holds no activity.
     */
    public static synchronized AbstractLocationManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AdLocationManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private List<String> getAllowedProviders() {
        List<String> providers = new LinkedList<String>();
        // Fine permission allows both GPS and network, coarse permission alone allows network
        // only, and neither gives an empty list.
        if (DeviceUtils.checkAccess(mContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
            providers.add(LocationManager.GPS_PROVIDER);
            providers.add(LocationManager.NETWORK_PROVIDER);
        } else if (DeviceUtils.checkAccess(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        return providers;
    }

    /**
     * The kept fresh fix, else the newest last known location of the allowed providers.
     */
    @Override
    protected Location getLastLocation() {
        List<String> providers = getAllowedProviders();
        if (providers.isEmpty() || mLocationManager == null) {
            return null;
        }
        Location best = mFreshLocation;
        for (String provider : providers) {
            try {
                Location location = mLocationManager.getLastKnownLocation(provider);
                // The newest fix time wins: a fresh fix at time 200 is replaced by a last known
                // location at 300 but kept over one at 100.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (RuntimeException e) {
                Log.warning_(TAG, "Cannot read location of '" + provider + "': " + e.getMessage());
            }
        }
        return best;
    }

    /**
     * The fix arrives on the main looper, as callers run on threads without one.
     */
    @Override
    public void updateLocation() {
        if (mLocationManager == null) {
            return;
        }
        for (String provider : getAllowedProviders()) {
            try {
                if (mLocationManager.isProviderEnabled(provider)) {
                    mLocationManager.requestSingleUpdate(provider, mListener, Looper.getMainLooper());
                    // Stops at the first enabled provider, GPS before network when both are
                    // allowed, so each call makes at most one request.
                    return;
                }
            } catch (RuntimeException e) {
                Log.warning_(TAG, "Cannot update location from '" + provider + "': " + e.getMessage());
            }
        }
    }
}
