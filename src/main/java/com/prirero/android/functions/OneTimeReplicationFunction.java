/*
 * Runs one replication of a set of documents in the background, waits for it to end, then runs the
 * uri's success or fail nav events. The parameters are bound to ReplParams, whose ids and doc_ids
 * lists are merged; with none, nothing starts. doInBackground starts the replication through
 * ServiceManager, polls it once a second, and throws when it cannot start, ends with an error or
 * ends offline. The AsyncTask turns a normal return into onSuccess and a throw into onError.
 */
package com.prirero.android.functions;

import androidx.fragment.app.Fragment;

import com.couchbase.lite.replicator.Replication;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.NavEvent;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.utils.RenderValues;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * prirero://singlerepl?{"ids": [...], "mode": "upstream", "on": [...]}: replicates the given
 * documents once (pulls them, or pushes them with mode "upstream"), then runs the "success" or
 * "failure" targets of "on". Going offline fails the replication.
 */
public class OneTimeReplicationFunction extends PrireRoFunction {

    @Override
    public void execute(Fragment frg) {
        final ReplParams params = getParameters(ReplParams.class);
        if (params == null || params.getIds().isEmpty()) {
            Timber.w("%s: no document ids to replicate", mUri);
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... ignored) throws Exception {
                // Only the exact text "upstream" pushes; any other mode, or none, replicates on
                // demand.
                ReplStreamType streamType = "upstream".equals(params.mode) ? ReplStreamType.UPSTREAM : ReplStreamType.ON_DEMAND;
                Replication replication = ServiceManager.getInstance().startDocsReplication(params.getIds(), streamType);
                if (replication == null) {
                    throw new IOException("Replication could not start");
                }
                // Polled every second; if the network goes away, the replication is stopped rather
                // than left waiting.
                while (replication.isRunning()) {
                    if (!NetworkHelper.isOnline()) {
                        replication.stop();
                        break;
                    }
                    Thread.sleep(TimeUnit.SECONDS.toMillis(1));
                }
                // Checking isOnline again makes a run cut short by the offline break count as a
                // failure even when the replication recorded no error.
                if (replication.getLastError() != null || !NetworkHelper.isOnline()) {
                    throw new IOException("Replication failed", replication.getLastError());
                }
                return null;
            }

            @Override
            protected void onSuccess(Void ignored) {
                NavEventsUtils.runEvents(params.navEventSpecs, NavEvent.NavEventType.Success, new RenderValues());
            }

            @Override
            protected void onError(Throwable e) {
                Timber.w(e, "One-time replication of %s failed", params.getIds());
                NavEventsUtils.runEvents(params.navEventSpecs, NavEvent.NavEventType.Fail, new RenderValues());
            }
        }.execute();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ReplParams {
        @JsonProperty("ids")
        List<String> ids;

        @JsonProperty("doc_ids")
        List<String> docIds;

        @JsonProperty("mode")
        String mode;

        @JsonProperty("on")
        List<NavEvent> navEventSpecs;

        /**
         * Merges both lists into a new set, dropping duplicates: ids ["a", "b"] and doc_ids ["b"]
         * give {"a", "b"}. Either list may be absent.
         */
        HashSet<String> getIds() {
            HashSet<String> all = new HashSet<>();
            if (ids != null) all.addAll(ids);
            if (docIds != null) all.addAll(docIds);
            return all;
        }
    }
}
