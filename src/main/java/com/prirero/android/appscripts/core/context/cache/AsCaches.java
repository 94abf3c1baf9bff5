package com.prirero.android.appscripts.core.context.cache;

import com.prirero.android.appscripts.core.JsObjectAdapter;
import com.prirero.android.appscripts.core.context.JsAwareObject;
import com.prirero.android.appscripts.rhino.AsConsole;
import com.prirero.android.functions.CacheFileHelper;
import com.prirero.android.utils.PrireRoLog;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * Cache manager for different cache types
 */
public class AsCaches extends JsAwareObject {

    private static final long serialVersionUID = 4355867519054317539L;
    private static final String TAG = AsCache.class.getSimpleName();

    /**
     * Holds at most one adapter per cache type. Entries are created on first request and then
     * reused; access goes through the synchronized getCache.
     */
    private final HashMap<CacheFileHelper.CacheType, JsObjectAdapter<AsCache>> caches = new HashMap<>();

    /**
     * Method left for backward compatibility.
     *
     * @return Data cache object
     */
    @Deprecated
    public JsObjectAdapter<AsCache> getMedia() throws IllegalAccessException, InvocationTargetException, InstantiationException {
        PrireRoLog.e(AsConsole.TAG, "Media cache is deprecated. Data cache is used instead");
        // The deprecated accessors return the same DATA instance, so media, permanent and data all
        // share one cache.
        return getData();
    }

    /**
     * Get data cache object
     *
     * @return Cache object
     *
     * @throws IllegalAccessException    Illegal access exception
     * @throws InstantiationException    Instantiation exception
     * @throws InvocationTargetException Invocation target exception
     */
    // The caches are created lazily, only when first requested
    public JsObjectAdapter<AsCache> getData() throws IllegalAccessException, InvocationTargetException, InstantiationException {
        return getCache(CacheFileHelper.CacheType.DATA);
    }

    /**
     * Method left for backward compatibility.
     *
     * @return Data cache
     */
    @Deprecated
    public JsObjectAdapter<AsCache> getPermanent() throws IllegalAccessException, InvocationTargetException, InstantiationException {
        PrireRoLog.e(AsConsole.TAG, "Permanent cache is deprecated. Data cache is used instead");
        return getData();
    }

    /**
     * Get the specific cache object
     *
     * @param cacheType Cache type
     *
     * @return Cache object
     *
     * @throws IllegalArgumentException  Illegal argument exception
     * @throws IllegalAccessException    Illegal access exception
     * @throws InstantiationException    Instantiation exception
     * @throws InvocationTargetException Invocation target exception
     */
    private synchronized JsObjectAdapter<AsCache> getCache(CacheFileHelper.CacheType cacheType) throws IllegalArgumentException, IllegalAccessException, InstantiationException, InvocationTargetException {
        // synchronized so concurrent first requests create only one AsCache per type.
        JsObjectAdapter<AsCache> cache = caches.get(cacheType);
        if (cache == null) {
            cache = getJsEngine().newObject(AsCache.class);
            // Initialized before it is stored, so no later caller receives a cache without its
            // disk cache set.
            cache.getAdaptee().initialize(cacheType);
            caches.put(cacheType, cache);
        }
        return cache;
    }
}
