package com.norlenia.view;

import android.content.Context;
import android.location.Location;

import com.norlenia.ads.Dimension;

/**
 * Options calls setGps before createHTTPrequest only when isLocationEnabled returns true.
 */
public abstract class BannerRequest {

	// Returns URL request string for full HTTP request.
	protected abstract String createHTTPrequest(Context context, Dimension dimension, String spaceId, int number, String format, boolean testmode);
	
	// Allows to manage GPS manually.
	protected abstract void setGps(Location location);
	
	// True if the location should be set before the request is built
	protected abstract boolean isLocationEnabled();
		
}
