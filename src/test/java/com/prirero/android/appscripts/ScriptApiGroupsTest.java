/*
 * Runs small scripts through the app's script runtime and checks what three API groups give back:
 * settings read as nested sub-settings, the put, get and remove results of a data cache, and the
 * device sharing export. Each test passes a script body to runJson, which wraps it as the function
 * tests/it, starts the app on the sample event with that script added, runs it synchronously and
 * parses the JSON string the script hands to its callback into a map. The started activity is kept
 * in PrireRoActivityHolder so that the sharing test can inspect the intents it started afterwards.
 */
package com.prirero.android.appscripts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.PrireRoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

/** Script API groups against the app's real parts, beyond ScriptApiTest's calls: sub-settings, cache results, sharing. */
@RunWith(RobolectricTestRunner.class)
public class ScriptApiGroupsTest {

    /**
     * Each body sees the event context as ev and must end by calling callback with a JSON object
     * string. A callback error is thrown out of ScriptEventHelper.run and fails the test. The app
     * is started again on every call.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> runJson(String body) throws Throwable {
        // The script map is nested as tests, then it, which gives the path tests/it that the run
        // below looks up.
        PrireRoActivityHolder.activity = ScriptEventHelper.startOnNavApp(
                Collections.singletonMap("tests", Collections.singletonMap("it", "function (ctx, params, callback) {\n"
                        + " var ev = ctx.event;\n" + body + "\n}")));
        // The result is read as JSON, so a script that returns anything other than a JSON object
        // string fails here.
        return new ObjectMapper().readValue(String.valueOf(ScriptEventHelper.run("tests/it", null)), Map.class);
    }

    /**
     * Static holder, so that the static runJson can pass the started activity to a test while
     * returning only the parsed map.
     */
    private static final class PrireRoActivityHolder {
        static PrireRoActivity activity;
    }

    @Test
    public void settingsHandOutNestedMapsAsSubSettings() throws Throwable {
        // Reads the same value three ways: get on the sub-settings object taken from the map under
        // sample, toObject() on that object as a plain JS object, and get with an array path. A
        // map nested two levels down (analytics, then anonymized) comes back as its boolean.
        Map<String, Object> out = runJson("var sub = ev.settings.get('sample');"
                + " callback(null, JSON.stringify({get: sub.get('welcome_text'), obj: sub.toObject().welcome_text,"
                + " path: ev.settings.get(['sample', 'welcome_text']), nested: ev.settings.get('analytics').get('anonymized')}));");
        assertEquals("Welcome to the Sample Event 2026!", out.get("get"));
        assertEquals("Welcome to the Sample Event 2026!", out.get("obj"));
        assertEquals("Welcome to the Sample Event 2026!", out.get("path"));
        // JSON true parses to Boolean.TRUE, which equals the autoboxed literal.
        assertEquals(true, out.get("nested"));
    }

    @Test
    public void cacheResultsGiveBackWhatWasPut() throws Throwable {
        // The two puts are chained through their callbacks, so the reads run only after both
        // writes. A get on a missing key gives a result whose isNull() is true rather than a plain
        // null, and after remove the removed key reads the same way.
        Map<String, Object> out = runJson("var c = ev.caches.data;"
                + " c.put('s1', 'v1', function (err) { if (err) return callback(err);"
                + "  c.put('o1', {a: 1}, function (err) { if (err) return callback(err);"
                + "   var s = c.get('s1'), o = c.get('o1'), none = c.get('none-such');"
                + "   var r = {isString: s.isString(), string: s.string(), isObject: o.isObject(), a: o.object().a, isNull: none.isNull()};"
                + "   c.remove('s1'); r.removed = c.get('s1').isNull();"
                + "   callback(null, JSON.stringify(r)); }); });");
        assertEquals(true, out.get("isString"));
        assertEquals("v1", out.get("string"));
        assertEquals(true, out.get("isObject"));
        // Going through Number keeps the check independent of the numeric type that Jackson picks
        // for the value 1.
        assertEquals(1, ((Number) out.get("a")).intValue());
        assertEquals(true, out.get("isNull"));
        assertEquals(true, out.get("removed"));
    }

    @Test
    public void sharingOpensTheSystemChooserWithTheText() throws Throwable {
        // systemExport takes the text under data.text plus a dialog title. Its result object is
        // stringified and handed back through the callback.
        Map<String, Object> out = runJson("ctx.device.sharing.systemExport({data: {text: 'See you at the keynote'}, metadata: {},"
                + " export_dialog_title: 'Share'}, function (err, res) { callback(err, JSON.stringify(res)); });");
        // The exported flag is compared as the string "true", so the result carries it as text and
        // not as a JSON boolean.
        assertEquals("true", out.get("exported"));
        // Robolectric records started intents on the shadow activity. The next one is the chooser,
        // which wraps the actual send intent under EXTRA_INTENT.
        Intent chooser = shadowOf(PrireRoActivityHolder.activity).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("See you at the keynote", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
