/*
 * Builds blocks_nav documents whose enum sources hold feed topic and comment blocks, opens them
 * from the home, and checks what they render and what their taps do. In the first test every
 * action calls a mark script that records each call as a feed-<what> document in the event
 * database, so each check waits for that document. The second test checks that a topic's video is
 * copied into the local cache and that the expanded video dialog gets the cached file. Both write
 * PNG to a temp file and use its file URI as the topic image or poster.
 */
package com.prirero.android.blocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.R;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.fragments.dialogs.feed.FeedExpandedVideoDialogFragment;
import com.prirero.android.fragments.dialogs.feed.FullscreenImageDialogFragment;
import com.prirero.android.navigation.NavApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

/** Feeds, from the app's start on the sample event: topic and comment blocks with their actions, images and video. */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {
    /**
     * The layout every block here uses, spliced into each block's JSON.
     */
    static final String L = "'layout':{'height':'single','width':'full'}";
    /**
     * Bytes written to temp files to give each topic an image it can load.
     */
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    @Test
    public void topicShowsItsFeedPartsAndItsActionsRunTheirScripts() throws Exception {
        File image = File.createTempFile("feed-image", ".png");
        Files.write(image.toPath(), PNG);
        String img = image.toURI().toString().replace("file:/", "file:///");
        // One topic with an image, an attachment, a previous_page cursor, an inline reply, a
        // contextual menu and a load_previous action, each calling blocks/mark with its own what,
        // followed by one plain comment block.
        PrireRoActivity activity = NavApp.start(NavApp.doc("{'_id':'nav_feed','fp_type':'nav','navtype':'blocks_nav','title':'Feed',"
                + "'ds':{'type':'enum','source':["
                + "{'block_type':'block_feed_topic','id':'topic1'," + L + ",'data':{'theme':{},"
                + "'content':{'title':'Alex Sample','time':'5 min ago','description':'Great keynote!','image_url':'" + img + "',"
                + "  'attachments':[{'title':'Slides','subtitle':'PDF','action':{'path':'blocks/mark','params':{'what':'attachment'}}}],"
                + "  'previous_page':{'before':'c1'},"
                + "  'inline_blocks':[{'block_type':'block_feed_reply','id':'r1'," + L + ",'data':{'theme':{},'actions':{},'content':{'title':'Blake','message':'Agreed!'}}}]},"
                + "'actions':{'contextual_menu':{'actions':[{'label':'Report','path':'blocks/mark','params':{'what':'report'}}]},"
                + "  'load_previous':{'label':'Load previous comments','path':'blocks/mark','params':{'what':'previous'}}}}},"
                + "{'block_type':'block_feed_comment','id':'comment1'," + L + ",'data':{'theme':{},'actions':{},"
                + "'content':{'title':'Casey','message':'See you at lunch','company':'Example Ltd'}}}"
                + "]}}"));
        // mark stores feed-<what> with the page it was given, or null if none. It answers with no
        // blocks, except for previous, where it returns one older reply; the returned database is
        // where the test looks those documents up.
        PrireRoDatabase db = BlocksApp.withScript("mark", "function (ctx, params, callback) {"
                + " ctx.event.db.insert({_id: 'feed-' + params.what, page: params.page || null}, function (err) { callback(err, params.what !== 'previous' ? []"
                + " : [{block_type: 'block_feed_reply', id: 'r0', layout: {height: 'single', width: 'full'}, data: {theme: {}, actions: {}, content: {title: 'Dana', message: 'First!'}}}]); }); }");
        NavApp.showHome(activity, "nav_home1");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_feed\"}");
        Fragment f = NavApp.awaitTop(activity, "nav_feed");
        View v = f.getView();
        NavApp.await("feed blocks", () -> NavApp.shows(v, "Great keynote!") && NavApp.shows(v, "Agreed!")
                && NavApp.shows(v, "See you at lunch") && NavApp.shows(v, "Slides") && NavApp.shows(v, "Load previous comments"));

        // The contextual menu lists its actions; picking one runs its script.
        v.findViewById(R.id.ivContextualMenu).performClick();
        // The popup is not tapped on screen, so the latest one is taken from Robolectric and its
        // click listener is called with the first item.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem report = menu.getMenu().getItem(0);
        assertEquals("Report", report.getTitle().toString());
        org.robolectric.Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(report);
        NavApp.await("report script", () -> NavApp.get(db, "feed-report"));

        // An attachment runs its action; "load previous" asks its script for the previous page.
        NavApp.find(v, "Slides").performClick();
        NavApp.await("attachment script", () -> NavApp.get(db, "feed-attachment"));
        NavApp.find(v, "Load previous comments").performClick();
        Map<?, ?> previous = NavApp.await("load previous script", () -> NavApp.get(db, "feed-previous"));
        // The script's page param is the topic's previous_page object, so its before field is c1.
        assertEquals("c1", ((Map<?, ?>) previous.get("page")).get("before"));
        // The older comment it gives is shown above the others, and the button is there again.
        NavApp.await("the previous comment", () -> NavApp.shows(v, "First!") && NavApp.shows(v, "Load previous comments"));

        // A loaded image opens full screen on a tap.
        ImageView picture = NavApp.await("topic image", () -> BlocksApp.first(v, ImageView.class, i -> i.getId() == R.id.ivImage && i.hasOnClickListeners()));
        picture.performClick();
        // The full-screen image is a dialog on the activity's fragment manager, found by its tag.
        NavApp.await("full-screen image", () -> activity.getSupportFragmentManager().findFragmentByTag("ExpandedImageDialog") instanceof FullscreenImageDialogFragment);
    }

    /** A topic's video (a device-server URL) is fetched from the node into VideoFeedStorageManager's cache; a tap on its poster opens the expanded video dialog. */
    @Test
    public void topicVideoIsCachedFromTheNodeAndOpensExpanded() throws Exception {
        File poster = File.createTempFile("feed-poster", ".png");
        Files.write(poster.toPath(), PNG);
        String img = poster.toURI().toString().replace("file:/", "file:///");
        String video = "http://0.0.0.0:54236/dbdev-ev-demo2026/media-welcome/welcome.wav";
        PrireRoActivity activity = NavApp.start(NavApp.doc("{'_id':'nav_video','fp_type':'nav','navtype':'blocks_nav','title':'Feed',"
                + "'ds':{'type':'enum','source':["
                + "{'block_type':'block_feed_topic','id':'topic2'," + L + ",'data':{'theme':{},'actions':{},"
                + "'content':{'title':'Event team','description':'Welcome video','image_url':'" + img + "','video_url':'" + video + "'}}}"
                + "]}}"));
        NavApp.useNodeAuthKey();
        NavApp.showHome(activity, "nav_home1");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_video\"}");
        Fragment f = NavApp.awaitTop(activity, "nav_video");
        View v = f.getView();
        NavApp.await("topic", () -> NavApp.shows(v, "Welcome video"));

        // The cache file name is the video URL's String.hashCode plus .mp4, computed here the same
        // way; a negative hash gives a name that starts with a minus sign.
        File cached = new com.prirero.android.feeds.VideoFeedStorageManager().getVideoFile(video.hashCode() + ".mp4", com.prirero.android.PrireRoApplication.getInstance());
        // The expected size is the Content-Length the node reports for the same file, requested
        // with the event's server auth key as a query parameter.
        long size = new java.net.URL(BlocksApp.nodeUrl() + "/dbnode-ev-demo2026/media-welcome/welcome.wav?auth_key="
                + com.prirero.android.PrireRoApplication.getInstance().getActiveEvent().getServerAuthKey()).openConnection().getContentLengthLong();
        // size > 0 stops a zero length from the node matching a cache file not yet written, whose
        // length is also 0.
        NavApp.await("cached video", () -> cached.length() == size && size > 0);

        ImageView picture = NavApp.await("poster", () -> BlocksApp.first(v, ImageView.class, i -> i.getId() == R.id.ivImage && i.hasOnClickListeners()));
        picture.performClick();
        FeedExpandedVideoDialogFragment dialog = NavApp.await("expanded video", () -> (FeedExpandedVideoDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("FeedExpandedVideoDialog"));
        // The dialog's video argument must be the cached file's URI, not the remote URL.
        assertEquals(android.net.Uri.fromFile(cached).toString(), dialog.getArguments().getString(FeedExpandedVideoDialogFragment.ARGS_VIDEO_URL));
    }
}
