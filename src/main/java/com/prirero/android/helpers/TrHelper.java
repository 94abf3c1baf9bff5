/*
 * Resolves dotted translation keys against nested string maps: the active event's translation
 * document when one exists, otherwise the bundled one from the application. The public lookups all
 * lead into findInner, which walks the key path with getNodeOnPath. A plain string leaf is
 * returned as is, while a map leaf holds per-language values chosen either by an explicit locale
 * or by the event's allowed languages reordered around the device language. A miss returns the key
 * itself, which the fallback methods compare against to decide whether to try the next source.
 * getAllowedLanguages and getInstance both lock on the class object.
 */
package com.prirero.android.helpers;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.base.Strings;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.PrireRoEvent;

import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Marked for injection as a single instance, while getInstance keeps its own lazily created static
 * instance, so injected and static callers may hold different objects.
 */
@Singleton
public class TrHelper {

    /**
     * Captured from the application singleton at construction; it supplies the active event and
     * the bundled translation document.
     */
    private final PrireRoApplication mApp;

    /**
     * The looked-up text is used as the String.format pattern, so on a miss the key itself is
     * formatted.
     */
    public String findAndFormat(String key, Object... args) {
        return String.format(findInner(key, getGlobalTrDocument()), args);
    }

    public String find(String key) {
        return findInner(key, getGlobalTrDocument());
    }

    /**
     * Reads only the bundled document and passes enOnly=true, so a per-language map is resolved by
     * the device language and then English, ignoring the event's allowed languages.
     */
    public String findBundled(String key) {
        return findInner(key, mApp.getBundledTrDocument(), null, true);
    }

    /**
     * Unlike findBundled this goes through the plain lookup, so a per-language map uses the
     * event's allowed languages whenever an event with a non-empty list is active.
     */
    public String findBundledAndFormat(String key, Object... args) {
        return String.format(findInner(key, mApp.getBundledTrDocument()), args);
    }

    public String find(String key, Map<String, Object> doc) {
        return findInner(key, doc);
    }

    private String findInner(String key, Map<String, Object> doc) {
        return findInner(key, doc, null);
    }

    private String findInner(String key, Map<String, Object> doc, @Nullable String locale) {
        return findInner(key, doc, locale, false);
    }

    /**
     * Returns "" for a null or empty key, and the key unchanged for a null or empty document or a
     * path miss. For example "menu.title" on a document where menu.title is a string returns that
     * string; if menu.title is a map such as {en: ..., de: ...}, one language value is picked, by
     * the given locale when one is passed, otherwise by the allowed-language or
     * device-then-English rules.
     */
    @NonNull
    private String findInner(String key, Map<String, Object> doc, @Nullable String locale, boolean enOnly) {
        if (Strings.isNullOrEmpty(key)) {
            return "";
        } else if (doc == null || doc.isEmpty()){
            return key;
        }

        // The dot is escaped because split takes a regular expression; "a..b" yields an empty
        // middle segment, which must then exist as a key.
        Pair<Map<String, Object>, String> node = getNodeOnPath(key.split("\\."), doc);
        if (node == null) {
            return key;
        }

        if (node.second == null) {
            String val = null;
            if (locale == null)
                val = getStringByCurrentOrEventLocale(node.first, enOnly);
            else
                val = getTranslationForLanguage(locale, node.first);
            // A map leaf with no matching language leaves the key as the result.
            if (val != null)
                key = val;
        } else {
            key = node.second;
        }

        return key;
    }

    /**
     * Returns the first of the event's allowed languages, after getAllowedLanguages has moved a
     * match for the device to the front, or the device tag such as "de-DE" when the list is empty
     * or no event is active.
     */
    public String getCurrentOrEventLanguage() {
        if(getAllowedLanguages().isEmpty()) return getDefaultLanguage();
        else return getAllowedLanguages().get(0);
    }

    public String getStringByCurrentOrEventLocale(Map<String, Object> translationDocument) {
        return getStringByCurrentOrEventLocale(translationDocument, false);
    }

