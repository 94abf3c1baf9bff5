/*
 * Starts the app with an extra navigation_bar nav doc whose two tabs come from an enum data
 * source, then opens a list nav. It checks that the bar fragment shows both tab titles and the
 * first tab's badge, then taps the second tab and expects the search nav on top.
 */
package com.prirero.android.navigation;

import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.R;
import com.prirero.android.bottombar.BottomNavigationNavFragment;
import com.prirero.android.fragments.SearchNavFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The bottom tab bar (nav_navigation_bar): shown with the first nav opened, its tabs with their
 * badges from their data sources, a tab's tap running its actions. (A class of its own: the bar's
 * helper keeps the application of its first use.)
 */
@RunWith(RobolectricTestRunner.class)
public class BottomBarJobsTest {

    static java.util.Map<String, Object> bottomBar() throws Exception {
        // The first tab's badge comes from its own enum source holding badge 3, which the test
        // later finds among the bar's texts; the second tab has no badge. Each tab's action opens
        // a nav by its id.
        return NavApp.doc("{'_id':'nav_navigation_bar','fp_type':'nav','navtype':'navigation_bar_nav','title':'Tabs','enabled':true,"
                + "'ds':{'type':'enum','source':["
                + "{'_id':'tab-people','title':'People','img':'assets://background_phone.png',"
                + "'actions':[{'method':'opennav','params':{'_id':'nav_list'}}],"
                + "'badge':{'ds':{'type':'enum','source':{'badge':3}}}},"
                + "{'_id':'tab-search','title':'Find','img':'assets://background_phone.png',"
                + "'actions':[{'method':'opennav','params':{'_id':'nav_search'}}]}]}}");
    }

    @Test
    public void barShowsItsTabsWithBadgesAndATabOpensItsNav() throws Exception {
        // NavApp.start is used directly rather than MediaApp.start, with the bar doc passed as an
        // extra doc.
        PrireRoActivity activity = NavApp.start(bottomBar());
        NavApp.home(activity, "nav_home1");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_list\"}");
        NavApp.awaitTop(activity, "nav_list");

        // The bar fragment is awaited only after a first nav has been opened.
        Fragment bar = NavApp.awaitTop(activity, "bottom_navigation");
        assertTrue(bar instanceof BottomNavigationNavFragment);
        View barView = activity.findViewById(R.id.flBottomNavigation);
        NavApp.await("tabs and badge", () -> NavApp.shows(barView, "People") && NavApp.shows(barView, "Find")
                && NavApp.texts(barView).contains("3"));

        // NavApp.find returns the view showing the Find title; its click should run that tab's
        // opennav action.
        NavApp.find(barView, "Find").performClick();
        NavApp.idle();
        assertTrue(NavApp.awaitTop(activity, "nav_search") instanceof SearchNavFragment);
    }
}
