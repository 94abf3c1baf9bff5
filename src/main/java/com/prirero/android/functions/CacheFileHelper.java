/*
 * Caches remote resources for the active event in one of two stores: a Universal Image Loader
 * DiskCache, which yields files, or an RxCache Provider, which yields strings. Both cache
 * overloads go through cacheAndTrackLoading. It verifies the parameters and optionally adds a
 * LoadingFragment tied to a per-URI dispatcher. It starts the real caching method only when no
 * dispatcher already existed for that URI, so repeat requests do not download twice. Each
 * completion path removes the URI's dispatcher and calls onLoadingComplete. Its boolean result
 * becomes the isFirstCall flag given to the CacheParams callbacks. The class also resolves
 * per-event cache and permanent directories. CacheType holds one lazily built DiskCache per kind
 * and rebuilds it when the active event changes.
 */
package com.prirero.android.functions;

import android.content.Context;
import android.os.Environment;

import androidx.annotation.NonNull;

import com.annimon.stream.Objects;
import com.annimon.stream.function.Supplier;
import com.google.common.base.Verify;
import com.google.common.base.VerifyException;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.UrlLoader;
import com.prirero.android.fragments.LoadingFragment;
import com.prirero.android.helpers.FileHelper;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.helpers.UrlCacher;
import com.prirero.android.helpers.UrlCacher.CacheTaskTracker;
import com.prirero.android.helpers.UrlCacher.CacheUriParams;
import com.prirero.android.helpers.UrlCacher.LoadingStatusDispatcher;
import com.prirero.android.helpers.UrlCacher.LoadingStatusReceiver;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.function.Consumer4;

import io.reactivecache2.Provider;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import timber.log.Timber;

public class CacheFileHelper {


    /**
     * Application singleton, used for the active event and for the base cache and private
     * directories.
     */
    protected static final PrireRoApplication app = PrireRoApplication.getInstance();
    private static final String TAG = CacheFileHelper.class.getSimpleName();

    /**
     * Static synchronized, so checking for an existing dispatcher and starting a task never
     * interleave with another call to these synchronized methods. Throws VerifyException when
     * params or its URI is null.
     */
    public static synchronized <T> void cacheAndTrackLoading(CacheParams params, T cache,
                                                             Consumer4<CacheParams, T, CacheTaskTracker<LoadingStatusReceiver>, LoadingStatusDispatcher<LoadingStatusReceiver>> cacheMethod)
    throws VerifyException {
        Verify.verifyNotNull(params);
        Verify.verifyNotNull(params.getUriToCache());

        String uriToCache = params.getUriToCache();

        // Init
        boolean showLoadingIndicator = params.getShowLoadingIndicator();
        String loadingTitle = params.getLoadingTitle();

        // Dispatching loading status to the receiver
        final CacheTaskTracker<LoadingStatusReceiver> cacheTracker = UrlCacher.getCacheTaskTracker();

        // A dispatcher for this URI means caching is already in progress
        final boolean loadingDispatcherExisted = cacheTracker.isLoadingDispatcherExists(uriToCache);

        // Loading dispatcher
        final LoadingStatusDispatcher<LoadingStatusReceiver> loadingDispatcher;

        // The indicator is added even when a download for this URI is already running. In that
        // case no new cache task is started below.
        if (showLoadingIndicator) {
            // Set loading indication
            final LoadingFragment loading = LoadingFragment.newInstance(false, loadingTitle);
            FragmentHelper.addLoadingFragment(loading);

            // Init loading dispatching
            loadingDispatcher = cacheTracker.getLoadingDispatcher(uriToCache, loading);

        } else {
            // Do nothing
            loadingDispatcher = LoadingStatusDispatcher.getEmpty();

        }


        // Cache the resource
        if (!loadingDispatcherExisted) {
            // Only the first request for a URI starts the work. A duplicate request during a
            // download relies on the running task.
            cacheMethod.accept(params, cache, cacheTracker, loadingDispatcher);
        }
    }

    /**
     * File variant: the resource is fetched through DiskCache.get and callbacks receive a File.
     */
    public static synchronized void cache(CacheParams params, DiskCache diskCache) throws VerifyException {
        cacheAndTrackLoading(params, diskCache, CacheFileHelper::cacheInner);
    }

    /**
     * String variant: callbacks receive a Single<String> backed by an RxCache Provider.
     */
    public static synchronized void cache(CacheParams<Single<String>> params, Provider<String> cache) throws VerifyException {
        cacheAndTrackLoading(params, cache, CacheFileHelper::cacheWithRxCacheInner);
    }

