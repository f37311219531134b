/*
 * Holds the settings for one banner slot and turns them into an ad request string. The
 * AttributeSet constructor reads the layout attributes for space id, test mode, size, autoload and
 * url, and takes its BannerRequest from AdRequest.Builder. The no-argument constructor leaves the
 * request null, so setAdRequest must be called before getHttpRequestString. getHttpRequestString
 * first passes the location to the request when the request asks for one, then has it build the
 * string from dimension, space id, number, format and test mode.
 */
package com.norlenia.view;

import android.content.Context;
import android.util.AttributeSet;

import com.norlenia.ads.AdRequest;
import com.norlenia.ads.Dimension;
import com.norlenia.location.AbstractLocationManager;
import com.norlenia.utils.Log;
import com.norlenia.view.animation.AnimationProperties;

public class Options {
	
	private static final String TAG = "NORLENIA:Options";
	
	private static final String XML_SPACE_ID = "space_id";
	private static final String XML_TESTMODE = "testmode";
	private static final String XML_DIMENSION = "dimension";
	private static final String XML_WIDTH = "mad_width";
	private static final String XML_HEIGHT = "mad_height";
    private static final String XML_URL = "mad_url";
    private static final String XML_AUTOLOAD = "autoload";
	
	/**
	 * Duration in milliseconds used until setAnimationDuration is called.
	 */
	private static final long DEFAULT_ANIMATION_DURATION = 1000;
	private static final long DEFAULT_MAX_ANIMATION_DURATION = 5000;
	
	public static final boolean DEFAULT_TEST_MODE = false;
	public static final boolean DEFAULT_AUTOLOAD = false;
	
	private boolean testmode = DEFAULT_TEST_MODE;
	private boolean autoload = DEFAULT_AUTOLOAD;
    private String url = null;
	private String spaceId = null;
	/**
	 * Passed as the format argument of createHTTPrequest unless setFormat changes it.
	 */
	private String format = "standard";
	private Dimension bannerDimension = null;
	private Dimension containerDimension = null;
	private int customWidth = 0;
	private int customHeight = 0;
    /**
     * Passed as the number argument of createHTTPrequest.
     */
    private int number = 1;
	private Long animationDuration = DEFAULT_ANIMATION_DURATION;
	private AnimationProperties.AnimType animationType = null;
	
	private BannerRequest mRequest;
	
	public Options(){

	}
	
	public Options(AttributeSet attrs){

		mRequest = new AdRequest.Builder().getRequest();
		
		// Working size that starts at 0x0 so the checks below can tell which sides were already
		// given. The field is only assigned once a size attribute is seen, so without one it stays
		// null.
		Dimension bannerDimension = new Dimension(0, 0);
		
		for (int i = 0; i < attrs.getAttributeCount(); i++){
			
			if (attrs.getAttributeName(i).equals(XML_SPACE_ID)){
				spaceId = attrs.getAttributeValue(i);
				Log.info_(TAG, "XML: SpaceID = " + spaceId);
				continue;
			}
			
			if (attrs.getAttributeName(i).equals(XML_TESTMODE)){
				testmode = attrs.getAttributeBooleanValue(i, false);
                Log.info_(TAG, "XML: Testmode = " + testmode);
				continue;
			}
			
			// Rejected when both sides are already nonzero, for example after mad_width=320 and
			// mad_height=50. The parsed value then replaces the working size, so a later mad_width
			// or mad_height throws whenever the parsed side is nonzero.
			if (attrs.getAttributeName(i).equals(XML_DIMENSION)){
				if (bannerDimension.getWidth() != 0 && bannerDimension.getHeight() != 0)
					throw new IllegalArgumentException(getDimensionError());
				
				String dimensionName = attrs.getAttributeValue(i);
				bannerDimension = Dimension.parseDimension(dimensionName);
				Log.info_(TAG, "XML: Dimension = "+ bannerDimension);
				this.bannerDimension = bannerDimension;
				
				continue;
			}
			
			if (attrs.getAttributeName(i).equals(XML_WIDTH)){

				// A value of 0 leaves the width unset, so only a repeat after a nonzero width is
				// rejected; for example, mad_width=320 given twice throws.
				int width = attrs.getAttributeIntValue(i, 0);
				if (bannerDimension.getWidth() != 0)
					throw new IllegalArgumentException(getDimensionError());
				
				bannerDimension.setWidth(width);
				this.bannerDimension = bannerDimension;
				Log.info_(TAG, "XML: Custom W = "+ width);
				continue;
			}
			
			// Same rule as the width: a second nonzero mad_height throws, and so does one after a
			// dimension with nonzero height.
			if (attrs.getAttributeName(i).equals(XML_HEIGHT)){
				int height = attrs.getAttributeIntValue(i, 0);
				
				if (bannerDimension.getHeight() != 0)
					throw new IllegalArgumentException(getDimensionError());
				
				bannerDimension.setHeigth(height);
				this.bannerDimension = bannerDimension;
                Log.info_(TAG, "XML: Custom H = " + height);
                continue;
			}

            if (attrs.getAttributeName(i).equals(XML_AUTOLOAD)) {
                autoload = attrs.getAttributeBooleanValue(i, DEFAULT_AUTOLOAD);
            }

            if (attrs.getAttributeName(i).equals(XML_URL)) {
                url = attrs.getAttributeValue(i);
            }
		}
	}
	
