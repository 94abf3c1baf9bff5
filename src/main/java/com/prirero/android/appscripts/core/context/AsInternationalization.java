package com.prirero.android.appscripts.core.context;

import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.TrHelper;

import java.util.Locale;
import java.util.Map;

public class AsInternationalization extends JsAwareObject {

    private static final long serialVersionUID = -8607995161437588063L;
    private final TrHelper mTrHelper;

    /**
     * The helper is captured once for lookups. getLanguage and getLocale fetch the instance on
     * every call.
     */
    public AsInternationalization() {
        mTrHelper = TrHelper.getInstance();
    }

    /**
     * @return current language from {@link TrHelper}
     */
    public String getLanguage() {
        return TrHelper.getInstance().getCurrentOrEventLanguage();
    }

    /**
     * @return default locale from {@link TrHelper}
     */
    public String getLocale() {
        // Lowercased, e.g. "EN" becomes "en". The default locale used by tr and trdata comes from
        // here.
        return TrHelper.getInstance().getDefaultLanguage().toLowerCase();
    }

    /**
     * @param label      - {@link String} - object of which we want to find translation
     * @param locale     - (Optional) {@link String} - if provided we look for translation in this language
     * @param fallbackTo - (Optional) {@link String} - if translation of @param label is not found in @param locale,
     *                   then translation is looked for in this language
     * @return translated string if found, otherwise @param label.
     */
    public Object tr(Object label, Object locale, Object fallbackTo) {
        // Non-string labels (numbers, maps, null) are returned unchanged.
        return (label instanceof String) ? getTranslatedString(label, locale, fallbackTo) : label;
    }

    private String getTranslatedString(Object labelString, Object localeString, Object fallbackLocale) {
        String id = CouchTyper.toString(labelString);
        String defaultLanguage = getLocale();
        String enLanguage = Locale.ENGLISH.getLanguage();

        // With no locale the lowercased default language is used. With no fallback, English ("en")
        // is used.
        String locale = !isNullOrUndefined(localeString)
                ? CouchTyper.toString(localeString)
                : defaultLanguage;

        String fallbackTo = !isNullOrUndefined(fallbackLocale)
                ? CouchTyper.toString(fallbackLocale)
                : enLanguage;

        String translatedString = mTrHelper.findWithProvidedLanguage(id, locale);
        // A lookup that returns the id itself is treated as "not found", so a real translation
        // equal to the label also triggers the fallback lookup. If both lookups miss, the label is
        // returned.
        if (translatedString.equals(id)) {
            translatedString = mTrHelper.findWithProvidedLanguage(id, fallbackTo);
        }

        return translatedString;
    }

    /**
     * @param data       - {@link Map} - object containing translated values: example
     *                   {
     *                   "en" : "yes",
     *                   "th" : "ใช่",
     *                   ...
     *                   }
     * @param locale     - (Optional) {@link String} - if provided we look for translation in this language
     * @param fallbackTo - (Optional) {@link String} - if provided we look for translation in this language
     * @return a {@link String} - value of the translation if found, otherwise {@link TrHelper} takes care of translations.
     */
    public Object trdata(Object data, Object locale, Object fallbackTo) {
        // Non-map data is returned unchanged.
        return (data instanceof Map) ? getTranslationForLanguage(data, locale, fallbackTo) : data;
    }

    private String getTranslationForLanguage(Object data, Object localeString, Object fallbackLocale) {
        Map<String, Object> translations = CouchTyper.toMap(data);
        String defaultLanguage = getLocale();
        String enLanguage = Locale.ENGLISH.getLanguage();

        String locale = !isNullOrUndefined(localeString)
                ? CouchTyper.toString(localeString)
                : defaultLanguage;

        String fallbackTo = !isNullOrUndefined(fallbackLocale)
                ? CouchTyper.toString(fallbackLocale)
                : enLanguage;

        String translation = mTrHelper.getTranslationForLanguage(locale, translations);

        // A null result means no entry for the locale. If the fallback also has none, null is
        // returned to the script.
        if (translation == null) {
            translation = mTrHelper.getTranslationForLanguage(fallbackTo, translations);
        }

        return translation;
    }
}
