/*
 * Downloads or copies URLs into a DiskCache and reads HTTP documents as text, skipping work when
 * content is unchanged. cacheFile and readUrlIfNewETag look up a stored ETag in UrlETags, send it
 * as If-None-Match for http and https or compare it against a file's length for file URLs, and
 * turn a match into an HTTP 304 HttpException; cacheFile then returns the old file or NO_UPDATE.
 * Progress flows through CopyListener: LoadingStatusDispatcher relays it to a weakly held receiver
 * and shares an AtomicBoolean the receiver can set to cancel, and CacheTaskTracker keeps one
 * dispatcher per cache key. UrlETags is an in-memory Properties registry rebuilt for each new
 * active event.
 */
package com.prirero.android.helpers;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.CharStreams;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.IoUtils.CopyListener;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.UrlLoader;
import com.prirero.android.functions.CacheFileHelper;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.enums.UriScheme;
import com.prirero.android.patched.RemoteBufferedInputStream;

import io.reactivex.Single;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

public class UrlCacher {

    /**
     * Sentinel that getCacheUpdate returns instead of a cached file when content is unchanged; it
     * is not created in any cache.
     */
    public static final File NO_UPDATE = new File("NO_UPDATE");
    protected final static String TAG = PrireRoApplication.class.getSimpleName();

    /**
     * Single process-wide tracker, exposed through getCacheTaskTracker.
     */
    protected static final CacheTaskTracker<LoadingStatusReceiver> cacheTaskTracker = new CacheTaskTracker();

    /**
     * Checks the file the cache maps the key to, so an entry counts only if that file exists now.
     */
    public static boolean isFileCached(String key, DiskCache diskCache) {
        return diskCache.get(key).exists();
    }

    /**
     * Adapts {@link com.prirero.android.helpers.UrlCacher.LoadingStatusReceiver} to
     * {@link com.nostra13.universalimageloader.utils.IoUtils.CopyListener} so that loading progress
     * is reported to the attached receiver.
     */
    public static class LoadingStatusDispatcher<T extends LoadingStatusReceiver> implements CopyListener {

        /**
         * Shared dispatcher with no receiver: it never cancels, and its overrides never touch
         * uiFeedbackerRef, which stays null for it.
         */
        public static LoadingStatusDispatcher empty = new NoReceiverDispatcher();

        public static<T extends LoadingStatusReceiver> LoadingStatusDispatcher<T> getEmpty() {
            return empty;
        }

        /**
         * Set only by attach, so a plain dispatcher needs attach before onBytesCopied or
         * onLoadingComplete; being weak, it lets the receiver be collected while a load runs.
         */
        private WeakReference<T> uiFeedbackerRef;

        private static class NoReceiverDispatcher extends LoadingStatusDispatcher {
            @Override
            public boolean onBytesCopied(int current, int total) {
                return true;
            }

            @Override
            public boolean onLoadingComplete() {
                return true;
            }

            @Override
            public boolean isCancellationRequested() {
                return false;
            }
        }

        /**
         * One flag per dispatcher, handed to each receiver by attach; once a receiver sets it,
         * every later onBytesCopied returns false, which asks the copy to stop.
         */
        private AtomicBoolean cancellationTracker = new AtomicBoolean();

        @Override
        public boolean onBytesCopied(int current, int total) {
            //receiver may be gone; transfer goes on unless cancellation was requested
            T receiver = uiFeedbackerRef.get();
            if (receiver != null)
                receiver.onBytesLoaded(current, total);

            return !isCancellationRequested();
        }

        /**
         * Returns false when the receiver has been collected, otherwise whatever the receiver
         * returns.
         */
        public boolean onLoadingComplete() {
            T receiver = uiFeedbackerRef.get();
            if (receiver == null)
                return false;
            return receiver.onLoadingComplete();
        }

        public boolean isCancellationRequested() {
            return cancellationTracker.get();
        }

        /**
         * Replaces any earlier receiver but keeps the same cancellation flag, so a new receiver
         * sees a cancellation set by an earlier one.
         */
        public void attach(T receiver) {
            this.uiFeedbackerRef = new WeakReference<>(receiver);
            receiver.setCancellationTracker(cancellationTracker);
        }

        @Deprecated
        private T getLoadingStatusReceiver() {
            return uiFeedbackerRef.get();
        }
    }

    /**
     * Never asks to stop, so the copy runs to the end.
     */
    private static class FullCopyListener implements CopyListener {
        @Override
        public boolean onBytesCopied(int current, int total) {
            return true;
        }
    }

