package com.prirero.android.lock.event.fingerprint;

import androidx.fragment.app.FragmentManager;

/**
 * Contract of the event lock fingerprint prompt.
 */
public interface FingerprintContract {

    interface View {
        void show(FragmentManager fragmentManager);

        void hide();
    }
}
