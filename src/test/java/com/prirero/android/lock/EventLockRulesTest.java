package com.prirero.android.lock;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.lock.app.managers.AppLockManager;
import com.prirero.android.lock.data.LockCommand;
import com.prirero.android.lock.event.handler.EventLockHandler;
import com.prirero.android.lock.event.managers.EventLockManager;
import com.prirero.android.models.SettingsDocument;
import com.prirero.android.utils.ObjectMapperFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * The event lock yields to the app lock: this build's app lock is on (assets/app_lock.json), so the
 * scripts' requests for the event lock (AsLock.setNewLock / lock) show no event lock screen. (With the
 * app lock off, the attempts: EventLockAttemptsTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class EventLockRulesTest {
    @Test
    public void eventLockRequestsShowNothingWhileTheAppLockIsOn() throws Exception {
        LockHost host = LockHost.withAppCode();
        Map<String, Object> eventLock = new HashMap<>();
        eventLock.put("enabled", true);
        eventLock.put("lock_type", "pin");
        eventLock.put("title", "event_lock.label.title");
        eventLock.put("subtitle", "event_lock.label.subtitle");
        eventLock.put("min_length", 4);
        eventLock.put("max_failed_attempts", 3);
        eventLock.put("expiration_time", 5);
        eventLock.put("fingerprint", false);
        Map<String, Object> settings = new HashMap<>();
        settings.put("_id", "settings");
        settings.put("event_lock", eventLock);
        PrireRoApplication.getInstance().getActiveEvent().setSettingsDocument(
                ObjectMapperFactory.getObjectMapper().convertValue(settings, SettingsDocument.class));
        assertTrue("the event's lock is on", EventLockManager.getInstance().isLockEnabled());
        assertTrue(AppLockManager.getInstance().isLockEnabled());

        EventLockHandler.getInstance().onLockCommandRequested(LockCommand.SHOW_SET_LOCK, host.activity.getSupportFragmentManager());
        EventLockHandler.getInstance().onLockCommandRequested(LockCommand.SHOW_LOCK, host.activity.getSupportFragmentManager());
        for (int i = 0; i < 10; i++) {
            LockHost.idle();
            Thread.sleep(50);
        }
        assertNull(host.activity.getSupportFragmentManager().findFragmentByTag("event_lock_fragment"));
    }
}
