/*
 * JS-facing cache that stores script data and files through the RxCache Scripts providers.
 * cacheUri moves to the AppScripts worker and builds JsCacheParams from the config map. It then
 * hands those params to CacheFileHelper with a provider keyed by the URI's cache key.
 * CacheFileHelper later reports back through the params' onSuccess, onFail and onUpdate methods,
 * which wrap the cached Single in an AsCacheResult adapter. get, put and remove work directly on
 * the provider for a given key, and put reports errors to its callback as an error map.
 */
package com.prirero.android.appscripts.core.context.cache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.common.base.Verify;
import com.google.common.collect.ImmutableMap;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.prirero.android.appscripts.core.JsEngine;
import com.prirero.android.appscripts.core.JsObjectAdapter;
import com.prirero.android.appscripts.core.context.JsAwareObject;
import com.prirero.android.appscripts.core.context.cache.cacheresult.AsCacheResult;
import com.prirero.android.appscripts.core.context.cache.cacheresult.RxCacheResult;
import com.prirero.android.appscripts.core.jscallback.AsFunction;
import com.prirero.android.appscripts.core.jscallback.pending.AsPendingFunction;
import com.prirero.android.functions.CacheFileHelper;
import com.prirero.android.functions.RxCache;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.UrlCacher;
import com.prirero.android.utils.PrireRoLog;

import io.reactivecache2.Provider;
import io.reactivex.Single;

import java.util.Map;

/**
 * Cache object
 */
public class AsCache extends JsAwareObject {

    private static final long serialVersionUID = 8776402931262493500L;

    private static final String TAG = AsCache.class.getSimpleName();

    private DiskCache diskCache;

    /**
     * Stores the disk cache belonging to the given cache type.
     */
    public void initialize(final CacheFileHelper.CacheType type) {
        this.diskCache = type.getDiskCache();
    }

    /**
     * Cache the file from URI
     *
     * @param config          Caching parameters
     * @param onFileCallBack           Results callback
     * @param onFileUpdatedCallBack On file updated callback
     */
    public void cacheUri(
            @Nullable final Map config,
            @NonNull final AsFunction onFileCallBack,
            @NonNull final AsFunction onFileUpdatedCallBack) {

        // Both callbacks are wrapped as pending functions on the calling thread, before the hop to
        // the worker thread.
        AsPendingFunction pendingOnFileCallBack = toPendingFunction(onFileCallBack);
        AsPendingFunction pendingOnFileUpdatedCallBack = toPendingFunction(onFileUpdatedCallBack);
        executeAppScriptsWorkers(() -> {

            try {
                // A null config makes Verify throw a RuntimeException. That exception is caught
                // below, logged and passed to the file callback as its error.
                JsCacheParams cacheParams = new JsCacheParams(config, pendingOnFileCallBack, pendingOnFileUpdatedCallBack);
                final String cacheKey = UrlCacher.urlToCacheKey(cacheParams.getUriToCache());
                CacheFileHelper.cache(cacheParams, RxCache.Scripts.getCacheProvider(cacheKey));
            } catch (RuntimeException e) {
                PrireRoLog.e(TAG, "Unable to cacheUri: ", e);
                pendingOnFileCallBack.trigger(e);
            }
        });

    }

    /**
     * Get cached data
     *
     * @param key Data key
     * @return Cached data or null
     */
    public JsObjectAdapter<AsCacheResult> get(@Nullable String key) {
        // A null key returns null instead of an adapter.
        if (key == null) {
            return null;
        }
        AsCacheResult cacheResult = getCacheResult(key);
        return getJsEngine().newJsAdapter(cacheResult, AsCacheResult.class);
    }

    @NonNull
    @VisibleForTesting
    public AsCacheResult getCacheResult(@NonNull String key) {
        return RxCacheResult.Companion.from(key);
    }

    /**
     * Put data into cache
     *
     * @param key          Data key
     * @param data         The data
     * @param callBackFunction On cached callback
     */
    @SuppressWarnings("unused")
    public void put(@Nullable final String key, @Nullable final Object data, @NonNull final AsFunction callBackFunction) {
        // With a null key nothing is stored and the callback is never called.
        if (key == null) {
            return;
        }
        executeAppScriptsWorkers(() -> {
            ImmutableMap<String, String> error = null;
            if (data != null) {
                Provider cache = RxCache.Scripts.getCacheProvider(key);
                Single<Object> DataObservable = Single.just(data);
                // The data replaces any existing entry through the provider's replace transformer.
                // blockingGet is what makes failures surface here as exceptions.
                Single<Object> replace = DataObservable.compose(cache.replace());
                //we need to subscribe for error handling
                try {
                    replace.blockingGet();
                } catch (Exception e) {
                    error = toErrorMap(e);
                }
            } else {//null removes cached data
                // Null data evicts the key and leaves error null, so the callback still reports
                // success even when removal fails.
                remove(key);
            }
            // The callback receives [null] on success or [errorMap] on failure.
            return toArray(error);
        }, callBackFunction);
    }

