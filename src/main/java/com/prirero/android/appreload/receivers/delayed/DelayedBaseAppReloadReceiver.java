/*
 * Throttles reloads: markUpdateAsDone stamps the uptime, shouldDelayUpdate stays true until
 * UI_UPDATING_DELAY ms after that stamp, and issueUpdateDelay posts message 0 to a lazily built
 * DelayedUpdateHandler, due when that window ends.
 */
package com.prirero.android.appreload.receivers.delayed;

import android.os.Handler;
import android.os.SystemClock;

import com.prirero.android.appreload.BaseAppReloadReceiver;

public abstract class DelayedBaseAppReloadReceiver extends BaseAppReloadReceiver implements UpdateDelayIssuer {
    private Handler            delayHandler;
    private long               lastUpdateTime;

    @Override public void issueUpdateDelay() {
        // A pending message 0 means an update is already queued, so repeated calls collapse into
        // one.
        if (!getDelayHandler().hasMessages(0)) {
            getDelayHandler().sendEmptyMessageDelayed(0, getDelayFromNow());
        }
    }

    protected boolean shouldDelayUpdate() {
        return SystemClock.uptimeMillis() <= getEndOfDelayInterval();
    }

    protected void markUpdateAsDone() {
        lastUpdateTime = SystemClock.uptimeMillis();
    }

    private long getDelayFromNow() {
        long uptimeMillis = SystemClock.uptimeMillis();
        // With the window ending at 1500 and now at 1200 this gives 300 ms; once past the end, max
        // clamps it to 0.
        return Math.max(getEndOfDelayInterval(), uptimeMillis) - uptimeMillis;
    }

    private long getEndOfDelayInterval() {
        return lastUpdateTime + DelayedUpdateHandler.UI_UPDATING_DELAY;
    }

    private Handler getDelayHandler() {
        if (delayHandler == null) {
            delayHandler = new DelayedUpdateHandler(this);
        }
        return delayHandler;
    }
}
