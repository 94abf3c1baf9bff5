package com.prirero.android.concurrent;

import timber.log.Timber;

/**
 * A background task without a result: {@link #doInBackground()} runs off the main thread, then
 * {@link #onSuccess()} or {@link #onError(Throwable)} runs on the main thread. The default onError
 * logs and calls {@link #onFailure()}. Arguments given to execute are ignored.
 */
public abstract class SimpleTask extends AsyncTask<Object, Void, Void> {

    protected void doInBackground() throws Exception {
    }

    protected void onSuccess() {
    }

    protected void onFailure() {
    }

    @Override
    protected final Void doInBackground(Object... params) throws Exception {
        doInBackground();
        return null;
    }

    @Override
    protected final void onSuccess(Void ignored) {
        onSuccess();
    }

    @Override
    protected void onError(Throwable e) {
        Timber.w(e, "%s failed", getClass().getName());
        onFailure();
    }
}