	/**
	 * Builds the message thrown when size attributes conflict, naming the three size attribute
	 * keys.
	 */
	private String getDimensionError(){
		StringBuilder sb = new StringBuilder();
		
		sb.append("You should use '");
		sb.append(XML_DIMENSION);
		sb.append("' OR '");
		sb.append(XML_WIDTH);
		sb.append("' with '");
		sb.append(XML_HEIGHT);
		sb.append("' to");
		sb.append("specify banner size!");
		
		return sb.toString();
	}
	
	
	/**
	 * When the request reports location enabled, the location from AbstractLocationManager is
	 * handed over before the string is built, so it can be included.
	 */
	public String getHttpRequestString(Context c){
		if (mRequest.isLocationEnabled())
			mRequest.setGps(AbstractLocationManager.getLocation(c));
		
		// The banner dimension is null unless a 'dimension' or 'mad_width'/'mad_height' attribute
		// or setBannerDimension supplied one.
		return mRequest.createHTTPrequest(c, getBannerDimension(), getP(), getNumber(), getFormat(), isTestmode());
	}
	
	
	public boolean isTestmode() {
		return testmode;
	}
	public void setTestmode(boolean testmode) {
		this.testmode = testmode;
	}

	public boolean isAutoload() {
		return autoload;
	}

	public void setAutoload(boolean autoload) {
		this.autoload = autoload;
	}

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

	/**
	 * Returns the space id, which getHttpRequestString passes as the spaceId argument.
	 */
	public String getP() {
		return spaceId;
	}
	public void setP(String spaceId) {
		this.spaceId = spaceId;
	}
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}
	public Dimension getBannerDimension() {
		return bannerDimension;
	}
	public void setBannerDimension(Dimension bannerDimension) {
		this.bannerDimension = bannerDimension;
	}
	public Dimension getContainerDimension() {
		return containerDimension;
	}
	public void setContainerDimension(Dimension containerDimension) {
		this.containerDimension = containerDimension;
	}
	public int getW() {
		return customWidth;
	}
	public void setW(int customWidth) {
		this.customWidth = customWidth;
	}
	public int getH() {
		return customHeight;
	}
	public void setH(int customHeight) {
		this.customHeight = customHeight;
	}
	public int getNumber() {
		return number;
	}
	public void setNumber(int number) {
		this.number = number;
	}

	public AnimationProperties.AnimType getAnimationType() {
		return animationType;
	}
	public void setAnimationType(AnimationProperties.AnimType animationType) {
		this.animationType = animationType;
	}
	public Long getAnimationDuration() {
		return animationDuration;
	}
	/**
	 * Clamps to 1..5000: 0 becomes 1 and 8000 becomes 5000. A null argument throws
	 * NullPointerException when it is unboxed for the comparison.
	 */
	public void setAnimationDuration(Long animationDuration) {
		Log.info_(TAG, "New animation duration applied: " + animationDuration);
		
		if (animationDuration < 1){
			animationDuration = 1L;
			Log.info_(TAG, "Animation duration is lesser than 1ms, set as" + animationDuration);
		}
		
		if (animationDuration > DEFAULT_MAX_ANIMATION_DURATION){
			animationDuration = DEFAULT_MAX_ANIMATION_DURATION;
			Log.info_(TAG, "Animation duration is greater than 5000ms, set as" + animationDuration);
		}
		
		this.animationDuration = animationDuration;
	}

	/**
	 * @return the request
	 */
	public synchronized BannerRequest getAdRequest() {
		return mRequest;
	}

	/**
	 * @param request the request to set
	 */
	public synchronized void setAdRequest(BannerRequest request) {
		this.mRequest = request;
	}

	
	
}
