/*
 * Caches the MeDoc in memory on top of a DocumentDataServiceApi. The first getMeDocument call
 * fetches and stores it, and later calls return the cached instance. refreshData clears the cache
 * so the next call fetches again.
 */
package com.prirero.android.lock.app.data;

import androidx.annotation.NonNull;

import com.google.common.base.Preconditions;
import com.prirero.android.models.MeDoc;

public class InCouchDbRepository implements DocumentRepository {

    private final DocumentDataServiceApi documentDataServiceApi;
    private MeDoc cachedMeDoc;

    public InCouchDbRepository(@NonNull DocumentDataServiceApi documentDataServiceApi) {
        this.documentDataServiceApi = Preconditions.checkNotNull(documentDataServiceApi);
    }

    @Override
    public void getMeDocument(final LoadMeDocumentCallback loadMeDocumentCallback) {
        // The cache is filled only in onLoaded, so calls made before the first fetch finishes each
        // start their own request.
        if (cachedMeDoc == null) {
            documentDataServiceApi.getMeDocumentData(new DocumentDataServiceApi.DocumentDataServiceCallback<MeDoc>() {
                @Override
                public void onLoaded(MeDoc meDoc) {
                    cachedMeDoc = meDoc;
                    loadMeDocumentCallback.onMeDocumentLoaded(meDoc);
                }
            });
        } else {
            loadMeDocumentCallback.onMeDocumentLoaded(cachedMeDoc);
        }
    }

    @Override
    public void refreshData() {
        cachedMeDoc = null;
    }
}
