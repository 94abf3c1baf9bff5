package com.prirero.android.appscripts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The runscript job: a nav event prirero://runscript?{path, params} runs the named script of the appscripts doc. */
@RunWith(RobolectricTestRunner.class)
public class RunScriptTest {
    @Test
    @SuppressWarnings("unchecked")
    public void runscriptNavEventRunsTheNamedScriptWithItsParams() throws Throwable {
        Map<String, Object> tests = new HashMap<>();
        tests.put("save", "function (ctx, params, callback) {"
                + " ctx.event.db.insert({_id: 'runscript-' + params.name, by: params.name}, function (err) { callback(err, true); }); }");
        ScriptEventHelper.startWithSampleEvent(Collections.singletonMap("tests", tests));

        // The parsed link's function is run with a null argument; the script path and params come
        // from the link's JSON query alone.
        PrireRoUri.parse("prirero://runscript?{\"path\":\"tests/save\",\"params\":{\"name\":\"Alex\"}}").getFunction().execute(null);

        PrireRoDatabase db = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase();
        // A one-element array because the lambda may only capture effectively final locals; it
        // carries the found document out of the poll for the assertion after it.
        Map<String, Object>[] doc = new Map[1];
        ScriptEventHelper.waitFor(() -> {
            try {
                doc[0] = db.get(Map.class, "runscript-Alex");
            } catch (Exception notYet) {
                doc[0] = null;
            }
            return doc[0] != null;
        }, 20000);
        // The script copies params.name into "by", so this checks that the link's params reached
        // the script.
        assertEquals("Alex", doc[0].get("by"));

        // Run through AsExecutor, the script's result comes back through the callback.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) ScriptEventHelper.run(
                "sample/greeting", Collections.singletonMap("name", "Blake"));
        // String.valueOf compares the title as text whatever type the row stores it as.
        assertEquals("Hello Blake!", String.valueOf(rows.get(0).get("title")));
        assertTrue(rows.get(0).containsKey("subtitle"));
    }
}
