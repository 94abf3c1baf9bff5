package com.prirero.android;

import android.preference.PreferenceManager;

import com.prirero.android.api.DirectoryService;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;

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

    /**
     * Revokes on the node the activations of the events installed here, as removing an event from
     * the app does: the stand-in outlives a test class, and it lists an invitation again only once
     * the activation of its code is revoked.
     */
    public static void revokeInstalledActivations() {
        MeDoc meDoc = MeDoc.getCachedMeDocument();
        if (meDoc == null) {
            return;
        }
        for (PrireRoEvent event : meDoc.getEvents().values()) {
            if (event.getServerAuthKey() == null || event.getNodeUrl() == null) {
                continue;
            }
            okhttp3.Request request = new okhttp3.Request.Builder().url(event.getNodeUrl() + "/" + event.getEventId() + "/revoke-activation")
                    .header("X-Auth-Key", event.getServerAuthKey()).post(okhttp3.RequestBody.create(null, new byte[0])).build();
            try (okhttp3.Response ignored = new okhttp3.OkHttpClient().newCall(request).execute()) {
                // revoked, or already gone
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
    }
}
