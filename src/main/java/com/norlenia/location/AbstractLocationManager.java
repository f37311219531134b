/*
 * Gives ad requests a location through a static entry that always goes to the AdLocationManager
 * singleton, whose methods read the last fix or ask for a new one.
 */
package com.norlenia.location;

import android.content.Context;
import android.location.Location;

/**
 * The location that ad requests carry, when the app lets the SDK read one.
 */
public abstract class AbstractLocationManager {

    /**
     * Null when there is no known location or the app may not read one.
     */
    public static Location getLocation(Context context) {
        return AdLocationManager.getInstance(context).getLastLocation();
    }

    protected abstract Location getLastLocation();

    /**
     * Asks for one fresh fix; it is kept for later requests. Does not block.
     */
    public abstract void updateLocation();
}
