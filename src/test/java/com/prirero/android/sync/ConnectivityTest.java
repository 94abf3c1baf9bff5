package com.prirero.android.sync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.fragments.sync.SyncFragment;
import com.prirero.android.fragments.sync.data.SyncParams;
import com.prirero.android.helpers.NetworkHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import okhttp3.OkHttpClient;

/**
 * Connectivity changes (ConnectivityChangedReceiver, registered while the sync screen is up; here
 * while the first sync waits for the app lock's code): going offline sets the app's offline flag;
 * back online at an address new to the receiver, the flag is set again and the app drops its HTTP
 * connections (a new client, then the directory requery), and the sync still ends on the home.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {
    @Test
    public void theSyncScreenFollowsConnectivityChanges() throws Exception {
        PrireRoActivity activity = SyncHost.startApp();
        SyncFragment.startSyncFragmentWithActCode(SyncHost.CODE, SyncParams.INSTANCE.openedFromEventList(false));
        assertTrue(SyncHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("app_lock_fragment") != null,
                SyncHost.HOME_TIMEOUT_MILLIS));
        // Nothing has read the flag yet: read while online it keeps true, so only the receiver can clear it.
        assertTrue(NetworkHelper.isConnectedToNetwork());
        OkHttpClient client = PrireRoApplication.getInstance().getHttpClient();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver reads the network on a background thread: back online only once it has.
        assertTrue(SyncHost.waitFor(() -> !NetworkHelper.isConnectedToNetwork(), 20000));
        assertTrue(client == PrireRoApplication.getInstance().getHttpClient());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(SyncHost.waitFor(() -> NetworkHelper.isConnectedToNetwork()
                && PrireRoApplication.getInstance().getHttpClient() != client, 20000));
        // The sync's COMPLETED step, come while the lock's code was not set, retries every 2 s of the
        // looper's clock, which Robolectric moves only when told.
        assertTrue(SyncHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return SyncHost.homeReached(activity);
        }, SyncHost.HOME_TIMEOUT_MILLIS));
    }
}
