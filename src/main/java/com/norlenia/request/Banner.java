/*
 * Holds one ad parsed from a JSON object: parseInstance reads the content, duration, api, action
 * type and inner-open flag, and only the content is required. It is Serializable so a Response
 * holding it can be sent as an Intent extra to InterstitialActivity. OrmmaView reads its content
 * and inner-open flag.
 */
package com.norlenia.request;

import com.norlenia.utils.Log;
import com.norlenia.utils.Utils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One ad of a server response: the markup an OrmmaView shows, how long it stays, and how a click
 * on it is handled.
 */
public class Banner implements Serializable {

    private static final String TAG = "NORLENIA:Banner";
    private static final String FIELD_CONTENT = "content";
    private static final String FIELD_DURATION = "duration";
    private static final String FIELD_API = "api";
    private static final String FIELD_ACTION_TYPE = "action_type";
    private static final String FIELD_INNER_OPEN = "inner_open";

    private String mContent;
    /**
     * Milliseconds, or null when the server sent none; setDurationTime lets a caller replace it
     * afterwards.
     */
    private Long mDurationTime;
    private String mApi;
    private String mActionType;
    /**
     * Null when absent, and OrmmaView.open then opens links inside the SDK.
     */
    private Boolean mInnerOpen;

    /**
     * Returns null for an entry without content, so Response drops it. The duration is sent in
     * seconds, like refresh_time, and kept in ms; it stays null when absent.
     */
    public static Banner parseInstance(JSONObject json) {
        String content = Utils.extractString(json, FIELD_CONTENT, null);
        if (content == null || content.length() == 0) {
            Log.warning_(TAG, "Banner without content dropped: " + json);
            return null;
        }
        Banner banner = new Banner();
        banner.mContent = content;
        Long duration = Utils.extractLong(json, FIELD_DURATION, null);
        // Example: a duration of 15 becomes 15000 ms.
        banner.mDurationTime = duration == null ? null : duration * 1000;
        banner.mApi = Utils.extractString(json, FIELD_API, null);
        banner.mActionType = Utils.extractString(json, FIELD_ACTION_TYPE, null);
        // Missing optional fields stay null instead of taking defaults, so callers can tell an
        // absent value from false or zero.
        banner.mInnerOpen = Utils.extractBoolean(json, FIELD_INNER_OPEN, null);
        return banner;
    }

    public String getContent() {
        return mContent;
    }

    public Long getDurationTime() {
        return mDurationTime;
    }

    public void setDurationTime(Long durationTime) {
        mDurationTime = durationTime;
    }

    public String getApi() {
        return mApi;
    }

    public String getActionType() {
        return mActionType;
    }

    public Boolean isInnerOpen() {
        return mInnerOpen;
    }
}