    /**
     * enOnly or an empty allowed list switches to device-then-English matching; otherwise only the
     * allowed languages are tried, and a map holding none of them yields null.
     */
    private String getStringByCurrentOrEventLocale(Map<String, Object> translationDocument, boolean enOnly) {
        if(getAllowedLanguages().isEmpty() || enOnly) return getStringBySystemOrEnglishLocale(translationDocument);
        else return getStringBySystemOrAllowedLocale(translationDocument);
    }
    /**
     * Tries four sources, each only while every earlier one returned s unchanged: the global
     * document in the device language, the bundled document in the device language, the bundled
     * document in English, then the plain global lookup with the usual rules. A translation whose
     * text equals the key counts as a miss. The lowercased tag, such as "en-us", still matches
     * because keys are compared ignoring case.
     */
    public String findWithDefaultLanguageOrUseTheEnglishFallback(@NonNull String s) {
        String defaultLanguage = getDefaultLanguage().toLowerCase();

        String appTranslation;
        String bundleResult;

        appTranslation = bundleResult = this.findWithProvidedLanguage(s, getGlobalTrDocument(), defaultLanguage);
        if(appTranslation.equals(s)) {
            bundleResult = this.findWithProvidedLanguage(s, mApp.getBundledTrDocument(), defaultLanguage);
        }

        if(appTranslation.equals(s) && bundleResult.equals(s)) {
            bundleResult = this.findWithProvidedLanguage(s, mApp.getBundledTrDocument(), Locale.ENGLISH.getLanguage());
        }

        if(appTranslation.equals(s) && bundleResult.equals(s)) {
            // Fallback to default logic
            bundleResult = this.findInner(s, getGlobalTrDocument());
        }

        return bundleResult;
    }

    /**
     * Tries doc in the device language, then doc in English, and only when both give s back moves
     * on to the four-step global and bundled chain above.
     */
    public String findWithDefaultLanguageOrUseTheEnglishFallback(@NonNull String s, @NonNull Map<String, Object> doc) {
        String defaultLanguage = getDefaultLanguage().toLowerCase();

        String appTranslation;

        appTranslation = this.findWithProvidedLanguage(s, doc, defaultLanguage);
        if(appTranslation.equals(s)) {
            appTranslation = this.findWithProvidedLanguage(s, doc, Locale.ENGLISH.getLanguage());
        }

        if(appTranslation.equals(s)) {
            // Fallback to default logic
            appTranslation = this.findWithDefaultLanguageOrUseTheEnglishFallback(s);
        }

        return appTranslation;
    }

    /**
     * With a non-null code findInner ignores the allowed languages and picks the value through
     * getTranslationForLanguage; a null code falls back to the usual rules.
     */
    public String findWithProvidedLanguage(String s, Map<String, Object> doc, String preferredLocaleCode) {
        return this.findInner(s, doc, preferredLocaleCode);
    }

    public String findWithProvidedLanguage(String s, String preferredLocaleCode) {
        return this.findInner(s, getGlobalTrDocument(), preferredLocaleCode);
    }
    /**
     * Looks the key up in the given document using the system language, falling back to English.
     */
    @NonNull
    public String findWithSystemLanguage(String s, Map<String, Object> doc) {
        return this.findInner(s, doc,null, true);
    }

    /**
     * Searches inside the top-level section map of the global document; a missing section gives
     * back the key, and an entry that is not a map fails the cast with ClassCastException.
     */
    public String findNative(String key, String section) {
        Map<String, Object> resNativeTranslations = (Map<String, Object>) getGlobalTrDocument().get(section);
        return findInner(key, resNativeTranslations);
    }

    /**
     * Search order is the whole sectionDefault document, then its own section submap, then the
     * section of the global document; a result counts as found only when it differs from the key.
     */
    public String findNative(String key, String section, Map<String, Object> sectionDefault) {
        if (sectionDefault == null || sectionDefault.isEmpty()) {
            return findNative(key, section);
        }

        String value = findInner(key, sectionDefault);
        if (!value.equals(key)) {
            return value;
        }

        Map<String, Object> resNativeTranslations = (Map<String, Object>) sectionDefault.get(section);
        value = findInner(key, resNativeTranslations);
        return !value.equals(key) ? value : findNative(key, section);
    }

    /**
     * Same as findNative with the section "static".
     */
    public String findStatic(String key) {
        Map<String, Object> resNativeTranslations = (Map<String, Object>) getGlobalTrDocument().get("static");
        return findInner(key, resNativeTranslations);
    }

