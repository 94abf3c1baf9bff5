/*
 * Fetches the activation (login) configuration for the current branding from the server. When the
 * request, the parsing or the page check fails, it falls back to a bundled JSON asset. Every
 * successful parse stores the configuration's i18n table in a static field, which the
 * translateBranding methods read, so they return an empty string until a configuration has been
 * loaded.
 */
package com.prirero.android.helpers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.AppService;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.branding.manager.BrandingManagerImpl;
import com.prirero.android.models.ActivationInfo;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class ActivationHelper {
    private static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    private final static String TAG = ActivationHelper.class.getSimpleName();
    /**
     * Shared static state: written on every successful parse and cleared by the fallback before it
     * parses.
     */
    private static Map<String, Object> mActivationI18n;

    public static ActivationInfo loadActivationInfoWithCachedi18n() throws IOException {
        String branding = BrandingManagerImpl.getInstance().getRebranding();

        // An empty rebranding means none is set, so the application's own branding is requested.
        if (branding.isEmpty()) {
            branding = mApp.getAppBranding();
        }

        RemoteUrlLoader loader = new RemoteUrlLoader(AppService.getActivationPages(branding));
        ActivationInfo result;

        try {
            result = convertToActivationInfoWithCachedi18n(loader.get().body().byteStream());
            // A response that parses but has no pages is handled like a failed request, so the
            // bundled configuration is used.
            if(result.pages == null) {
                throw new Exception("no pages from the api");
            }
        } catch (Exception e) {
            PrireRoLog.w(TAG, "Unable to load login config [1720]", e);
            ErrorUiNotifier.toast(1720, "activation.login_conf_failed");
            result = getLoginConfigurationFallbackWithCachedi18n();
        }

        return result;
    }

    public static ActivationInfo getLoginConfigurationFallbackWithCachedi18n() throws IOException {
        // Cleared first so that if opening or parsing the asset throws, translateBranding returns
        // "" rather than text from an earlier configuration.
        mActivationI18n = null;
        return convertToActivationInfoWithCachedi18n(
                mApp.getResources().getAssets().open("login_conf_fallback.json"));
    }

    private static void cacheActivationi18n(ActivationInfo activationInfo) {
        mActivationI18n = activationInfo.i18n;
    }

    private static ActivationInfo convertToActivationInfoWithCachedi18n(InputStream is) throws IOException {
        ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
        ActivationInfo result = mapper.readValue(is, ActivationInfo.class);
        is.close();

        // Both remote and fallback parses cache here, so the most recently parsed configuration
        // supplies the translations.
        cacheActivationi18n(result);
        return result;
    }

    public static String translateBranding(String phraseKey) {
        // Returns "" when nothing has been parsed yet or the last fallback attempt failed.
        if(mActivationI18n == null) {
            return "";
        }

        return TrHelper.getInstance().findWithDefaultLanguageOrUseTheEnglishFallback(phraseKey, mActivationI18n);
    }

    // Falls back to the bundled translation of bundledPhraseKey when activationPhraseKey has no system-language translation.
    public static String translateBranding(String activationPhraseKey, String bundledPhraseKey) {
        if(mActivationI18n == null) {
            return "";
        }

        // A null or empty activationPhraseKey skips the activation table entirely and looks up bundledPhraseKey
        // without it.
        if(activationPhraseKey != null && !activationPhraseKey.isEmpty()) {
            String systemLanguageTranslation = TrHelper.getInstance().findWithSystemLanguage(activationPhraseKey, mActivationI18n);

            // A result equal to the key, ignoring case, is taken to mean there is no
            // system-language translation, so the bundled text for bundledPhraseKey is used;
            // otherwise the activation table is searched again with the default-language and
            // English fallbacks.
            if(systemLanguageTranslation.equalsIgnoreCase(activationPhraseKey)) {
                return TrHelper.getInstance().findBundled(bundledPhraseKey);
            } else {
                return TrHelper.getInstance().findWithDefaultLanguageOrUseTheEnglishFallback(activationPhraseKey, mActivationI18n);
            }
        } else {
            return TrHelper.getInstance().findWithDefaultLanguageOrUseTheEnglishFallback(bundledPhraseKey);
        }
    }
}
