package com.prirero.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appreload.AppReloadFilter;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.services.ChangesFeed;
import com.prirero.android.services.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Replication after the sync: the bound ReplicationService pushes a local mail up to the node's
 * incoming database, and a flush pulls a document changed on the node into the local database,
 * whose changes feed tells the reload receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplicationTest {
    @Test
    public void localMailGoesUpAndANodeChangeComesDownToTheReloadReceivers() throws Exception {
        PrireRoActivity activity = SyncHost.startApp();
        assertTrue(SyncHost.activate(activity, SyncHost.CODE));
        PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        assertTrue(ServiceManager.getInstance().isReplServiceConnected());
        String node = event.getNodeUrl() + "/";
        String key = event.getServerAuthKey();
        String unique = UUID.randomUUID().toString().replace("-", "");

        // Up: a mail written locally, then flushed as the message screens do.
        Map<String, Object> mail = new HashMap<>();
        mail.put("_id", "mail-" + unique);
        mail.put("fp_type", "mail");
        mail.put("subject", "Hello from the app");
        event.getEventDatabase().create(mail);
        ServiceManager.getInstance().flushReplication(ReplStreamType.UPSTREAM);
        assertTrue("mail on the node", SyncHost.waitFor(() ->
                request("GET", node + "dbnode-evinq-demo2026/mail-" + unique, key, null) == 200, 20000));

        // Down: a document added on the node reaches the local database and the reload receivers
        // (of a type no screen lists: the stand-in keeps it for the other tests of the run).
        String sessionId = "sync-check-" + unique;
        List<Intent> reloads = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloads.add(intent);
            }
        }, new AppReloadFilter(sessionId));
        assertEquals(201, request("PUT", node + "dbnode-ev-demo2026/" + sessionId, key,
                "{\"fp_type\":\"sync_check\",\"title\":\"Added on the node\"}"));
        ServiceManager.getInstance().flushReplications();
        assertTrue("reload broadcast", SyncHost.waitFor(() -> !reloads.isEmpty(), 20000));
        assertEquals(sessionId, reloads.get(0).getStringExtra(ChangesFeed.CHANGED_DOC_ID_EXTRA));
        assertEquals("Added on the node", event.getDeviceDatabase().get(Map.class, sessionId).get("title"));
    }

    private static int request(String method, String url, String authKey, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("X-Auth-Key", authKey);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            return code;
        } catch (java.io.IOException e) {
            return -1;
        }
    }
}