    public interface LoadingStatusReceiver {
        /**
         * Receiver listen loading content
         *
         * @param current current bytes count
         * @param total   total file content length
         */
        void onBytesLoaded(int current, int total);

        /**
         * @return sets true if should stop listen
         */
        public boolean onLoadingComplete();

        /**
         * @param cancellationTracker feedback  to control loading from a receiver
         */
        void setCancellationTracker(AtomicBoolean cancellationTracker);
    }

    /**
     * Default listener used by the single-argument getCachedFile.
     */
    public static final FullCopyListener fullCopyListener = new FullCopyListener();

    public static class CacheUriParams {
        private final String uriString;
        private final CopyListener copyListener;
        private final DiskCache diskCache;
        /**
         * Null when built with the three-argument constructor.
         */
        private final Map<String, String> documentHeaders;

        public CacheUriParams(String uriString, CopyListener copyListener, DiskCache diskCache) {
            this.uriString = uriString;
            this.copyListener = copyListener;
            this.diskCache = diskCache;
            this.documentHeaders = null;
        }

        public CacheUriParams(String uriString, CopyListener copyListener, DiskCache diskCache, Map<String, String> documentHeaders) {
            this.uriString = uriString;
            this.copyListener = copyListener;
            this.diskCache = diskCache;
            this.documentHeaders = documentHeaders;
        }

        public String getUriString() {
            return uriString;
        }

        public CopyListener getCopyListener() {
            return copyListener;
        }

        public DiskCache getDiskCache() {
            return diskCache;
        }

        public Map<String, String> getDocumentHeaders() {
            return documentHeaders;
        }
    }

    public static File getCachedFile(String uriString) throws IOException {
        return getCachedFile(uriString, fullCopyListener);
    }

    public static File getCachedFile(String uriString, CopyListener copyListener) throws IOException {
        // Defaults to the media disk cache.
        return getCachedFile(uriString, copyListener, CacheFileHelper.CacheType.MEDIA.getDiskCache());
    }

    public static File getCachedFile(CacheUriParams cacheUriParams) throws IOException {
        return getCachedFile(cacheUriParams.getUriString(), cacheUriParams.getCopyListener(), cacheUriParams.getDiskCache());
    }

    /**
     * On a 304 the existing cache file is returned, so callers always get a file of the cache.
     */
    public static File getCachedFile(String url, CopyListener copyListener,  final DiskCache diskCache) throws IOException {
        return cacheFile(url, diskCache, copyListener, false);
    }

    public static File getCacheUpdate(CacheUriParams cacheUriParams) throws IOException {
        return getCacheUpdate(cacheUriParams.getUriString(), cacheUriParams.getCopyListener(), cacheUriParams.getDiskCache());
    }

    /**
     * @param url uri to cache
     * @return NO_UPDATE if there is no update for this url
     */
    public static File getCacheUpdate(String url, CopyListener copyListener, final DiskCache diskCache) throws IOException {
        return cacheFile(url, diskCache, copyListener, true);
    }

    @NonNull
    public static Single<String> readUrlIfNewETagSingle(String url) {
        // The request runs only when the Single is subscribed, on whatever thread it is subscribed
        // on.
        return Single.fromCallable(() -> readUrlIfNewETag(url));
    }

    /**
     * Uses the ETag stored under the URL itself and stores the new one under the same key. When
     * the response stream reports the same ETag a 304 HttpException is thrown; a stream that is
     * not a RemoteBufferedInputStream gives no ETag, which removes the stored entry. The new ETag
     * is recorded before the body is read as UTF-8. Throws IllegalArgumentException for any scheme
     * but http and https, and IOException when no event is active.
     */
    private static String readUrlIfNewETag(String url) throws UrlLoader.HttpException, IOException {
        if (UriScheme.fromUriString(url) != UriScheme.HTTP && UriScheme.fromUriString(url) != UriScheme.HTTPS)
            throw new IllegalArgumentException("invalid url: " + url);

        final UrlETags eTagsRegistry = UrlETags.getInstance();
        String eTag = eTagsRegistry.get(url);
        ImmutableMap<String, String> headers = eTag != null ? ImmutableMap.of("If-None-Match", eTag) : ImmutableMap.of();
        UrlLoader urlLoader = new UrlLoader(url, headers);
        InputStream is = urlLoader.getInputStream();
        String eTagNew = (is instanceof RemoteBufferedInputStream) ?
                ((RemoteBufferedInputStream) is).getETag() : null;
        if (eTag != null && eTag.equals(eTagNew)) {
            IoUtils.closeSilently(is);
            throw new UrlLoader.HttpException(HttpURLConnection.HTTP_NOT_MODIFIED, "eTag not changed: " + eTagNew);
        }
        try {
            eTagsRegistry.add(url, eTagNew);
            return CharStreams.toString(new InputStreamReader(is, Charsets.UTF_8));
        } finally {
            IoUtils.closeSilently(is);
        }
    }

