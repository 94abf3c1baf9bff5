package com.prirero.android.appscripts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.R;
import com.prirero.android.api.PrireRoUri;

import io.sentry.event.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The error paths of the script runtime: a throwing script, an unknown module, bad arguments. */
@RunWith(RobolectricTestRunner.class)
public class ScriptErrorsTest {
    @Test
    public void errorsComeBackToTheCallerAndThrowsGoToTheAppScriptsReporter() throws Throwable {
        Map<String, Object> tests = new HashMap<>();
        tests.put("throws", "function (ctx, params, callback) { throw new Error('boom ' + params.n); }");
        tests.put("needs_missing", "function (ctx, params, callback) { callback(null, require('lib/missing').x); }");
        tests.put("bad_key", "function (ctx, params, callback) {"
                + " ctx.app.crypto.encrypt({message: 'm', publicKey: 'not a key'}, function (err, res) { callback(err, res); }); }");
        tests.put("no_action", "function (ctx, params, callback) {"
                + " ctx.event.ui.showInAppMessage({title: 'Hello', subtitle: 'No action', duration: 2, icon_url: '',"
                + " icon_color: '#000000', content_color: '#000000', background_color: '#ffffff'}); callback(null, true); }");
        PrireRoActivity activity = ScriptEventHelper.startWithSampleEvent(Collections.singletonMap("tests", tests));
        List<Event> reports = ScriptEventHelper.captureAppScriptsReports();

        // A throwing script, run by a nav event: reported with its name and params.
        PrireRoUri.parse("prirero://runscript?{\"path\":\"tests/throws\",\"params\":{\"n\":\"1\"}}").getFunction().execute(null);
        ScriptEventHelper.waitFor(() -> !reports.isEmpty(), 20000);
        assertEquals("tests/throws", reports.get(0).getTags().get("js_script"));
        assertTrue(reports.get(0).getExtra().containsKey("param_n"));

        // The same through AsExecutor: the error reaches the caller.
        assertTrue(errorOf("tests/throws", Collections.singletonMap("n", "2")).contains("boom 2"));
        // An unknown module.
        assertTrue(errorOf("tests/needs_missing", null).contains("lib/missing"));
        // A bad argument to the API (a public key that isn't one): the error comes back.
        errorOf("tests/bad_key", null);
        // An in-app notification needs its action (the script run on a tap): without one the call
        // fails, and nothing is posted.
        errorOf("tests/no_action", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.notification_container)).getChildCount());
    }

    private static String errorOf(String path, Map<String, Object> params) throws Throwable {
        Object result;
        try {
            result = ScriptEventHelper.run(path, params);
        } catch (Throwable expected) {
            return String.valueOf(expected.getMessage());
        }
        fail(path + " gave " + result);
        return null;
    }
}
