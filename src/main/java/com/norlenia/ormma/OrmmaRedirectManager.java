/*
 * Turns a banner click URL into an action on the OrmmaView. manageLink first lets the banner's
 * action type decide through manageActions. If no action claims the click and the banner is not
 * mraid, it follows HTTP redirects one hop at a time with createConnection and
 * increaseRedirectDepth, sending cookies from the WebView cookie store and saving each Set-Cookie
 * reply. The final link is then routed by its path extension to the image viewer, video, audio, or
 * a plain open. The fields mLastDomain, mLastProtocol and mRedirects carry state between hops of
 * one resolution.
 */
package com.norlenia.ormma;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.norlenia.activity.ImageActivity;
import com.norlenia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

/**
 * One instance serves one click URL, and its hop counter and last-host fields live across the
 * recursive calls of manageRedirects.
 */
class OrmmaRedirectManager {
    private static final String TAG = "NORLENIA:OrmmaRedirectManager";

    private final String mUrl;
    private final OrmmaView mOrmmaView;
    /**
     * Host and protocol of the URL most recently opened by createConnection; increaseRedirectDepth
     * uses them to make a Location path starting with "/" absolute.
     */
    private String mLastDomain, mLastProtocol;

    private static final String LOCATION_REDIRECT_HEADER_FIELD = "Location";
    private static final String DOMAIN_REDIRECT_HEADER_FIELD = "Domain";
    private static final int HAS_NO_EXTENSION = -1;
    // A chain of more redirects than this, such as a cycle, ends as a failed one.
    private static final int MAX_REDIRECTS = 20;
    /**
     * Incremented once per Location followed; nothing in this class resets it, so the
     * MAX_REDIRECTS limit spans every call made on one instance.
     */
    private int mRedirects = 0;

    public OrmmaRedirectManager(OrmmaView view, String url){
        mUrl = url;
        mOrmmaView = view;
    }

    /**
     * The three button flags reach OrmmaView.open only through manageActions; the fallback open in
     * initialNativeIntent always shows all three buttons.
     */
    protected void manageLink(boolean back, boolean forward, boolean refresh) {

        if (manageActions(back, forward, refresh)) {
            return;
        }

        String link = mUrl;

        // follow redirects only for non-mraid banners
        if (mOrmmaView.mCurrentBanner.getApi() != null && !mOrmmaView.mCurrentBanner.getApi().equals("mraid")) {
            link = manageRedirects(mUrl);
        }

        // Null means the redirect chain failed or ended on an unparseable URL with no recognized
        // scheme, so nothing is opened.
        if (link == null) return;

        // Image is tested before video and video before audio, so a link ending in .mp4 or .3gp,
        // which both video and audio list, always plays as video.
        if (checkLinkHaveAnImage(link)) {
            initialSavePhoto(link);
            return;
        }
        if (checkLinkHaveAnVideo(link)) {
            initialPlayVideo(link);
            return;
        }
        if (checkLinkHaveAnAudio(link)) {
            initialPlayAudio(link);
            return;
        }

        initialNativeIntent(link);
    }

