package com.prirero.android.functions;

import androidx.fragment.app.Fragment;

import timber.log.Timber;

/**
 * The function of a uri that names no known function (or failed to parse): it does nothing.
 */
public class EmptyFunction extends PrireRoFunction {

    @Override
    public void execute(Fragment frg) {
        Timber.v("Nothing to execute for %s", mUri);
    }
}
