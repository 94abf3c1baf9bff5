package com.prirero.android.appscripts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.appscripts.core.AsExecutor;
import com.prirero.android.sync.SyncHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * The node group on an event activated for real (sync, replication, the app lock's code set through
 * its screen): a script's node request reaches the event's node API, whose address SyncFragment hands
 * the script context as the event loads.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncedScriptApiTest {
    @Test
    @SuppressWarnings("unchecked")
    public void nodeRequestReachesTheActivatedEventsNode() throws Throwable {
        PrireRoActivity activity = SyncHost.startApp();
        assertTrue("home", SyncHost.activate(activity, SyncHost.CODE));

        String script = "function (ctx, params, callback) {"
                + " ctx.event.node.request({path: 'pid/p2/participant-name', method: 'GET'}, function (err, res) {"
                + "  callback(err, JSON.stringify({status: res && res.statusCode, fname: res && res.body.fname})); }); }";
        Map<String, Object> out = new ObjectMapper().readValue(
                (String) AsExecutor.getInstance().runScriptSynchronously(script, null, "tests/node", 20), Map.class);
        assertEquals(200, out.get("status"));
        assertEquals("Blake", out.get("fname"));
    }
}