    //returns true if the link was handled as a banner action
    private boolean manageActions(boolean back, boolean forward, boolean refresh) {
        // Returns true only when a recognized action fired. A null or mraid api, a null action
        // type, an unknown action, and install_app with inner open all return false, so manageLink
        // goes on to redirect handling.
        boolean disableBrowser = false;
        if (mOrmmaView.mCurrentBanner.getApi() != null
                && !mOrmmaView.mCurrentBanner.getApi().equals("mraid")
                && mOrmmaView.mCurrentBanner.getActionType() != null) {
            String action = mOrmmaView.mCurrentBanner.getActionType();

            if (action.equals("open_url") || action.equals("open_map")) {

                boolean inner = true;
                // isInnerOpen is nullable, and null counts as opening inside the app.
                if (mOrmmaView.mCurrentBanner.isInnerOpen() != null) {
                    inner = mOrmmaView.mCurrentBanner.isInnerOpen();
                }
                disableBrowser = true;
                // For example, open_map with isInnerOpen false gives disableChoice true, while
                // open_url never disables the choice.
                boolean disableChoice = !inner && !action.equals("open_url");

                mOrmmaView.open(mUrl, back, forward, refresh, inner, disableChoice);
            }

            boolean inner = true;
            if (mOrmmaView.mCurrentBanner.isInnerOpen() != null) {
                inner = mOrmmaView.mCurrentBanner.isInnerOpen();
            }

            if (action.equals("play_audio")) {
                disableBrowser = true;
                mOrmmaView.playAudio(mUrl, false, true);
            }
            if (action.equals("play_video")) {
                disableBrowser = true;
                mOrmmaView.playVideo(mUrl);
            }
            if (action.equals("store_picture")) {
                disableBrowser = true;
                // Inner store_picture shows the image viewer, and otherwise the URL opens
                // externally with the app choice disabled.
                if (inner) {
                    initialSavePhoto(mUrl);
                }
                else {
                    mOrmmaView.open(mUrl, back, forward, refresh, false, true);
                }
            }
            if (action.equals("install_app"))
            {
                if (!inner) {
                    disableBrowser = true;
                    mOrmmaView.open(mUrl, back, forward, refresh, false, false);
                }
            }
        }
        return disableBrowser;
    }

    private void initialNativeIntent(String link) {
        // Opens the final link with all three browser buttons shown and the app choice disabled,
        // inside or outside the app as the banner's isInnerOpen says.
        mOrmmaView.open(link, true, true, true, mOrmmaView.mCurrentBanner.isInnerOpen(), true);
    }

    private void initialPlayAudio(final String link) {
        mOrmmaView.playAudio(link, false, true);
    }

    private boolean checkLinkHaveAnAudio(final String link) {
        if (getExtensionIndex(link, SupportedAudioExtensions.GP3) != HAS_NO_EXTENSION) {
            return true;
        }
        if (getExtensionIndex(link, SupportedAudioExtensions.WAV) != HAS_NO_EXTENSION) {
            return true;
        }
        if (getExtensionIndex(link, SupportedAudioExtensions.MP4) != HAS_NO_EXTENSION) {
            return true;
        }
        if (getExtensionIndex(link, SupportedAudioExtensions.MP3) != HAS_NO_EXTENSION) {
            return true;
        }
        if (getExtensionIndex(link, SupportedAudioExtensions.OGG) != HAS_NO_EXTENSION) {
            return true;
        }

        return false;
    }

    private void initialPlayVideo(String link) {
        mOrmmaView.playVideo(link);
    }

    private boolean checkLinkHaveAnVideo(String link) {
        if (getExtensionIndex(link, SupportedVideoExtensions.GP3) != HAS_NO_EXTENSION) {
            return true;
        }
        return (getExtensionIndex(link, SupportedVideoExtensions.MP4) != HAS_NO_EXTENSION);
    }

    private void initialSavePhoto(String link) {
        // onAdOpened is reported before the context check, so it fires even when no viewer is
        // started.
        mOrmmaView.onAdOpened();
        if(mOrmmaView.getContext() == null) {
            return;
        }
        Intent i = new Intent(mOrmmaView.getContext(), ImageActivity.class);
        i.putExtra(URL_BUNDLE, link);
        mOrmmaView.getContext().startActivity(i);
    }

    private static final String URL_BUNDLE = "url_to_load";

    private boolean checkLinkHaveAnImage(String link) {
        if (getExtensionIndex(link, SupportedImageExtensions.GIF) != HAS_NO_EXTENSION) {
            return true;
        }
        if (getExtensionIndex(link, SupportedImageExtensions.JPEG) != HAS_NO_EXTENSION) {
            return true;
        }
        if (getExtensionIndex(link, SupportedImageExtensions.JPG) != HAS_NO_EXTENSION) {
            return true;
        }
        if (getExtensionIndex(link, SupportedImageExtensions.PNG) != HAS_NO_EXTENSION) {
            return true;
        }
        if (getExtensionIndex(link, SupportedImageExtensions.BMP) != HAS_NO_EXTENSION) {
            return true;
        }

        return false;
    }

