/*
 * Tests how the app's Firebase messaging service turns data messages into notifications, and how
 * tapping one runs its app script inside the running activity. Each test starts the app with
 * NavApp.start() and builds the service with Robolectric.setupService, then calls its callbacks
 * directly. Tests that check a script run also call DeviceApp.loadScripts() first so that
 * "device/mark" can run. Notifications are found by title through DeviceApp, and their tap intents
 * are handed to the activity with callActivityOnNewIntent. A script run shows up as a mark the
 * script writes. The absence checks read that mark from the active event's device database under
 * "mark-" plus the name.
 */
package com.prirero.android.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.RemoteMessage;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.firebase.PrireRoFirebaseMessagingService;
import com.prirero.android.navigation.NavApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Push: FCM data message -> notification -> tap -> its app script runs in the app. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    @Test
    public void pushedMessageShowsANotificationWhoseTapRunsItsAppScript() throws Exception {
        PrireRoActivity activity = NavApp.start();
        DeviceApp.loadScripts();
        PrireRoFirebaseMessagingService service = Robolectric.setupService(PrireRoFirebaseMessagingService.class);

        // The "content" value is one JSON string carrying the notification id, event id
        // "demo2026", person id, title and body, and an app_script whose params name the mark
        // "pushed".
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("content", "{"
                + "\"notification_id\": \"push-1\", \"eid\": \"demo2026\", \"pid\": \"p1\","
                + "\"message\": {\"title\": \"Welcome!\", \"body\": \"The Sample Event 2026 starts soon.\"},"
                + "\"app_script\": {\"path\": \"device/mark\", \"params\": {\"name\": \"pushed\"}}}").build());

        // postedTitled gives null when nothing with that title is posted, so the failure message
        // lists what was posted instead.
        Notification notification = DeviceApp.postedTitled("Welcome!");
        assertNotNull("no notification for the push: " + DeviceApp.posted(), notification);
        Intent tap = DeviceApp.tapIntent(notification);
        // Only intents with this action are treated as notification taps; the last test shows this
        // action alone is not enough to run a script.
        assertEquals("com.prirero.android.notification", tap.getAction());
        // Delivers the tap to the activity that is already running, through onNewIntent.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, tap);
        DeviceApp.awaitMark("pushed");
    }

    @Test
    public void newTokenIsSavedToTheDeviceStatusDocument() throws Exception {
        NavApp.start();
        // The token is handed over directly, and the save happens in the background, so the check
        // below polls rather than reading once.
        Robolectric.setupService(PrireRoFirebaseMessagingService.class).onNewToken("fcm-token-new");
        NavApp.await("device status with the token", () -> {
            try {
                // docsOfType throws checked exceptions, which the lambda cannot throw, so they are
                // rethrown as AssertionError.
                for (java.util.Map<String, Object> status : DeviceApp.docsOfType("device_status")) {
                    // The constant comes first so status documents without a token field compare
                    // as false instead of throwing.
                    if ("fcm-token-new".equals(status.get("android_gcm_token"))) {
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** A push without "content" shows its plain title and body; a live push shows, then its inactive twin withdraws it. */
    @Test
    public void plainAndLivePushes() throws Exception {
        NavApp.start();
        PrireRoFirebaseMessagingService service = Robolectric.setupService(PrireRoFirebaseMessagingService.class);
        // Without a "content" field, the notification takes its title and body from these
        // top-level data fields.
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm")
                .addData("title", "Plain title").addData("body", "Plain body").build());
        assertNotNull(DeviceApp.postedTitled("Plain title"));

        // A template whose %s becomes true or false for data.active, so the two live messages
        // below differ only in that flag.
        String live = "{\"eid\": \"demo2026\", \"pid\": \"p1\", \"message\": {\"title\": \"Live now\", \"body\": \"Vote!\"},"
                + " \"data\": {\"active\": %s}}";
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("type", "live_app_script")
                .addData("content", String.format(live, "true")).build());
        Notification shown = DeviceApp.postedTitled("Live now");
        assertNotNull(shown);
        // The default false means a missing extra fails the check as well as an explicit false.
        assertEquals(true, DeviceApp.tapIntent(shown).getBooleanExtra("live_interactivity", false));
        // The same live message, now with active false, must withdraw the notification the first
        // one posted.
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("type", "live_app_script")
                .addData("content", String.format(live, "false")).build());
        assertNull(DeviceApp.postedTitled("Live now"));
        // The plain notification is still posted, so the inactive push removed only the live one.
        assertNotNull(DeviceApp.postedTitled("Plain title"));
    }

    /** A tapped notification meant for another event runs nothing in the active one. */
    @Test
    public void tapOnANotificationForAnotherEventRunsNothingHere() throws Exception {
        PrireRoActivity activity = NavApp.start();
        DeviceApp.loadScripts();
        PrireRoFirebaseMessagingService service = Robolectric.setupService(PrireRoFirebaseMessagingService.class);
        // %1$s fills the notification id, the title and the mark name, and %2$s fills the event
        // id; ("other", "other2026") gives a notification titled "other" that would write mark
        // "other" in event other2026.
        String push = "{\"notification_id\": \"%1$s\", \"eid\": \"%2$s\", \"pid\": \"p1\","
                + " \"message\": {\"title\": \"%1$s\", \"body\": \"b\"},"
                + " \"app_script\": {\"path\": \"device/mark\", \"params\": {\"name\": \"%1$s\"}}}";
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("content", String.format(push, "other", "other2026")).build());
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("content", String.format(push, "own", "demo2026")).build());
        // The foreign event's tap is delivered before the own one, and its mark is checked only
        // after the own mark has appeared.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, DeviceApp.tapIntent(DeviceApp.postedTitled("other")));
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, DeviceApp.tapIntent(DeviceApp.postedTitled("own")));
        DeviceApp.awaitMark("own");
        // Stays null if the lookup throws, so either a throw or a null result counts as "no mark
        // written".
        Object other = null;
        try {
            other = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase().get(java.util.Map.class, "mark-other");
        } catch (Exception notWritten) {
            // as it should be
        }
        assertNull("the other event's script ran in demo2026", other);
    }

    /** The notification action sent by another app, with its own URLs and no event id, runs nothing here. */
    @Test
    public void notificationActionFromAnotherAppRunsNothing() throws Exception {
        PrireRoActivity activity = NavApp.start();
        DeviceApp.loadScripts();
        // An intent from outside, with the notification action and a runscript URL asking for mark
        // "outside" but no event id.
        Intent outside = new Intent("com.prirero.android.notification").putStringArrayListExtra("notification_urls",
                new java.util.ArrayList<>(java.util.Collections.singletonList("prirero://runscript?{\"path\":\"device/mark\",\"params\":{\"name\":\"outside\"}}")));
        // The outside intent goes in first, and the own push is then posted and tapped. The own
        // mark's arrival shows that taps are being handled by the time "mark-outside" is checked.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, outside);
        Robolectric.setupService(PrireRoFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("content",
                "{\"notification_id\": \"own\", \"eid\": \"demo2026\", \"pid\": \"p1\", \"message\": {\"title\": \"own\", \"body\": \"b\"},"
                + " \"app_script\": {\"path\": \"device/mark\", \"params\": {\"name\": \"own\"}}}").build());
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, DeviceApp.tapIntent(DeviceApp.postedTitled("own")));
        DeviceApp.awaitMark("own");
        Object other = null;
        try {
            other = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase().get(java.util.Map.class, "mark-outside");
        } catch (Exception notWritten) {
            // as it should be
        }
        assertNull("another app's notification action ran", other);
    }
}
