package com.prirero.android.sync;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.models.MeDoc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Removing the active event (RemoveEventAndResetUiTask) when the device still has an account:
 * the app goes to the event list, not to the landing page (LogoutTest: no account left).
 */
@RunWith(RobolectricTestRunner.class)
public class RemoveEventTest {
    @Test
    public void removingTheEventWithAnAccountLeftShowsTheEventList() throws Exception {
        PrireRoActivity activity = SyncHost.startApp();
        assertTrue(SyncHost.activate(activity, SyncHost.CODE));
        // The user has also signed in to their account (as the account login stores it).
        String token = new OkHttpClient().newCall(new Request.Builder().url(System.getProperty("prirero.ds.url") + "account/signin")
                .post(RequestBody.create(MediaType.parse("application/json"),
                        "{\"email\":\"alex@example.com\",\"password\":\"Sample-Pass-2026\"}")).build()).execute()
                .body().string().replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
        MeDoc.get().blockingGet().storeAccountLogin("alex@example.com", token).blockingAwait();

        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(PrireRoActivity.EXECUTE_PRIRERO_FUNCTION)
                .putExtra("target", "prirero://logout"));
        assertTrue(activity.getSupportFragmentManager().getFragments().toString(), SyncHost.waitFor(() ->
                activity.getSupportFragmentManager().findFragmentByTag("events") != null
                        && activity.getSupportFragmentManager().findFragmentByTag("landing_fragment") == null
                        && SyncHost.fragmentIn(activity, R.id.home_container) == null
                        && SyncHost.fragmentIn(activity, R.id.menu_container) == null, 30000));
        assertNull(PrireRoApplication.getInstance().getActiveEvent());
        assertTrue(MeDoc.getCachedMeDocument().getEvents().isEmpty());
    }
}
