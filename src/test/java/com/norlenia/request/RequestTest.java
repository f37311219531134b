/*
 * Covers the request layer: how HTTPRequestBuilder encodes query values, the three outcomes of
 * HTTPBannerLoader against the test ad server, and how Response.parseInstance turns a JSON answer
 * into banners. The loader test needs TestHost.start() first; the builder and parser tests run on
 * data alone.
 */
package com.norlenia.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norlenia.TestHost;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    /**
     * An enum whose toString differs from its name, to show that the builder sends toString.
     */
    enum Wire {
        VALUE;

        @Override
        public String toString() {
            return "wire value";
        }
    }

    @Test
    public void builderEncodesValuesAndLeavesNullAndEmptyValuesOut() throws Exception {
        // The null values and the empty "op" are left out, while 0 is kept; the second "age" is
        // added at its own place, after idfatracking.
        String url = new HTTPRequestBuilder("https://dsp.ads.example/mob?")
                .add("age", null).add("keywords", "a&b=c,é").add("idfatracking", 0).add("age", Integer.valueOf(30))
                .add("gen", Wire.VALUE).add("uid", null).add("op", "").build();
        // Values are form-encoded as UTF-8: "&", "=" and "," are escaped, "é" becomes two bytes
        // and the space becomes "+".
        assertEquals("https://dsp.ads.example/mob?keywords=a%26b%3Dc%2C%C3%A9&idfatracking=0&age=30&gen=wire+value", url);
    }

    @Test
    public void loaderReportsTheThreeOutcomes() throws Exception {
        TestHost.start();
        Application app = RuntimeEnvironment.getApplication();
        String query = "https://dsp.ads.example/mob?format=standard&num=5&w=320&h=50&p=";

        // An answer with banners has status 200, and here it holds two banners.
        HTTPBannerLoader served = new HTTPBannerLoader(app, query + "1001");
        Response response = served.loadBanners();
        assertEquals(200, served.getStatus());
        List<Banner> banners = response.getBanners();
        assertEquals(2, banners.size());
        assertTrue(banners.get(0).getContent().contains("https://dsp.ads.example/click/"));
        assertEquals("ormma", banners.get(0).getApi());

        // This space gets an empty answer: status 204 and no Response at all.
        HTTPBannerLoader empty = new HTTPBannerLoader(app, query + "1003", true);
        assertNull(empty.loadBanners());
        assertEquals(204, empty.getStatus());

        // Nothing listens on port 1, so the load fails, and its status is neither of the two
        // success codes.
        HTTPBannerLoader failed = new HTTPBannerLoader(app, "https://dsp.ads.example:1/mob?p=1001");
        assertNull(failed.loadBanners());
        assertNotEquals(200, failed.getStatus());
        assertNotEquals(204, failed.getStatus());
    }

    @Test
    public void responseKeepsOrderDropsUnusableBannersAndSplitsRefreshTime() throws Exception {
        // The second entry has no content, so it is dropped.
        Response response = Response.parseInstance(new JSONObject("{\"refresh_time\":30,\"banners\":["
                + "{\"content\":\"first\",\"duration\":4,\"api\":\"mraid\",\"action_type\":\"play_video\",\"inner_open\":false},"
                + "{\"api\":\"ormma\"},"
                + "{\"content\":\"third\"}]}"));
        List<Banner> banners = response.getBanners();
        assertEquals(2, banners.size());
        Banner first = banners.get(0);
        assertEquals("first", first.getContent());
        // A duration given in seconds comes back in milliseconds: 4 becomes 4000.
        assertEquals(Long.valueOf(4000), first.getDurationTime());
        assertEquals("mraid", first.getApi());
        assertEquals("play_video", first.getActionType());
        assertFalse(first.isInnerOpen());
        // 30 s over the three entries, the dropped one counted.
        assertEquals("third", banners.get(1).getContent());
        // An entry without its own duration gets refresh_time split over all three entries: 30 s /
        // 3 = 10000 ms.
        assertEquals(Long.valueOf(10000), banners.get(1).getDurationTime());
        // An absent inner_open stays null rather than false.
        assertNull(banners.get(1).isInnerOpen());

        // An answer with no banners list gives no Response.
        assertNull(Response.parseInstance(new JSONObject("{\"refresh_time\":30}")));
    }
}
