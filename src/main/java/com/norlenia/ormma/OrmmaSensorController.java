/*
 * Connects OrmmaSensorListener to the ad's JavaScript. Each start and stop call goes straight to
 * one listener built with this controller, and that listener calls back onShake, onTilt and
 * onHeadingChange. These push a shake-event script or a ChangeEvent into the OrmmaView.
 */
package com.norlenia.ormma;

import android.content.Context;

import com.norlenia.ormma.inject.ChangeEvent;

public class OrmmaSensorController extends OrmmaController {

	private static final String TAG = "NORLENIA:OrmmaSensorController";
    final int INTERVAL = 1000;

    private final OrmmaSensorListener mAccel;
    
	OrmmaSensorController(OrmmaView adView, Context context) {
	    super(adView, context);
	    mAccel = new OrmmaSensorListener(context, this);
    }

	public void startTiltListener() {
		mAccel.startTrackingTilt();
	}
	
	public void startShakeListener() {
		mAccel.startTrackingShake();
	}
	
	public void stopTiltListener() {
	    mAccel.stopTrackingTilt();
	}

	public void stopShakeListener() {
	    mAccel.stopTrackingShake();
	}
	
	public void startHeadingListener() {
	    mAccel.startTrackingHeading();
	}
	
	public void stopHeadingListener() {
	    mAccel.stopTrackingHeading();
	}

    public void onShake(){
        mOrmmaView.injectJavaScript("window.ormmaview.fireShakeEvent();");
    }

    public void onTilt(float x, float y, float z){

        ChangeEvent ce = ChangeEvent.create()
                .tilt(new ChangeEvent.Tilt(x, y, z));

        mOrmmaView.inject(ce);
    }

    public void onHeadingChange(float heading){
        // radians to degrees
        int h = (int)(heading * 57.29577951308232); 
        ChangeEvent ce = ChangeEvent.create().heading(h);
        mOrmmaView.inject(ce);
    }
    
    @Override
    public void stopAllListeners() {
        mAccel.stopAllListeners();
    }

}
