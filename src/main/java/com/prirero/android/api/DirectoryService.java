/*
 * Builds directory-service endpoint URLs. The base is chosen in this order: a custom URL set at
 * runtime, then the build-configured server URL if it is non-empty, then the fixed default.
 * AppService also reads the custom URL field as its own base.
 */
package com.prirero.android.api;

import androidx.annotation.NonNull;

import com.google.common.base.Strings;
import com.prirero.android.BuildConfig;
import com.prirero.android.models.PrireRoEvent;

public class DirectoryService {

    public static final String DEFAULT_DS = "https://ds.eventplatform.example/api/v1/";
    public static String customDsUrl;

    @NonNull
    private static String getAppDirectoryServiceUrl() {
        return !BuildConfig.DS_SERVER_URL.isEmpty() ? BuildConfig.DS_SERVER_URL : DEFAULT_DS;
    }

    public static String getDirectoryServiceUrl() {
        return customDsUrl == null ? getAppDirectoryServiceUrl() : customDsUrl;
    }

    public static void setCustomDsUrl(String url) {
        // Empty input becomes null, so passing "" clears the override and restores the
        // build-configured or default base.
        customDsUrl = Strings.emptyToNull(url);
    }

    public static String getActivateByShortCodeUrl(String shortCode) {
        return getDirectoryServiceUrl() + "eid/shortcode/" + shortCode;
    }

    public static String getNearestNodeUrl(PrireRoEvent event) {
        return getDirectoryServiceUrl() + "eid/" + event.getEventId();
    }

    public static String requestInvitations() {
        return getDirectoryServiceUrl() + "request-invitations?with_testing=true";

    }

    public static String getInvitationsUrl() {
        return getDirectoryServiceUrl() + "invitations";
    }
}
