/*
 * Drives the settings screen through the side menu after swapping the active event's manifest, and
 * checks which preferences appear and how the two beacon switches interact. show sets either the
 * sample directory's manifest plus an empty "event-lock" entry, or an empty manifest, on the
 * active event. It then taps "Settings" and waits for the settings fragment to be on top. Each
 * test opens the home screen first so that the menu entry is reachable.
 */
package com.prirero.android.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.preference.SwitchPreferenceCompat;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.fragments.SettingsFragment;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.navigation.NavApp;
import com.prirero.android.utils.ObjectMapperFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings screen: beacon switches (when the event's manifest lists iBeacons) and the event-lock
 * code row (when it has an event lock), titled from the event's translations, opened from the side
 * menu (its row runs {@code openappsettings}).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Test
    public void settingsShowTheBeaconSwitchesAndTheEventLockCode() throws Exception {
        PrireRoActivity activity = NavApp.start();
        NavApp.showHome(activity, "nav_home1");
        View screen = show(activity, true).getView();
        // The preference list fills after the fragment is shown, so the test polls for its first
        // title before checking the rest at once.
        NavApp.await("the preferences", () -> NavApp.shows(screen, "Beacon detection"));
        assertTrue(NavApp.shows(screen, "Detect beacons near you."));
        assertTrue(NavApp.shows(screen, "Background beacon detection"));
        assertTrue(NavApp.shows(screen, "Event code"));
        assertEquals("App settings", activity.getSupportActionBar().getTitle().toString());
    }

    /** Turning detection off also turns background detection off; without iBeacons both switches are gone. */
    @Test
    public void detectionOffTurnsBackgroundOffAndNoBeaconsNoSwitches() throws Exception {
        PrireRoActivity activity = NavApp.start();
        NavApp.showHome(activity, "nav_home1");
        SettingsFragment settings = show(activity, true);
        SwitchPreferenceCompat detection = settings.findPreference("beacons_scanning");
        SwitchPreferenceCompat background = settings.findPreference("beacons_background_scanning");
        // Background detection starts on so that turning detection off can be seen to clear it.
        background.setChecked(true);
        // Clicking the row by its title toggles detection; it must start on, since it is off
        // afterwards.
        NavApp.find(settings.getView(), "Beacon detection").performClick();
        // Runs posted work on the main looper so the switch change and its effects land before the
        // checks.
        NavApp.idle();
        assertFalse(detection.isChecked());
        assertFalse(background.isChecked());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrireRoApplication.getInstance());
        // The default is true, so this passes only if false was actually written to the default
        // preferences.
        assertFalse(prefs.getBoolean("beacons_background_scanning", true));

        // Drops the settings screen so the next show opens a fresh one built from the new
        // manifest.
        activity.getSupportFragmentManager().popBackStackImmediate();
        SettingsFragment noBeacons = show(activity, false);
        assertNull(noBeacons.findPreference("beacons_scanning"));
        assertNull(noBeacons.findPreference("beacons_background_scanning"));
        // Without an event lock, no row for its code.
        assertNull(noBeacons.findPreference("edit_lock_code"));
    }

    /**
     * With beaconsAndLock true, the manifest is the sample one (which lists iBeacons) plus an
     * "event-lock" key; with false, it is empty, so neither section applies.
     */
    private static SettingsFragment show(PrireRoActivity activity, boolean beaconsAndLock) throws Exception {
        Map<String, Object> manifest = new HashMap<>();
        if (beaconsAndLock) {
            manifest.putAll(sampleManifest());
            // Only the presence of the key matters here; the lock's content stays empty.
            manifest.put("event-lock", new HashMap<>());
        }
        // The map goes through the app's own ObjectMapper into the manifest type the event holds.
        PrireRoApplication.getInstance().getActiveEvent().setManifest(
                ObjectMapperFactory.getObjectMapper().convertValue(manifest, PrireRoEvent.EventManifest.class));
        NavApp.tapMenu(activity, "Settings");
        return (SettingsFragment) NavApp.awaitTop(activity, SettingsFragment.TAG);
    }

    /** The sample event's manifest as the DS answers it (it lists iBeacons). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> sampleManifest() throws Exception {
        // The sample manifest sits under event.manifest in directory.json in NavApp.SAMPLE.
        Map<String, Object> directory = ObjectMapperFactory.getObjectMapper().readValue(new java.io.File(NavApp.SAMPLE + "directory.json"), Map.class);
        return (Map<String, Object>) ((Map<String, Object>) directory.get("event")).get("manifest");
    }
}
