/*
 * Checks whether a branding name exists on the app service, keeps the chosen name in memory, and
 * downloads a splash bitmap sized for phone or tablet. One shared instance, created lazily through
 * a holder class, reads the application and its tablet flag once when it is built.
 * checkIfBrandingExist sends an asynchronous OkHttp request and reports back on the main looper
 * through mainHandler. downloadSplashImage goes through RemoteUrlLoader and calls its callback
 * directly. The stored name is separate from both requests; the presenter sets it with
 * setRebranding only after a successful check.
 */
package com.prirero.android.branding.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.common.base.Preconditions;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.RemoteUrlLoader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.CharacterCodingException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

public class BrandingManagerImpl implements BrandingManager {

    public static final String BRANDING_SERVICE = "https://appservice.example/api/v1/appservice/branding/";
    /**
     * Only this exact status counts as an existing branding; every other code is reported as a
     * failure.
     */
    public static final int BRANDING_EXIST_CODE = 200;

    /**
     * Appended after BRANDING_SERVICE and the branding name; isTablet decides which of the two
     * paths is used.
     */
    public static final String BRANDING_SPLASH_URL_TABLET = "/assets/branding/background_tablet.png";
    public static final String BRANDING_SPLASH_URL_PHONE = "/assets/branding/background_phone.png";

    /**
     * Both are read once in the constructor, so the phone or tablet choice is fixed for the
     * lifetime of the instance.
     */
    private PrireRoApplication prireRoApplication;
    private boolean isTablet;

    /**
     * Empty means no rebranding is active; it must not become null, because isRebrandingActivation
     * calls isEmpty on it.
     */
    private String branding = "";

    /**
     * Bound to the main looper so the check callbacks reach the UI thread even though OkHttp's
     * enqueue calls back on a worker thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Private, so instances come only from SingletonHelper or setInstance; PrireRoApplication must
     * already be initialised when the first getInstance call triggers this.
     */
    private BrandingManagerImpl() {
        prireRoApplication = PrireRoApplication.getInstance();
        isTablet = prireRoApplication.isTablet();
    }

    // Returns the singleton instance.
    public static BrandingManagerImpl getInstance() {
        return SingletonHelper.INSTANCE;
    }

    @VisibleForTesting
    public static void setInstance(BrandingManagerImpl instance) {
        SingletonHelper.INSTANCE = instance;
    }

    /**
     * The holder class is initialised on first access, which creates the instance lazily under JVM
     * class-initialisation locking; INSTANCE is not final so setInstance can replace it.
     */
    private static class SingletonHelper {
        private static BrandingManagerImpl INSTANCE = new BrandingManagerImpl();
    }

    @Override
    public void checkIfBrandingExist(@NonNull String branding, @NonNull final CheckBrandingCallback checkBrandingCallback) {
        // For example, "acme" becomes BRANDING_SERVICE + "acme/activation-pages".
        // The same app service URL as ActivationHelper loads the pages from (it follows the DS override).
        String brandingServiceUrl = com.prirero.android.api.AppService.getActivationPages(branding);

        OkHttpClient okHttpClient = prireRoApplication.getHttpClient();
        Request request = new Request.Builder().url(brandingServiceUrl).build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Transport errors such as a lost connection or a timeout end up here and are
                // reported the same way as a missing branding.
                mainHandler.post(checkBrandingCallback::onFailure);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

                // The status code stays readable after close because it comes from the already
                // parsed status line; only the body is released.
                response.close();
                switch (response.code()) {
                    case BRANDING_EXIST_CODE: {
                        mainHandler.post(checkBrandingCallback::onSuccess);
                        break;
                    }
                    // Example: a 404 for an unknown name and a 500 both post onFailure.
                    default:
                        mainHandler.post(checkBrandingCallback::onFailure);
                }
            }
        });
    }

    @Override
    public void setRebranding(String brandingName) {
        branding = brandingName;
    }

    @Override
    public String getRebranding() {
        return branding;
    }

    @Override
    public boolean isRebrandingActivation() {
        // True for any non-empty name, even one made only of spaces.
        return !branding.isEmpty();
    }

    @Override
    public void getBrandingSplashImage(@NonNull String branding, @NonNull final BrandingSplashCallback
            brandingSplashCallback) {
        // Both checks throw NullPointerException before any request is made, since @NonNull is not
        // enforced at runtime.
        Preconditions.checkNotNull(branding, "Branding is NULL!");
        Preconditions.checkNotNull(brandingSplashCallback, "BrandingSplashCallback is NULL!");
        downloadSplashImage(branding, brandingSplashCallback);
    }

    @VisibleForTesting
    public void downloadSplashImage(String branding, final BrandingSplashCallback brandingSplashCallback) {
        String downloadCallToServer = generateDownloadSplashScreenUrl(branding);
        RemoteUrlLoader urlLoader = new RemoteUrlLoader(downloadCallToServer, null);

        try {

            // These callbacks are not posted through mainHandler, so the receiver runs on whatever
            // thread the loader calls back on.
            urlLoader.getEnqueued(null, new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    brandingSplashCallback.onFailure();
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    // decodeStream returns null when the bytes are not an image, for example an
                    // error page, and that becomes onFailure below; the HTTP status itself is
                    // never checked.
                    Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                    response.close();
                    if (bitmap != null)
                        brandingSplashCallback.onLoad(bitmap);
                    else
                        brandingSplashCallback.onFailure();
                }
            });

        } catch (MalformedURLException e) {
            // If the loader throws either checked exception, the error is only logged and the
            // callback receives neither onLoad nor onFailure.
            Timber.e(e);
        } catch (CharacterCodingException e) {
            Timber.e(e);
        }
    }

    /**
     * Example: with isTablet true and branding "acme", the result is BRANDING_SERVICE + "acme" +
     * BRANDING_SPLASH_URL_TABLET; the name is inserted unescaped.
     */
    private String generateDownloadSplashScreenUrl(String branding) {
        if (isTablet)
            return BRANDING_SERVICE + branding + BRANDING_SPLASH_URL_TABLET;
        else
            return BRANDING_SERVICE + branding + BRANDING_SPLASH_URL_PHONE;

    }
}
