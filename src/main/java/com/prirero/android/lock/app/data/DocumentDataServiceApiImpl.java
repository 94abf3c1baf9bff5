package com.prirero.android.lock.app.data;

import androidx.annotation.NonNull;

import com.prirero.android.models.MeDoc;

import io.reactivex.android.schedulers.AndroidSchedulers;
import timber.log.Timber;

/**
 * Loads the "me" document and delivers it on the main thread. On failure the error is only logged
 * and the callback is never called.
 */
class DocumentDataServiceApiImpl implements DocumentDataServiceApi {

    @Override
    public void getMeDocumentData(@NonNull final DocumentDataServiceCallback<MeDoc> callback) {
        MeDoc.get()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onLoaded, error -> Timber.e(error, "Unable to load me document"));
    }
}