    /**
     * A null diskCache, returned when CacheType could not create its directory, is reported
     * through onFail straight away.
     */
    private static void cacheInner(CacheParams params, DiskCache diskCache, final CacheTaskTracker<LoadingStatusReceiver> cacheTracker, final LoadingStatusDispatcher<LoadingStatusReceiver> loadingDispatcher) {

        String uriToCache = params.getUriToCache();
        if (diskCache == null) {
            CacheFileHelper.handleCachingError(loadingDispatcher, params, cacheTracker, new IOException("Disk cache is unavailable for " + uriToCache));
            return;
        }
        final CacheUriParams cacheParams = new CacheUriParams(uriToCache, loadingDispatcher, diskCache);


        // Looks the URI up with diskCache.get on the io scheduler and checks the result with
        // FileHelper.validate. On success it clears the tracker, completes loading and calls
        // onSuccess. It then asks UrlCacher.getCacheUpdate for a newer copy, and the NO_UPDATE
        // filter ensures onUpdate fires only for a real update. If the first lookup fails,
        // UrlCacher.getCachedFile is tried as a fallback. Only when that also fails does
        // handleCachingError report onFail.
        Single.just(uriToCache)
            .subscribeOn(Schedulers.io())
            .map(diskCache::get)
            .doOnSuccess(FileHelper::validate)
            .subscribe(
                    // onSuccess
                    newFileCached -> {
                        // Update tracker. This must be done only once after the caching is finished.
                        cacheTracker.removeDispatcher(uriToCache);
                        // It will return TRUE only for first call (and all next return FALSE)
                        final boolean isFirstCall = loadingDispatcher.onLoadingComplete();

                        // Successful cache
                        params.onSuccess(newFileCached, isFirstCall);

                        // Start the next background task in pipeline
                        Single.just(cacheParams)
                                .map(UrlCacher::getCacheUpdate)
                                .filter(fileToCache -> fileToCache != UrlCacher.NO_UPDATE)
                                .doOnSuccess(FileHelper::validate)
                                .subscribe(params::onUpdate,
                                        // onError
                                        error -> PrireRoLog.w(TAG, "Unable to update " + uriToCache + "; " + error));


                    },
                    // onError
                    error -> Single.just(cacheParams)
                    .map(UrlCacher::getCachedFile)
                    .doOnSuccess(FileHelper::validate)
                    .subscribe(newFileCached -> {

                                // Update tracker. This must be done only once after the caching is finished.
                                cacheTracker.removeDispatcher(uriToCache);
                                // It will return TRUE only for first call (and all next return FALSE)
                                final boolean isFirstCall = loadingDispatcher.onLoadingComplete();

                                // Successful cache
                                params.onSuccess(newFileCached, isFirstCall);
                            },
                            // onError
                            fallbackError -> CacheFileHelper.handleCachingError(loadingDispatcher, params, cacheTracker, fallbackError)
                    ));
    }


    /**
     * Hands the caller a URL-backed Single first, then delivers fresh data through onUpdate only
     * when a cached value also existed.
     */
    private static void cacheWithRxCacheInner(CacheParams<Single<String>> cacheParams,
                                              Provider<String> cache,
                                              CacheTaskTracker<LoadingStatusReceiver> cacheTracker,
                                              LoadingStatusDispatcher<LoadingStatusReceiver> loadingDispatcher) {
        String uriToCache = cacheParams.getUriToCache();

        // share plus singleOrError lets the zip below and the finishing subscriber share one read
        // of the provider while both are subscribed.
        Single<String> fromCache =
            cache.read()
                .toObservable()
                .share()
                .singleOrError();
        // Shared so that the onSuccess chain and the zip reuse one network read on the io
        // scheduler.
        Single<String> fromUrl =
            UrlCacher.readUrlIfNewETagSingle(uriToCache)
                .subscribeOn(Schedulers.io())
                .toObservable()
                .share() //share two observables (after cache has emmited otherwise observable killed)
                .singleOrError();

        // Passed to onSuccess with isFirstCall fixed at true, whatever the dispatcher would
        // report.
        Single<String> afterCache = fromUrl.compose(cache.readWithLoader());
        // Returning fresh data to OnSuccess. Will be replaced with possibly cached data when it can be retrieved.
        cacheParams.onSuccess(afterCache, true);


        // A failed cache read is replaced by the "nullObj" literal. The lambda compares it by
        // reference to that same literal and turns it into an error. This way an empty cache does
        // not cause a second delivery of URL data through onUpdate. With both values present, the
        // URL value is forwarded.
        Single.zip(fromUrl, fromCache.onErrorReturnItem("nullObj"), (url, cachedValue) -> {
            if (cachedValue == "nullObj") {
                throw new IllegalStateException("Cache was empty and url data was already passed in OnSuccess");
            }
            return url;
        }).subscribe(url -> {
            cacheParams.onUpdate(Single.just(url));
        }, error -> {
            // A 304 Not Modified response means the stored ETag still matches, so it is an
            // expected outcome and is not logged.
            if (!eTagNotModified(error)) {
                Timber.w(error, "Unable to update cache for uri: " + uriToCache);
            }
        });

        // The same consumer serves both success and error of the cache read, so tracker cleanup
        // and loading completion happen either way. The isFirstCall result is not used here.
        Consumer onFinished = item -> {
            cacheTracker.removeDispatcher(uriToCache);
            loadingDispatcher.onLoadingComplete();
        };

        fromCache.subscribe(onFinished, onFinished);
    }

