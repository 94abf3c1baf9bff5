/*
 * Under a 720dp-wide landscape configuration the app runs in dual panes. The first nav opened from
 * home goes into nav_container and covers the home. A second goes into nav_container2 while the
 * first stays added and visible. Back removes only the second and leaves the first resumed.
 */
package com.prirero.android.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** On a tablet in landscape, a nav opened over another goes to the second pane, beside the first. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp-land")
public class TabletNavJobsTest {

    @Test
    public void secondNavOpensInTheSecondPaneBesideTheFirstAndBackPopsIt() throws Exception {
        PrireRoActivity activity = NavApp.start();
        // The qualifier must switch the app into dual panes; every later check depends on it.
        assertTrue(PrireRoApplication.getInstance().isDualPanes());
        NavApp.home(activity, "nav_home1");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_list\"}");
        Fragment list = NavApp.awaitTop(activity, "nav_list");
        assertEquals(R.id.nav_container, ((View) list.getView().getParent()).getId());
        // Widths are zero until layout has run, so the pane is awaited as laid out before its
        // backdrop is checked.
        NavApp.await("list pane laid out", () -> list.getView().getWidth() > 0);
        assertEquals("the home shows not through the list's pane", list.getView(), NavApp.backdrop(list.getView()));

        NavApp.run("prirero://opennav?{\"_id\":\"nav_search\"}");
        Fragment second = NavApp.awaitTop(activity, "nav_search");
        assertEquals(R.id.nav_container2, ((View) second.getView().getParent()).getId());
        assertTrue(list.isAdded() && list.isVisible());
        NavApp.await("second pane shown", () -> second.getView().isShown() && second.getView().getWidth() > 0);
        // The second pane's title reads on its bar.
        assertTrue(NavApp.readable(NavApp.await("pane title", () -> NavApp.label(second.getView().findViewById(R.id.fragment_toolbar_id), "Search"))));

        activity.onBackPressed();
        NavApp.await("second pane popped", () -> activity.getSupportFragmentManager().findFragmentByTag("nav_search") == null);
        assertTrue(list.isResumed());
    }
}
