/*
 * Builds a GET URL by appending name=value pairs to the given host string, with values encoded as
 * UTF-8 form data and pairs joined by '&'.
 */
package com.norlenia.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Appends URL-encoded query pairs to a host URL that already ends with '?'. Null and empty values
 * are left out, so no empty parameter reaches AdRequest.checkUrl.
 */
public class HTTPRequestBuilder {

    private final StringBuilder mUrl;
    private boolean mFirst = true;

    public HTTPRequestBuilder(String host) {
        mUrl = new StringBuilder(host);
    }

    public HTTPRequestBuilder add(String name, Object value) throws UnsupportedEncodingException {
        // A skipped value leaves mFirst unchanged, so on host "h?" the calls add("a",
        // null).add("b", "x y") give "h?b=x+y" with no stray '&'. Names are appended as given;
        // only values are encoded.
        if (value == null || value.toString().isEmpty()) {
            return this;
        }
        if (!mFirst) {
            mUrl.append('&');
        }
        mFirst = false;
        mUrl.append(name).append('=').append(URLEncoder.encode(value.toString(), "UTF-8"));
        return this;
    }

    public String build() {
        return mUrl.toString();
    }
}
