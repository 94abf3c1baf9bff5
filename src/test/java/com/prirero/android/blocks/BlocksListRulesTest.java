/*
 * Tests a blocks_list_nav against the NEWS script, which builds three text blocks per day and
 * narrows them by search text, by the first filter's value and by a day passed through
 * reload_with_params. Each test calls start() to boot the activity with the nav document, then
 * open() to register the script, show the home and open the nav until three titles show. It then
 * searches, sends a notice, picks a filter option or refreshes, and waits on BlocksApp.shownTitles
 * for the exact titles in order. The nav's reload_on list names every notice these tests send.
 */
package com.prirero.android.blocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.R;
import com.prirero.android.fragments.BlocksListNavFragment;
import com.prirero.android.navigation.NavApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The rules blocks_list_nav rests on: search, notices (insert at the bottom, filter, new content), reload-with and refresh. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // room for every row of the list on screen
public class BlocksListRulesTest {
    // Literal strings only: Rhino's concatenated strings are not plain Java strings.
    static final String NEWS = "function (ctx, params, callback) {"
            + " var day = params.reload_with_params ? params.reload_with_params.day : 1;"
            + " var all = day == 2 ? [['d2-0', 'Day 2 opening'], ['d2-1', 'Day 2 lunch'], ['d2-2', 'Day 2 party']]"
            + "   : [['d1-0', 'Day 1 opening'], ['d1-1', 'Day 1 lunch'], ['d1-2', 'Day 1 party']];"
            + " var shown = all.filter(function (b) { return !params.search || b[1].indexOf(params.search) >= 0; });"
            + " if (params.filters) shown = shown.filter(function (b) { return String(params.filters[0].value) == b[0]; });"
            + " callback(null, shown.map(function (b) { return {block_type: 'block_text', id: b[0],"
            + "   layout: {height: 'single', width: 'full'}, data: {content: {title: b[1]}}}; })); }";

