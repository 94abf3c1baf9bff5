package com.prirero.android.api;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.utils.ObjectMapperFactory;

import io.reactivex.Single;
import timber.log.Timber;

/**
 * Reads documents through a database that may be unreachable (the remote event database before
 * the first sync). Each document read is kept, as JSON, in the key-value store; when a later read
 * fails, the kept copy is returned instead, and the error only when there is none.
 */
public class CacheIfErrorRxDatabase implements RxDatabase {

    private static final KeyValueDb CACHE = new KeyValueDb("CacheIfErrorRxDatabase");

    private final PrireRoDatabase database;
    private final ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();

    public CacheIfErrorRxDatabase(@NonNull PrireRoDatabase database) {
        this.database = database;
    }

    @Override
    public <T> Single<T> getR(Class<T> type, String docId) {
        final String key = database.databaseName + "/" + docId;
        return database.getR(type, docId)
                .doOnSuccess(document -> store(key, document))
                .onErrorResumeNext(error -> {
                    String cached = read(key);
                    if (cached == null) {
                        return Single.error(error);
                    }
                    Timber.w(error, "Using cached copy of %s", key);
                    return Single.fromCallable(() -> mapper.readValue(cached, type));
                });
    }

    private void store(String key, Object document) {
        try {
            CACHE.put(key, mapper.writeValueAsString(document));
        } catch (Exception e) {
            Timber.w(e, "Unable to cache %s", key);
        }
    }

    private String read(String key) {
        try {
            return CACHE.get(key);
        } catch (Exception e) {
            return null;
        }
    }
}
