/*
 * Shows the app settings screen from the preferences XML resource and tailors it to the active
 * event's manifest. The beacon switches and the lock-code entry are kept, with translated titles,
 * only when the manifest configures them, and are removed otherwise. A shared-preferences
 * listener, built while the beacon preferences load, turns beacon detection on or off and clears
 * the background-scanning switch when detection goes off. It is registered in onResume and
 * unregistered in onPause. The lock-code preference opens its own dialog instead of the library's
 * default one.
 */
package com.prirero.android.fragments;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appscripts.core.context.AsBeaconsManager;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.lock.event.edit.EditLockCodeDialog;
import com.prirero.android.lock.event.edit.EditLockCodePreference;
import com.prirero.android.models.PrireRoEvent;

public class SettingsFragment extends PreferenceFragmentCompat {

    public static final String TAG = "SettingsFragment";

    /**
     * Read when the fragment is constructed, so an active event must already exist at that point,
     * and a different active event chosen later is not picked up.
     */
    private final PrireRoEvent.EventManifest eventManifest = PrireRoApplication.getInstance().getActiveEvent().getEventManifest();

    final TrHelper trHelper = TrHelper.getInstance();

    private EditLockCodePreference editLockCodePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML must be added before the two loaders run, because both look up and remove
        // preferences by key on this screen.
        addPreferencesFromResource(R.xml.preferences);
        loadBeaconsPreferences();
        loadEditLockCodePreferenceIfNecessary();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        // The title is set here and again in onCreateOptionsMenu, which runs once
        // setHasOptionsMenu has been turned on.
        setActionBarTitle(trHelper);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // The custom lock-code preference supplies its own dialog fragment. The isAdded check
        // stops a second copy from being shown while the dialog is up, and the target fragment
        // lets the dialog reach back to this screen.
        if (preference instanceof EditLockCodePreference) {
            EditLockCodeDialog dialog = ((EditLockCodePreference) preference).getDialog();
            if (!dialog.isAdded()) {
                dialog.setTargetFragment(this, 0);
                dialog.show(getFragmentManager(), "event_lock_settings");
            }
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        setActionBarTitle(trHelper);
    }

    private void setActionBarTitle(TrHelper trHelper) {
        // This assumes the host is a PrireRoActivity, and the cast throws otherwise. A missing
        // action bar is skipped silently.
        if (((PrireRoActivity) getActivity()).getSupportActionBar() != null) {
            ((PrireRoActivity) getActivity()).getSupportActionBar().setTitle(trHelper.find("section_title.app_settings"));
        }
    }

    /**
     * Created only in the beacon branch of loadBeaconsPreferences, so it stays null when the
     * manifest has no iBeacons. SharedPreferences keeps listeners by weak reference, so this field
     * is what keeps the listener alive between onResume and onPause.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferencesListener;

    private void loadBeaconsPreferences() {
        final SwitchPreferenceCompat beaconsScanPref = (SwitchPreferenceCompat) findPreference("beacons_scanning");
        final SwitchPreferenceCompat backgroundScanPref = (SwitchPreferenceCompat) findPreference("beacons_background_scanning");

        if (eventManifest.getIbeacons() != null) {
            beaconsScanPref.setTitle(trHelper.find("app_settings.beacons.beacons_detection.title"));
            beaconsScanPref.setSummary(trHelper.find("app_settings.beacons.beacons_detection.summary"));

            sharedPreferencesListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // Only the master detection key is acted on, and changes to the
                    // background-scanning key fall through. The default of true treats a missing
                    // value as enabled.
                    if (key.equals("beacons_scanning")) {
                        if (sharedPreferences.getBoolean("beacons_scanning", true)) {
                            AsBeaconsManager.onDetectionEnabled();
                        } else {
                            // Background scanning depends on detection, so turning detection off
                            // also unchecks it. setChecked persists the new value, which calls
                            // this listener again with the background key, and that call does
                            // nothing.
                            if (backgroundScanPref.isChecked()) {
                                backgroundScanPref.setChecked(false);
                            }
                            AsBeaconsManager.onDetectionDisabled();
                        }
                    }
                }
            };

            backgroundScanPref.setTitle(trHelper.find("app_settings.beacons.background_beacons_detection.title"));
            backgroundScanPref.setSummary(trHelper.find("app_settings.beacons.background_beacons_detection.summary"));
        } else {
            // Without iBeacons in the manifest, both switches are removed from the screen and no
            // listener is created.
            getPreferenceScreen().removePreference(beaconsScanPref);
            getPreferenceScreen().removePreference(backgroundScanPref);
        }
    }

    private void loadEditLockCodePreferenceIfNecessary() {
        // The lock-code entry appears only when the event defines a lock configuration, and
        // editLockCodePreference stays null otherwise.
        if (eventManifest.getEventLockConfiguration() != null) {
            editLockCodePreference = (EditLockCodePreference) findPreference("edit_lock_code");

            editLockCodePreference.setTitle(trHelper.find("event_lock.settings.title"));
            editLockCodePreference.setSummary(trHelper.find("event_lock.settings.subtitle"));
        } else {
            getPreferenceScreen().removePreference(findPreference("edit_lock_code"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause limits beacon toggling to the time the
        // screen is in the foreground.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(sharedPreferencesListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(sharedPreferencesListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // give the preference list an opaque background
        getView().setBackgroundColor(Color.WHITE);
    }
}
