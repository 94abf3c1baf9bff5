/*
 * Tests local notification scheduling through Robolectric's AlarmManager shadow. Each test starts
 * the app with the sample event under an ActivityController. It then has
 * NotificationDispatcher.reloadLocalNotifications schedule the config's notices, either through
 * DeviceApp.loadConfig or by calling it on the event's own config. The tests inspect scheduled
 * trigger times in milliseconds and fire alarms by hand. Depending on whether the activity is
 * stopped, they then check for a posted notification or for the notice's device/mark script having
 * run at once.
 */
package com.prirero.android.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;

import androidx.test.platform.app.InstrumentationRegistry;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.ConfigDocument;
import com.prirero.android.navigation.NavApp;
import com.prirero.android.services.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Map;

/** Local notifications: the event's config schedules them; due, they post a notification whose tap opens its target. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsJobsTest {
    /** The sample's keynote, in seconds. */
    static final long KEYNOTE = 1798794000L;

    /** The sample's config: its keynote reminder, 15 minutes before the keynote, opens the agenda. */
    @Test
    public void configSchedulesANotificationThatFiresAndOpensItsTarget() throws Exception {
        // The controller is kept so the activity can later be paused, stopped and brought back
        // around the alarm.
        ActivityController<PrireRoActivity> controller = DeviceApp.startControlled();
        NavApp.showHome(controller.get(), "nav_home1");
        // What ServiceManager.loadConfigDocument does with the event's config (see DeviceApp.loadConfig).
        com.prirero.android.notification.NotificationDispatcher.getInstance()
                .reloadLocalNotifications(PrireRoApplication.getInstance(), PrireRoApplication.getInstance().getActiveEvent().getConfigDoc());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) PrireRoApplication.getInstance().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = NavApp.await("the scheduled alarm", alarms::peekNextScheduledAlarm);
        // Notify dates are in seconds and alarms in milliseconds: (1798794000 − 900) × 1000 =
        // 1798793100000.
        assertEquals((KEYNOTE - 15 * 60) * 1000L, alarm.getTriggerAtMs());

        // Stopping first sends the app to the background, so the fired alarm posts a notification
        // instead of running its target at once as in the last test.
        controller.pause().stop();
        alarms.fireAlarm(alarm);
        NavApp.idle();
        Notification notification = DeviceApp.postedTitled("Opening keynote");
        assertNotNull("no notification posted: " + DeviceApp.posted(), notification);

        controller.restart().start().resume();
        // Hands the notification's saved tap intent to the resumed activity as a new intent, which
        // must bring the agenda fragment to the top.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(controller.get(), DeviceApp.tapIntent(notification));
        NavApp.awaitTop(controller.get(), "nav_agenda");
    }

    /** Past ones are not scheduled; a reload replaces what was scheduled, and a disabled config leaves nothing. */
    @Test
    public void reloadSchedulesOnlyFutureNotificationsAndCancelsTheEarlierOnes() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Times in seconds relative to now: one notice a minute in the past, the others ten and
        // twenty minutes ahead; only the two future ones should get alarms.
        DeviceApp.startControlled(DeviceApp.noticesDoc("notices-rules",
                DeviceApp.notice("ln-past", "Gone", now - 60, "past"),
                DeviceApp.notice("ln-a", "First", now + 600, "a"),
                DeviceApp.notice("ln-b", "Second", now + 1200, "b")));
        DeviceApp.loadConfig("notices-rules", true);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) PrireRoApplication.getInstance().getSystemService(Context.ALARM_SERVICE));
        NavApp.await("two alarms", () -> alarms.getScheduledAlarms().size() == 2);
        // The earliest remaining alarm is ln-a's, at (now + 600) × 1000 ms.
        assertEquals((now + 600) * 1000, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // Loading the same config again must not add duplicates, so the count stays at two.
        DeviceApp.loadConfig("notices-rules", true);
        NavApp.await("still two alarms after a reload", () -> alarms.getScheduledAlarms().size() == 2);

        ConfigDocument disabled = DeviceApp.loadConfig("notices-rules", false);
        // Called once more on the disabled config, because loadConfig reloads only when local
        // notifications are enabled.
        com.prirero.android.notification.NotificationDispatcher.getInstance()
                .reloadLocalNotifications(PrireRoApplication.getInstance(), disabled);
        // There is no await here: the assertion expects the reload to have cancelled the alarms
        // before it returns.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /** After the app's process is made again, a reload still cancels what the earlier process scheduled. */
    @Test
    public void reloadInANewProcessCancelsAlarmsOfNotificationsNoLongerListed() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        DeviceApp.startControlled(
                DeviceApp.noticesDoc("notices-before", DeviceApp.notice("ln-kept", "Kept", now + 600, "kept"),
                        DeviceApp.notice("ln-removed", "Removed", now + 1200, "removed")),
                DeviceApp.noticesDoc("notices-after", DeviceApp.notice("ln-kept", "Kept", now + 600, "kept")));
        DeviceApp.loadConfig("notices-before", true);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) PrireRoApplication.getInstance().getSystemService(Context.ALARM_SERVICE));
        NavApp.await("two alarms", () -> alarms.getScheduledAlarms().size() == 2);

        // A new process has a new dispatcher; the alarms stay with the system.
        java.lang.reflect.Constructor<com.prirero.android.notification.NotificationDispatcher> newProcess =
                com.prirero.android.notification.NotificationDispatcher.class.getDeclaredConstructor();
        // Calls the private no-argument constructor to get a dispatcher separate from the
        // singleton, as a fresh process would create.
        newProcess.setAccessible(true);
        DeviceApp.loadConfig("notices-after", true, newProcess.newInstance());
        // ln-removed is no longer listed, so its alarm must be cancelled even though this
        // dispatcher never scheduled it.
        NavApp.await("the listed one's alarm", () -> alarms.getScheduledAlarms().size() == 1);
        assertEquals((now + 600) * 1000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    /** Due while the app is in front: its URLs run at once, and nothing is posted. */
    @Test
    public void dueWhileTheAppIsInFrontRunsItsTargetAtOnce() throws Exception {
        // One hour ahead, so the alarm gets scheduled; it is fired by hand below instead of being
        // waited for.
        long at = System.currentTimeMillis() / 1000 + 3600;
        DeviceApp.startControlled(DeviceApp.noticesDoc("notices-front", DeviceApp.notice("ln-front", "In front", at, "front")));
        DeviceApp.loadScripts();
        DeviceApp.loadConfig("notices-front", true);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) PrireRoApplication.getInstance().getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(NavApp.await("the alarm", alarms::peekNextScheduledAlarm));
        // The activity stays resumed, so the due notice runs device/mark directly, writing
        // mark-front, and nothing is posted.
        DeviceApp.awaitMark("front");
        assertEquals(null, DeviceApp.postedTitled("In front"));
    }
}