    /**
     * @param url             file name to check in cache storage
     * @param diskCache
     * @param copyListener
     * @param returnNoUpdate   differentiate if in case of 304 we want to return existing cached file or receive No_update
     * @return cached file
     * @throws IOException when caching error occurred
     */
    @NonNull
    private static File cacheFile(String url, DiskCache diskCache, CopyListener copyListener, boolean returnNoUpdate) throws IOException {
        // The ETag is looked up by the cache file's name, the key cacheFileInner stores it under,
        // and only when FileHelper.isValid accepts the file.
        File file = diskCache.get(url);
        final UrlETags eTagsRegistry = UrlETags.getInstance();
        String eTag = eTagsRegistry.get(file);
        try {
            return cacheFileInner(url, eTag, diskCache, copyListener);
        } catch (UrlLoader.HttpException e) {
            // Only a 304, such as the one cacheFileInner raises for an unchanged ETag or file
            // length, is absorbed; other HTTP errors propagate.
            if(e.getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // returnNoUpdate is true for getCacheUpdate and false for getCachedFile.
                return returnNoUpdate ? NO_UPDATE : file;
            }
            throw e;
        }
    }

    /**
     * allows caching
     * @param url url string with http, https or file scheme
     * @param diskCache
     * @param copyListener report bytes cupies per load cycle
     * @return file stored in diskCache
     */
    @NonNull
    private static File cacheFileInner(String url, String eTag, DiskCache diskCache, CopyListener copyListener) throws IOException {

        InputStream is;
        String eTagNew;
        switch (UriScheme.fromUriString(url)) {
            case HTTP:
            case HTTPS:
                // Without a stored ETag no header is sent, so the full body is expected.
                ImmutableMap<String, String> headers = eTag != null ? ImmutableMap.of("If-None-Match", eTag) : ImmutableMap.of();
                UrlLoader urlLoader = new UrlLoader(url, headers);//include eTag if exists
                is = urlLoader.getInputStream();
                eTagNew = (is instanceof RemoteBufferedInputStream) ?
                        ((RemoteBufferedInputStream) is).getETag() : null;
                break;
            // The path part of the url is used as a filesystem path. Its length stands in for the ETag, so
            // a change that keeps the size counts as unchanged.
            case FILE:
                File f = new File(Uri.parse(url).getPath());
                is = new FileInputStream(f);
                eTagNew = String.valueOf(f.length()); //as substitute to etag
                break;
            default:
                throw new MalformedURLException("Unable to parse URI's scheme : " + url);
        }
        //item not changed, so what's the point to update it?
        if (eTag != null && eTag.equals(eTagNew)) {
            IoUtils.closeSilently(is);
            throw new UrlLoader.HttpException(HttpURLConnection.HTTP_NOT_MODIFIED, "eTag not changed: " + eTagNew);
        }
        boolean saved;
        try {
            // The stream is closed even when save throws, and a false result becomes an
            // IOException.
            saved = diskCache.save(url, is, copyListener);
        } finally {
            IoUtils.closeSilently(is);
        }
        if (!saved)
            throw new IOException("Unable to cache url: " + url);
        //1. save etag, 2. return local file
        File f = diskCache.get(url);
        // Keyed by file name, not URL; a null eTagNew removes the entry, so the next load sends no
        // If-None-Match. The registry changes only in memory here.
        UrlETags.getInstance().add(f.getName(), eTagNew);//register new item ETag in registry
        return f;
    }

    public static CacheTaskTracker<LoadingStatusReceiver> getCacheTaskTracker() {
        return cacheTaskTracker;
    }

    /**
     * Keeps one dispatcher per cache key, so receivers asking for the same key share its progress
     * and cancellation flag; entries stay until removeDispatcher is called. All access goes
     * through methods synchronized on the tracker.
     */
    public static final class CacheTaskTracker<T extends LoadingStatusReceiver> {

        private CacheTaskTracker() {
        }

