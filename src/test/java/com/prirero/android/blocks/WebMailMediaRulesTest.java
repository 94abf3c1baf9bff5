/*
 * Covers two branches. A mail opened with a context that gives its status as read gets no
 * mail_status document. A media nav pointing at a file the node does not have shows the not-found
 * icon on play and opens no player.
 */
package com.prirero.android.blocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.R;
import com.prirero.android.navigation.NavApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The branches the mail and media screens rest on: a mail already read, a media file the node lacks. */
@RunWith(RobolectricTestRunner.class)
public class WebMailMediaRulesTest {

    @Test
    public void aMailAlreadyReadIsNotMarkedAgain() throws Exception {
        PrireRoActivity activity = NavApp.start(
                NavApp.doc("{'_id':'mail-read','fp_type':'mail','from':'Event team','subject':'Old news'}"),
                NavApp.doc("{'_id':'nav_mail_read','fp_type':'nav','navtype':'mail_nav','title':'Mail',"
                        + "'render':{'mapping':{'img':'" + BlocksApp.nodeUrl() + "/sender.png','sender':'{{from}}','subject':'{{subject}}','body':''}}}"));
        NavApp.showHome(activity, "nav_home1");
        // _ds_ctx names the mail and gives its status as read; with that status the test expects
        // no mail_status document to be written.
        NavApp.run("prirero://opennav?{\"_id\":\"nav_mail_read\",\"_ds_ctx\":{\"mail_id\":\"mail-read\",\"mail_status\":\"read\"}}");
        Fragment f = NavApp.awaitTop(activity, "nav_mail_read");
        // Waiting for the subject makes sure the screen has loaded before the missing document is
        // checked.
        NavApp.await("mail shown", () -> NavApp.shows(f.getView(), "Old news"));
        assertNull(BlocksApp.findDoc("mail_status", "parent_mail", "mail-read"));
    }

    @Test
    public void aMediaFileTheNodeLacksShowsTheNotFoundIconAndNoPlayer() throws Exception {
        // Starts from a copy of the sample event's nav_media, given a new id and a media_url
        // naming a file the node does not have.
        Map<String, Object> media = BlocksApp.sampleNav("nav_media");
        media.put("_id", "nav_media_missing");
        media.put("media_url", BlocksApp.nodeUrl() + "/dbnode-ev-demo2026/media-welcome/missing.wav");
        PrireRoActivity activity = NavApp.start(media);
        NavApp.useNodeAuthKey();
        NavApp.showHome(activity, "nav_home1");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_media_missing\"}");
        Fragment f = NavApp.awaitTop(activity, "nav_media_missing");
        ImageView play = f.getView().findViewById(R.id.icon_play);
        play.performClick();
        // The play icon's drawable must come from the media_state_not_found resource.
        NavApp.await("not found icon", () -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.media_state_not_found);
        // No player fragment is added, and the media nav stays on top.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("media_player"));
        assertEquals(f, NavApp.top(activity));
    }
}
