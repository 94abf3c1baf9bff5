package com.prirero.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.activation.landingpage.LandingPageFragment;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

/** Log out of the active event (prirero://logout): the event is removed and revoked, and the app is back on the landing page. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    @Test
    public void logoutRemovesTheEventAndReturnsToTheLandingPage() throws Exception {
        PrireRoActivity activity = SyncHost.startApp();
        assertTrue(SyncHost.activate(activity, SyncHost.CODE));
        PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        // For an event id `demo2026` this URL ends in `/dbnode-ev-demo2026`.
        String dbUrl = event.getNodeUrl() + "/dbnode-ev-" + event.getEventId();
        // The 200 here sets the baseline, so the later 401 shows that logout revoked the key.
        assertEquals(200, status(dbUrl, event.getServerAuthKey()));

        // This is an in-process `LocalBroadcastManager` broadcast that the activity receives, not
        // a system-wide one.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(PrireRoActivity.EXECUTE_PRIRERO_FUNCTION)
                .putExtra("target", "prirero://logout"));
        // On failure the message lists the fragments the activity still holds.
        assertTrue(activity.getSupportFragmentManager().getFragments().toString(), SyncHost.waitFor(() -> SyncHost.fragmentIn(activity, R.id.sync_container) instanceof LandingPageFragment
                && SyncHost.fragmentIn(activity, R.id.home_container) == null
                && SyncHost.fragmentIn(activity, R.id.menu_container) == null, 30000));
        assertNull(PrireRoApplication.getInstance().getActiveEvent());
        // The me document is awaited rather than checked at once because its event list may update
        // after the screens have changed.
        assertTrue(SyncHost.waitFor(() -> MeDoc.getCachedMeDocument().getEvents().isEmpty(), 10000));
        // The node revoked the activation: the event's key no longer opens its database.
        assertTrue(SyncHost.waitFor(() -> status(dbUrl, event.getServerAuthKey()) == 401, 10000));
    }

    /**
     * Each call opens a new connection with the key header and returns the HTTP status. An
     * `IOException` gives -1, which matches neither 200 nor 401, so a polling `waitFor` keeps
     * trying.
     */
    private static int status(String url, String authKey) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("X-Auth-Key", authKey);
            // `getResponseCode` returns a 4xx status such as 401 instead of throwing, so a refused
            // key still yields a code.
            int code = connection.getResponseCode();
            connection.disconnect();
            return code;
        } catch (java.io.IOException e) {
            return -1;
        }
    }
}
