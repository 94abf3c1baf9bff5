package com.prirero.android.lock.app.data;

import com.prirero.android.models.MeDoc;

/**
 * Gives the app lock the user's "me" document (its e-mail accounts receive the recovery mail).
 */
public interface DocumentRepository {

    interface LoadMeDocumentCallback {
        void onMeDocumentLoaded(MeDoc meDoc);
    }

    void getMeDocument(LoadMeDocumentCallback loadMeDocumentCallback);

    void refreshData();
}
