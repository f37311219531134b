/*
 * Loads one interstitial ad over HTTP and shows it in InterstitialActivity. loadBanner checks
 * permissions, optionally adds the device location, builds the request for the screen size in dp
 * and runs it on a TaskLoad thread. That thread reports the outcome to InterstitialHandler as one
 * of three message codes. The handler stores a successful Response and either tells the
 * AdInterstitialListener the ad is ready or, with no listener set, launches the activity at once.
 * With a listener, showBanner launches it later from the stored Response, and the AdListener
 * reaches the activity through its static setter at launch.
 */
package com.norlenia.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norlenia.activity.InterstitialActivity;
import com.norlenia.location.AbstractLocationManager;
import com.norlenia.location.AdLocationManager;
import com.norlenia.request.HTTPBannerLoader;
import com.norlenia.request.Response;
import com.norlenia.utils.AdIdUtils;
import com.norlenia.utils.DeviceUtils;

import java.net.HttpURLConnection;

public final class AdInterstitialView {

    private static final String TAG = "NORLENIA:AdInterstitialView";
    
    public interface AdInterstitialListener {
        void onReady();
        void onGetResponse(AdResponseStatus status);
    }
    
    private String  mSpaceId;
    private boolean mTestMode;
    private AdInterstitialListener mListener;
    private AdListener mAdListener;
    private String mUrl;
    /**
     * Created in the constructor, so messages are delivered on the constructing thread's Looper; a
     * Handler built this way needs that thread to have one.
     */
    private final InterstitialHandler mHandler;
    private final Context mContext;
    
    public  AdInterstitialView(Context context, String spaceId, boolean testmode) {
        AdIdUtils.initAdvertisementId(context);
        mContext = context;
        mSpaceId   = spaceId;
        mTestMode = testmode;
        mHandler = new InterstitialHandler(mContext, mListener);
    }
    
    public  AdInterstitialView(Context context, String spaceId) {
        mContext = context;
        mSpaceId   = spaceId;
        mTestMode = false;
        mHandler = new InterstitialHandler(mContext, mListener);
    }
    
    public void loadBanner(AdRequest request) {
        DeviceUtils.checkPermissions(mContext);
        loadBannerImpl(request);
    }
    
    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public String getSpaceId() {
        return mSpaceId;
    }

    public void setSpaceId(String spaceId) {
        mSpaceId = spaceId;
    }

    public boolean isTestmode() {
        return mTestMode;
    }

    public void setTestmode(boolean testmode) {
        this.mTestMode = testmode;
    }

    /**
     * Does nothing until a successful response has been stored. After that, each call starts the
     * activity again with the same Response.
     */
    public void showBanner() {
        mHandler.setupBanner();
    }
    
    /**
     * The handler keeps its own listener reference, and that is the one handleMessage reads; the
     * field here decides whether clearListener clears the handler.
     */
    public void setListener(AdInterstitialListener listener) {
        if (mHandler != null) {
            mHandler.setListener(listener);
        }
        mListener = listener;
    }
    
    public void clearListener() {
        if (mListener != null) {
            mListener = null;
            if (mHandler != null) {
                mHandler.clearListener();
            }
        }
    }
    

    /**
     * Sent by TaskLoad and switched on by InterstitialHandler; the values only need to differ from
     * each other.
     */
    private static final int MESSAGE_BANNERS_LOADED_SUCCESSFULLY = 1000;
    private static final int MESSAGE_BANNERS_LOADED_WITH_ERROR   = 1001;
    private static final int MESSAGE_BANNERS_LOADED_EMPTY        = 1002;

    private void loadBannerImpl(AdRequest request) {
    	// The location is refreshed and attached only when the request asks for it.
    	if (request.isLocationEnabled()) {
    		AbstractLocationManager manager = AdLocationManager.getInstance(mContext);
    		manager.updateLocation();
    		
    		request.setGps(AbstractLocationManager.getLocation(mContext));
    	}
    
        Dimension dimension = DeviceUtils.getScreenSizeInDp(mContext);
        String resource = request.createHTTPrequest(mContext, dimension, mSpaceId, 1, "interstitial", mTestMode);
        
        HTTPBannerLoader loader;
        // A URL set through setUrl is fetched directly, and the request string built above is then
        // not used.
        if (mUrl == null) {
            loader = new HTTPBannerLoader(mContext, resource);
        } else {
            loader = new HTTPBannerLoader(mContext, mUrl, true);
        }
        
        TaskLoad task = new TaskLoad(mHandler, loader);
        task.start();
    }