    /**
     * True only for a UrlLoader.HttpException whose status code is 304.
     */
    private static boolean eTagNotModified(Throwable error) {
        return error instanceof UrlLoader.HttpException && ((UrlLoader.HttpException) error).getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED;
    }

    /**
     * Throws IOException when there is no active event or the subdirectory cannot be created.
     */
    public static File getInternalEventCacheSubDir(String subDirName) throws IOException {
        return createSubDir(subDirName, getInternalEventCacheDir());
    }

    public static File getInternalEventPermanentSubDir(String subDirName) throws IOException {
        return createSubDir(subDirName, getInternalEventPermanentDir());
    }

    @NonNull
    private static File createSubDir(String subDirName, File parent) throws IOException {
        final File subDir = new File(parent, subDirName);

        // An existing directory is reused. mkdir creates only the last level, so the parent must
        // exist, which the per-event directory getters make sure of.
        if (!subDir.exists() && !subDir.mkdir()) {
            throw new IOException("Unable to create dir: " + subDir);
        }

        return subDir;
    }

    /**
     *  Directory to store ETag cache files
     */
    public static File getETagsCacheDirectory() throws IOException {
        // ETag files sit at the root of the per-event permanent directory, next to the PERMANENT
        // cache subdirectory.
        return getInternalEventPermanentDir();
    }

    public static File getInternalEventCacheDir() throws IOException {
        return getInternalEventCacheDir(app.getActiveEvent());
    }

    public static File getInternalEventCacheDir(PrireRoEvent event) throws IOException {
        if (event == null) {
            throw new IOException("Unable to create event cache dir, event is null");
        }
        // One directory per event under the app cache directory, so events do not share cached
        // files. The system may clear this location when storage runs low.
        File eventCacheDir = new File(app.getCacheDir(), MeDoc.getEventUniqueCacheDirName(event));
        if (!eventCacheDir.exists() && !eventCacheDir.mkdir()) {
            throw new IOException("Unable to create event cache dir: " + eventCacheDir);
        }

        return eventCacheDir;
    }

    public static File getInternalEventPermanentDir() throws IOException {
        return getInternalEventPermanentDir(app.getActiveEvent());
    }

    public static File getInternalEventPermanentDir(PrireRoEvent event) throws IOException {
        if (event == null) {
            throw new IOException("Unable to create event permanent dir, event is null");
        }
        // Context.getDir creates the private directory if needed, so unlike the cache variant no
        // mkdir check is required.
        File eventCacheDir = app.getDir(MeDoc.getEventUniqueCacheDirName(event), Context.MODE_PRIVATE);

        return eventCacheDir;
    }

    /**
     * Report caching error
     */
    private static void handleCachingError(final LoadingStatusDispatcher<LoadingStatusReceiver> dispatcher,
                                           final CacheParams params,
                                           final CacheTaskTracker<LoadingStatusReceiver> cacheTracker,
                                           final Throwable error) {

        // Report problem
        String uriToCache = params.getUriToCache();
        PrireRoLog.e(TAG, "File not cached: " + uriToCache, error);

        // Update tracker. This must be done only once after the caching is finished.
        cacheTracker.removeDispatcher(uriToCache);

        // Loading complete - stop the loading indication if needed
        final boolean isFirstCall = dispatcher.onLoadingComplete();

        // Called after the tracker and dispatcher are cleared, so the callback sees the loading
        // already finished.
        params.onFail(error, isFirstCall);
    }

