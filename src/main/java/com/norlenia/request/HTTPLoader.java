/*
 * Downloads an image with one blocking HTTP GET and decodes it into a Bitmap. openConnection
 * builds the connection with fixed timeouts and no caching, and executeGetImage drives it, turning
 * every failure into a log line and a null result.
 */
package com.norlenia.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norlenia.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET on the calling thread, which must not be the UI thread.
 */
public class HTTPLoader {

    private static final String TAG = "NORLENIA:HTTPLoader";
    /**
     * In milliseconds, applied separately to connecting and to reading, so a stalled server can
     * hold the caller for up to 15 s in each phase.
     */
    private static final int TIMEOUT = 15000;

    protected final Context mContext;
    protected final String mUrl;

    public HTTPLoader(Context context, String url) {
        mContext = context;
        mUrl = url;
    }

    protected HttpURLConnection openConnection() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setUseCaches(false);
        return connection;
    }

    /**
     * Returns the decoded image, or null when the download or the decoding fails.
     */
    public Bitmap executeGetImage() {
        HttpURLConnection connection = null;
        try {
            connection = openConnection();
            // Any status other than 200 counts as a failure, including other 2xx codes, and the
            // body is then never read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.error_(TAG, "Image download failed with status " + connection.getResponseCode() + ": " + mUrl);
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.error_(TAG, "Image download failed: " + mUrl + " - " + e.getMessage());
            return null;
        } finally {
            // Runs on every path, including the early null return, so the connection is always
            // released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
