/*
 * Performs one blocking HTTP request through the inherited openConnection and turns the JSON body
 * of a 200 answer into a Response, recording the status code on the way. Because it blocks on the
 * network, it belongs on a background thread. Callers read getStatus after loadBanners to tell a
 * non-200 answer from no answer at all.
 */
package com.norlenia.request;

import android.content.Context;

import com.norlenia.utils.Log;
import com.norlenia.utils.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Fetches a batch of banners from the ad server on the calling thread.
 */
public class HTTPBannerLoader extends HTTPLoader {

    private static final String TAG = "NORLENIA:HTTPBannerLoader";

    /**
     * Status reported when no HTTP answer came at all.
     */
    public static final int STATUS_FAILED = -1;

    private final boolean mCustomUrl;
    /**
     * Stays STATUS_FAILED when openConnection or getResponseCode throws.
     */
    private int mStatus = STATUS_FAILED;

    public HTTPBannerLoader(Context context, String url) {
        this(context, url, false);
    }

    /**
     * @param customUrl true for a URL that the app gave instead of the one AdRequest built.
     */
    public HTTPBannerLoader(Context context, String url, boolean customUrl) {
        super(context, url);
        mCustomUrl = customUrl;
    }

    /**
     * Returns the parsed answer of a 200, or null for any other status, a failed request or a body
     * that is not JSON; getStatus then tells which.
     */
    public Response loadBanners() {
        if (mCustomUrl) {
            Log.info_(TAG, "Loading banners from the app's URL: " + mUrl);
        }
        HttpURLConnection connection = null;
        try {
            connection = openConnection();
            // Recorded before the check, so a 404 leaves getStatus at 404 while loadBanners
            // returns null.
            mStatus = connection.getResponseCode();
            if (mStatus != HttpURLConnection.HTTP_OK) {
                Log.info_(TAG, "Ad server answered " + mStatus);
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                // A 200 whose body is not valid JSON ends in the catch below, with the status left
                // at 200.
                return Response.parseInstance(new JSONObject(Utils.getStreamContent(in)));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.error_(TAG, "Banner request failed: " + e.getClass().getSimpleName() + " - " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                // The connection is disconnected on every path, after the stream has been closed.
                connection.disconnect();
            }
        }
    }

    public int getStatus() {
        return mStatus;
    }
}
