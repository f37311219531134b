/*
 * Turns a server JSON reply into a Response that holds a list of banners and a refresh interval in
 * milliseconds. parseInstance reads the refresh time first. It then requires a banners array and
 * hands it to parseBannerArray, which parses each entry through Banner.parseInstance and gives any
 * banner without its own duration an equal share of the interval. A null input, a missing banners
 * field or a JSON error yields null rather than a partial Response.
 */
package com.norlenia.request;

import com.norlenia.utils.Log;
import com.norlenia.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Response implements Serializable {

    private static final String TAG = "NORLENIA:Response";
    private static final String FIELD_BANNERS = "banners";
    private static final String FIELD_REFRESH_TIME = "refresh_time";
    /**
     * Passed as the fallback to Utils.extractLong. Since parseInstance multiplies by 1000, this
     * default becomes 60000 ms.
     */
    public static final long DEFAULT_REFRESH_TIME = 60; //seconds

    private List<Banner> mBanners;
    private Long mRefreshTime;

    public static Response parseInstance(JSONObject json) {
        if (json == null) {
            Log.error_(TAG, "JSON is null");
            return null;
        }

        long refreshTime = Utils.extractLong(json, FIELD_REFRESH_TIME, DEFAULT_REFRESH_TIME);
        // Converted before the banners are parsed, so default banner durations come out in
        // milliseconds too.
        refreshTime = refreshTime * 1000; //in ms

        if (!json.has(FIELD_BANNERS)) {
            Log.error_(TAG, "JSON hasn't '" + FIELD_BANNERS + "' field.");
            Log.error_(TAG, json.toString());
            return null;
        }

        List<Banner> banners;
        try {
            JSONArray bannersJson = json.getJSONArray(FIELD_BANNERS);
            banners = parseBannerArray(bannersJson, refreshTime);
        } catch (JSONException e) {
            Log.warning(TAG, "Error during parse server's response: " + e.getMessage());
            Log.error_(TAG, json.toString());
            return null;
        }

        Response response = new Response();
        response.setBanners(banners);
        response.setRefreshTime(refreshTime);
        return response;
    }

    /**
     * Entries for which Banner.parseInstance returns null are dropped, but the share divisor stays
     * the full array length. Example: refreshTime 60000 with 4 entries gives each banner without a
     * duration 15000 ms, even if one entry is skipped. A non-object entry throws JSONException,
     * which parseInstance turns into null. The division only runs inside the loop, so an empty
     * array never divides by zero.
     */
    private static List<Banner> parseBannerArray(JSONArray bannerArrayJson, long refreshTime) throws JSONException {
        int arraySize = bannerArrayJson.length();
        List<Banner> resultList = new ArrayList<Banner>(arraySize);

        Banner banner;
        for (int i = 0; i < arraySize; i++) {
            JSONObject bannerJson = bannerArrayJson.getJSONObject(i);
            if ((banner = Banner.parseInstance(bannerJson)) != null) {
                if (banner.getDurationTime() == null) {
                    banner.setDurationTime(refreshTime / arraySize);
                }
                resultList.add(banner);
            }
        }

        return resultList;
    }

    public List<Banner> getBanners() {
        return mBanners;
    }

    public void setBanners(List<Banner> banners) {
        this.mBanners = banners;
    }

    public Long getRefreshTime() {
        return mRefreshTime;
    }

    public void setRefreshTime(Long refreshTime) {
        this.mRefreshTime = refreshTime;
    }
}
