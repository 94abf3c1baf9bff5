package com.prirero.android.navigation;

import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.R;
import com.prirero.android.fragments.EnumNavFragment;
import com.prirero.android.fragments.ListNavFragment;
import com.prirero.android.fragments.LoadingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The navigation jobs, from the app's start on the sample event demo2026. */
@RunWith(RobolectricTestRunner.class)
public class NavigationJobsTest {

    @Test
    public void enumHomeShowsItsRowsAndATapRunsTheRowTarget() throws Exception {
        PrireRoActivity activity = NavApp.start();
        Fragment home = NavApp.showHome(activity, "nav_home1");
        assertTrue(home instanceof EnumNavFragment);
        View container = activity.findViewById(R.id.home_container);
        NavApp.await("enum rows", () -> NavApp.shows(container, "Attendees") && NavApp.shows(container, "Agenda"));

        NavApp.find(container, "Attendees").performClick();
        NavApp.idle();
        assertTrue(NavApp.awaitTop(activity, "nav_list") instanceof ListNavFragment);
    }

    @Test
    public void listNavShowsThePeopleOfTheSampleEvent() throws Exception {
        PrireRoActivity activity = NavApp.start();
        NavApp.showHome(activity, "nav_home1");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_list\"}");
        Fragment list = NavApp.awaitTop(activity, "nav_list");
        NavApp.await("people rows", () -> NavApp.shows(list.getView(), "Alex Sample") && NavApp.shows(list.getView(), "Blake Example"));
    }

    @Test
    public void sideMenuShowsTheMenuRows() throws Exception {
        PrireRoActivity activity = NavApp.start();
        NavApp.showHome(activity, "nav_home1");
        View menu = activity.findViewById(R.id.menu_container);
        NavApp.await("menu rows", () -> NavApp.shows(menu, "Attendees") && NavApp.shows(menu, "Search"));
    }

    @Test
    public void downloadingNavOpens() throws Exception {
        PrireRoActivity activity = NavApp.start();
        NavApp.showHome(activity, "nav_home1");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_downloading\"}");
        assertTrue(NavApp.awaitTop(activity, "nav_downloading") instanceof LoadingFragment);
    }
}
