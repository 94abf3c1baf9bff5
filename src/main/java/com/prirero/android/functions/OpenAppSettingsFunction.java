package com.prirero.android.functions;

import androidx.fragment.app.Fragment;

import com.prirero.android.fragments.SettingsFragment;
import com.prirero.android.helpers.FragmentHelper;

/**
 * prirero://openappsettings: opens the app's settings screen ({@link SettingsFragment}: beacon
 * detection, event lock code) over the current nav.
 */
public class OpenAppSettingsFunction extends PrireRoFunction {

    @Override
    public void execute(Fragment frg) {
        FragmentHelper.addTopFragment(new SettingsFragment(), SettingsFragment.TAG, false);
    }
}
