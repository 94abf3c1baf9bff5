package com.prirero.android.lock.app.fingerprint;

import androidx.fragment.app.FragmentManager;

/**
 * Contract of the app lock fingerprint prompt.
 */
public interface FingerprintContract {

    interface View {
        void show(FragmentManager fragmentManager);

        void hide();
    }
}
