/*
 * Sends ad URLs to platform activities through view intents. It can open the in-app Browser, an
 * external viewer, a pinned browser with fallback, or special handlers. For the special handlers,
 * handleURL first normalizes the URL in preHandleUrl and then tries video, maps, phone or SMS, and
 * store or mail handlers in that order. Every launch except openInternal goes through
 * tryStartActivity, which starts an intent only when some activity resolves it.
 */
package com.norlenia.ormma;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import com.norlenia.activity.Browser;
import com.norlenia.utils.DeviceUtils;
import com.norlenia.utils.JarUtils;
import com.norlenia.utils.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class OrmmaURLHandler {

    private static final String TAG = "NORLENIA:OrmmaURLHandler";

    public static final String MARKET_HTTPS_PREFIX = "https://play.google.com/store/apps/";
    public static final String MARKET_PREFIX = "market://";
    public static final String MAIL_PREFIX = "mailto:";
    public static final String PHONE_PREFIX = "tel:";
    public static final String SMS_PREFIX = "sms:";
    public static final String PHONE_TO_PREFIX = "telto:";
    public static final String SMS_TO_PREFIX = "smsto:";

    public static final String YOU_TUBE_PREFIX = "youtube.com";
    private static final String MAPS_GEO_PREFIX = "geo:";
    public static final String MAPS_GOOGLE_SUFFIX = "://maps.google.com/";
    public static final String MAPS_GOOGLE_SUFFIX_PREVIEW = "://www.google.com/maps";
    private static final String MAPS_APPLE_SUFFIX = "://maps.apple.com/maps?";


    /**
     * Passes the URL and which toolbar buttons to show as extras to the in-app Browser; NEW_TASK
     * lets a non-activity context start it.
     */
    public static void openInternal(Context context, String url, boolean button_back, boolean button_forward, boolean button_refresh) {
        JarUtils.init(context);
        Intent i = new Intent(context, Browser.class);
        i.putExtra(Browser.URL_EXTRA, url);
        i.putExtra(Browser.SHOW_BACK_EXTRA, button_back);
        i.putExtra(Browser.SHOW_FORWARD_EXTRA, button_forward);
        i.putExtra(Browser.SHOW_REFRESH_EXTRA, button_refresh);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public static void openExternal(Context context, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        tryStartActivity(context, i);
    }

    /**
     * When DeviceUtils finds a browser, the intent is pinned to that component; if it does not
     * resolve, a second, unpinned intent lets the system pick a handler.
     */
    public static void openExternalWithoutChoice(Context context, String url) {
        boolean success = false;

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Pair<String, String> browserInfo = DeviceUtils.getBrowser(context);

        if(browserInfo != null) {
            i.setClassName(browserInfo.first, browserInfo.second);
        }

        success = tryStartActivity(context, i);

        if (!success) {
            i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            tryStartActivity(context, i);
        }
    }

    /**
     * The order matters because the tests use contains as well as startsWith. For example, a geo:
     * URI is rewritten by preHandleUrl into a maps web URL and is then caught by the maps test.
     * Returns false when no special handler applies, leaving the URL to the caller.
     */
    public static boolean handleURL(String url, Context context) {
        url = preHandleUrl(url);
        if (url.contains(YOU_TUBE_PREFIX)) {
            openYouTube(context, url);
            return true;
        }

        if (url.contains(MAPS_GOOGLE_SUFFIX)) {
            openMaps(context, url);
            return true;
        }

        if (url.startsWith(PHONE_PREFIX) || url.startsWith(SMS_PREFIX)) {
            openTelSms(context, url);
            return true;
        }

        if (url.contains(MARKET_PREFIX) || url.contains(MAIL_PREFIX)) {
            openActionActivity(context, url);
            return true;
        }

        return false;
    }

    /**
     * Rewrites store web links to market:, geo: and the listed map links to the maps web form, and
     * telto: or smsto: to tel: or sms:; each scheme rewrite applies only where the prefix starts
     * the URL.
     */
    private static String preHandleUrl(String url) {
        url = url.replaceAll("google.ru", "google.com");

        //replace google play link with market link
        if (url.startsWith(MARKET_HTTPS_PREFIX)) {
            url = url.replace(MARKET_HTTPS_PREFIX, MARKET_PREFIX);
        }

        if (url.startsWith(MAPS_GEO_PREFIX)) {
            url = url.replace(MAPS_GEO_PREFIX, "http://maps.google.com/?");
        }

        if (url.contains(MAPS_APPLE_SUFFIX)) {
            url = url.replace(MAPS_APPLE_SUFFIX, "://maps.google.com/?");
        }

        if (url.startsWith(PHONE_TO_PREFIX)) {
            url = url.replace(PHONE_TO_PREFIX, PHONE_PREFIX);
        }

        if (url.startsWith(SMS_TO_PREFIX)) {
            url = url.replace(SMS_TO_PREFIX, SMS_PREFIX);
        }

        return url;
    }

    private static void openTelSms(Context context, String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // The body is read before the query is cut off the data URI.
            String text = getSmsBody(url);
            // For example, sms:123?body=hi%20there gives the body "hi there" and the data URI
            // sms:123.
            int position_data_uri = url.indexOf("?");
            if(position_data_uri >= 0) {
                url = url.substring(0, position_data_uri);
            }
            i.setData(Uri.parse(url));
            if(text != null){
                i.putExtra("sms_body", text);
            }
            tryStartActivity(context, i);
        } catch (Exception e) {
            // Reached only on an exception; an SMS link is then retried as a tel: URI with its
            // query cut off, in the dialer.
            if (url.startsWith(SMS_PREFIX)) {
                url = url.replace(SMS_PREFIX, PHONE_PREFIX);

                if (url.contains("?")) {
                    url = url.substring(0, url.indexOf("?"));
                }

                Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                tryStartActivity(context, i);

            }
        }
    }

    /**
     * Returns the URL-decoded "body" query value; the query is split before decoding, so an encoded
     * "&" or "=" stays in the body. Returns null if there is no "?" or no body. Pairs that do not
     * split into exactly two parts on "=" are skipped.
     */
    private static String getSmsBody(String url) {
        int position_data_uri = url.indexOf("?");
        if (position_data_uri < 0) return null;
        String sub = url.substring(position_data_uri + 1);
        String[] parts = sub.split("&");
        // split drops trailing empty strings, so "body=" yields one part and is skipped, and an
        // empty body returns null.
        for (String part : parts) {
            String[] extras = part.split("=");
            if(extras.length == 2){
                if(extras[0].equals("body")) {
                    try {
                        return URLDecoder.decode(extras[1], "utf-8");
                    } catch (UnsupportedEncodingException ignored) {
                        return extras[1];
                    }
                }
            }
        }
        return null;
    }

    private static final String MAPS_PACKAGE = "com.google.android.apps.maps";
    private static final String MAPS_CLASS = "com.google.android.maps.MapsActivity";

    /**
     * Pins the intent to the maps app. The catch covers only thrown exceptions, while an
     * unresolved component makes tryStartActivity return false without reaching it.
     */
    private static void openMaps(Context context, String url) {
        try{
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setClassName(MAPS_PACKAGE, MAPS_CLASS);
            i.setData(Uri.parse(url));
            tryStartActivity(context, i);
        }
        catch (Exception e) {
            openActionActivity(context, url);
        }
    }

    private static void openYouTube(Context context, String url) {
        try {
            Uri videoUri = Uri.parse(url);
            // A "v" query value is treated as a video id and reopened under the vnd.youtube
            // scheme; without it the original URL is used.
            String maybeVideoId = videoUri.getQueryParameter("v");
            if(maybeVideoId != null) {
                videoUri = Uri.parse("vnd.youtube:" + maybeVideoId);
            }
            Intent i = new Intent(Intent.ACTION_VIEW, videoUri);
            // With no app for the video's scheme the link opens as a plain one.
            if (!tryStartActivity(context, i)) {
                openActionActivity(context, url);
            }
        } catch (Exception e) {
            openActionActivity(context, url);
        }
    }

    private static void openActionActivity(Context context, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        tryStartActivity(context, i);
    }

    private static boolean tryStartActivity(Context context, Intent intent) {
        // resolveActivity returns null when no installed activity matches, so startActivity is
        // never called for an unhandled intent and the method returns false instead.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
            return true;
        } else {
            Log.error(TAG, "Cannot start activity for intent " + intent + " may be in restricted mode");
            return false;
        }
    }
}
