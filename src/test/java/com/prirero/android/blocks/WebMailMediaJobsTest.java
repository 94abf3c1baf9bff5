package com.prirero.android.blocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.google.common.io.CharStreams;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.R;
import com.prirero.android.fragments.ListNavFragment;
import com.prirero.android.fragments.MailNavFragment;
import com.prirero.android.fragments.MediaNavFragment;
import com.prirero.android.fragments.MediaPlayerFragment;
import android.widget.VideoView;
import java.util.Map;
import com.prirero.android.fragments.WebViewNavFragment;
import com.prirero.android.navigation.NavApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** webview_nav, mail_nav and media_nav from the app's start on the sample event. */
@RunWith(RobolectricTestRunner.class)
public class WebMailMediaJobsTest {

    /** A page of the event database is served by the app itself; the nav's JS hooks run when it loads; a prirero link runs. */
    @Test
    public void webViewShowsALocalPageRunsItsHooksAndPriReRoLinks() throws Exception {
        PrireRoActivity activity = NavApp.start(NavApp.doc("{'_id':'nav_webview_local','fp_type':'nav','navtype':'webview_nav','title':'Local page',"
                + "'url':'http://localhost/LOCALDB/page-welcome/index.html','on_load_js':'window.loaded = 1;'}"));
        PrireRoDatabase db = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase();
        String html = "<html><body><h1>Welcome</h1><a href='prirero://opennav?{\"_id\":\"nav_list\"}'>People</a></body></html>";
        db.addAttachmentLocal("page-welcome", "index.html", "text/html", new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
        // The nav's URL names the event's database on the device server (its name is the app's own).
        java.util.Map<String, Object> nav = db.get(java.util.Map.class, "nav_webview_local");
        nav.put("url", ((String) nav.get("url")).replace("LOCALDB", db.getDatabaseName()));
        db.update(nav);
        NavApp.showHome(activity, "nav_home1");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_webview_local\"}");
        WebViewNavFragment f = (WebViewNavFragment) NavApp.awaitTop(activity, "nav_webview_local");
        WebView webView = f.getWebView();
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("URL " + url + " host " + db.getHost());
        WebViewClient client = shadowOf(webView).getWebViewClient();

        WebResourceResponse page = client.shouldInterceptRequest(webView, url);
        assertEquals("text/html", page.getMimeType());
        assertTrue(CharStreams.toString(new InputStreamReader(page.getData(), StandardCharsets.UTF_8)).contains("<h1>Welcome</h1>"));

        client.onPageFinished(webView, url);
        assertEquals("window.loaded = 1;", shadowOf(webView).getLastEvaluatedJavascript());

        assertTrue(client.shouldOverrideUrlLoading(webView, "prirero://opennav?{\"_id\":\"nav_list\"}"));
        assertTrue(NavApp.awaitTop(activity, "nav_list") instanceof ListNavFragment);
    }

    /** The sample's mail, opened from the menu (its row's context names the mail): the sender's image, the mail in the web view, marked read. */
    @Test
    public void mailNavShowsTheMailAndMarksItRead() throws Exception {
        PrireRoActivity activity = NavApp.start();
        NavApp.useNodeAuthKey();
        NavApp.showHome(activity, "nav_home1");
        NavApp.tapMenu(activity, "Mail");
        Fragment f = NavApp.awaitTop(activity, "nav_mail");
        assertTrue(f instanceof MailNavFragment);
        NavApp.await("mail shown", () -> NavApp.shows(f.getView(), "Event team") && NavApp.shows(f.getView(), "Your badge"));
        // The mail hides the home under it.
        assertEquals(f.getView(), NavApp.backdrop(f.getView()));
        android.widget.ImageView sender = f.getView().findViewById(R.id.mailsender_img);
        NavApp.await("sender image", () -> sender.getDrawable() instanceof com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer.RoundedDrawable);
        WebView body = BlocksApp.first(f.getView(), WebView.class, v -> true);
        String html = shadowOf(body).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<p>The badge desk opens at 8:00 in the foyer.</p>") && html.contains("p{margin:0}"));
        Map<String, Object> status = NavApp.await("mail_status doc", () -> BlocksApp.findDoc("mail_status", "parent_mail", "mail-welcome"));
        assertEquals("read", status.get("status"));
        assertEquals("p1", status.get("fp_owner"));
    }

    /** The sample's media nav, from the menu: its URL (the sample event's audio on the node) is checked, then played full screen in MediaPlayerFragment. */
    @Test
    public void mediaNavChecksItsUrlAndPlaysIt() throws Exception {
        PrireRoActivity activity = NavApp.start();
        NavApp.useNodeAuthKey();
        NavApp.showHome(activity, "nav_home1");
        NavApp.tapMenu(activity, "Welcome message");
        Fragment f = NavApp.awaitTop(activity, "nav_media");
        assertTrue(f instanceof MediaNavFragment);
        f.getView().findViewById(R.id.icon_play).performClick();
        Fragment player = NavApp.awaitTop(activity, "media_player");
        assertTrue(player instanceof MediaPlayerFragment);
        VideoView video = player.getView().findViewById(R.id.videoView);
        // A node file streams from the node, with the node's auth headers.
        android.net.Uri uri = org.robolectric.util.ReflectionHelpers.getField(video, "mUri");
        assertEquals(BlocksApp.nodeUrl() + "/dbnode-ev-demo2026/media-welcome/welcome.wav", uri.toString());
        Map<String, String> headers = org.robolectric.util.ReflectionHelpers.getField(video, "mHeaders");
        assertEquals(PrireRoApplication.getInstance().getActiveEvent().getServerAuthKey(), headers.get("X-Auth-Key"));
    }
}
