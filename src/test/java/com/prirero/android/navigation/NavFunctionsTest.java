package com.prirero.android.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import androidx.fragment.app.FragmentManager;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

/** The prirero:// functions the activity runs on the top fragment, each checked by its effect. */
@RunWith(RobolectricTestRunner.class)
public class NavFunctionsTest {

    /**
     * Runs after every test so the activity is destroyed before the next test starts. An activity
     * left alive would still receive that test's broadcasts and repeat its functions.
     */
    @After
    public void closeApp() {
        NavApp.finish();
    }

    /**
     * Also true before a fragment is ever added, so tests first wait for the fragment with
     * awaitTop and only then use this to mean it was removed.
     */
    private static boolean gone(PrireRoActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag) == null;
    }

    /** Each resetnavigation goes back to the home, not only the first one of the activity. */
    @Test
    public void resetNavigationGoesHomeEveryTime() throws Exception {
        PrireRoActivity activity = NavApp.start();
        // home first removes the event list, which the start shows when an earlier test of this
        // JVM left events on the device.
        NavApp.home(activity, "nav_home1");
        // Two rounds, because the second reset checks that going home works again after the first.
        for (String nav : new String[] {"nav_list", "nav_search"}) {
            NavApp.run("prirero://opennav?{\"_id\":\"" + nav + "\"}");
            NavApp.awaitTop(activity, nav);
            NavApp.run("prirero://resetnavigation");
            // An empty back stack means the home is the screen left showing. The tag check
            // confirms the pushed nav is gone and not merely detached.
            NavApp.await("home again after " + nav, () -> gone(activity, nav)
                    && activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        }
    }

    @Test
    public void closeLastNavAndCloseFullScreenNavPopTheTopNavAndRunTheirSuccessEvents() throws Exception {
        PrireRoActivity activity = NavApp.start();
        NavApp.home(activity, "nav_home1");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_list\"}");
        NavApp.awaitTop(activity, "nav_list");
        // presentnav shows nav_search full screen on top of nav_list, so closefullscreennav must
        // take away nav_search alone.
        NavApp.run("prirero://presentnav?{\"_id\":\"nav_search\"}");
        NavApp.awaitTop(activity, "nav_search");

        NavApp.run("prirero://closefullscreennav");
        NavApp.await("full screen nav closed", () -> gone(activity, "nav_search"));
        NavApp.awaitTop(activity, "nav_list");

        NavApp.runObject("{'method':'closeLastNav','params':{'on':[{'type':'success',"
                + "'target':'prirero://opennav?{\\'_id\\':\\'nav_downloading\\'}'}]}}");
        NavApp.await("nav closed", () -> gone(activity, "nav_list"));
        // nav_downloading can only appear through the success event, so this shows the event ran
        // once closeLastNav had popped nav_list.
        NavApp.awaitTop(activity, "nav_downloading");
    }

    @Test
    public void showNavPopsBackToTheNamedNavAndToHomeForTheHomeNav() throws Exception {
        PrireRoActivity activity = NavApp.start();
        NavApp.home(activity, "nav_home1");
        FragmentManager fm = activity.getSupportFragmentManager();
        NavApp.run("prirero://opennav?{\"_id\":\"nav_list\"}");
        NavApp.awaitTop(activity, "nav_list");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_search\"}");
        NavApp.awaitTop(activity, "nav_search");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_downloading\"}");
        NavApp.awaitTop(activity, "nav_downloading");

        NavApp.run("prirero://shownav?{\"_id\":\"nav_list\"}");
        // With nav_list, nav_search and nav_downloading pushed, showing nav_list pops the two
        // above it and leaves one entry.
        NavApp.await("back at nav_list", () -> fm.getBackStackEntryCount() == 1 && gone(activity, "nav_search"));
        NavApp.awaitTop(activity, "nav_list");

        NavApp.run("prirero://opennav?{\"_id\":\"nav_search\"}");
        NavApp.awaitTop(activity, "nav_search");
        // The home's id is not on the back stack, so showing it pops every entry and the count
        // goes to 0.
        NavApp.run("prirero://shownav?{\"_id\":\"nav_home1\"}");
        NavApp.await("back home", () -> fm.getBackStackEntryCount() == 0 && gone(activity, "nav_list") && gone(activity, "nav_search"));
    }

    @Test
    public void httpReqPutsItsBodyAtTheUrl() throws Exception {
        PrireRoActivity activity = NavApp.start();
        NavApp.home(activity, "nav_home1");
        PrireRoDatabase db = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase();
        // The URL names the event's local database by its name, so the PUT writes the document
        // straight into the device database read below.
        String url = "http://127.0.0.1/" + PrireRoApi.getEventLocalDatabaseName(PrireRoApplication.getInstance().getActiveEvent()) + "/httpreq-doc";
        NavApp.runObject("{'method':'httpreq','params':{'method':'PUT','url':'" + url + "',"
                + "'body':'{\\'made_by\\':\\'httpreq\\'}'}}");
        // db.get throws while the document is missing. Returning null keeps await polling until
        // the write lands.
        Map<?, ?> doc = NavApp.await("document put", () -> {
            try {
                return db.get(Map.class, "httpreq-doc");
            } catch (Exception notYet) {
                return null;
            }
        });
        assertEquals("httpreq", doc.get("made_by"));
    }

    @Test
    public void cacheFileDownloadsTheFileAndRunsItsSuccessEvent() throws Exception {
        PrireRoActivity activity = NavApp.start();
        NavApp.home(activity, "nav_home1");
        String url = PrireRoApplication.getInstance().getActiveEvent().getNodeUrl() + "/eid/demo2026/event-icon";
        // show_hud false keeps the download's progress display off. The success event opening
        // nav_downloading is the only sign the file arrived.
        NavApp.runObject("{'method':'cachefile','params':{'url':'" + url + "','show_hud':false,"
                + "'on':[{'type':'success','target':'prirero://opennav?{\\'_id\\':\\'nav_downloading\\'}'}]}}");
        NavApp.awaitTop(activity, "nav_downloading");
    }

    @Test
    public void saveAttachStoresTheDocumentWithItsBodyAndTheFileAsAttachment() throws Exception {
        PrireRoActivity activity = NavApp.start();
        NavApp.home(activity, "nav_home1");
        PrireRoDatabase db = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase();
        File photo = new File(activity.getCacheDir(), "saveattach-photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The bytes start with the JPEG start marker (FF D8) and end with its end marker (FF
            // D9). Only the file's presence is checked, not its picture.
            out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        }
        String url = "http://127.0.0.1/" + PrireRoApi.getEventLocalDatabaseName(PrireRoApplication.getInstance().getActiveEvent()) + "/saveattach-doc";
        NavApp.runObject("{'method':'saveattach','params':{'url':'" + url + "','body':{'title':'With photo'},"
                + "'attach':{'name':'photo.jpg','filepath':'" + photo.getPath() + "'},"
                + "'on':[{'event':'success','target':'prirero://opennav?{\\'_id\\':\\'nav_downloading\\'}'}]}}");
        NavApp.awaitTop(activity, "nav_downloading");
        // Read without waiting, because nav_downloading opens only from the success event, which
        // comes after the save.
        Map<?, ?> doc = db.get(Map.class, "saveattach-doc");
        assertEquals("With photo", doc.get("title"));
        assertTrue(String.valueOf(doc), ((Map<?, ?>) doc.get("_attachments")).containsKey("photo.jpg"));
    }

    @Test
    public void evalRunsItsScriptInTheShownWebView() throws Exception {
        PrireRoActivity activity = NavApp.start();
        NavApp.home(activity, "nav_home1");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_webview\"}");
        NavApp.awaitTop(activity, "nav_webview");
        // The web view is added to its container after the fragment resumes, so the container is
        // polled until it has a child.
        android.view.ViewGroup container = NavApp.await("web view", () -> {
            android.view.ViewGroup c = activity.findViewById(com.prirero.android.R.id.webview_container);
            return c != null && c.getChildCount() > 0 ? c : null;
        });
        NavApp.runObject("{'method':'eval','params':{'js':'window.evaluated = 1'}}");
        // eval hands the script to the web view as a javascript: URL, which the WebView shadow
        // records as the last loaded URL.
        assertEquals("javascript:window.evaluated = 1",
                org.robolectric.Shadows.shadowOf((android.webkit.WebView) container.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void savePhotoWritesTheProfilePhotoFittedToThePreferredSize() throws Exception {
        PrireRoActivity activity = NavApp.start();
        NavApp.home(activity, "nav_home1");
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File saved = new File(dir, "savedphoto.jpg");
        // The file outlives earlier tests, so it is deleted first to make the exists check prove
        // this run wrote it.
        saved.delete();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "profile_photo.jpg"))) {
            // A 400×200 source, twice as wide as it is tall.
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Fitting 400×200 into 100×100 scales by min(100/400, 100/200) = 0.25, which gives the
        // 100×50 checked below.
        NavApp.run("prirero://savephoto?{\"preferred_size\":\"100x100\",\"mode\":\"fit\"}");
        assertTrue(saved.exists());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), bounds);
        assertEquals(100, bounds.outWidth);
        assertEquals(50, bounds.outHeight);
    }

    @Test
    public void nativeCallResetNavigationEventsListAndHideSpotmanChangeTheScreens() throws Exception {
        PrireRoActivity activity = NavApp.start();
        NavApp.home(activity, "nav_home1");
        FragmentManager fm = activity.getSupportFragmentManager();
        // nativecall runs its inner method object (opennav with its params) as if that object had
        // been sent directly.
        NavApp.runObject("{'method':'nativecall','params':{'method':'opennav','params':{'_id':'nav_list'}}}");
        NavApp.awaitTop(activity, "nav_list");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_search\"}");
        NavApp.awaitTop(activity, "nav_search");

        // The side menu is asked to close (the drawer's closing slide needs frames drawn, which
        // the test host doesn't draw).
        List<String> asked = new java.util.ArrayList<>();
        // Records each CLOSE_NAV_DRAWER broadcast, so the tests can count requests to close the
        // menu without waiting for the drawer's animation.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, android.content.Intent intent) {
                asked.add(intent.getAction());
            }
        }, new android.content.IntentFilter(PrireRoActivity.CLOSE_NAV_DRAWER));
        NavApp.run("prirero://hidespotman");
        // run idles the main looper, which delivers the local broadcast before this check.
        assertEquals(java.util.Collections.singletonList(PrireRoActivity.CLOSE_NAV_DRAWER), asked);
        // Cleared so that each later check counts only the broadcasts of the next function.
        asked.clear();

        NavApp.run("prirero://resetnavigation");
        NavApp.await("back home", () -> fm.getBackStackEntryCount() == 0 && gone(activity, "nav_list") && gone(activity, "nav_search"));
        // Resetting closes the side menu too.
        assertEquals(java.util.Collections.singletonList(PrireRoActivity.CLOSE_NAV_DRAWER), asked);
        asked.clear();

        NavApp.run("prirero://openeventslist");
        NavApp.awaitTop(activity, "events");
        // The event list is placed in the full-screen container, not the home container.
        assertEquals(com.prirero.android.R.id.fullscreen_container, fm.findFragmentByTag("events").getId());
        // The event list closes the side menu too.
        assertEquals(java.util.Collections.singletonList(PrireRoActivity.CLOSE_NAV_DRAWER), asked);
    }

    @Test
    public void calendarContactAndVibrateHandTheirDataToTheDevice() throws Exception {
        PrireRoActivity activity = NavApp.start();
        NavApp.home(activity, "nav_home1");
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(activity);
        // The start is given as ISO-8601 text and the end as epoch milliseconds. Both must reach
        // the intent as epoch milliseconds, with the start 3,600,000 ms (one hour) before the end.
        NavApp.runObject("{'method':'nativecalendar','params':{'title':'Keynote','location':'Hall A',"
                + "'start':'2026-06-01T09:00:00Z','end':1780308000000}}");
        // The shadow keeps the activities started by the app in order, so each
        // getNextStartedActivity takes the intent of the function just run.
        android.content.Intent calendar = shadow.getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("Keynote", calendar.getStringExtra(android.provider.CalendarContract.Events.TITLE));
        assertEquals("Hall A", calendar.getStringExtra(android.provider.CalendarContract.Events.EVENT_LOCATION));
        assertEquals(1780304400000L, calendar.getLongExtra(android.provider.CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1780308000000L, calendar.getLongExtra(android.provider.CalendarContract.EXTRA_EVENT_END_TIME, 0));

        NavApp.runObject("{'method':'nativeaddressbook','params':{'fname':'Alex','lname':'Sample','email':'alex@example.com'}}");
        android.content.Intent contact = shadow.getNextStartedActivity();
        assertEquals(android.provider.ContactsContract.Intents.Insert.ACTION, contact.getAction());
        // The contact's name is the first and last name joined with one space.
        assertEquals("Alex Sample", contact.getStringExtra(android.provider.ContactsContract.Intents.Insert.NAME));
        assertEquals("alex@example.com", contact.getStringExtra(android.provider.ContactsContract.Intents.Insert.EMAIL));

        android.os.Vibrator vibrator = (android.os.Vibrator) activity.getSystemService(android.content.Context.VIBRATOR_SERVICE);
        NavApp.run("prirero://vibrate?{\"duration\":300}");
        assertTrue(org.robolectric.Shadows.shadowOf(vibrator).isVibrating());
        // The vibrator shadow keeps the duration it was last asked for, which must be the 300 ms
        // given in the target.
        assertEquals(300, org.robolectric.Shadows.shadowOf(vibrator).getMilliseconds());
    }
}