    /**
     * Runs the blocking HTTP load off the calling thread and posts one outcome message back to the
     * handler.
     */
    private static class TaskLoad extends Thread {

        private final Handler           handler;
        private final HTTPBannerLoader  loader;

        private TaskLoad(Handler handler, HTTPBannerLoader loader) {
            this.handler = handler;
            this.loader  = loader;
        }

        @Override
        public void run() {
            Response response = loader.loadBanners();
            // HTTP 204 is checked first and reported as empty, whatever the response object holds.
            if ( loader.getStatus() == HttpURLConnection.HTTP_NO_CONTENT)
            {
                Message message = new Message();
                message.what = MESSAGE_BANNERS_LOADED_EMPTY;
                handler.sendMessage(message);
                return;
            }
            
            // A null response or one without banners counts as an error. On success the Response
            // goes into the message bundle under "data", the key handleMessage reads.
            if (response == null || response.getBanners() == null || response.getBanners().isEmpty()) {
                handler.sendEmptyMessage(MESSAGE_BANNERS_LOADED_WITH_ERROR);
            } else {
                Bundle data = new Bundle();
                data.putSerializable("data", response);
                Message message = new Message();
                message.setData(data);
                message.what = MESSAGE_BANNERS_LOADED_SUCCESSFULLY;
                handler.sendMessage(message);
            }
        }
        
    }
    
    /**
     * An inner class rather than static, so setupBanner reads the outer mAdListener at launch
     * time. setAdListener can therefore be called any time before the activity starts.
     */
    private final class InterstitialHandler extends Handler {
        
        private AdInterstitialListener mListener;
        private final Context mContext;
        private Response mResponse;
        
        protected InterstitialHandler(Context context, AdInterstitialListener listener) {
            mContext = context;
            mListener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            switch (msg.what) {
                case MESSAGE_BANNERS_LOADED_SUCCESSFULLY:
                    // Without a bundle the response is dropped and no listener is called.
                    if (data == null)
                        return;
                    mResponse = (Response) data.get("data");
                     // A listener gets RESPONSE_OK and then onReady and decides when to call
                     // showBanner; without one the ad is shown straight away.
                     if (mListener != null)
                    {
                        mListener.onGetResponse(AdResponseStatus.RESPONSE_OK);
                        mListener.onReady();
                    }
                    else
                        setupBanner();
                    break;
                case MESSAGE_BANNERS_LOADED_WITH_ERROR:
                    if (mListener != null)
                    {
                        mListener.onGetResponse(AdResponseStatus.RESPONSE_ERROR);
                    }
                    break;
                case MESSAGE_BANNERS_LOADED_EMPTY:
                    if (mListener != null)
                    {
                        mListener.onGetResponse(AdResponseStatus.RESPONSE_EMPTY);
                    }
                    break;
                default:
                    break;
            }
        }

        
        /**
         * Returns silently without a stored Response. Otherwise it gives the activity the
         * AdListener before starting it, so clicks and closing can be reported. It passes the
         * whole Response, of which the activity shows only the first banner.
         */
        private void setupBanner() {
            if (mResponse == null || mContext == null)
                return;
            
            InterstitialActivity.setListener(mAdListener);
            Intent intent = new Intent(mContext, InterstitialActivity.class);
            intent.putExtra(InterstitialActivity.BANNER_EXTRA, mResponse);
            mContext.startActivity(intent);
        }
        
        private void setListener(AdInterstitialListener listener)
        {
            mListener = listener;
        }
        
        private void clearListener()
        {
            if (mListener != null)
                mListener = null;
        }
    }

    @Deprecated
    public void setUrl(String url) {
        mUrl = url;
    }


    /**
     * Receives the close and click events that InterstitialActivity forwards.
     */
    public static interface AdListener {
        void onAdClosed();
        void onClick();
    }

}
