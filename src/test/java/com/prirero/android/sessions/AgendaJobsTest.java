/*
 * Opens a built agenda nav from the home nav, with its scripts loaded through SessionsApp, and
 * checks what its day pager shows: rows of each kind, paging, the calendar picker, the filter
 * sheet, search, the no_content label and in-app notices sent by scripts. A last test uses the
 * sample's own nav_agenda after NavApp.loadEvent and checks its no_results label. Rows arrive
 * asynchronously, so each check polls with SessionsApp.await rather than reading once.
 */
package com.prirero.android.sessions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.R;
import com.prirero.android.navigation.NavApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The agenda job, from the app's start: days, rows, paging, the calendar picker, filters and search. */
@RunWith(RobolectricTestRunner.class)
public class AgendaJobsTest {

    @Test
    public void agendaShowsDaysRowsAndPagesAndNarrows() throws Exception {
        // Scripts are loaded before the nav is opened; the agenda script is registered under the
        // name "agenda".
        PrireRoActivity activity = NavApp.start(SessionsApp.agendaNav());
        SessionsApp.loadScripts(SessionsApp.map("agenda", SessionsApp.AGENDA_SCRIPT));
        NavApp.showHome(activity, "nav_home1");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_agenda_demo\"}");
        Fragment f = NavApp.awaitTop(activity, "nav_agenda_demo");
        ViewPager pager = f.getView().findViewById(R.id.sessions_pager);
        try {
            // Day 1: a regular row, a master with its inline row, a banner, then the next page.
            SessionsApp.await("first day rows", () -> NavApp.shows(pager.getChildAt(0), "Agenda keynote")
                    && NavApp.shows(pager.getChildAt(0), "Inline talk"));
            // Takes the first page's RecyclerView from the pager's first child. Scrolling to its
            // last row brings the banner into view.
            RecyclerView day1 = SessionsApp.all(pager.getChildAt(0), RecyclerView.class).get(0);
            day1.scrollToPosition(day1.getAdapter().getItemCount() - 1);
            SessionsApp.await("banner row", () -> NavApp.shows(day1, "Sponsor banner"));
            // Reaching the last row loads the page it names.
            SessionsApp.await("next page", () -> {
                // Each poll scrolls to the current last row again, since the appended page makes
                // the list longer.
                day1.scrollToPosition(day1.getAdapter().getItemCount() - 1);
                return NavApp.shows(day1, "Late session");
            });

            // The calendar picker's second day shows the second page.
            NavApp.find(f.getView().findViewById(R.id.flCalendar), "Sat").performClick();
            // Picking "Sat" moves the pager to page 1, and "Fri" moves it back to page 0.
            SessionsApp.await("second day", () -> pager.getCurrentItem() == 1);
            assertEquals(1, pager.getCurrentItem());
            NavApp.find(f.getView().findViewById(R.id.flCalendar), "Fri").performClick();
            SessionsApp.await("first day", () -> pager.getCurrentItem() == 0);

            // Filters: the room filter's "Room 2" reloads the days with the filter.
            activity.getMainToolbar().getMenu().performIdentifierAction(R.id.menu_filtering_trigger, 0);
            // The sheet is found by its tag on the agenda fragment's manager. The condition
            // returns null until its view shows "Room 2", so the wait goes on.
            DialogFragment sheet = SessionsApp.await("filters sheet", () -> {
                Fragment s = f.getFragmentManager().findFragmentByTag("agenda_filter_dialog");
                return s != null && s.getView() != null && NavApp.shows(s.getView(), "Room 2") ? (DialogFragment) s : null;
            });
            NavApp.find(sheet.getView(), "Room 2").performClick();
            SessionsApp.await("filtered rows", () -> !NavApp.shows(pager, "Agenda keynote") && NavApp.shows(pager, "Track block"));
            // A second tap on "Room 2" clears that choice, so once the sheet is dismissed the
            // unfiltered rows return.
            NavApp.find(sheet.getView(), "Room 2").performClick();
            sheet.dismiss();
            SessionsApp.await("unfiltered rows", () -> NavApp.shows(pager, "Agenda keynote"));

            // Search: the submitted query goes to the rows' source.
            SearchView search = (SearchView) SessionsApp.menuItem(activity, R.id.menu_search).getActionView();
            // The field is opened before the query is submitted with true. Clearing it later with
            // an empty query brings back the rows the search hid.
            search.setIconified(false);
            search.setQuery("keynote", true);
            SessionsApp.await("searched rows", () -> NavApp.shows(pager, "Agenda keynote") && !NavApp.shows(pager, "Track block"));
            search.setQuery("", false);
            SessionsApp.await("rows after search", () -> NavApp.shows(pager, "Track block"));
        } finally {
            // Dumps the page's view tree whether or not a step failed, showing what was on screen.
            SessionsApp.dump(f.getView());
        }
    }

    /** Every day off: the nav's no_content label shows, its icon being an empty string. */
    @Test
    public void allDaysOffShowTheNoContentLabel() throws Exception {
        Map<String, Object> nav = SessionsApp.agendaNav();
        // The calendar source becomes an enum source with one disabled day, so no day has content
        // and the nav falls back to its no_content block.
        nav.put("calendar_ds", SessionsApp.map("type", "enum", "source", SessionsApp.map("selected_day_index", 0,
                "days", SessionsApp.list(SessionsApp.map("date", 1, "day_of_week", "Fri", "accessibility_text", "Friday 1",
                        "enabled", false, "page", SessionsApp.map("day", 0))))));
        nav.put("no_content", SessionsApp.map("icon", "", "label", "agenda.no_content"));
        // A separate id keeps this nav apart from the unmodified agenda nav.
        nav.put("_id", "nav_agenda_off");
        PrireRoActivity activity = NavApp.start(nav);
        NavApp.showHome(activity, "nav_home1");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_agenda_off\"}");
        Fragment f = NavApp.awaitTop(activity, "nav_agenda_off");
        SessionsApp.await("the no-content label", () -> NavApp.shows(f.getView(), "agenda.no_content"));
    }

    /** Notices sent by an app script (ctx.event.sendInAppNotification), run by prirero://runscript. */
    static String notice(String name, String data) {
        // Builds script source that sends one in-app notice with the given name and data, a
        // JavaScript object literal, then calls back with (null, true).
        return "function (ctx, params, callback) { ctx.event.sendInAppNotification('" + name + "', " + data + "); callback(null, true); }";
    }

    @Test
    public void rowsUpdateAndReloadSlotNoticesChangeTheShownRows() throws Exception {
        PrireRoActivity activity = NavApp.start(SessionsApp.agendaNav());
        // "move" appends " (moved)" to the title of row a-talk using its params, "hall" sets the
        // subtitle of a-key, and "slot" reloads the slot a-track.
        SessionsApp.loadScripts(SessionsApp.map("agenda", SessionsApp.AGENDA_SCRIPT,
                "move", notice("rows:update", "{target: 'a-talk', updates: {title: params.title + ' (moved)'}}"),
                "hall", notice("rows:update", "{target: 'a-key', updates: {subtitle: 'Hall B'}}"),
                "slot", notice("agenda:reload-slot", "{target: 'a-track'}")));
        NavApp.showHome(activity, "nav_home1");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_agenda_demo\"}");
        Fragment f = NavApp.awaitTop(activity, "nav_agenda_demo");
        // The first page is polled until it exists and shows the inline row; that same view is
        // read after each notice.
        View day1 = SessionsApp.await("first day rows", () -> {
            View page = ((ViewPager) f.getView().findViewById(R.id.sessions_pager)).getChildAt(0);
            return page != null && NavApp.shows(page, "Inline talk") ? page : null;
        });

        // rows:update: the fields given replace the target row's (inside a master too).
        NavApp.run("prirero://runscript?{\"path\":\"sessions/move\",\"params\":{\"title\":\"Inline talk\"}}");
        // The title param "Inline talk" is rendered into the update, so the inline row reads
        // "Inline talk (moved)".
        SessionsApp.await("updated inline row", () -> NavApp.shows(day1, "Inline talk (moved)"));
        NavApp.run("prirero://runscript?{\"path\":\"sessions/hall\"}");
        SessionsApp.await("updated row", () -> NavApp.shows(day1, "Hall B") && NavApp.shows(day1, "Agenda keynote"));

        // agenda:reload-slot: the master's inline rows go.
        NavApp.run("prirero://runscript?{\"path\":\"sessions/slot\"}");
        SessionsApp.await("slot emptied", () -> !NavApp.shows(day1, "Inline talk") && NavApp.shows(day1, "Track block"));
    }

    /** The sample's agenda: a search that finds nothing shows the nav's no_results label. */
    @Test
    public void sampleAgendaSearchFindingNothingSaysSo() throws Exception {
        PrireRoActivity activity = NavApp.start();
        // Loads the sample event, whose own nav_agenda is opened below instead of a built nav.
        NavApp.loadEvent();
        NavApp.showHome(activity, "nav_home1");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_agenda\"}");
        Fragment f = NavApp.awaitTop(activity, "nav_agenda");
        ViewPager pager = f.getView().findViewById(R.id.sessions_pager);
        SessionsApp.await("first day rows", () -> NavApp.shows(pager, "Opening keynote"));
        // Its times as a reader reads them.
        assertTrue(NavApp.shows(pager, "10:00") && NavApp.shows(pager, "11:00"));

        SearchView search = (SearchView) SessionsApp.menuItem(activity, R.id.menu_search).getActionView();
        search.setIconified(false);
        // A query matching no session must show the no_results text and hide the rows; an empty
        // query brings them back.
        search.setQuery("no such session", true);
        SessionsApp.await("the no-results label", () -> NavApp.shows(pager, "No sessions match your search.")
                && !NavApp.shows(pager, "Opening keynote"));
        search.setQuery("", false);
        SessionsApp.await("rows after search", () -> NavApp.shows(pager, "Opening keynote"));
    }
}
