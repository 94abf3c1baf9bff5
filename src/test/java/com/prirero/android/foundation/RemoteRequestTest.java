/*
 * Tests HTTP reads through UrlLoader and the ETag-based caching in UrlCacher against a server
 * whose base URL comes from the system property prirero.ds.url, so that property and the server
 * must be in place. Each test starts the app through Foundation.startApp before any request. A
 * JSON response is decoded into a Map, and an error status reaches the caller as a
 * UrlLoader.HttpException that carries the status code. A second read of unchanged content is
 * expected to come back as a 304, both for the string read and for the disk-cache download.
 */
package com.prirero.android.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.UrlLoader;
import com.prirero.android.functions.CacheFileHelper;
import com.prirero.android.helpers.UrlCacher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;
import java.util.UUID;

/** Remote requests through UrlLoader/RemoteUrlLoader (the app's OkHttp client) and the ETag cache of UrlCacher. */
@RunWith(RobolectricTestRunner.class)
public class RemoteRequestTest {

    /**
     * Returns the property's value as set. The paths are appended to it directly, so the base URL
     * must end with a slash.
     */
    private static String ds() {
        return System.getProperty("prirero.ds.url");
    }

    @Test
    public void remoteGetThroughUrlLoader() throws Exception {
        Foundation.startApp();
        Map<?, ?> event = new UrlLoader(ds() + "eid/shortcode/ABC").get(Map.class);
        assertEquals("demo2026", event.get("eid"));
    }

    @Test
    public void errorStatusReachesTheCaller() throws Exception {
        Foundation.startApp();
        try {
            new UrlLoader(ds() + "eid/shortcode/ZZZ").getInputStream();
            fail("a 404 was read as content");
        } catch (UrlLoader.HttpException e) {
            assertEquals(404, e.getStatusCode());
        }
    }

    @Test
    public void unchangedContentIsNotFetchedAgain() throws Exception {
        Foundation.startApp();
        // A random event id makes the active event different on every run.
        PrireRoApplication.getInstance().setActiveEvent(Foundation.event("etag-" + UUID.randomUUID(), "p1"));
        String url = ds() + "eid/shortcode/ABC";

        assertTrue(UrlCacher.readUrlIfNewETagSingle(url).blockingGet().contains("demo2026"));
        try {
            // blockingGet rethrows the Single's error wrapped in a RuntimeException, so the 304 is
            // read from the cause.
            UrlCacher.readUrlIfNewETagSingle(url).blockingGet();
            fail("unchanged content was read again");
        } catch (RuntimeException e) {
            assertEquals(304, ((UrlLoader.HttpException) e.getCause()).getStatusCode());
        }

        DiskCache cache = CacheFileHelper.CacheType.MEDIA.getDiskCache();
        // The progress callback returns true for every call.
        UrlCacher.CacheUriParams params = new UrlCacher.CacheUriParams(url, (current, total) -> true, cache);
        File cached = UrlCacher.getCacheUpdate(params);
        assertTrue(cached.length() > 0);
        // assertSame compares identity, so the second call must return the NO_UPDATE object
        // itself.
        assertSame(UrlCacher.NO_UPDATE, UrlCacher.getCacheUpdate(params));
        assertEquals(cached, UrlCacher.getCachedFile(params));
    }
}
