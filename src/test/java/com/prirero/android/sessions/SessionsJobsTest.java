package com.prirero.android.sessions;

import static com.prirero.android.sessions.SessionsApp.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.R;
import com.prirero.android.fragments.SessionsListFragment;
import com.prirero.android.navigation.NavApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sessions list job, from the app's start on the sample event demo2026: day pages, search, filters. */
@RunWith(RobolectricTestRunner.class)
public class SessionsJobsTest {

    @Test
    public void sessionsListShowsDayPagesSearchedAndFiltered() throws Exception {
        PrireRoActivity activity = NavApp.start(SessionsApp.designDoc(), SessionsApp.sessionsNav(),
                session("session-a", "Keynote talk", "Hall A", 1, 1798794000L),
                session("session-b", "Workshop talk", "Room 2", 1, 1798799400L),
                session("session-c", "Panel talk", "Hall A", 2, 1798884000L));
        NavApp.showHome(activity, "nav_home1");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_sessions_demo\"}");
        Fragment f = NavApp.awaitTop(activity, "nav_sessions_demo");
        ViewPager pager = f.getView().findViewById(R.id.sessions_pager);
        try {
            NavApp.await("day pages", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
            assertEquals("Day day1", pager.getAdapter().getPageTitle(0).toString());
            NavApp.await("first day rows", () -> NavApp.shows(pager, "Keynote talk") && NavApp.shows(pager, "Workshop talk"));
            // A day page the framework makes again from its saved state (rotation, process death) keeps its rows.
            Fragment page = f.getChildFragmentManager().getFragments().get(0);
            Fragment restored = new SessionsListFragment();
            restored.setArguments(page.getArguments());
            restored.setInitialSavedState(f.getChildFragmentManager().saveFragmentInstanceState(page));
            f.getChildFragmentManager().beginTransaction().add(restored, "restored page").commitNow();
            ExpandableListView restoredRows = restored.getView().findViewById(R.id.list);
            assertEquals(2, restoredRows.getExpandableListAdapter().getGroupCount());
            f.getChildFragmentManager().beginTransaction().remove(restored).commitNow();
            // A row's tag shows its text, though the row's layout starts with it hidden.
            assertTrue(SessionsApp.all(pager, TextView.class).stream().anyMatch(t -> t.getId() == R.id.tag
                    && t.getVisibility() == View.VISIBLE && "Hall A".contentEquals(t.getText())));

            SearchView search = (SearchView) SessionsApp.menuItem(activity, R.id.menu_search).getActionView();
            search.setIconified(false);
            search.setQuery("works", true);
            SessionsApp.await("searched rows", () -> !NavApp.shows(pager, "Keynote talk") && NavApp.shows(pager, "Workshop talk"));
            search.setQuery("", true);
            SessionsApp.await("rows after search", () -> NavApp.shows(pager, "Keynote talk"));

            // Filter on the room: the filter screen lists the rooms of the rows.
            activity.getMainToolbar().getMenu().performIdentifierAction(R.id.menu_filtering_trigger, 0);
            Fragment filter = SessionsApp.await("filter screen", () -> {
                Fragment ff = activity.getSupportFragmentManager().findFragmentByTag("nav_sessions_demo-filter");
                return ff != null && ff.getView() != null && NavApp.shows(ff.getView(), "Room 2") ? ff : null;
            });
            ExpandableListView choices = SessionsApp.all(filter.getView(), ExpandableListView.class).get(0);
            // Group "Room" at 0, its sorted choices "Hall A" at 1 and "Room 2" at 2.
            choices.performItemClick(choices.getChildAt(2), 2, choices.getItemIdAtPosition(2));
            activity.getMainToolbar().getMenu().performIdentifierAction(R.id.menu_done, 0);
            SessionsApp.await("filter gone", () -> activity.getSupportFragmentManager().findFragmentByTag("nav_sessions_demo-filter") == null);
            // The sessions screen's view is made anew when the filter screen goes.
            SessionsApp.await("filtered rows", () -> !NavApp.shows(f.getView(), "Keynote talk") && NavApp.shows(f.getView(), "Workshop talk"));

            // The sample's sessions show their start as a reader reads it.
            NavApp.run("prirero://opennav?{\"_id\":\"nav_sessions\"}");
            View sample = NavApp.awaitTop(activity, "nav_sessions").getView();
            SessionsApp.await("the sample's rows", () -> NavApp.shows(sample, "Opening keynote") && NavApp.shows(sample, "10:00"));
        } finally {
            SessionsApp.dump(f.getView());
        }
    }
}
