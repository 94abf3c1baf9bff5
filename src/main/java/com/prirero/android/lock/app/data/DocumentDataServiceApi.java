/*
 * Declares one asynchronous load of the "me" document, delivered through a one-method generic
 * callback.
 */
package com.prirero.android.lock.app.data;

import com.prirero.android.models.MeDoc;

/**
 * Storage access behind {@link DocumentRepository}.
 */
public interface DocumentDataServiceApi {

    interface DocumentDataServiceCallback<T> {
        void onLoaded(T data);
    }

    void getMeDocumentData(DocumentDataServiceCallback<MeDoc> callback);
}
