/*
 * Tests that a nav doc's scripts run at each point of its life. The nav "nav_scripts" is built in
 * memory; its on_load, on_appear and on_disappear events and its one nav-bar action all point at
 * "tests/mark", each with its own step. "tests/mark" inserts "navscript-<run>-<step>", so every
 * script that runs leaves a document to poll for. The test opens the nav over the home nav and
 * checks that load and appear ran but disappear did not. It then taps the toolbar item and pops
 * the back stack, expecting the action and the disappear marks in turn.
 */
package com.prirero.android.appscripts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.navigation.NavApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The nav scripts: a nav doc's onLoad / onAppear / onDisappear scripts and its nav-bar action script, run by NavFragment. */
@RunWith(RobolectricTestRunner.class)
public class NavScriptsTest {
    @Test
    public void navDocScriptsRunAsTheNavLoadsAppearsAndDisappearsAndItsActionRunsOnTap() throws Exception {
        // A fresh run id keeps the marked documents of one test run apart from any left in the
        // database by another.
        String run = UUID.randomUUID().toString();
        Map<String, Object> nav = new HashMap<>();
        nav.put("_id", "nav_scripts");
        nav.put("fp_type", "nav");
        nav.put("navtype", "enum_nav");
        nav.put("title", "Scripted");
        nav.put("headers", new ArrayList<>());
        nav.put("elements", new ArrayList<>());
        Map<String, Object> events = new HashMap<>();
        // Each call to mark builds new maps, so adding a title to the action below leaves these
        // event entries untouched.
        events.put("on_load", mark(run, "load"));
        events.put("on_appear", mark(run, "appear"));
        events.put("on_disappear", mark(run, "disappear"));
        nav.put("events", events);
        // The action is the same script info as an event, plus the title that becomes the menu
        // item's text.
        Map<String, Object> action = mark(run, "action");
        action.put("title", "Mark");
        nav.put("nav_bar_actions", Collections.singletonList(action));

        // The "tests" scripts doc holds the one script "mark", which joins params.run and
        // params.step into the document id it inserts.
        PrireRoActivity activity = ScriptEventHelper.startOnNavApp(Collections.singletonMap("tests", Collections.singletonMap("mark",
                "function (ctx, params, callback) {"
                + " ctx.event.db.insert({_id: 'navscript-' + params.run + '-' + params.step}, function (err) { callback(err, true); }); }")), nav);
        PrireRoDatabase db = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase();
        // The home nav is shown first, so nav_scripts is opened on top of it and popping the back
        // stack returns to home.
        NavApp.showHome(activity, "nav_home1");

        // An opennav link whose query is JSON naming the nav doc to open by its _id.
        NavApp.run("prirero://opennav?{\"_id\":\"nav_scripts\"}");
        Fragment scripted = NavApp.awaitTop(activity, "nav_scripts");
        NavApp.await("onLoad and onAppear scripts", () -> marked(db, run, "load") && marked(db, run, "appear"));
        // The nav is still on top, so its disappear script must not have run yet.
        assertFalse(marked(db, run, "disappear"));

        // The nav-bar action: a menu item on the nav's toolbar; a tap runs its script.
        Toolbar toolbar = activity.getMainToolbar();
        // The nav has a single nav-bar action, so it is the first and only menu item.
        MenuItem item = toolbar.getMenu().getItem(0);
        assertTrue("Mark".contentEquals(item.getTitle()));
        // Acts as a tap by running the item's menu id directly; flags 0 means no special handling.
        toolbar.getMenu().performIdentifierAction(item.getItemId(), 0);
        NavApp.await("action script", () -> marked(db, run, "action"));

        // Leaving the nav (back) stops it: onDisappear runs.
        activity.getSupportFragmentManager().popBackStack();
        // Popping the back stack takes the nav off screen, which is what triggers the disappear
        // script.
        NavApp.await("onDisappear script", () -> marked(db, run, "disappear"));
    }

    /**
     * Builds the script info for one step; for example mark(run, "load") gives path "tests/mark"
     * with params {run, step: "load"}, which makes the script insert "navscript-<run>-load".
     */
    private static Map<String, Object> mark(String run, String step) {
        Map<String, Object> params = new HashMap<>();
        params.put("run", run);
        params.put("step", step);
        Map<String, Object> info = new HashMap<>();
        info.put("path", "tests/mark");
        info.put("params", params);
        return info;
    }

    /**
     * Before the insert, db.get may throw or return null; both read as not marked, so the await
     * callers keep polling.
     */
    private static boolean marked(PrireRoDatabase db, String run, String step) {
        try {
            return db.get(Map.class, "navscript-" + run + "-" + step) != null;
        } catch (Exception notYet) {
            return false;
        }
    }
}
