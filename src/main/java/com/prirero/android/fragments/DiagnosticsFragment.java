/*
 * Displays a diagnostics screen with one section for each replication stream and a list of local
 * notifications. onCreate builds the notification adapter, starts loading notifications from the
 * active event's config document, and registers a replication status listener under the key
 * "diagnostic". That listener posts its view updates to the main thread, and onDestroy removes it
 * under the same key. onCreateView wraps the layout in a DiagnosticFragmentView and gives it the
 * adapter, so the adapter has to exist before the view is built. onActivityCreated then sets up
 * the views and fills in each replicator's current state, and onResume redraws the node section.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.couchbase.lite.replicator.Replication;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.adapters.listviews.NotificationAdapter;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.listeners.ReplicatorsStatusListener;
import com.prirero.android.models.ConfigDocument;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.ui.views.DiagnosticFragmentView;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DiagnosticsFragment extends CoreFragment {
    /**
     * Shared application instance; loadLocalNotifications reads the active event from it.
     */
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected DiagnosticFragmentView mView;
    protected NotificationAdapter mNotificationAdapter;
    /**
     * Supplies the replicators map, the replication settings and the registry of status listeners
     * that this fragment uses.
     */
    protected ServiceManager mSmgr = ServiceManager.getInstance();
    /**
     * Handler on the main looper, so status callbacks that arrive on other threads update views
     * only on the UI thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mView is assigned in onCreateView, which the fragment lifecycle runs before
        // onActivityCreated.
        mView.setupViews();

        // populate initial values for replication; the synchronized map is iterated under its
        // lock, as the replication thread may add a replicator meanwhile
        Map<ReplStreamType, Replication> replicators = mSmgr.getReplicators();
        synchronized (replicators) {
            for (Map.Entry<ReplStreamType, Replication> entry : replicators.entrySet()) {
                // Each stream's section is drawn from its current Replication object plus the
                // replication settings that all streams share.
                mView.updateReplicationSection(entry.getKey(), entry.getValue(), mSmgr.getReplicationSettings());
            }
        }
    }

    // ********** all the FRAGMENT-AND-VIEW OVERRIDES ******************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here in onCreate so that onCreateView can attach it to the view.
        mNotificationAdapter = new NotificationAdapter(getActivity());
        // Results arrive in the SourceConsumer callback below, which refills the adapter and
        // resizes the notifications area.
        loadLocalNotifications();


        // Without a status registry no listener is added; onDestroy does the same null check
        // before it removes one.
        if (mSmgr.getReplicatorsStatus() != null) {
            ReplicatorsStatusListener rsListener = new ReplicatorsStatusListener() {
                @Override
                public void onSingleReplicationStatusChanged(final ReplStreamType streamType, final Replication repl) {
                    // post the UI update to the main thread
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The settings are read when the posted runnable runs on the main
                            // thread, not when the status change was reported.
                            DiagnosticsFragment.this.mView.updateReplicationSection(streamType, repl, mSmgr.getReplicationSettings());
                        }
                    });
                }
            };
            // onDestroy passes this same key to removeListener, so the two strings must stay
            // identical.
            mSmgr.getReplicatorsStatus().addListener("diagnostic", rsListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_diagnostic, container, false);
        mView = new DiagnosticFragmentView(this, rootView);
        mView.setNotificationAdapter(mNotificationAdapter);
        return mView.getView();
    }

    @Override
    public void onResume() {
        super.onResume();

        mView.displayNodeSection();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // remove listener for repl status
        if (mSmgr.getReplicatorsStatus() != null)
            mSmgr.getReplicatorsStatus().removeListener("diagnostic");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The action bar is shown whenever the options menu is created for this fragment.
        showActionBar();
    }

    /**
     * Returns without touching the adapter when there is no active event, no config document, or
     * local notifications are turned off. Otherwise it asks the config document's source loader
     * for the sources and rebuilds the list from them.
     */
    public void loadLocalNotifications() {
        final PrireRoEvent activeEvent = mApp.getActiveEvent();
        if (activeEvent == null) {
            return;
        }

        final ConfigDocument configDoc = activeEvent.getConfigDoc();
        if (configDoc == null || !configDoc.isLocalNotificationsEnabled()) {
            return;
        }

        configDoc.getLocalNotificationsSourceLoader().loadSource(new SourceConsumer() {
            @Override
            public void onSourceLoaded(List<Map<String, Object>> loadedSources) {
                // The list is cleared first, so a repeated load replaces the old notifications
                // instead of adding to them.
                mNotificationAdapter.clear();

                for (Map<String, Object> sourceData : loadedSources) {
                    List<Map<String, Object>> notifications = getNotifications(sourceData);
                    mNotificationAdapter.addAll(notifications);
                }

                mView.updateNotificationsHeight();
            }
        });
    }

    /**
     * If the source map holds the local-notification key, the value under that key, converted by
     * CouchTyper.toList, is the list. Otherwise the whole map counts as one notification. For
     * example, a map with that key set to [a, b] gives [a, b], while {title: "x"} gives [{title:
     * "x"}].
     */
    public List<Map<String, Object>> getNotifications(Map<String, Object> sourceData) {
        String key = PrireRoApi.FpType.LocalNotification.fpType;
        if (sourceData.containsKey(key)) {
            return CouchTyper.toList(sourceData.get(key));
        }
        return Collections.singletonList(sourceData);
    }

}
