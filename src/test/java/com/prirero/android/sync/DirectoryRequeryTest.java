package com.prirero.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.activation.landingpage.LandingPageFragment;
import com.prirero.android.models.PrireRoEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

/**
 * The directory requery (ServiceManager's inquirer, every requery_ds_interval of the config doc):
 * when the directory answers that the app's access was revoked, the event is removed and the
 * user is told (1153) on the landing page.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectoryRequeryTest {
    @Test
    public void requeryAfterARevokedActivationRemovesTheEvent() throws Exception {
        PrireRoActivity activity = SyncHost.startApp();
        assertTrue(SyncHost.activate(activity, SyncHost.CODE));
        PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        assertEquals(300, event.getConfigDoc().getRequeryDsInterval());

        // The activation is revoked on the node's side (as another device or an admin would).
        HttpURLConnection revoke = (HttpURLConnection) new URL(event.getNodeUrl() + "/demo2026/revoke-activation").openConnection();
        revoke.setRequestMethod("POST");
        revoke.setRequestProperty("X-Auth-Key", event.getServerAuthKey());
        assertEquals(200, revoke.getResponseCode());
        revoke.disconnect();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        assertTrue(SyncHost.waitFor(() -> SyncHost.fragmentIn(activity, R.id.sync_container) instanceof LandingPageFragment
                && SyncHost.errorMessage(activity) != null, 20000));
        assertTrue(SyncHost.errorMessage(activity).endsWith("(1153)"));
        assertNull(PrireRoApplication.getInstance().getActiveEvent());
        assertNull(SyncHost.fragmentIn(activity, R.id.home_container));
    }
}
