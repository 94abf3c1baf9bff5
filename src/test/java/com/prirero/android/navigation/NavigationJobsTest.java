package com.prirero.android.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.R;
import com.prirero.android.fragments.EnumNavFragment;
import com.prirero.android.fragments.ListNavFragment;
import com.prirero.android.fragments.LoadingFragment;

import com.prirero.android.fragments.SearchNavFragment;
import com.prirero.android.ui.elements.SegmentedControl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** The navigation jobs, from the app's start on the sample event demo2026. */
@RunWith(RobolectricTestRunner.class)
public class NavigationJobsTest {

    @After
    public void closeApp() {
        // Runs after every test, pass or fail, so the next test does not start on this one's app.
        NavApp.finish();
    }

    @Test
    public void enumHomeShowsItsRowsAndATapRunsTheRowTarget() throws Exception {
        // The fragment returned for the home nav must be an EnumNavFragment.
        PrireRoActivity activity = NavApp.start();
        Fragment home = NavApp.home(activity, "nav_home1");
        assertTrue(home instanceof EnumNavFragment);
        View container = activity.findViewById(R.id.home_container);
        // Rows load asynchronously, so both labels are polled for rather than checked once.
        NavApp.await("enum rows", () -> NavApp.shows(container, "Attendees") && NavApp.shows(container, "Agenda"));

        // Tapping a row runs its target. Pending work is idled before the list nav is awaited as
        // the top fragment.
        NavApp.find(container, "Attendees").performClick();
        NavApp.idle();
        assertTrue(NavApp.awaitTop(activity, "nav_list") instanceof ListNavFragment);
    }

    @Test
    public void listNavShowsThePeopleOfTheSampleEvent() throws Exception {
        PrireRoActivity activity = NavApp.start();
        NavApp.home(activity, "nav_home1");
        // Opens nav_list by its target string, then waits for the fragment tagged with that id.
        NavApp.run("prirero://opennav?{\"_id\":\"nav_list\"}");
        Fragment list = NavApp.awaitTop(activity, "nav_list");
        NavApp.await("people rows", () -> NavApp.shows(list.getView(), "Casey Denied") && NavApp.shows(list.getView(), "Blake Example"));
        // The list hides the home under it.
        assertEquals(list.getView(), NavApp.backdrop(list.getView()));
    }

    @Test
    public void sideMenuShowsTheMenuRows() throws Exception {
        PrireRoActivity activity = NavApp.start();
        NavApp.home(activity, "nav_home1");
        // The side menu has its own container; seeing both labels there shows that its rows have
        // loaded.
        View menu = activity.findViewById(R.id.menu_container);
        NavApp.await("menu rows", () -> NavApp.shows(menu, "Attendees") && NavApp.shows(menu, "Search"));

        // A row opens its nav and the menu closes over it.
        activity.getDrawerLayout().openDrawer(GravityCompat.START, false);
        // tapMenu taps the menu row with this label while the drawer is open; the nav must then be
        // on top before the drawer is checked.
        NavApp.tapMenu(activity, "Attendees");
        NavApp.awaitTop(activity, "nav_list");
        // The drawer slides on each frame (computeScroll), as a screen draws it.
        NavApp.await("menu closed", () -> {
            // Each poll steps the drawer's scroll once, so the slide advances until
            // isNavDrawerOpen turns false.
            activity.getDrawerLayout().computeScroll();
            return !activity.isNavDrawerOpen();
        });
    }

    @Test
    public void downloadingNavOpens() throws Exception {
        PrireRoActivity activity = NavApp.start();
        NavApp.home(activity, "nav_home1");
        // nav_downloading must open as a LoadingFragment rather than as a nav fragment type.
        NavApp.run("prirero://opennav?{\"_id\":\"nav_downloading\"}");
        assertTrue(NavApp.awaitTop(activity, "nav_downloading") instanceof LoadingFragment);
    }

