package com.prirero.android.blocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.fragments.BlocksNavFragment;
import com.prirero.android.navigation.NavApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** blocks_nav and blocks_list_nav, from the app's start on the sample event. */
@RunWith(RobolectricTestRunner.class)
public class BlocksJobsTest {
    /**
     * Layout fragment spliced into every block's JSON, so each block is single height and full
     * width.
     */
    static final String L = "'layout':{'height':'single','width':'full'}";

    /** Every block type of BlockType / BlockInfo's JSON subtypes renders from its data (the card with each card element). */
    @Test
    public void blocksNavRendersItsBlocks() throws Exception {
        // Each block carries its block_type, an id, the shared layout and its content under
        // data.content. Input blocks also carry an input_key. The card holds one element of each
        // element type in its elements array. Media URLs point under the node URL; the checks
        // below look only at texts.
        PrireRoActivity activity = NavApp.start(NavApp.doc("{'_id':'nav_blocks','fp_type':'nav','navtype':'blocks_nav','title':'Blocks',"
                + "'ds':{'type':'enum','source':["
                + "{'block_type':'block_text','id':'t1'," + L + ",'data':{'content':{'title':'Hello blocks','body':'Body text'}}},"
                + "{'block_type':'block_image','id':'i1'," + L + ",'data':{'content':{'title':'Image title','image_uri':'" + BlocksApp.nodeUrl() + "/none.png'}}},"
                + "{'block_type':'block_list_header','id':'lh'," + L + ",'data':{'content':{'title':'Header title','subtitle':'Header sub'}}},"
                + "{'block_type':'block_separator','id':'sep'," + L + ",'data':{'content':{}}},"
                + "{'block_type':'block_toggle','id':'tg','input_key':'notify'," + L + ",'data':{'content':{'type':'switch','title':'Notify me','subtitle':'Toggle sub','selected':true,'enabled':true},'actions':{}}},"
                + "{'block_type':'block_common_edit_text','id':'et','input_key':'note'," + L + ",'data':{'content':{'title':'Note title','hint':'Type a note','text':'Initial note'}}},"
                + "{'block_type':'block_common_edit_select','id':'sel','input_key':'choice'," + L + ",'data':{'content':{'title':'Pick one','placeholder':'Choose','list_title':'Options','items':[{'id':'a','title':'Alpha'},{'id':'b','title':'Beta'}]}}},"
                + "{'block_type':'block_common_attach_image_preview','id':'att','input_key':'photo'," + L + ",'data':{'content':{'title':'Attach title','label_remove':'Remove'}}},"
                + "{'block_type':'block_card','id':'card'," + L + ",'data':{'content':{'elements':["
                +    "{'type':'text','config':{'text':'Card text'}},"
                +    "{'type':'image','config':{'url':'" + BlocksApp.nodeUrl() + "/none.png','title':'Card image title'}},"
                +    "{'type':'mediatext','config':{'title':'Media title','subtitle':'Media sub','side_title':'Side'}},"
                +    "{'type':'divider','config':{'thickness':1}},"
                +    "{'type':'tag','config':{'title':'Tags title','tags':[{'label':'Tag one'}]}},"
                +    "{'type':'actions','config':{'left_actions':[{'type':'button','label':'Card action','path':'prirero://opennav'}]}},"
                +    "{'type':'carousel','config':{'title':'Carousel title','cards':[]}},"
                +    "{'type':'video','config':{'url':'" + BlocksApp.nodeUrl() + "/none.mp4'}}"
                + "]}}},"
                + "{'block_type':'block_meeting','id':'mt'," + L + ",'data':{'content':{'title':'Meeting title','duration':30,'location':'Room 1','start_time':1790000000,'end_time':1790001800,'timestamp':1,'status':'pending','participants':[{'fname':'Alex','lname':'Sample','full_name':'Alex Sample'}]}}},"
                + "{'block_type':'block_feed_topic','id':'ft'," + L + ",'data':{'content':{'title':'Topic title','description':'Topic description','likes_count':2,'comments_count':1},'actions':{},'theme':{}}},"
                + "{'block_type':'block_feed_comment','id':'fc'," + L + ",'data':{'content':{'title':'Commenter','message':'Comment message'},'actions':{},'theme':{}}},"
                + "{'block_type':'block_feed_reply','id':'fr'," + L + ",'data':{'content':{'title':'Replier','message':'Reply message'},'actions':{},'theme':{}}}"
                + "]}}"));
        // The home nav is shown first, and the opennav link then opens nav_blocks from it.
        NavApp.showHome(activity, "nav_home1");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_blocks\"}");
        // Waits until the fragment for nav_blocks is the top one, then checks that it is a
        // BlocksNavFragment.
        Fragment f = NavApp.awaitTop(activity, "nav_blocks");
        assertTrue(f instanceof BlocksNavFragment);
        // Passes once every listed text appears somewhere under the fragment's view. The wait
        // keeps polling while blocks are still rendering.
        NavApp.await("every block", () -> NavApp.texts(f.getView()).containsAll(java.util.Arrays.asList(
                "Hello blocks", "Body text", "Image title", "Header title", "Header sub", "Notify me", "Toggle sub",
                "Initial note", "Pick one", "Choose", "Attach title",
                "Card text", "Card image title", "Media title", "Media sub", "Side", "Tags title", "Tag one", "Carousel title",
                "Meeting title", "Room 1", "Topic title", "Topic description", "Commenter", "Comment message", "Replier", "Reply message")));
    }

    /** The toolbar's send_data action runs its script with the blocks' input values added to its params. */
    @Test
    public void sendDataSendsTheBlockInputs() throws Exception {
        // The nav_bar_actions entry with key send_data becomes the toolbar's menu item. Its params
        // (form f1) reach the script, with each input block's value added under its input_key.
        PrireRoActivity activity = NavApp.start(NavApp.doc("{'_id':'nav_blocks_send','fp_type':'nav','navtype':'blocks_nav','title':'Form',"
                + "'nav_bar_actions':[{'title':'Send','key':'send_data','path':'blocks/send','params':{'form':'f1'}}],"
                + "'ds':{'type':'enum','source':["
                + "{'block_type':'block_toggle','id':'tg','input_key':'notify'," + L + ",'data':{'content':{'type':'switch','title':'Notify me','selected':false,'enabled':true},'actions':{}}},"
                + "{'block_type':'block_common_edit_text','id':'et','input_key':'note'," + L + ",'data':{'content':{'hint':'Type a note'}}},"
                + "{'block_type':'block_text','id':'plain'," + L + ",'data':{'content':{'title':'No input'}}}"
                + "]}}"));
        // The script stores the doc sent- plus the form param, holding notify, note and the sorted
        // param names, so the test can read back exactly what the action passed.
        PrireRoDatabase db = BlocksApp.withScript("send", "function (ctx, params, callback) {"
                + " ctx.event.db.insert({_id: 'sent-' + params.form, notify: params.notify, note: params.note, keys: Object.keys(params).sort().join(',')},"
                + " function (err) { callback(err, true); }); }");
        NavApp.showHome(activity, "nav_home1");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_blocks_send\"}");
        Fragment f = NavApp.awaitTop(activity, "nav_blocks_send");
        // The views are touched only after the blocks have rendered.
        NavApp.await("blocks", () -> NavApp.shows(f.getView(), "Notify me"));

        // The first visible compound button is the toggle's switch. It starts unselected, so
        // setChecked(true) is a change that must show up in the params.
        BlocksApp.first(f.getView(), CompoundButton.class, v -> v.getVisibility() == View.VISIBLE).setChecked(true);
        // The first EditText under the form is taken as the note block's field.
        BlocksApp.first(f.getView(), EditText.class, v -> true).setText("See you there");
        Toolbar toolbar = activity.getMainToolbar();
        // Item 0 is expected to be the Send action; the title check makes sure that the right item
        // is fired.
        MenuItem item = toolbar.getMenu().getItem(0);
        assertEquals("Send", item.getTitle().toString());
        // Fires the item's handler as a tap on it would, which runs blocks/send.
        toolbar.getMenu().performIdentifierAction(item.getItemId(), 0);
        // The script runs asynchronously, so the doc is polled until it exists.
        Map<?, ?> sent = NavApp.await("sent doc", () -> NavApp.get(db, "sent-f1"));
        assertEquals(true, sent.get("notify"));
        assertEquals("See you there", sent.get("note"));
        // The sorted keys are the form param plus note and notify. The text block has no input_key
        // and adds no key.
        assertEquals("form,note,notify", sent.get("keys"));
    }

    /** A blocks list shows its blocks and applies a blocks:insert notice that a script sends, then a blocks:remove. */
    @Test
    public void blocksListAppliesInsertAndRemoveNotices() throws Throwable {
        // reload_on names the two notices that this list reacts to, and params is empty.
        PrireRoActivity activity = NavApp.start(NavApp.doc("{'_id':'nav_blist','fp_type':'nav','navtype':'blocks_list_nav','title':'News',"
                + "'ds':{'type':'enum','params':{},'reload_on':{'notifications':['blocks:insert','blocks:remove']},'source':["
                + "{'block_type':'block_text','id':'n1'," + L + ",'data':{'content':{'title':'First news'}}},"
                + "{'block_type':'block_text','id':'n2'," + L + ",'data':{'content':{'title':'Second news'}}}"
                + "]}}"));
        // The insert script sends blocks:insert aimed at the list through its nav id, carrying a
        // new block n0.
        BlocksApp.withScript("insert", "function (ctx, params, callback) {"
                + " ctx.event.sendInAppNotification('blocks:insert', {target: 'nav_blist',"
                + " block: {block_type: 'block_text', id: 'n0', layout: {height: 'single', width: 'full'}, data: {content: {title: 'Breaking news'}}}});"
                + " callback(null, true); }");
        // Rx errors are collected until the list shows, so a failure while the rows are handed to
        // the list becomes a failed assertion instead of passing unseen.
        List<Throwable> errors = new java.util.concurrent.CopyOnWriteArrayList<>();
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler(errors::add);
        NavApp.showHome(activity, "nav_home1");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_blist\"}");
        Fragment f = NavApp.awaitTop(activity, "nav_blist");
        NavApp.await("list", () -> NavApp.shows(f.getView(), "First news") && NavApp.shows(f.getView(), "Second news"));
        // The rows were handed over with no error (off the main thread, the list's views throw).
        assertTrue(errors.toString(), errors.isEmpty());
        // Resets the process-wide Rx error handler, so the collector does not stay installed after
        // this check.
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler(null);

        // Runs the insert script directly, as a row or button target would.
        BlocksApp.runScript("blocks/insert");
        NavApp.await("inserted block", () -> NavApp.shows(f.getView(), "Breaking news"));
        // The inserted block is shown first, ahead of the two original ones.
        assertEquals("Breaking news", BlocksApp.shownTitles(f.getView()).get(0));

        // The remove notice is broadcast directly, without a script. Its target is the block id
        // n1, where the insert notice targeted the nav id.
        BlocksApp.notice("blocks:remove", "{'target':'n1'}");
        NavApp.await("removed block", () -> !NavApp.shows(f.getView(), "First news"));
        // After the removal, the inserted block and the second original block remain, in this
        // order.
        assertEquals(java.util.Arrays.asList("Breaking news", "Second news"), BlocksApp.shownTitles(f.getView()));
    }
}
