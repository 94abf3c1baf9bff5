package com.prirero.android.api;

import io.reactivex.Single;

/**
 * Reactive reads of documents.
 */
public interface RxDatabase {
    <T> Single<T> getR(Class<T> type, String docId);
}