    @Test
    public void navOpensInTheNavPaneOrFullScreenAndBackPopsIt() throws Exception {
        PrireRoActivity activity = NavApp.start();
        NavApp.home(activity, "nav_home1");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_list\"}");
        Fragment list = NavApp.awaitTop(activity, "nav_list");
        // A plain opennav places the nav in nav_container, checked through the parent of the
        // fragment's view.
        assertEquals(R.id.nav_container, ((View) list.getView().getParent()).getId());

        // presentnav places the nav in the full-screen container instead.
        NavApp.run("prirero://presentnav?{\"_id\":\"nav_search\"}");
        Fragment search = NavApp.awaitTop(activity, "nav_search");
        assertEquals(R.id.fullscreen_container, ((View) search.getView().getParent()).getId());

        // The first back pops only the presented nav and leaves nav_list on top. The second pops
        // nav_list too and empties the back stack, after which the fragment tagged "home" is
        // visible again.
        activity.onBackPressed();
        NavApp.awaitTop(activity, "nav_list");
        NavApp.await("full screen nav popped", () -> activity.getSupportFragmentManager().findFragmentByTag("nav_search") == null);
        activity.onBackPressed();
        NavApp.await("nav popped", () -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0
                && activity.getSupportFragmentManager().findFragmentByTag("nav_list") == null);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("home").isVisible());
    }

    /** A list nav with a toolbar: a button and a segmented control, each running its tap target. */
    static Map<String, Object> toolbarNav() throws Exception {
        // Targets nested in the single-quoted document escape their quotes (\\' in Java source, \'
        // in the document). The space item has no tap; of the control's two elements, "All" has no
        // tap and "Downloads" opens nav_downloading.
        return NavApp.doc("{'_id':'nav_toolbar','fp_type':'nav','navtype':'list_nav','title':'Toolbar',"
                + "'ds':{'type':'couch','source':{'design_doc':'sample','view':'persons'}},"
                + "'render':{'type':'personrow_nav','mapping':{'title':'{{fname}} {{lname}}'}},"
                + "'toolbar':["
                + "{'type':'button','title':'Find people','on':[{'type':'tap','target':'prirero://opennav?{\\'_id\\':\\'nav_search\\'}'}]},"
                + "{'type':'space'},"
                + "{'type':'segmentedcontrol','elements':[{'title':'All','on':[]},"
                + "{'title':'Downloads','on':[{'type':'tap','target':'prirero://opennav?{\\'_id\\':\\'nav_downloading\\'}'}]}]}]}");
    }

    @Test
    public void toolbarButtonsAndSegmentedControlRunTheirTargets() throws Exception {
        // The extra nav document is given to start so nav_toolbar can be opened by id like the
        // sample's navs.
        PrireRoActivity activity = NavApp.start(toolbarNav());
        NavApp.home(activity, "nav_home1");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_toolbar\"}");
        Fragment nav = NavApp.awaitTop(activity, "nav_toolbar");
        View toolbar = nav.getView().findViewById(R.id.toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        // The control is found by walking the toolbar's view tree, and is polled for until it is
        // present.
        SegmentedControl segments = NavApp.await("segmented control", () -> findSegments(toolbar));
        assertEquals(2, segments.getChildCount());
        // Before any tap, the first element starts selected.
        assertTrue(segments.getChildAt(0).isSelected());

        // Tapping "Downloads" moves the selection to it and also runs its own tap target.
        NavApp.find(segments, "Downloads").performClick();
        NavApp.idle();
        assertTrue(segments.getChildAt(1).isSelected());
        assertTrue(!segments.getChildAt(0).isSelected());
        assertTrue(NavApp.awaitTop(activity, "nav_downloading") instanceof LoadingFragment);

        // The button is found by its title text; its target opens nav_search as a
        // SearchNavFragment.
        NavApp.find(toolbar, "Find people").performClick();
        NavApp.idle();
        assertTrue(NavApp.awaitTop(activity, "nav_search") instanceof SearchNavFragment);
    }

    /**
     * Depth-first search that checks the view itself before its children. It returns the first
     * SegmentedControl met, or null when there is none, so await keeps polling.
     */
    private static SegmentedControl findSegments(View view) {
        if (view instanceof SegmentedControl) {
            return (SegmentedControl) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                SegmentedControl found = findSegments(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void listNavSearchesItsRowsUnderStickyGroupHeaders() throws Exception {
        PrireRoActivity activity = NavApp.start();
        NavApp.home(activity, "nav_home1");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_list\"}");
        Fragment list = NavApp.awaitTop(activity, "nav_list");
        androidx.recyclerview.widget.RecyclerView recycler = list.getView().findViewById(R.id.list);
        // The small screen shows the first rows; the adapter holds all five.
        NavApp.await("people rows", () -> recycler.getAdapter().getItemCount() == 5 && NavApp.shows(list.getView(), "Blake Example"));

        // Rows are grouped by company, each group under its header.
        com.prirero.android.adapters.recyclerviews.GroupedListRecyclerAdapter adapter =
                (com.prirero.android.adapters.recyclerviews.GroupedListRecyclerAdapter) recycler.getAdapter();
        // Each pair is "row title|header text", built by creating and binding a header holder for
        // the row's position as the sticky decoration would.
        List<String> headers = new java.util.ArrayList<>();
        List<Long> headerIds = new java.util.ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // The adapter is used through StickyHeaderAdapter, the interface the sticky header
            // decoration calls.
            ca.barrenechea.widget.recyclerview.decoration.StickyHeaderAdapter sticky = adapter;
            androidx.recyclerview.widget.RecyclerView.ViewHolder holder = sticky.onCreateHeaderViewHolder(recycler);
            sticky.onBindHeaderViewHolder(holder, i);
            headers.add(adapter.getVisibleList().get(i).title + "|" + ((android.widget.TextView) holder.itemView.findViewById(R.id.title)).getText());
            headerIds.add(adapter.getHeaderId(i));
        }
        assertTrue(headers.toString(), headers.contains("Alex Sample|Sample Corp"));
        assertTrue(headers.toString(), headers.contains("Dana Rules|Sample Corp"));
        assertTrue(headers.toString(), headers.contains("Blake Example|Example Ltd"));
        // The five rows fall under three distinct header ids, the key by which the decoration
        // groups them.
        assertEquals(3, new java.util.HashSet<>(headerIds).size());

        // The search field in the toolbar narrows the rows (after its 500 ms pause).
        androidx.appcompat.widget.SearchView search = (androidx.appcompat.widget.SearchView)
                activity.getMainToolbar().getMenu().findItem(R.id.menu_search).getActionView();
        // With submit false only the text changes, so the list narrows through the field's delayed
        // filter rather than a submit.
        search.setQuery("blake", false);
        // Advancing the main looper 600 ms moves the clock past the 500 ms pause, so the delayed
        // filter runs.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        // One row remains in the adapter, and other rows are gone from the screen.
        NavApp.await("search result", () -> adapter.getItemCount() == 1 && NavApp.shows(list.getView(), "Blake Example"));
        assertTrue(!NavApp.shows(list.getView(), "Alex Sample"));
    }

    @Test
    public void screensTakeTheEventThemeWithTheNavsOwnOverride() throws Exception {
        // The theme's list_row values in this nav document apply to this nav only; home rows keep
        // the event theme.
        PrireRoActivity activity = NavApp.start(NavApp.doc("{'_id':'nav_themed','fp_type':'nav','navtype':'list_nav','title':'Themed',"
                + "'theme':{'list_row':{'background_color':'#FF00AA00','title':{'font_color':'#FFAA0000'}}},"
                + "'ds':{'type':'couch','source':{'design_doc':'sample','view':'persons'}},"
                + "'render':{'type':'personrow_nav','mapping':{'title':'{{fname}} {{lname}}'}}}"));
        NavApp.home(activity, "nav_home1");
        View home = activity.findViewById(R.id.home_container);
        // The sample theme's rows (layouts.list_row) on the home screen.
        View homeRow = NavApp.await("home rows", () -> NavApp.find(home, "Attendees"));
        // The home row keeps the sample theme's background, a value different from this nav's
        // override.
        assertEquals(0xFFFFFFFF, ((android.graphics.drawable.ColorDrawable) homeRow.getBackground()).getColor());

        NavApp.run("prirero://opennav?{\"_id\":\"nav_themed\"}");
        Fragment list = NavApp.awaitTop(activity, "nav_themed");
        View row = NavApp.await("themed rows", () -> NavApp.find(list.getView(), "Casey Denied"));
        // The themed row's background and title colour equal the background_color and title
        // font_color given in the nav's theme.
        assertEquals(0xFF00AA00, ((android.graphics.drawable.ColorDrawable) row.getBackground()).getColor());
        android.widget.TextView title = row.findViewById(R.id.title);
        assertEquals(0xFFAA0000, title.getCurrentTextColor());
        // The nav's title in the main toolbar reads on the themed bar.
        assertTrue(NavApp.readable(NavApp.await("bar title", () -> NavApp.label(activity.getMainToolbar(), "Themed"))));
    }

    @Test
    public void searchNavShowsTheNodesResultsForTheSubmittedText() throws Exception {
        PrireRoActivity activity = NavApp.start();
        // The search nav's results come from the node, so a node auth key is set up before the
        // navs open.
        NavApp.useNodeAuthKey();
        NavApp.home(activity, "nav_home1");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_search\"}");
        Fragment search = NavApp.awaitTop(activity, "nav_search");
        androidx.appcompat.widget.SearchView field = (androidx.appcompat.widget.SearchView)
                activity.getMainToolbar().getMenu().findItem(R.id.menu_search).getActionView();
        // Submitting with true sends the text. Matching results must appear and a non-matching
        // person must stay absent.
        field.setQuery("example", true);
        NavApp.await("search results", () -> NavApp.shows(search.getView(), "Blake Example"));
        assertTrue(!NavApp.shows(search.getView(), "Alex Sample"));
    }

    /** An enum nav with one element per row type, each bound from its own enum data source. */
    static Map<String, Object> allRowTypes() throws Exception {
        // Builds one element per RowRenderType, separated by commas. Each element renders with
        // that type and reads an enum record whose kind is the type's name, so a row type X titles
        // its row "Row X". The record also carries names, images and start and end times for the
        // row types to bind.
        StringBuilder elements = new StringBuilder();
        for (com.prirero.android.models.navdoc.RowRenderType type : com.prirero.android.models.navdoc.RowRenderType.values()) {
            elements.append(elements.length() == 0 ? "" : ",")
                    .append("{'navtype':'").append(type.getRowType()).append("','render':{'type':'").append(type.getRowType())
                    .append("','mapping':{'title':'Row {{kind}}','subtitle':'{{fname}} {{lname}}',")
                    .append("'images':'[\\'assets://background_phone.png\\']'}},")
                    .append("'ds':{'type':'enum','source':[{'kind':'").append(type.getRowType())
                    .append("','fname':'Alex','lname':'Sample','images':['banner-1'],")
                    .append("'start':'2026-06-01T09:00:00Z','end':'2026-06-01T10:00:00Z'}]},'on':[]}");
        }
        // The joined elements form the 'elements' array of an enum_nav with an empty headers list.
        return NavApp.doc("{'_id':'nav_rows','fp_type':'nav','navtype':'enum_nav','title':'Rows','headers':[],'elements':[" + elements + "]}");
    }

    @Test
    public void eachRowTypeInflatesAndBindsItsDataThroughTheTemplates() throws Exception {
        PrireRoActivity activity = NavApp.start(allRowTypes());
        NavApp.home(activity, "nav_home1");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_rows\"}");
        Fragment rows = NavApp.awaitTop(activity, "nav_rows");
        // missing is rebuilt on every poll, so after a timeout it holds the types still absent on
        // the last try.
        List<String> missing = new java.util.ArrayList<>();
        try {
            NavApp.await("a row of each type", () -> {
                missing.clear();
                for (com.prirero.android.models.navdoc.RowRenderType type : com.prirero.android.models.navdoc.RowRenderType.values()) {
                    // EmptyRow has no title and counts as shown. BannerRow is checked by its
                    // ViewFlipper having children rather than by its title.
                    boolean shown = type == com.prirero.android.models.navdoc.RowRenderType.EmptyRow
                            // A banner row shows its images only.
                            || (type == com.prirero.android.models.navdoc.RowRenderType.BannerRow ? bannerShown(rows.getView())
                            : NavApp.shows(rows.getView(), "Row " + type.getRowType()));
                    if (!shown) {
                        missing.add(type.getRowType());
                    }
                }
                return missing.isEmpty();
            });
        } catch (AssertionError e) {
            // On timeout the message lists the missing types and NavApp.tree's dump of the view
            // tree, keeping the original error as its cause.
            throw new AssertionError("rows not shown: " + missing + "\n" + NavApp.tree(rows.getView(), ""), e);
        }
    }

    /**
     * Depth-first search for a ViewFlipper with at least one child. A flipper without children
     * returns false, and the loop goes on to its siblings.
     */
    private static boolean bannerShown(View view) {
        if (view instanceof android.widget.ViewFlipper) {
            return ((android.widget.ViewFlipper) view).getChildCount() > 0;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (bannerShown(((android.view.ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void listNavFiltersItsRowsByTheChoicesPickedOnItsFilterScreen() throws Exception {
        // One filter, titled Company, whose key template renders each row's company field as the
        // choice the row falls under.
        PrireRoActivity activity = NavApp.start(NavApp.doc("{'_id':'nav_filtered','fp_type':'nav','navtype':'list_nav','title':'Filtered',"
                + "'filters':[{'title':'Company','key':'{{company}}'}],"
                + "'ds':{'type':'couch','source':{'design_doc':'sample','view':'persons'}},"
                + "'render':{'type':'personrow_nav','mapping':{'title':'{{fname}} {{lname}}'}}}"));
        NavApp.home(activity, "nav_home1");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_filtered\"}");
        Fragment list = NavApp.awaitTop(activity, "nav_filtered");
        // All five rows are in the adapter before any filter is picked.
        NavApp.await("people rows", () -> ((androidx.recyclerview.widget.RecyclerView) list.getView().findViewById(R.id.list))
                .getAdapter().getItemCount() == 5);

        android.view.Menu menu = activity.getMainToolbar().getMenu();
        // The filter trigger in the main toolbar is polled for until it is both present and
        // visible.
        NavApp.await("filter button", () -> menu.findItem(R.id.menu_filtering_trigger) != null && menu.findItem(R.id.menu_filtering_trigger).isVisible());
        menu.performIdentifierAction(R.id.menu_filtering_trigger, 0);
        // The filter screen is its own fragment, tagged with the nav id plus "-filter".
        Fragment filters = NavApp.awaitTop(activity, "nav_filtered-filter");
        android.widget.ExpandableListView choices = filters.getView().findViewById(R.id.filters_list);
        View choice = NavApp.await("company choices", () -> NavApp.find(choices, "Sample Corp"));
        // Climbs from the matched text up to the list's own child row, which is the view
        // performItemClick is given.
        while (choice.getParent() != choices) {
            choice = (View) choice.getParent();
        }
        // The position and id for the click are taken from that child row.
        int position = choices.getPositionForView(choice);
        choices.performItemClick(choice, position, choices.getItemIdAtPosition(position));
        // Back saves the choices and returns to the list, which shows the matching rows only.
        activity.onBackPressed();

        Fragment filtered = NavApp.awaitTop(activity, "nav_filtered");
        androidx.recyclerview.widget.RecyclerView recycler = filtered.getView().findViewById(R.id.list);
        // Two of the five rows belong to the chosen company, and both must show.
        NavApp.await("rows of Sample Corp", () -> recycler.getAdapter().getItemCount() == 2
                && NavApp.shows(filtered.getView(), "Dana Rules") && NavApp.shows(filtered.getView(), "Alex Sample"));
    }
}
