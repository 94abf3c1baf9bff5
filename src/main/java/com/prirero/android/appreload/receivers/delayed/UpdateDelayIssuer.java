package com.prirero.android.appreload.receivers.delayed;

/**
 * A receiver that defers its updates: issueUpdateDelay queues one deferred update, and
 * onUpdateDelayPassed runs it once the delay is over.
 */
public interface UpdateDelayIssuer {
    void issueUpdateDelay();

    void onUpdateDelayPassed();
}
