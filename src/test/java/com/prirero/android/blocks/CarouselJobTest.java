/*
 * Opens a carousel_nav fed by the sample/carousel script and checks that it has two pages,
 * starting with "Day 1". It then checks that an image tap does nothing on the first page, and that
 * on the last page it runs the nav's last_page_tap target and opens nav_list as a ListNavFragment.
 */
package com.prirero.android.blocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.R;
import com.prirero.android.fragments.CarouselNavFragment;
import com.prirero.android.fragments.ListNavFragment;
import com.prirero.android.navigation.NavApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** carousel_nav, from the app's start on the sample event: its pages from the sample script, and its LastPageTap event. */
@RunWith(RobolectricTestRunner.class)
public class CarouselJobTest {

    @Test
    public void carouselShowsItsPagesAndALastPageTapRunsItsTarget() throws Exception {
        // The target's quotes are escaped twice in Java, so the document keeps the opennav JSON
        // inside its string value.
        PrireRoActivity activity = NavApp.start(NavApp.doc("{'_id':'nav_carousel_days','fp_type':'nav','navtype':'carousel_nav','title':'Days',"
                + "'ds':{'type':'javascript','source':{'path':'sample/carousel'}},"
                + "'render':{'mapping':{'title':'{{title}}','img':'{{img}}','caption_bottom':'Swipe for more'}},"
                + "'on':[{'type':'last_page_tap','target':'prirero://opennav?{\\\"_id\\\":\\\"nav_list\\\"}'}]}"));
        BlocksApp.withScript("unused", "function (ctx, params, callback) { callback(null, true); }");
        NavApp.showHome(activity, "nav_home1");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_carousel_days\"}");
        Fragment f = NavApp.awaitTop(activity, "nav_carousel_days");
        assertTrue(f instanceof CarouselNavFragment);
        ViewPager pager = f.getView().findViewById(R.id.pager);
        NavApp.await("first page", () -> NavApp.shows(pager, "Day 1"));
        // With two pages, index 1 is the last one.
        assertEquals(2, pager.getAdapter().getCount());

        // A tap on the first page does nothing; on the last page it runs the nav's LastPageTap target.
        BlocksApp.first(pager, View.class, v -> v.getId() == R.id.image && v.isShown()).performClick();
        NavApp.idle();
        assertEquals(f, NavApp.top(activity));
        // Jumps straight to the last page without smooth scrolling.
        pager.setCurrentItem(1, false);
        NavApp.await("last page", () -> NavApp.shows(pager, "Day 2"));
        // The lookup waits until a shown image has a click listener; that listener is what runs
        // the last_page_tap target.
        View lastImage = NavApp.await("last page image", () -> BlocksApp.first(pager, View.class,
                v -> v.getId() == R.id.image && v.hasOnClickListeners() && v.isShown()));
        lastImage.performClick();
        assertTrue(NavApp.awaitTop(activity, "nav_list") instanceof ListNavFragment);
    }
}
