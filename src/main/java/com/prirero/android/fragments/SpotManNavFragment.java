/*
 * Hosts the SpotMan navigation screen. The no-argument constructor takes the SpotMan nav document
 * from the active event, and onCreateView inflates the layout and wraps it in a
 * SpotManFragmentView that does the rendering. Views are rebuilt through setupViews when the
 * activity is created, on first menu display if setup is still pending, and whenever the app
 * reload receiver reports a notification or a changed document. A changed document with id
 * nav_spotman is converted to a SpotManNavDoc in a task and stored on the active event, the
 * fragment and the view before the rebuild. Reload triggers combine the nav doc id with each
 * element's data-source triggers.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.common.collect.Multimap;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appreload.receivers.delayed.DelayedAppReloadReceiver;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.eventlist.data.EventListRepository;
import com.prirero.android.eventlist.handler.EventListHandlerImpl;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.SpotManNavDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.ui.views.SpotManFragmentView;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.ReloadTriggers;

import java.util.HashMap;
import java.util.List;

public class SpotManNavFragment extends NavFragment<SpotManNavDoc, SpotManFragmentView> {
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected final static String TAG = SpotManNavFragment.class.getSimpleName();

    protected SpotManFragmentView view;
    public boolean reSetupViews;

    public SpotManNavFragment() {
        // With no active event no nav doc is set here. The overridden setNavDoc also ignores a
        // null SpotMan doc, so the superclass value is kept in both cases.
        if (mApp.getActiveEvent() != null){
            SpotManNavDoc spotManNavDoc = mApp.getActiveEvent().getSpotManDoc();
            setNavDoc(spotManNavDoc);
            setArgumentsNavDoc(spotManNavDoc);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setOwnToolbar(false);

        View rootView = inflater.inflate(R.layout.fragment_spotman_nav, container, false);
        view = new SpotManFragmentView(this, getNavDoc(), rootView);

        purgeInstalledInvitationEvents();
        showOrHideWatermark();
        return view.getView();
    }

    private void purgeInstalledInvitationEvents() {
        // The observation is bound to this fragment's lifecycle. Each delivery of invitation-event
        // data is passed to the list handler's purge with a null first argument.
        new EventListRepository().fetchInvitationEventsData().observe(this, eventsData -> {
            EventListHandlerImpl.INSTANCE.purgeInstalledInvitationEvents(null, eventsData);
        });
    }

    private void showOrHideWatermark(){
        PrireRoEvent activeEvent = mApp.getActiveEvent();
        if (activeEvent != null) {
            activeEvent.isTestEvent();
        }
        this.getPrireRoActivity().findViewById(R.id.watermark).setVisibility(View.GONE);
    }

    public void onMenu1stShown() {
        // Runs setup on first menu display only when the view still reports its first setup as
        // pending, so a setup done earlier is not repeated.
        if (view.isFirstViewSetUpPending()) {
            view.setupViews();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateView has already run by this point, so view is constructed.
        view.setupViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Replicator status may be absent. When it is present, the listener keyed syncrow_nav is
        // removed.
        if (getServiceManager().getReplicatorsStatus() != null) {
            getServiceManager().getReplicatorsStatus().removeListener("syncrow_nav");
        }
        // With view null, the reload callbacks and the task's onSuccess return without touching a
        // destroyed view.
        view = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void setNavDoc(SpotManNavDoc navDoc) {
        if (navDoc == null){
            return;
        }
        super.setNavDoc(navDoc);
    }

    @Override
    @NonNull
    protected BaseAppReloadReceiver getAppReloadReceiver() {
        // The notification and notification-data callbacks both just rebuild the views and ignore
        // the data. Document changes go through onDocumentChanged, which may replace the nav doc
        // first.
        return new DelayedAppReloadReceiver() {
            @Override
            protected void onNotify() {
                SpotManNavFragment.this.onNotify();
            }

            @Override
            protected void onNotificationData(Multimap<String, HashMap<String, Object>> events) {
                SpotManNavFragment.this.onNotify();
            }

            @Override
            protected void onDocumentChanged(List<HashMap<String, Object>> docs) {
                SpotManNavFragment.this.onDocumentChanged(docs);
            }
        };
    }

    protected void onDocumentChanged(List<HashMap<String, Object>> docs) {
        if (view == null) {
            return;
        }

        HashMap<String, Object> newChangedSpotManDoc = null;
        // Null entries are skipped, and if several docs carry id nav_spotman, the last one in the
        // list wins.
        for (HashMap<String, Object> doc : docs) {
            if (doc != null && doc.get("_id").equals("nav_spotman")) {
                newChangedSpotManDoc = doc;
            }
        }

        if (newChangedSpotManDoc != null) {
            // Copied into a final local so the anonymous task can capture it.
            final HashMap<String, Object> finalNewChangedSpotManDoc = newChangedSpotManDoc;
            new SimpleTask() {
                @Override
                protected void doInBackground() throws Exception {
                    // The raw map is converted into the typed document. It then replaces the
                    // active event's SpotMan doc, the fragment's doc and the view's doc in turn,
                    // so all three match before onSuccess rebuilds.
                    SpotManNavDoc spotManNavDoc = ObjectMapperFactory.getObjectMapper().convertValue(finalNewChangedSpotManDoc, SpotManNavDoc.class);
                    PrireRoEvent activeEvent = SpotManNavFragment.mApp.getActiveEvent();
                    activeEvent.setSpotManDoc(spotManNavDoc);
                    setNavDoc(spotManNavDoc);
                    view.setNavDoc(spotManNavDoc);
                }

                @Override
                protected void onSuccess() {
                    // The fragment may be destroyed while the task runs, which sets view to null.
                    if (view != null) {
                        view.setupViews();
                    }
                }
            }.execute();
        } else {
            // A change to any other document still rebuilds the views with the current nav doc.
            view.setupViews();
        }
    }

    protected void onNotify() {
        if (view != null){
            view.setupViews();
        }
    }

    @Override
    public void setTitle() {
        // The title is cleared only in dual-pane layout, and single-pane layout leaves the current
        // title as it is.
        if (mApp.isDualPanes()){
            super.setTitle("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected ReloadTriggers getReloadTriggers() {
        // Example: a doc with id X and two elements, one whose data source yields triggers A and B
        // and one with no data source, gives the parent's triggers plus X, A and B. Elements whose
        // lookup throws are skipped the same way as those without a data source.
        ReloadTriggers reloadTriggers = super.getReloadTriggers();

        if (getNavDoc() == null) {
            return reloadTriggers;
        }

        reloadTriggers.addDocId(getNavDoc().getId());

        for (NavDoc navDoc : getNavDoc().getElements()) {
            try {
                DataSource dataSource = navDoc.getDataSource();
                if (dataSource == null) {
                    continue;
                }
                reloadTriggers.addAll(dataSource.getReloadTriggers());
            } catch (Exception e) {
                continue;
            }
        }

        return reloadTriggers;
    }

    @Override
    protected void onReloadTriggered() {
        //do nothing
    }

    @Override
    public void setNavMenu() {
    }

}
