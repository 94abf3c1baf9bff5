package com.prirero.android.appreload.receivers.delayed;

import android.content.Intent;

/**
 * Reload receiver that runs onReloadTriggered at most once per
 * {@link DelayedUpdateHandler#UI_UPDATING_DELAY}: broadcasts arriving sooner are folded into one
 * deferred reload.
 */
public abstract class SimpleDelayedAppReloadReceiver extends DelayedBaseAppReloadReceiver {

    @Override
    public void handleReloadIntent(Intent intent) {
        if (shouldDelayUpdate()) {
            issueUpdateDelay();
        } else {
            reload();
        }
    }

    @Override
    public void onUpdateDelayPassed() {
        reload();
    }

    private void reload() {
        markUpdateAsDone();
        onReloadTriggered();
    }

    protected abstract void onReloadTriggered();
}