    /**
     * Matches the code against the map's keys ignoring case, then shortens it. For "zh-Hant-TW"
     * (length 10) the second try cuts three characters to "zh-Hant", and the last try is "zh". A
     * code such as "de-DE" (length 5) skips the middle step and goes straight to "de". A code
     * shorter than two characters throws StringIndexOutOfBoundsException at the last step.
     */
    public String getTranslationForLanguage(String preferredLocaleCode, Map<String, Object> doc) {
        if (preferredLocaleCode == null)
            return null;
        String foundKey = getLanguageKeyInTranslationMap(preferredLocaleCode, doc);
        if (foundKey == null) {
            // check if preferredLocaleCode format is xx-yyyy-yyy
            if (preferredLocaleCode.length() > 6) {
                foundKey = getLanguageKeyInTranslationMap(preferredLocaleCode.substring(0, preferredLocaleCode.length() - 3), doc);
            }
            // fall back to the two-letter language code
            if (foundKey == null) {
                foundKey = getLanguageKeyInTranslationMap(preferredLocaleCode.substring(0, 2), doc);
            }
        }
        return CouchTyper.toString(doc.get(foundKey), null);
    }

    /**
     * Returns the key as stored in the map, so the later get uses its original case.
     */
    private String getLanguageKeyInTranslationMap(String searchterm, Map<String, Object> doc) {
        for (String key : doc.keySet()) {
            if (key.equalsIgnoreCase(searchterm))
                return key;
        }
        return null;
    }

    /**
     * Walks the allowed languages in list order and returns the value for the first one present as
     * a key; since the match is exact ignoring case, getTranslationForLanguage resolves it on its
     * first try.
     */
    private String getStringBySystemOrAllowedLocale(Map<String, Object> map) {
        for(int i = 0; i<getAllowedLanguages().size(); i++) {
            String searchTerm = getAllowedLanguages().get(i);
            for (String key : map.keySet()) {
                if (key.equalsIgnoreCase(searchTerm))
                    return getTranslationForLanguage(searchTerm, map);

            }
        }
        return null;
    }

    private String getStringBySystemOrEnglishLocale(Map<String, Object> map) {
        final Set<String> langKeys = map.keySet();
        String defaultLanguage = getDefaultLanguage();
        // The device tag is matched ignoring case, then shortened as in getTranslationForLanguage.
        // If no form of it is present, English is looked up instead.
        String val = getTranslationForLanguage(defaultLanguage, map);
        return val != null ? val : getTranslationForLanguage(Locale.US.getLanguage(), map);
    }

    /**
     * Joins the language code from DeviceHelper with the default locale's country, so "fr" and
     * "CA" give "fr-CA", and an empty country leaves a trailing hyphen as in "fr-". Chinese gets a
     * script part: Hant or Hans when the locale tag names one, else Hant for HK, TW and MO and
     * Hans otherwise, so a zh_TW locale yields "zh-Hant-TW".
     */
    public String getDefaultLanguage() {
        String sysLangCode = DeviceHelper.getSystemIso639Language();
        if(sysLangCode.equalsIgnoreCase("zh")) {
            String countryCode = Locale.getDefault().getCountry();
            String languageTag = Locale.getDefault().toLanguageTag();
            if(languageTag.toLowerCase().contains("Hant".toLowerCase()))
                sysLangCode = "zh-Hant";
            else if(languageTag.toLowerCase().contains("Hans".toLowerCase()))
                sysLangCode = "zh-Hans";
            else if("HK".equalsIgnoreCase(countryCode) || "TW".equalsIgnoreCase(countryCode) || "MO".equalsIgnoreCase(countryCode))
                sysLangCode = "zh-Hant";
            else {
                sysLangCode = "zh-Hans";
            }
        }
        return sysLangCode.concat("-").concat(Locale.getDefault().getCountry());
    }



