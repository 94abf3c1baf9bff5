package com.prirero.android;

import android.preference.PreferenceManager;

import com.prirero.android.api.DirectoryService;

import org.robolectric.RuntimeEnvironment;

/**
 * Points the started app at the stand-in servers (stubs/server), through the app's own setting:
 * the directory service override of the diagnostics screen (prefs ds_override, ds_override_url).
 * The URL comes from the build (system property prirero.ds.url).
 */
public final class StandIn {
    private StandIn() {
    }

    public static void pointAppAtStandIn() {
        String url = System.getProperty("prirero.ds.url");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("ds_override", true)
                .putString("ds_override_url", url)
                .commit();
        DirectoryService.setCustomDsUrl(url);
    }
}
