/*
 * Checks two rules of the event lock. While the app lock is enabled and set, event lock requests
 * for either screen add no fragment. EditLockPresenter reports a wrong current code on the
 * old-code field, with the attempts left. Both tests first put lock settings on the active event
 * through turnTheEventLockOn, so each outcome comes from the rule tested and not from a disabled
 * event lock.
 */
package com.prirero.android.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.lock.app.managers.AppLockManager;
import com.prirero.android.lock.data.LockCommand;
import com.prirero.android.lock.data.LockData;
import com.prirero.android.lock.data.LockFieldType;
import com.prirero.android.lock.event.data.Injection;
import com.prirero.android.lock.event.data.LockDataRepository;
import com.prirero.android.lock.event.edit.EditLockContract;
import com.prirero.android.lock.event.edit.EditLockPresenter;
import com.prirero.android.lock.event.handler.EventLockHandler;
import com.prirero.android.lock.event.managers.EventLockManager;
import com.prirero.android.models.SettingsDocument;
import com.prirero.android.navigation.NavApp;
import com.prirero.android.utils.ObjectMapperFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The event lock yields to the app lock: this build's app lock is on (assets/app_lock.json), so the
 * scripts' requests for the event lock (AsLock.setNewLock / lock) show no event lock screen. (With the
 * app lock off, the attempts: EventLockAttemptsTest.) The change-code dialog's presenter
 * (EditLockPresenter) words its errors from the event's translations.
 */
@RunWith(RobolectricTestRunner.class)
public class EventLockRulesTest {
    @Test
    public void eventLockRequestsShowNothingWhileTheAppLockIsOn() throws Exception {
        // withAppCode returns only once the app lock is both enabled and set, with its set-lock
        // screen gone.
        LockHost host = LockHost.withAppCode();
        turnTheEventLockOn();
        assertTrue(AppLockManager.getInstance().isLockEnabled());

        // The set-lock and show-lock commands both go to the activity's fragment manager, where an
        // event lock screen would be added.
        EventLockHandler.getInstance().onLockCommandRequested(LockCommand.SHOW_SET_LOCK, host.activity.getSupportFragmentManager());
        EventLockHandler.getInstance().onLockCommandRequested(LockCommand.SHOW_LOCK, host.activity.getSupportFragmentManager());
        // There is no condition to wait on, because nothing should appear. Ten rounds of idling
        // the main looper with 50 ms sleeps, about half a second, give any background work a
        // chance to post a fragment before the check.
        for (int i = 0; i < 10; i++) {
            LockHost.idle();
            Thread.sleep(50);
        }
        // "event_lock_fragment" is the tag LockHost uses for event lock screens, so null means
        // neither request put one up.
        assertNull(host.activity.getSupportFragmentManager().findFragmentByTag("event_lock_fragment"));
    }

    /** The change-code dialog's error for a wrong current code gives the lock's attempts left. */
    @Test
    public void wrongCurrentCodeInTheChangeDialogSaysTheAttemptsLeft() throws Exception {
        NavApp.start();
        turnTheEventLockOn();
        LockDataRepository repository = Injection.provideLockDataRepository();
        // The save is asynchronous with an empty callback, so the stored code is awaited through
        // getUserData before the presenter reads it.
        repository.saveUserData(new LockData("1357"), () -> { });
        assertTrue("code stored", LockHost.waitFor(() -> repository.getUserData() != null));
        List<String> errors = new ArrayList<>();
        // The view records each error as "FIELD: message". clearErrors empties the list, so it
        // holds only the errors since the last clear.
        EditLockPresenter presenter = new EditLockPresenter(repository, new EditLockContract.View() {
            @Override public void hide() { }
            @Override public void showDigitKeyboard() { }
            @Override public void showAppLockAlert() { }
            @Override public void showError(LockFieldType field, String message) { errors.add(field + ": " + message); }
            @Override public void clearErrors() { errors.clear(); }
            @Override public void showToastMessage(String message) { }
        });
        // The current code 1111 differs from the stored 1357, while the new code and its
        // confirmation match, so the old-code field is the only one that can fail.
        presenter.savePassword("1111", "2468", "2468");
        // The count 3 is the max_failed_attempts given in turnTheEventLockOn.
        assertEquals(Collections.singletonList("OLD_PASSWORD: Wrong current code. 3 attempts left."), errors);
    }

    /** The event's settings turn its lock on (a PIN of at least 4 digits, 3 attempts). */
    private static void turnTheEventLockOn() {
        // The settings are built as plain maps and converted by Jackson into a SettingsDocument,
        // as if read from the event's JSON.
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
        // The active event's settings document is replaced outright. EventLockManager must then
        // report the lock enabled, or every test built on this fails here.
        PrireRoApplication.getInstance().getActiveEvent().setSettingsDocument(
                ObjectMapperFactory.getObjectMapper().convertValue(settings, SettingsDocument.class));
        assertTrue("the event's lock is on", EventLockManager.getInstance().isLockEnabled());
    }
}
