/*
 * Polls one URL for live slide and voting state until the task is cancelled or its thread is
 * interrupted. Each round fetches the data and publishes it if the fetch succeeded, then sleeps
 * for the refresh interval. Failed fetches are only logged, so the next round simply tries again.
 * Published values reach the subclass through onNewInfo.
 */
package com.prirero.android.tasks;

import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.dto.LiveSlidesInfo;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Task that handles requesting data on live slides from server which could contain changes in slide position
 * and/or list of voting questions.
 *
 * The task keeps polling until it has been cancelled or interrupted.
 */
public abstract class LiveSlidesVotingUpdatesTask extends AsyncTask<String,LiveSlidesInfo, Void> {
    protected final static String TAG = "LiveSlidesVotingUpdatesTask";
    /**
     * Seconds between polls; converted to milliseconds before the sleep.
     */
    private final int mRefreshInterval;

    public LiveSlidesVotingUpdatesTask(int pRefreshInterval) {
        mRefreshInterval = pRefreshInterval;
    }

    @Override
    protected Void doInBackground(String... pParams) {
        final String url = pParams[0];
        LiveSlidesInfo slidesInfo;
        while(!isCancelled()) {
            // Reset each round so that data from an earlier round is never published again after a
            // failed fetch.
            slidesInfo = null;
            try {
                slidesInfo = new RemoteUrlLoader(url).get(LiveSlidesInfo.class);
            } catch (IOException e) {
                PrireRoLog.w(TAG, "Unable to get slides/voting data from server: " +e.getMessage());
            }
            if (slidesInfo != null) {
                publishProgress(slidesInfo);
            }
            try {
                Thread.sleep(TimeUnit.SECONDS.toMillis(mRefreshInterval));
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends polling at once instead of waiting for the
                // next isCancelled check.
                break;
            }
        }

        return null;
    }

    @Override
    protected void onError(Throwable pThrowable) {
        PrireRoLog.e(TAG, "Live slides / voting stopped ", pThrowable);
    }

    @Override
    protected void onProgressUpdate(LiveSlidesInfo... pValues) {
        // Only the first value is passed on; each publishProgress call in this task supplies
        // exactly one.
        onNewInfo(pValues[0]);
    }

    public abstract void onNewInfo(LiveSlidesInfo pLiveSlidesInfo);
}
