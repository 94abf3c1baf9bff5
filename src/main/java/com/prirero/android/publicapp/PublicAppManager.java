/*
 * Declares an asynchronous request for an activation code from a URL, with a callback that
 * receives either the code or the failure.
 */
package com.prirero.android.publicapp;

import androidx.annotation.NonNull;

public interface PublicAppManager {

    void getPublicActivationCode(@NonNull String actCodeUrl, @NonNull PublicAppCallback publicAppCallback);

    interface PublicAppCallback {
        void onActCodeSuccess(@NonNull String actCode);
        void onActCodeFailed(@NonNull Throwable throwable);
    }
}