        private HashMap<String, LoadingStatusDispatcher<T>> activeDispatchers = new HashMap<>();

        /**
         * Creates the dispatcher on the first request for a key, then attaches the given receiver,
         * replacing any earlier one, since a dispatcher holds just one receiver.
         */
        public synchronized LoadingStatusDispatcher<T> getLoadingDispatcher(String cacheKey, T loadingDispatchAdapter) {
            LoadingStatusDispatcher<T> loadingStatusDispatcher = activeDispatchers.get(cacheKey);
            if (loadingStatusDispatcher == null) {
                loadingStatusDispatcher = new LoadingStatusDispatcher<>();
                activeDispatchers.put(cacheKey, loadingStatusDispatcher);
            }
            loadingStatusDispatcher.attach(loadingDispatchAdapter);
            return loadingStatusDispatcher;
        }

        public synchronized void removeDispatcher(String cacheKey) {
            activeDispatchers.remove(cacheKey);
        }

        public synchronized boolean isLoadingDispatcherExists(String cacheKey) {
            return activeDispatchers.containsKey(cacheKey);
        }


    }


    /**
     * Maps a key, either a URL or a cache file name depending on the caller, to the last seen
     * ETag, held in Properties loaded from the file eTag_rx in the ETag cache directory.
     */
    public static class UrlETags {
        private static UrlETags instance;
        private final PrireRoEvent event;
        private final String eTagFileName = "eTag_rx";
        private final Properties eTaggedFiles = new Properties();

        private UrlETags(PrireRoEvent event) {
            this.event = event;
        }

        /**
         * Builds and loads a new registry whenever the active event no longer equals the one the
         * current registry was built for, so entries of the old one that were never saved are
         * dropped. Throws IOException when no event is active.
         */
        public static synchronized UrlETags getInstance() throws IOException {
            PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
            if (event == null)
                throw new IOException("Unable to create etags registry for null event");

            if (instance == null || !instance.event.equals(event)) {
                instance = new UrlETags(event);
                instance.initFromStorage();
            }
            event.equals(instance.event);

            return instance;
        }

        //not exception proof
        public void add(String key, String eTag) {
            // Properties rejects a null key or value with NullPointerException, and eTagNew may be
            // null, so a null eTag drops the stored entry instead.
            if (eTag == null)
                eTaggedFiles.remove(key);
            else
                eTaggedFiles.setProperty(key, eTag);
        }

        /**
         * True only if an entry existed.
         */
        public boolean remove(String key) {
            return eTaggedFiles.remove(key) != null;
        }

        public boolean remove(File file) {
            return remove(file.getName());
        }

        @Nullable
        public String get(String key) {
            return eTaggedFiles.getProperty(key);
        }

        @Nullable
        public String get(File file) {
            // Returns null for a file FileHelper.isValid rejects, before its name is used as the
            // key.
            if (!FileHelper.isValid(file))
                return null;
            return get(file.getName());
        }

        /**
         * A missing file leaves the registry as is; otherwise its entries are added to the current
         * Properties, overwriting equal keys, and the stream is closed even if loading fails.
         */
        public void initFromStorage() throws IOException {
            File eTagsFile = getETagsFile();
            if (!eTagsFile.exists())
                return;

            InputStream inputStream = new FileInputStream(eTagsFile);
            try {
                eTaggedFiles.load(inputStream);
            } finally {
                inputStream.close();
            }
        }

        /**
         * Overwrites the whole file with the current entries; Properties.store also writes a
         * comment line and a date line.
         */
        public void saveToStorage() throws IOException {
            OutputStream outputStream = new FileOutputStream(getETagsFile());
            try {
                eTaggedFiles.store(outputStream, "");
            } finally {
                outputStream.close();
            }
        }

        private File getETagsFile() throws IOException {
            File cacheFolder = CacheFileHelper.getETagsCacheDirectory();
            return new File(cacheFolder, eTagFileName);
        }
    }


    /**
     * Joins the last path segment with the URL's hash code, e.g. ".../img/logo.png" becomes
     * "logo.png_" followed by the hash, so URLs ending in the same name get distinct keys unless
     * their hashes collide. A trailing slash is ignored because split drops trailing empty
     * strings.
     */
    public static String urlToCacheKey(String url) throws UnsupportedEncodingException {
        String[] split = url.split("/");
        String manifestRestID = url.substring(url.indexOf("/") + 1);
        return split[split.length - 1] + '_' + url.hashCode();
    }


}
