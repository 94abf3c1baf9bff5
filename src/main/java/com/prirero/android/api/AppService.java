/*
 * Builds app-service endpoint URLs on a base that DirectoryService's runtime override replaces
 * when it is set.
 */
package com.prirero.android.api;

public class AppService {

    public static final String DEFAULT_APP_SERVICE = "https://appservice.eventplatform.example/api/v1/";

    public static String getAppServiceUrl() {
        // A null override, including one set from an empty string through setCustomDsUrl, falls
        // back to the fixed default.
        return DirectoryService.customDsUrl == null ? DEFAULT_APP_SERVICE : DirectoryService.customDsUrl;
    }

    public static String getActivationPages(String appId) {
        return getAppServiceUrl() + "appservice/branding/" + appId + "/activation-pages";
    }
}