    /**
     * Remove cached data
     *
     * @param key Data key
     *
     * @return <tt>true</tt> on success
     */
    public boolean remove(@Nullable final String key) {
        if (key == null) {
            return false;
        }

        // Evicts the entry synchronously and reports true when the eviction yields null.
        return RxCache.Scripts.getCacheProvider(key).evict().blockingGet() == null;
    }

    /**
     * Adapts the script's config map and callbacks to the CacheParams contract that
     * CacheFileHelper drives.
     */
    public static class JsCacheParams implements CacheFileHelper.CacheParams<Single<String>> {

        private static final String URI_TO_CACHE = "uri";
        private static final String SHOW_LOADING_SCREEN_KEY = "show_loading_screen";
        private static final String LOADING_TITLE_KEY = "loading_title";
        private static final String CACHE_RESULT = "cacheResult";
        private static final String COMPLETED_WITH_LOADING_UI = "completedWithLoadingUi";
        private final String uriToCache;
        private boolean showLoadingIndicator;
        private String loadingTitle;
        private final AsPendingFunction onFileCallBack;
        private final AsPendingFunction fileUpdatedCallBack;

        public JsCacheParams(@Nullable Map config,
                             AsPendingFunction onFileCallBack, AsPendingFunction fileUpdatedCallBack) throws RuntimeException {
            Verify.verifyNotNull(config);
            // The "uri" entry is read without a guard, while the loading options below are
            // optional. If parsing either option fails, the error is logged and the field keeps
            // its default of false or null.
            this.uriToCache = CouchTyper.toString(config.get(URI_TO_CACHE));
            this.onFileCallBack = onFileCallBack;
            this.fileUpdatedCallBack = fileUpdatedCallBack;
            try {
                this.showLoadingIndicator = CouchTyper.toBoolean(config.get(SHOW_LOADING_SCREEN_KEY));
            } catch (RuntimeException e) {
                PrireRoLog.e(TAG, "Unable to read show_loading_screen", e);
            }
            try {
                this.loadingTitle = CouchTyper.toString(config.get(LOADING_TITLE_KEY));
            } catch (RuntimeException e) {
                PrireRoLog.e(TAG, "Unable to read loading_title", e);
            }
        }

        @Override
        public String getUriToCache() {
            return uriToCache;
        }

        @Override
        public boolean getShowLoadingIndicator() {
            return showLoadingIndicator;
        }

        @Override
        public String getLoadingTitle() {
            return loadingTitle;
        }

        @Override
        public void onSuccess(Single<String> cache, boolean completedWithLoadingUi) {
            final RxCacheResult rxCacheResult = RxCacheResult.Companion.from(cache, uriToCache);
            JsObjectAdapter<AsCacheResult> jsCacheResult = getJsEngine().newJsAdapter(rxCacheResult, AsCacheResult.class);
            // The file callback gets a null error and a map holding the cacheResult adapter and
            // the completedWithLoadingUi flag.
            onFileCallBack.trigger(null, ImmutableMap.of(CACHE_RESULT, jsCacheResult, COMPLETED_WITH_LOADING_UI, completedWithLoadingUi));
        }

        @Override
        public void onFail(Throwable throwable, boolean loadingUiPresented) {
            // The loadingUiPresented flag is not forwarded; only the throwable reaches script.
            onFileCallBack.trigger(throwable);
        }

        @Override
        public void onUpdate(Single<String> cache) {
            RxCacheResult rxCacheResult = RxCacheResult.Companion.from(cache, uriToCache);
            JsObjectAdapter<AsCacheResult> cacheResult = getJsEngine().newJsAdapter(rxCacheResult, AsCacheResult.class);
            // Updates go to the separate update callback and carry only the cacheResult entry,
            // with no loading-UI flag.
            fileUpdatedCallBack.trigger(null, ImmutableMap.of(CACHE_RESULT, cacheResult));
        }

        private JsEngine<?, ?> getJsEngine() {
            return JsEngine.getInstance();
        }
    }
}