    interface SupportedImageExtensions {
        final String GIF = ".gif";
        final String PNG = ".png";
        final String BMP = ".bmp";
        final String JPG = ".jpg";
        final String JPEG = ".jpeg";
    }

    interface SupportedVideoExtensions {
        final String MP4 = ".mp4";
        final String GP3 = ".3gp";
    }

    interface SupportedAudioExtensions {
        final String WAV = ".wav";

        final String MP4 = ".mp4";

        final String MP3 = ".mp3";

        final String GP3 = ".3gp";

        final String OGG = ".ogg";
    }

    // Only a path that ends with the extension counts, not a host, path or query that holds it.
    private int getExtensionIndex(String link, String extension) {
        String path = Uri.parse(link).getPath();
        // The result is the last position of the extension in the whole link, not in the path, and
        // callers only compare it with HAS_NO_EXTENSION. For example, a link with path /a.png and
        // query s=1 counts as an image.
        return path != null && path.endsWith(extension) ? link.lastIndexOf(extension) : HAS_NO_EXTENSION;
    }

    /**
     * Recursive through increaseRedirectDepth for 301, 302, 303 and 307. The chain ends on a
     * non-redirect response, an IOException, a URL that cannot be parsed, or after MAX_REDIRECTS
     * hops.
     */
    private String manageRedirects(String url) {

        try {
            HttpURLConnection connection = createConnection(url);
            if (connection == null) return null;
            // Both 4xx and 5xx never get here, because createConnection already threw IOException
            // while opening the body stream.
            final int responseCode = connection.getResponseCode();
            Log.info_(TAG, "redirect response code = " + responseCode);

            // 307 is written as a number because HttpURLConnection has no named constant for it.
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_SEE_OTHER || responseCode == 307) {
                return increaseRedirectDepth(connection);
            }

            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                return null;
            }

