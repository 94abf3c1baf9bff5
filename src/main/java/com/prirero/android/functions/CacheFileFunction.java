/*
 * Caches the resource named by the "url" parameter into the per-event media disk cache. Optionally
 * it shows a loading indicator with a title while the download runs. When caching finishes, the
 * "on" navigation events run once an activity is visible. Success events receive the cached file
 * URI as "cached_uri", and fail events receive empty values. Both run only for the first
 * completion reported for the request. Later updated copies are ignored.
 */
package com.prirero.android.functions;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.models.NavEvent;
import com.prirero.android.utils.RenderValues;

import java.io.File;
import java.util.List;

class CacheFileFunction extends UIPrireRoFunction {

    @Override
    public void execute(Fragment parent) {

        // Jackson maps the URI parameters onto CacheFuncParams using the @JsonProperty names.
        CacheFuncParams params = getParameters(CacheFuncParams.class);

        // getDiskCache can return null when the cache directory cannot be created. CacheFileHelper
        // then reports a failure through onFail rather than throwing.
        CacheFileHelper.cache(params, CacheFileHelper.CacheType.MEDIA.getDiskCache());
    }

    /**
     * This class represents params in the URI, which are converted to object via
     * com.fasterxml.jackson.databind.ObjectMapper
     */
    public static class CacheFuncParams implements CacheFileHelper.CacheParams<File> {

        /**
         * The resource to cache
         */
        @JsonProperty("url")
        String uriToCache;

        /**
         * Should a loading indicator be displayed during caching?
         */
        @JsonProperty("show_hud")
        boolean showLoadingIndicator = true;

        /**
         * Text to be displayed next to the loading indicator
         */
        @JsonProperty("loading_title")
        String loadingTitle;

        /**
         * Navigation events to run after caching, chosen by Success or Fail type.
         */
        @JsonProperty("on")
        List<NavEvent> navEventSpecs;

        @Override
        public String getUriToCache() {
            return uriToCache;
        }

        @Override
        public boolean getShowLoadingIndicator() {
            return showLoadingIndicator;
        }

        @Override
        public String getLoadingTitle() {
            return loadingTitle;
        }

        @Override
        public void onSuccess(File fileCached, boolean isFirstCall) {
            // isFirstCall is true only for the first completion the loading dispatcher reports.
            // Repeat completions run no events.
            if (isFirstCall) {

                AppHelper.INSTANCE.onActivityVisible(fm -> {
                    RenderValues v = new RenderValues();
                    // Gives success events the file location in URI form so they can reference the
                    // cached copy.
                    v.put("cached_uri", fileCached.toURI().toString());

                    NavEventsUtils.runEvents(navEventSpecs, NavEvent.NavEventType.Success, v);
                });

            }
        }

        @Override
        public void onFail(Throwable e, final boolean isFirstCall) {
            // Events are skipped on repeat completions, as in onSuccess.
            if (isFirstCall) {
                AppHelper.INSTANCE.onActivityVisible(fm ->
                                NavEventsUtils.runEvents(navEventSpecs, NavEvent.NavEventType.Fail, new RenderValues()));
            }
        }

        /**
         * Newer versions found after the first success are not acted on here.
         */
        @Override
        public void onUpdate(File newFileCached) {

        }

    }

}