    /**
     * Returns the active event's allowed languages, lowercased and with a device match moved to
     * index 0, or an empty list when there is no event or no match. The list returned by the event
     * document is lowercased and reordered in place.
     */
    private List<String> getAllowedLanguages() {
        synchronized (TrHelper.class) {
            PrireRoEvent event = mApp.getActiveEvent();
            if(event == null)
                return Collections.emptyList();
            List<String> allowedLanguages = event.getEventDoc().getAllowedLanguages();
            stringListToLowerCase(allowedLanguages);
            String defaultLanguage = getDefaultLanguage().toLowerCase();
            // A single entry is returned lowercased but otherwise as is, whether or not it matches
            // the device.
            if(allowedLanguages.size() == 1) {
                return allowedLanguages;//skip complicated integrity check
            } else if(allowedLanguages.contains(defaultLanguage)) {
                allowedLanguages.remove(defaultLanguage);
                allowedLanguages.add(0, defaultLanguage);
                return allowedLanguages;
            } else {
                if(defaultLanguage.startsWith("zh")) {
                    // A length above six means the tag carries a country after the script, e.g.
                    // "zh-hant-tw" is trimmed to "zh-hant"; a Chinese device with no match gets an
                    // empty list rather than English.
                    if(defaultLanguage.length() > 6) {
                        String languageWithoutCountry = defaultLanguage.substring(0, defaultLanguage.length() - 3);
                        if(allowedLanguages.contains(languageWithoutCountry)) {
                            allowedLanguages.remove(languageWithoutCountry);
                            allowedLanguages.add(0, languageWithoutCountry);
                            return allowedLanguages;
                        }
                    }
                    return Collections.emptyList();
                } else {
                    // For other languages the two-letter code, e.g. "de" from "de-de", is tried,
                    // then "en".
                    String sysLanguage = defaultLanguage.substring(0,2);
                    if(allowedLanguages.contains(sysLanguage)) {
                        allowedLanguages.remove(sysLanguage);
                        allowedLanguages.add(0, sysLanguage);
                        return allowedLanguages;
                    }
                    if(allowedLanguages.contains(Locale.ENGLISH.getLanguage())) {
                        allowedLanguages.remove(Locale.ENGLISH.getLanguage());
                        allowedLanguages.add(0, Locale.ENGLISH.getLanguage());
                        return allowedLanguages;
                    }
                    return Collections.emptyList();
                }
            }
        }
    }

    /**
     * ListIterator.set replaces each element in place without changing size or order.
     */
    private void stringListToLowerCase(List<String> stringList){
        ListIterator<String> stringListIterator = stringList.listIterator();
        while (stringListIterator.hasNext()) {
            stringListIterator.set(stringListIterator.next().toLowerCase());
        }
    }

    /**
     * Return event document or app resource if event is not active
     * @return {@code Map<String, Object>}
     */
    public Map<String, Object> getGlobalTrDocument() {
        PrireRoEvent event = mApp.getActiveEvent();
        // An active event without its own translation document also falls back to the bundled one.
        if (event == null || event.getTranslationDocument() == null) {
            return mApp.getBundledTrDocument();
        } else {
            return event.getTranslationDocument();
        }
    }


    @Inject
    TrHelper() {
        // Stores whatever PrireRoApplication.getInstance returns at construction time.
        mApp = PrireRoApplication.getInstance();
    }

    public static TrHelper instance;

    /**
     * Lazily created and guarded by the class lock. The same class lock is also used in
     * getAllowedLanguages.
     */
    public synchronized static TrHelper getInstance() {
        if (instance == null)
            instance = new TrHelper();
        return instance;
    }

    /**
     * Walks the path through nested maps, with ttl counting the segments still to consume, so
     * path[path.length - ttl] is the current one. Returns (map, null) when the last segment is a
     * map, (null, text) as soon as any segment is a string even with segments left, and null when
     * a segment is missing or holds another type. For ["a","b"] on {a: {b: "x"}}: ttl 2 reads a as
     * a map, ttl 1 reads b as "x" and returns it. An empty path returns null.
     */
    private Pair<Map<String, Object>, String> getNodeOnPath(String[] path, Map<String, Object> doc) {
        Map<String, Object> cur = doc;
        int ttl = path.length;
        while (ttl > 0) {
            if (!cur.containsKey(path[path.length - ttl]))
                return null;
            Object val = cur.get(path[path.length - ttl]);
            if (val instanceof Map) {
                cur = (Map<String, Object>) val;
                if (ttl != 1)
                    ttl--;
                else
                    return new Pair<>(cur, null);
            } else if (val instanceof String) {
                return new Pair<>(null, (String) val);
            }
            else {
                return null;
            }
        }
        return null;
    }
}
