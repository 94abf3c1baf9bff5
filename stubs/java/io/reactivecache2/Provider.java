// Stand-in for io.reactivecache2.Provider (ReactiveCache 2), which is not served here: the entry
// of one key in a ReactiveCache folder. The value is stored as JSON with its class name, and read
// back as that class.
package io.reactivecache2;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleTransformer;
import io.rx_cache2.RxCacheException;

public class Provider<T> {

    private static final String TYPE = "type";
    private static final String DATA = "data";

    private final ReactiveCache cache;
    private final String key;

    Provider(ReactiveCache cache, String key) {
        this.cache = cache;
        this.key = key;
    }

    /** The cached value, or an RxCacheException when there is none. */
    public Single<T> read() {
        return Single.fromCallable(this::load);
    }

    /** Saves what the loader gives and passes it on; a loader error passes through. */
    public SingleTransformer<T, T> replace() {
        return loader -> loader.doOnSuccess(this::save);
    }

    /** The cached value when there is one; otherwise the loader's value, which is saved. */
    public SingleTransformer<T, T> readWithLoader() {
        return loader -> Single.defer(() -> {
            synchronized (cache) {
                if (file().isFile()) {
                    return Single.just(load());
                }
            }
            return loader.doOnSuccess(this::save);
        });
    }

    public Completable evict() {
        return Completable.fromAction(() -> {
            synchronized (cache) {
                File file = file();
                if (file.exists() && !file.delete()) {
                    throw new IOException("Unable to delete " + file);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private T load() throws Exception {
        synchronized (cache) {
            File file = file();
            if (!file.isFile()) {
                throw new RxCacheException("No data cached under key " + key);
            }
            Map<String, Object> entry = cache.speaker.fromJson(file, Map.class);
            Object data = entry.get(DATA);
            if (data == null) {
                return null;
            }
            Class<?> type;
            try {
                type = Class.forName(String.valueOf(entry.get(TYPE)));
            } catch (ClassNotFoundException e) {
                return (T) data;
            }
            try {
                return (T) cache.speaker.convert(data, type);
            } catch (IllegalArgumentException notRebuildable) {
                // e.g. a script's object (Rhino's NativeObject): its JSON is handed back as read.
                return (T) data;
            }
        }
    }

    private void save(T value) throws IOException {
        synchronized (cache) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put(TYPE, value == null ? null : value.getClass().getName());
            entry.put(DATA, value);
            cache.speaker.toJson(entry, file());
        }
    }

    private File file() {
        try {
            return new File(cache.cacheDirectory, URLEncoder.encode(key, "UTF-8") + ".json");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