    /**
     * Registers NEWS under the name news, which matches the nav's ds path blocks/news, before the
     * nav opens. It then waits for the three day-1 titles, so each test acts only on a loaded
     * list; the condition yields null, not false, while fewer titles show.
     */
    private static Fragment open(PrireRoActivity activity) throws Exception {
        BlocksApp.withScript("news", NEWS);
        NavApp.showHome(activity, "nav_home1");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_news\"}");
        Fragment f = NavApp.awaitTop(activity, "nav_news");
        NavApp.await("list", () -> BlocksApp.shownTitles(f.getView()).size() == 3 ? true : null);
        return f;
    }

    /**
     * The nav is searchable, which gives the toolbar search the first test uses. Its one filter
     * group has a single option that keeps the block with id d1-1, and it starts the script with
     * empty params.
     */
    private static PrireRoActivity start() throws Exception {
        return NavApp.start(NavApp.doc("{'_id':'nav_news','fp_type':'nav','navtype':'blocks_list_nav','title':'News','searchable':true,"
                + "'filters_ds':{'type':'enum','source':[{'label':'Meals','field':'id','options':[{'label':'Lunch only','value':'d1-1'}]}]},"
                + "'ds':{'type':'javascript','source':{'path':'blocks/news'},'params':{},"
                + "'reload_on':{'notifications':['blocks:insert','blocks:filter','blocks:new-content','reload-with']}}}"));
    }

    @Test
    public void searchShowsTheMatchesAndClosingItShowsTheListAgain() throws Exception {
        PrireRoActivity activity = start();
        Fragment f = open(activity);
        SearchView search = (SearchView) activity.getMainToolbar().getMenu().findItem(R.id.menu_search).getActionView();
        search.setIconified(false);
        // Submitting "lunch" runs the script with params.search; indexOf matches case-sensitively
        // within each title, so of the day-1 titles only "Day 1 lunch" stays.
        search.setQuery("lunch", true);
        NavApp.await("search result", () -> BlocksApp.shownTitles(f.getView()).equals(Arrays.asList("Day 1 lunch")));

        // The query is emptied without submitting and the view is collapsed; closing the search
        // alone must bring all three titles back.
        search.setQuery("", false);
        search.setIconified(true);
        NavApp.await("list again", () -> BlocksApp.shownTitles(f.getView()).size() == 3);
    }

    @Test
    public void noticesInsertAtTheBottomFilterAndOfferNewContent() throws Exception {
        PrireRoActivity activity = start();
        Fragment f = open(activity);
        // add_to bottom puts the inserted block after the script's three, so four titles show with
        // "Late news" last.
        BlocksApp.notice("blocks:insert", "{'target':'nav_news','add_to':'bottom','blocks':[{'block_type':'block_text','id':'late',"
                + "'layout':{'height':'single','width':'full'},'data':{'content':{'title':'Late news'}}}]}");
        NavApp.await("inserted at the bottom", () -> BlocksApp.shownTitles(f.getView())
                .equals(Arrays.asList("Day 1 opening", "Day 1 lunch", "Day 1 party", "Late news")));

        // This notice names no target and keeps blocks by id: d1-1 and late stay in their order,
        // and the other two day-1 blocks go.
        BlocksApp.notice("blocks:filter", "{'keep':['d1-1','late']}");
        NavApp.await("kept blocks", () -> BlocksApp.shownTitles(f.getView()).equals(Arrays.asList("Day 1 lunch", "Late news")));

        // New content waits behind a button until it is tapped.
        BlocksApp.notice("blocks:new-content", "{'target':'nav_news','action_label':'1 new post','blocks':[{'block_type':'block_text','id':'fresh',"
                + "'layout':{'height':'single','width':'full'},'data':{'content':{'title':'Fresh news'}}}]}");
        // Returns the button once it is visible with the notice's action_label as its text; until
        // then the lookup yields null.
        TextView button = NavApp.await("new content button", () -> {
            TextView b = f.getView().findViewById(R.id.new_blocks_button);
            return b != null && b.getVisibility() == View.VISIBLE && "1 new post".contentEquals(b.getText()) ? b : null;
        });
        assertFalse(BlocksApp.shownTitles(f.getView()).contains("Fresh news"));
        button.performClick();
        // The fresh block goes on top of the filtered list, which is not reloaded from the script,
        // so three titles show, not five.
        NavApp.await("new content on top", () -> BlocksApp.shownTitles(f.getView())
                .equals(Arrays.asList("Fresh news", "Day 1 lunch", "Late news")));
    }

    /** A filter option narrows the list; clearing it, the last one selected, shows the whole list again. */
    @Test
    public void filterNarrowsTheListAndClearingItShowsAllAgain() throws Exception {
        PrireRoActivity activity = start();
        Fragment f = open(activity);
        // The sheet is looked up by tag in the list fragment's own fragment manager, and it is
        // accepted only once its view shows the option label.
        activity.getMainToolbar().getMenu().performIdentifierAction(R.id.menu_filtering_trigger, 0);
        DialogFragment sheet = NavApp.await("filters sheet", () -> {
            Fragment s = f.getFragmentManager().findFragmentByTag("agenda_filter_dialog");
            return s != null && s.getView() != null && NavApp.shows(s.getView(), "Lunch only") ? (DialogFragment) s : null;
        });
        NavApp.find(sheet.getView(), "Lunch only").performClick();
        // Selecting the option sends filters whose first value is d1-1, and the script keeps only
        // the block with that id.
        NavApp.await("filtered", () -> BlocksApp.shownTitles(f.getView()).equals(Arrays.asList("Day 1 lunch")));
        // A second click clears the only selected option, after which the three unfiltered titles
        // must show.
        NavApp.find(sheet.getView(), "Lunch only").performClick();
        NavApp.await("whole list", () -> BlocksApp.shownTitles(f.getView()).size() == 3);
    }

    @Test
    public void reloadWithKeepsItsParamsAcrossARefresh() throws Exception {
        PrireRoActivity activity = start();
        Fragment f = open(activity);
        // day 2 reaches the script as reload_with_params.day, replacing its default of day 1.
        BlocksApp.notice("reload-with", "{'target':'nav_news','params':{'day':2}}");
        NavApp.await("day 2", () -> BlocksApp.shownTitles(f.getView()).equals(Arrays.asList("Day 2 opening", "Day 2 lunch", "Day 2 party")));

        ((BlocksListNavFragment) f).refreshPage();
        NavApp.idle();
        // Waiting for isBusy to turn false, rather than for a title list, keeps the check below
        // from passing on the list from before the refresh.
        NavApp.await("refreshed", () -> !((BlocksListNavFragment) f).isBusy());
        // If the refresh dropped the reload-with params, the script would fall back to the day-1
        // titles.
        assertEquals(Arrays.asList("Day 2 opening", "Day 2 lunch", "Day 2 party"), BlocksApp.shownTitles(f.getView()));
    }
}