    /**
     * PERMANENT is an unlimited cache under the permanent directory. DATA and MEDIA are
     * size-limited LRU caches under the event cache directory.
     */
    public enum CacheType {

        PERMANENT(() -> getUnlimitedDiskCache(Dirs.PERMANENT)),
        DATA(() -> getLruDiskCache(Dirs.DATA)),
        MEDIA(() -> getLruDiskCache(Dirs.MEDIA));

        private PrireRoEvent event;
        /**
         * The cached instance and its event are mutable enum state that getDiskCache updates
         * without locking.
         */
        private DiskCache diskCache;
        private final Supplier<DiskCache> perEventCacheCreator;

        CacheType(Supplier<DiskCache> perEventCacheCreator) {
            this.perEventCacheCreator = perEventCacheCreator;
        }

        public DiskCache getDiskCache() {
            PrireRoEvent activeEvent = PrireRoApplication.getInstance().getActiveEvent();
            // Objects.equals treats two nulls as equal. With no active event and nothing built
            // yet, the null cache is returned without a build attempt. For example, event A builds
            // a cache, and switching to B builds a new one for B.
            if (!Objects.equals(event, activeEvent)) {
                event = activeEvent;
                diskCache = perEventCacheCreator.get();
            }
            return diskCache;
        }

        /**
         * Returns null when the directory cannot be made, so getDiskCache can hand out null.
         */
        private static UnlimitedDiskCache getUnlimitedDiskCache(String dirName) {
            UnlimitedDiskCache jsDataCache;
            try {
                jsDataCache = new UnlimitedDiskCache(getInternalEventPermanentSubDir(dirName));
            } catch (IOException e) {
                PrireRoLog.e(TAG, "Unable to create JS data cache", e);
                jsDataCache = null;
            }
            return jsDataCache;
        }

        private static DiskCache getLruDiskCache(String dirName) {
            DiskCache diskCache;
            try {
                // No reserve directory, the library's default file name generator, a byte limit
                // from getExternalCacheSizeLimit, and 0 for the file count, which Universal Image
                // Loader treats as no count limit.
                diskCache = new LruDiskCache(
                        getInternalEventCacheSubDir(dirName),
                        null,
                        DefaultConfigurationFactory.createFileNameGenerator(),
                        getExternalCacheSizeLimit(),
                        0);
            } catch (IOException e) {
                PrireRoLog.e(TAG, "Unable to create JS data cache", e);
                diskCache = null;
            }
            return diskCache;
        }

        /**
         * Subdirectory names, one per CacheType.
         */
        private static final class Dirs {
            private static final String PERMANENT = "js_permanent_cache";
            private static final String DATA = "js_data_cache";
            private static final String MEDIA = "js_media_cache";
        }

        /**
         * Maximum size for the cache folder: half of the usable space, capped at 1 GB.
         */
        private static long getExternalCacheSizeLimit() {
            // Free space is measured on the external storage directory.
            long available = Environment.getExternalStorageDirectory().getUsableSpace();
            // 2L makes the product a long, 2147483648, avoiding int overflow. For example, 5 GB
            // free gives the 1 GB cap, and 1.5 GB free gives 0.75 GB. With 0 bytes reported, the
            // limit is 0.
            boolean plentyOfSpace = available != 0 && available > BYTES_IN_GB * 2L;
            if (plentyOfSpace) {
                // Hardcoded default value
                return BYTES_IN_GB;
            }
            return available / 2;
        }

    }

    /**
     * 1 GB in bytes
     */
    private static final int BYTES_IN_GB = 1024 * 1024 * 1024;

    /**
     * T is the payload type: File for the DiskCache path and Single<String> for the RxCache path.
     */
    public interface CacheParams<T> {
        /**
         * The resource to cache
         */
        String getUriToCache();

        /**
         *
         * @return Should a loading indicator be displayed during caching?
         */
        boolean getShowLoadingIndicator();

        /**
         *
         * @return Text to be displayed next to the loading indicator
         */
        String getLoadingTitle();

        /**
         * isFirstCall is true only for the first completion of a tracked load. The RxCache path
         * always passes true.
         */
        void onSuccess(T fileCached, boolean isFirstCall);

        /** Called when updated data is available */
        void onUpdate(T newFileCached);

        /**
         * Receives the final error after any fallback lookup has also failed.
         */
        void onFail(Throwable error, boolean isFirstCall);
    }

}
