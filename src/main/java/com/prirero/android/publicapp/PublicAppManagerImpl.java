/*
 * Requests an activation code from a given URL through RemoteUrlLoader and turns the HTTP status
 * and JSON body into a success or failure on a caller-supplied callback. manageResponseErrorCode
 * handles the response: it reads the body with parseResponse only for status 200 and closes the
 * body in every branch. Every callback invocation, including request-setup errors, is posted to
 * the main looper through one shared Handler, so listeners run on the main thread. A single
 * instance is shared through getInstance.
 */
package com.prirero.android.publicapp;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.utils.ObjectMapperFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.nio.charset.CharacterCodingException;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import timber.log.Timber;

public class PublicAppManagerImpl
        implements PublicAppManager {

    private Handler mainHandler;

    private PublicAppManagerImpl() {
        // Bound to the main looper so posted callbacks run on the UI thread, whichever thread
        // delivered the response.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static PublicAppManagerImpl getInstance() {
        // The holder class is initialized on first access, so the instance is created lazily and
        // only once.
        return SingletonHelper.INSTANCE;
    }

    @Override
    public void getPublicActivationCode(@NonNull String url, @NonNull PublicAppCallback publicAppCallback) {
        // Turns the default locale into a language tag, for example en_US becomes en-US.
        String language = Locale.getDefault().toString().replace('_', '-');
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept-Language", language);

        RemoteUrlLoader remoteUrlLoader = new RemoteUrlLoader(url, headers);
        try {
            remoteUrlLoader.postEnqueued(null, null, new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    mainHandler.post(() -> publicAppCallback.onActCodeFailed(e));
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    manageResponseErrorCode(response, publicAppCallback);
                }
            });
        } catch (MalformedURLException | IllegalArgumentException | CharacterCodingException e) {
            // For a malformed URL (OkHttp rejects it with IllegalArgumentException) or an encoding
            // failure the error is logged and reported through publicAppCallback.
            Timber.e(e);
            mainHandler.post(() -> publicAppCallback.onActCodeFailed(e));
        }
    }

    private void manageResponseErrorCode(Response response, PublicAppCallback publicAppCallback) {
        // Maps status codes to outcomes: 500 and 404 each get their own failure message, 200 is
        // parsed, and any other code, such as 401 or 302, gets a generic failure.
        switch (response.code()) {
            case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                closeResponse(response);
                mainHandler.post(() -> publicAppCallback.onActCodeFailed(new Throwable("500 - Internal Server error")));
                break;
            }
            case HttpURLConnection.HTTP_OK: {
                // The body is read before closeResponse runs, since a closed body can no longer be
                // read.
                final PublicActivationCode publicActivationCode = parseResponse(response);
                closeResponse(response);
                // A 200 reply still fails if the parsed code is empty.
                if (publicActivationCode.getCode().isEmpty()) {
                    mainHandler.post(() -> publicAppCallback.onActCodeFailed(new Throwable("Public activation code is empty!")));
                } else {
                    mainHandler.post(() -> publicAppCallback.onActCodeSuccess(publicActivationCode.getCode()));
                }
                break;
            }
            case HttpURLConnection.HTTP_NOT_FOUND: {
                closeResponse(response);
                mainHandler.post(() -> publicAppCallback.onActCodeFailed(new Throwable("404")));
                break;
            }
            default: {
                closeResponse(response);
                mainHandler.post(() -> publicAppCallback.onActCodeFailed(new Throwable("Something bad happened")));
                break;
            }
        }
    }

    @WorkerThread
    @VisibleForTesting
    public PublicActivationCode parseResponse(Response response) {
        PublicActivationCode publicActivationCode = new PublicActivationCode();
        try {
            final String bodyResponse = response.body().string();
            publicActivationCode = ObjectMapperFactory.getObjectMapper().readValue(bodyResponse, PublicActivationCode.class);
        } catch (Exception e) {
            Timber.e(e);
        }
        return publicActivationCode;
    }

    private void closeResponse(Response response) {
        // Guards against responses without a body before releasing it.
        if (response.body() != null) {
            response.body().close();
        }
    }

    private static class SingletonHelper {
        private static final PublicAppManagerImpl INSTANCE = new PublicAppManagerImpl();
    }
}