            // A non-redirect response ends the chain with the last requested URL as it was sent,
            // so an encoded "%26" or "+" keeps its meaning.
            String redirectLocation = connection.getURL().toString();
            Log.info_(TAG, "Content-Type = " + connection.getHeaderField("Content-Type"));
            return redirectLocation;
        } catch (IOException e) {
            Log.error(TAG, "coversion on " + url + " failed");
            e.printStackTrace();
            return null;
        } catch (FinalRedirectUriHandledButNotRecognizedByHttpConnectionException e) {
            // Reached only when the URL fails to parse even after decoding. A plain substring test
            // for tel, mailto, sms or market returns the URL unchanged for the caller to hand on,
            // and anything else gives null.
            boolean result = checkUrlOnMatchOtherSchemas(url);
            if (result) return url;
        }

        return null;
    }

    private boolean checkUrlOnMatchOtherSchemas(String url) {
        if (url == null) {
            return false;
        }
        if (url.contains(SupportedSchema.SCHEMA_TEL)) {
            return true;
        }
        if (url.contains(SupportedSchema.SCHEMA_MAILTO)) {
            return true;
        }
        if (url.contains(SupportedSchema.SCHEMA_SMS)) {
            return true;
        }
        if (url.contains(SupportedSchema.SCHEMA_MARKET)) {
            return true;
        }
        return false;
    }

    interface SupportedSchema {
        final String SCHEMA_TEL = "tel";
        final String SCHEMA_SMS = "sms";
        final String SCHEMA_MAILTO = "mailto";
        final String SCHEMA_MARKET = "market";
    }

    private String increaseRedirectDepth(HttpURLConnection connection) {
        String redirectLocation = connection.getHeaderField(LOCATION_REDIRECT_HEADER_FIELD);
        // The pre-increment counts this hop before the test, so 20 Locations are followed and the
        // 21st returns null.
        if (redirectLocation == null || ++mRedirects > MAX_REDIRECTS) {
            return null;
        }

        if (redirectLocation.startsWith("/")) {
            String redirectDomain = connection.getHeaderField(DOMAIN_REDIRECT_HEADER_FIELD);
            if (redirectDomain == null) {
                redirectDomain = mLastProtocol + "://" + mLastDomain;
            } else if (!redirectDomain.startsWith("http://") && !redirectDomain.startsWith("https://")) {
                redirectDomain = mLastProtocol + "://" + redirectDomain;
            }
            redirectLocation = redirectDomain + redirectLocation;
        }
        // Each hop adds one stack frame, and MAX_REDIRECTS bounds the depth.
        return manageRedirects(redirectLocation);
    }

    /**
     * Extends Throwable, not Exception, so it is a checked throwable that only createConnection
     * throws and only manageRedirects catches.
     */
    class FinalRedirectUriHandledButNotRecognizedByHttpConnectionException extends Throwable {
    }

    private HttpURLConnection createConnection(String url) throws IOException, FinalRedirectUriHandledButNotRecognizedByHttpConnectionException {
        if (url == null) return null;
        URL redirectUri;
        try {
            redirectUri = new URL(url);
        } catch (MalformedURLException e) {
            // A percent-encoded URL gets one decode and retry. An UnsupportedEncodingException
            // from decode is an IOException and ends the chain in manageRedirects.
            url = URLDecoder.decode(url, "utf-8");
            try {
               redirectUri = new URL(url);
            } catch (MalformedURLException ex) {
                throw new FinalRedirectUriHandledButNotRecognizedByHttpConnectionException();
            }
        }

        // Recorded before connecting, so a relative Location in this hop's reply resolves against
        // this host.
        mLastDomain = redirectUri.getHost();
        mLastProtocol = redirectUri.getProtocol();

        HttpURLConnection connection = (HttpURLConnection) redirectUri.openConnection();
        // Reads from the same CookieManager store the WebView uses, so the redirect hops carry the
        // ad's session cookies.
        String cookie = getCookie(mOrmmaView.getContext(), redirectUri);

        if (cookie != null) connection.setRequestProperty("Cookie", cookie);

        // Automatic following is off so every 3xx comes back here to be counted, have its cookies
        // saved, and its Location resolved.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setDoInput(true);

        // Sends the request so headers are available, and closes the body, which no hop reads;
        // HttpURLConnection throws IOException here on 4xx and 5xx responses, which ends the chain
        // with null.
        connection.getInputStream().close();
        // Cookies are saved from every hop, the redirect responses included, before the caller
        // looks at the status.
        saveHeaderInfo(connection.getHeaderFields(), mOrmmaView.getContext(), redirectUri);
        return connection;
    }

    private void saveHeaderInfo(Map<String, List<String>> headerFields, Context context, URL redirectUri) {
        if (headerFields == null) return;
        for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
            // The header map can hold a null key for the status line, and equalsIgnoreCase(null)
            // is false, so that entry is skipped.
            if ("Set-Cookie".equalsIgnoreCase(entry.getKey())) {
                // createInstance must run before CookieSyncManager.getInstance; sync flushes the
                // cookies to storage.
                CookieSyncManager.createInstance(context);
                CookieManager cookieManager = CookieManager.getInstance();
                // setCookie takes one cookie, so each Set-Cookie value is stored on its own.
                for (String s : entry.getValue()) {
                    cookieManager.setCookie(redirectUri.toString(), s);
                }
                CookieSyncManager.getInstance().sync();
            }
        }
    }

    private String getCookie(Context context, URL redirectUri) {
        CookieManager cookieManager = CookieManager.getInstance();
        // Null when the store has nothing for this URL, and then no Cookie header is set.
        return cookieManager.getCookie(redirectUri.toString());
    }

}
